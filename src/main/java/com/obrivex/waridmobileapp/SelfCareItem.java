/*
 * Holds one self-care entry's title, image id, sub-type and class id strings, set once by the
 * constructor and read through getters; nothing in the class changes them afterwards.
 */
package com.obrivex.waridmobileapp;

public class SelfCareItem {
    private String _title;
    private String _imageID;
    private String _subType;
    private String _classID;

    public static final String ClASS_ID_STRING = "CLASS_ID";

    public SelfCareItem(String title, String imageID, String subType, String classID){
        _title = title;
        _imageID = imageID;
        _subType = subType;
        _classID = classID;
    }

    public String get_title(){
        return _title;
    }

    public String get_imageID(){
        return _imageID;
    }

    public String get_classID() { return _classID; }

    public String get_subType() { return _subType; }
}
