/*
 * Replacement for simpleKML's GroundOverlay (no artifact of that library is served): a
 * <GroundOverlay> with its <Icon> and <LatLonBox>.
 */
package com.ekito.simpleKML.model;

public class GroundOverlay extends Feature {
    private Icon icon;
    private LatLonBox latLonBox;

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public LatLonBox getLatLonBox() {
        return latLonBox;
    }

    public void setLatLonBox(LatLonBox latLonBox) {
        this.latLonBox = latLonBox;
    }
}
