/*
 * Replacement for simpleKML's Feature (no artifact of that library is served): any KML feature
 * element; Folder and GroundOverlay are the kinds the app looks at.
 */
package com.ekito.simpleKML.model;

public class Feature {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
