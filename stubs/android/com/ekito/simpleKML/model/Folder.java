/*
 * Replacement for simpleKML's Folder (no artifact of that library is served): a <Folder> and its
 * child features, null when it has none.
 */
package com.ekito.simpleKML.model;

import java.util.List;

public class Folder extends Feature {
    private List<Feature> featureList;

    public List<Feature> getFeatureList() {
        return featureList;
    }

    public void setFeatureList(List<Feature> featureList) {
        this.featureList = featureList;
    }
}
