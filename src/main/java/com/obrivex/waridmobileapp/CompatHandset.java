/*
 * Holds one compatible handset's code, manufacturer, model name and model number. It can be built
 * directly or from a JSON object with the keys "Code", "Manufacturer", "ModelName" and
 * "ModelNumber". There are no setters.
 */
package com.obrivex.waridmobileapp;

import com.obrivex.json.JSONObject;

public class CompatHandset {
    private String _code;
    private String _manufacturer;
    private String _modelName;
    private String _modelNumber;

    public CompatHandset(JSONObject item) {
        // Reads the four JSON fields and passes them to the main constructor in the same order.
        this(item.getString("Code"), item.getString("Manufacturer"), item.getString("ModelName"), item.getString("ModelNumber"));
    }

    public CompatHandset(String code, String manufacturer, String modelName, String modelNumber) {
        _code = code;
        _manufacturer = manufacturer;
        _modelName = modelName;
        _modelNumber = modelNumber;
    }

    ///////////////////////////////////////// Getters //////////////////////////////////////

    public String get_code() {
        return _code;
    }

    public String get_manufacturer() {
        return _manufacturer;
    }

    public String get_modelName() {
        return _modelName;
    }

    public String get_modelNumber() {
        return _modelNumber;
    }
}
