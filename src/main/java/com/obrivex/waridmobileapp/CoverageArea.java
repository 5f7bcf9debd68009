/*
 * Value holder that groups a coverage area's name with its KML ground overlays and a
 * latitude/longitude box.
 */
package com.obrivex.waridmobileapp;

import com.ekito.simpleKML.model.GroundOverlay;
import com.ekito.simpleKML.model.LatLonBox;

import java.util.List;

public class CoverageArea {
    private String _name;
    private List<GroundOverlay> _groundOverlays;
    private LatLonBox _ltLonBox;

    /**
     * The list is kept as the very reference passed in and is returned as such by
     * get_groundOverlays.
     */
    public CoverageArea(String name, List<GroundOverlay> goList, LatLonBox ltLonBox) {
        _name = name;
        _groundOverlays = goList;
        _ltLonBox = ltLonBox;
    }



    public String get_name() {
        return _name;
    }

    public List<GroundOverlay> get_groundOverlays() {
        return _groundOverlays;
    }

    public LatLonBox get_ltLonBox() {
        return _ltLonBox;
    }
}
