/*
 * Signs in the prepaid subscriber, opens the Coverage Map from the Packages tab, and checks the
 * map through the screen text AppHost renders: the area selector, the camera position and the
 * overlay bounds. Calls on host.server change what the map hosts return, and host.location sets a
 * last location fix. Each of these must come before the "Coverage Map" click that is meant to see
 * it.
 */
package com.obrivex.waridmobileapp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The coverage map (Packages tab, "Coverage Map") against the replacement map hosts. */
@RunWith(RobolectricTestRunner.class)
public class CoverageMapJobsTest extends JobsTestBase {
    /** Signs in the prepaid subscriber and opens the Packages tab. */
    private void toPackages() throws Exception {
        host = new AppHost();
        host.type("phonnumber", "03001234567");
        host.click("register_btn");
        // OK dismisses the "already registered" notice for this known number and leads to the PIN
        // form.
        host.click("OK");
        host.type("pin_edittext", "1234");
        host.click("signin_btn");
        host.click("Packages");
    }

    @Test
    public void mapShowsAreaOverlaysMovesToChosenAreaAndTouchResetsSelector() throws Exception {
        toPackages();
        host.click("Coverage Map");
        // the selector starts on the first area, whose two overlay images are shown
        assertShows("areas_spinner Spinner selected=1 (4 rows)");
        assertShows("[3] Islamabad");
        assertShows("overlays 2; my-location on");
        assertShows("overlay: 31.52,74.22 .. 31.62,74.42");
        // Choosing row 2 moves the camera to that area at zoom 10.4 and replaces the two overlays
        // with that area's single overlay, whose bounds the next check reads.
        host.select("areas_spinner", 2);
        assertShows("map: camera 24.92,67.08 zoom 10.4; overlays 1;");
        assertShows("overlay: 24.80,66.95 .. 25.05,67.22");
        // A touch on the map resets the selector to row 0.
        host.click("map_container");
        assertShows("areas_spinner Spinner selected=0");
    }

    @Test
    public void withPermissionHeldCameraGoesToLastFix() throws Exception {
        toPackages();
        host.click("Coverage Map");
        // The map is left and opened again so that it starts afresh with the fix set by
        // host.location. The camera then goes to 24.90,67.10 at zoom 12.0, and the selector stays
        // on row 0 rather than on the first area.
        host.back();
        host.location(24.9, 67.1);
        host.click("Coverage Map");
        assertShows("map: camera 24.90,67.10 zoom 12.0; overlays 1; my-location on");
        assertShows("areas_spinner Spinner selected=0");
    }

    @Test
    public void regionFolderWithoutOverlaysLeavesTheOtherAreas() throws Exception {
        toPackages();
        // After the areas are grouped under a region folder, the selector must still have the same
        // four rows and show the first area's two overlays, as in the first test.
        host.server.groupMapAreas();
        host.click("Coverage Map");
        assertShows("areas_spinner Spinner selected=1 (4 rows)", "overlays 2; my-location on");
    }

    @Test
    public void failedDownloadShowsMessageAndClosesMap() throws Exception {
        toPackages();
        host.server.failMapHost();
        host.click("Coverage Map");
        assertShows(host.app.getString(R.string.err_map_resource_download));
        host.click("OK");
        // Once the download error is dismissed, the map closes and MainActivity is on top again.
        assertEquals(MainActivity.class, host.top().getClass());
    }
}
