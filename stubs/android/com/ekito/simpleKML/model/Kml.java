/*
 * Replacement for simpleKML's Kml (no artifact of that library is served): the <kml> root and its
 * first feature.
 */
package com.ekito.simpleKML.model;

public class Kml {
    private Feature feature;

    public Feature getFeature() {
        return feature;
    }

    public void setFeature(Feature feature) {
        this.feature = feature;
    }
}
