/*
 * Signs in the prepaid or postpaid subscriber and exercises the rows of the Packages tab: data,
 * SMS and voice switches, the shared bundle and its child numbers, the 4G usage counter and the
 * handset list. open signs in from a fresh host and answers the language question. reopen goes
 * back to the Packages tab, by back from a ContainerActivity or a tab click otherwise, and opens a
 * row again, so a test can check what the server reports after a switch. Each switch follows the
 * same order: pick a card on rotary_selector, press select_btn, confirm with Yes, then check the
 * result message and the refreshed current package.
 */
package com.obrivex.waridmobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Package jobs from the launcher against the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class PackageJobsTest extends JobsTestBase {
    /**
     * Each number signs in with its own PIN, which open chooses: 1234 for the prepaid number and
     * 4321 for the postpaid one.
     */
    private static final String PREPAID = "03001234567", POSTPAID = "03007654321";
    private void assertHides(String text) {
        String screen = host.screen();
        // The failure message carries the whole screen, as assertShows does.
        assertFalse("unexpected \"" + text + "\" in\n" + screen, screen.contains(text));
    }

    /** Signs in a registered number and opens a row of the home list's Packages item. */
    private void open(String number, String row) throws Exception {
        host = new AppHost();
        host.type("phonnumber", number);
        host.click("register_btn");
        host.click("OK");
        host.type("pin_edittext", number.equals(PREPAID) ? "1234" : "4321");
        host.click("signin_btn");
        host.click("No");
        reopen(row);
    }

    /** From the Packages tab (or the screen above it) opens a row afresh. */
    private void reopen(String row) throws Exception {
        if (host.top() instanceof ContainerActivity) {
            host.back();
        } else {
            host.click("Packages");
        }
        host.click(row);
        host.screen();
    }

    @Test
    public void dataBundleSwitchesAndRecurringBundleStops() throws Exception {
        open(PREPAID, "4G Data Bundles");
        // The initial card offers 4G 5 GB at Rs 500. The recurring bundle also appears as a
        // Deactivate card at index 2.
        assertShows("4G 10 GB Monthly / 30-Jan-2027 / 2048 MB", "[2] Deactivate 4G 10 GB Monthly", "New Package / 4G 5 GB", "Price / Rs 500");
        host.click("select_btn");
        host.click("Yes");
        assertShows(s(R.string.data_package_switch_ok), "4G 5 GB / ");

        // Card 2 is the deactivate card. Confirming it shows a warning first, and afterwards the
        // card reverts to the bundle's plain name and the bundle's expiry line disappears.
        host.select("rotary_selector", 2);
        assertShows("New Package / Deactivate Recursive Bundles");
        host.click("select_btn");
        assertShows(s(R.string.data_pkg_switch_none_warning_title));
        host.click("Yes");
        assertShows(s(R.string.data_pkg_switch_deactivated), "[2] 4G 10 GB Monthly");
        assertHides("4G 10 GB Monthly / 30-Jan-2027");

        reopen("2G Data Bundles");
        // The 2G row lists its own current bundle and offers, separately from the 4G row.
        assertShows("Current 2G Data Bundles", "GPRS100 / 20-Jan-2027 / 40 MB", "[0] 100 MB", "[1] 500 MB");
    }

    @Test
    public void prepaidSmsBundleSwitchesAndTurnsOff() throws Exception {
        open(PREPAID, "SMS Bundles");
        assertShows("curr_package_value TextView \"100 SMS\"", "[1] 500 SMS", "[2] No SMS Bundle");
        host.click("select_btn");
        host.click("Yes");
        assertShows(s(R.string.sms_package_switch_ok), "curr_package_value TextView \"500 SMS\"");

        // Index 2 is "No SMS Bundle". Turning it off leaves the current package as "None" when the
        // row is reopened.
        host.select("rotary_selector", 2);
        host.click("select_btn");
        assertShows(s(R.string.sms_pkg_switch_none_warning_title));
        host.click("Yes");
        assertShows(s(R.string.sms_package_switch_deactivated));
        reopen("SMS Bundles");
        assertShows("curr_package_value TextView \"None\"");
    }

    @Test
    public void postpaidSmsBundleSwitches() throws Exception {
        open(POSTPAID, "SMS Bundles");
        // For postpaid, card 0 stops the current bundle and card 1 switches to another. After the
        // switch, the stop card names the new bundle and the old one is offered instead.
        assertShows("curr_package_value TextView \"Zoom Lite\"", "[0] Stop Zoom Lite", "[1] Zoom Unlimited");
        host.click("select_btn");
        host.click("Yes");
        assertShows(s(R.string.sms_package_switch_ok), "curr_package_value TextView \"Zoom Unlimited\"");
        reopen("SMS Bundles");
        assertShows("curr_package_value TextView \"Zoom Unlimited\"", "Stop Zoom Unlimited", "Zoom Lite");
        assertHides("Stop Zoom Lite");
        host.rotate();
        assertShows("New Package / Stop Zoom Unlimited");
        host.click("select_btn");
        // The switch is confirmed and back is pressed inside host.slowNetwork. Afterwards
        // MainActivity must be on top, not the package screen.
        host.slowNetwork(() -> { host.click("Yes"); host.back(); return null; });
        assertEquals(MainActivity.class, host.top().getClass());
    }

    @Test
    public void voicePackageSwitches() throws Exception {
        open(PREPAID, "Voice Packages");
        assertShows("curr_package_value TextView \"Prepaid Classic\"");
        host.select("rotary_selector", 2);
        // Card 2 on the voice selector is Prepaid Flat, and its call rate is shown beside it.
        assertShows("New Package / Prepaid Flat", "Call Rate / Rs 2 per min");
        host.click("select_btn");
        host.click("Yes");
        assertShows(s(R.string.voice_package_switch_ok_title), "curr_package_value TextView \"Prepaid Flat\"");
        // A voice switch reports in a dialog that must be dismissed before the row can be
        // reopened.
        host.click("OK");
        reopen("Voice Packages");
        assertShows("curr_package_value TextView \"Prepaid Flat\"");
    }

    @Test
    public void rotatedScreensShowTheirListsAndDetails() throws Exception {
        open(PREPAID, "4G Data Bundles");
        // Each package screen is rotated and must still show its list and the details of the
        // selected card.
        host.rotate();
        assertShows("[1] 4G 10 GB Monthly / 30-Jan-2027", "New Package / 4G 5 GB");
        host.click("back_btn");
        host.click("SMS Bundles");
        host.rotate();
        assertShows("New Package / 500 SMS");
        host.click("back_btn");
        host.click("Voice Packages");
        host.rotate();
        assertShows("New Package / Prepaid Talk");
        host.click("back_btn");
        host.click("Shared 4G Bundle");
        host.rotate();
        assertShows("Shared 20 GB / 15-Feb-2027", "[1] Stop Shared Bundle", "New Package / Stop Shared Bundle");
    }

    @Test
    public void backDuringASwitchLeavesTheScreen() throws Exception {
        open(PREPAID, "Voice Packages");
        host.click("select_btn");
        host.slowNetwork(() -> { host.click("Yes"); host.back(); return null; });
        assertEquals(MainActivity.class, host.top().getClass());
        host.click("SMS Bundles");
        host.click("select_btn");
        host.slowNetwork(() -> { host.click("Yes"); host.back(); return null; });
        assertEquals(MainActivity.class, host.top().getClass());
    }

    @Test
    public void sharedBundleStopsAndIsBoughtWithCoachMarkOnce() throws Exception {
        open(PREPAID, "Shared 4G Bundle");
        // The coach mark shows on the first opening and takes two Next presses to close. The
        // reopen at the end checks that it does not return.
        assertShows("showcase_button Button \"Next\"", "Shared 20 GB / 15-Feb-2027 / 10240 MB");
        host.click("showcase_button");
        host.click("showcase_button");
        assertHides("showcase_button");

        // the first card shown is the stop card: command D
        assertShows("rotary_selector RotarySelector selected=1", "[1] Stop Shared Bundle");
        host.click("select_btn");
        assertShows(s(R.string.shared_data_pkgs_deactivate_title));
        host.click("Yes");
        assertShows(s(R.string.shared_data_pkgs_deactivated));
        assertHides("Shared 20 GB / 15-Feb-2027");

        // Card 0 buys the shared bundle again and reports with the same message as a data switch.
        host.select("rotary_selector", 0);
        host.click("select_btn");
        host.click("Yes");
        assertShows(s(R.string.data_package_switch_ok), "Shared 20 GB / ");
        reopen("Shared 4G Bundle");
        assertHides("showcase_button");
        assertShows("Shared 20 GB / ");
    }

    @Test
    public void sharedBundleChildNumbersAreAddedAndRemoved() throws Exception {
        open(PREPAID, "Shared 4G Bundle");
        host.click("showcase_button");
        host.click("showcase_button");
        host.click("right_bundle_child");
        // "12345" fails the number check and the picker stays open. A full number is accepted and
        // shown in the slot without its leading zero.
        host.type("fnf_picker_control", "12345");
        host.click("button1");
        assertShows(s(R.string.subno_input_error), "fnf_picker_control");
        host.type("fnf_picker_control", "03044444444");
        host.click("button1");
        assertShows(s(R.string.shared_data_child_added), "right_bundle_child TextView \"3044444444\"");

        host.click("left_bundle_child");
        host.click("Yes");
        assertShows(s(R.string.shared_data_child_removed), "left_bundle_child TextView hint=");
        // a switch refreshes the slots from the server's list
        host.select("rotary_selector", 0);
        host.click("select_btn");
        host.click("Yes");
        // After the switch, the number added earlier fills the left slot and the right slot is
        // empty again.
        assertShows("left_bundle_child TextView \"3044444444\"", "right_bundle_child TextView hint=");

        // picking from the contacts asks the phone for a contact
        host.click("right_bundle_child");
        host.click("fnf_contactsbtn");
        AppHost.External pick = host.phone.get(host.phone.size() - 1);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Picking from contacts sends an ACTION_PICK intent started for a result, with a
        // non-negative request code.
        assertTrue(pick.requestCode >= 0);
    }

    @Test
    public void lteCounterBrowsesTheBundles() throws Exception {
        open(PREPAID, "4G Usage Counter");
        // The counter starts on the first bundle at 80% of 10240 MB with the left button disabled.
        // Two presses to the right reach the last bundle, which disables the right button.
        assertShows("bundle_name TextView \"4G 10 GB Monthly\"", "\"80%\"", "of 10240 MB", "Sat, 30 Jan 2027", "browse_left Button \"<\" [disabled]");
        host.click("browse_right");
        assertShows("bundle_name TextView \"4G 1 GB\"", "\"724 MB\"", "\"300 MB\"");
        host.click("browse_right");
        assertShows("bundle_name TextView \"Shared 20 GB\"", "of 20480 MB", "browse_right Button \">\" [disabled]");
    }

    @Test
    public void compatibleHandsetsAreSortedByMaker() throws Exception {
        open(PREPAID, "4G Handsets");
        // Handsets are sorted by maker, the two Samsung models take two rows, and the disclaimer
        // is the last row.
        assertShows("[0] Apple / iPhone 6", "[1] Huawei / P9", "[2] Nokia / Lumia 640", "[3] Samsung", "[4] Samsung",
                "[5] " + s(R.string.handset_compat_list_disclaimer));
    }

    @Test
    public void postpaidGetsInfoDialogsAndItsOwnUsage() throws Exception {
        open(POSTPAID, "4G Data Bundles");
        host.click("select_btn");
        // For postpaid, select_btn shows an activation notice instead of switching. Voice Packages
        // shows no_compatible_bundles_found, and OK returns to MainActivity.
        assertShows(s(R.string.lte_postpaid_activation_text));
        host.click("OK");
        reopen("Shared 4G Bundle");
        host.select("rotary_selector", 0);
        host.click("select_btn");
        assertShows(s(R.string.lte_postpaid_activation_text));
        host.click("OK");
        reopen("4G Usage Counter");
        assertShows("bundle_name TextView \"LTE5GB\"", "\"20%\"", "of 5120 MB", "Sun, 28 Feb 2027");
        reopen("Voice Packages");
        assertShows(s(R.string.no_compatible_bundles_found));
        host.click("OK");
        assertEquals(MainActivity.class, host.top().getClass());
    }

    @Test
    public void serverRefusalStaysAndExpiredSessionSignsOut() throws Exception {
        open(PREPAID, "Shared 4G Bundle");
        host.click("showcase_button");
        host.click("showcase_button");
        // The first confirmation stops the shared bundle on the default card 1. The second repeats
        // the stop with no bundle active, so the server's refusal is shown and the screen stays
        // open.
        host.click("select_btn");
        host.click("Yes");
        host.click("select_btn");
        host.click("Yes");
        assertShows("No shared bundle is active.");
        host.click("OK");
        assertEquals(ContainerActivity.class, host.top().getClass());

        // Once tokens are dropped, the next switch gets 401 and the redirect text, and OK leads
        // back to AuthActivity.
        host.server.forgetTokens();
        host.select("rotary_selector", 0);
        host.click("select_btn");
        host.click("Yes");
        assertShows("401", s(R.string.redirect_to_sign).trim());
        host.click("OK");
        assertEquals(AuthActivity.class, host.top().getClass());
    }

    @Test
    public void lteCounterWithoutBundlesShowsTheNotice() throws Exception {
        // The new number has no bundles, so the counter shows only the notice and no bundle name.
        registerAndSignInNewNumber();
        reopen("4G Usage Counter");
        assertShows("no_bundle_notify TextView \"No 4G data bundle is active.\"");
        assertHides("bundle_name");
    }
}
