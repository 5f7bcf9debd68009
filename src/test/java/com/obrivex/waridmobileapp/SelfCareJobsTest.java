/*
 * Drives the app through the shared host as a signed-in subscriber: it types into views and taps
 * them by id or visible text, reads the whole screen back as one text, and compares the views'
 * rendered values with what the test server holds. Most tests call open(), which rebuilds the
 * host, signs in, and enters the Self Care tab. A single test can therefore switch between the
 * prepaid and postpaid subscriber. The tests cover account and balance pages, payment history,
 * editing the Friends & Family list, PIN change, PUK and email requests, rotation during a
 * request, and loss of the network.
 */
package com.obrivex.waridmobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Self-care jobs, signed in, from the home list's Self Care tab against the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class SelfCareJobsTest extends JobsTestBase {
    /**
     * open() derives the PIN from which of these two numbers it is given: the prepaid one signs in
     * with 1234, and any other number with 4321.
     */
    private static final String PREPAID = "03001234567", POSTPAID = "03007654321";
    /** Each text (a String, or a string resource id) is on the screen. */
    private void assertShows(Object... texts) {
        // The screen is read once, before the loop, so every text is checked against the same
        // state, and a failure prints that whole snapshot.
        String screen = host.screen();
        for (Object o : texts) {
            // An Integer is taken as a string resource id and resolved to its text. Anything else
            // is cast to String, so another type would throw ClassCastException.
            String t = o instanceof Integer ? host.app.getString((Integer) o) : (String) o;
            assertTrue("expected \"" + t + "\" in\n" + screen, screen.contains(t));
        }
    }

    private void signIn(String pin) throws Exception {
        host.type("pin_edittext", pin);
        host.click("signin_btn");
        // The language question is answered only when sign-in reached HomeActivity with a dialog
        // up. After a refused PIN, the error dialog stays for the caller to check and dismiss, as
        // the PIN-change test does with "Incorrect PIN".
        if (host.top() instanceof HomeActivity && !host.dialogs().isEmpty()) {
            host.click("No");  // the one-time language question
        }
    }

    /** Starts the app, signs in and taps the Self Care row, then the item (null: stays on the tab). */
    private void open(String number, String item) throws Exception {
        // The previous app run is closed before a new host starts, so a second open() in one test
        // begins from a fresh start screen.
        if (host != null) {
            host.close();
        }
        host = new AppHost();
        // A number saved by an earlier run shows change_user instead of the number field.
        // Confirming with Yes gets back to number entry.
        if (host.screen().contains("change_user")) {
            host.click("change_user");  // the phone remembers the last number
            host.click("Yes");
        }
        host.type("phonnumber", number);
        host.click("register_btn");
        host.click("OK");
        signIn(number.equals(PREPAID) ? "1234" : "4321");
        host.click("Self Care");
        if (item != null) {
            host.click(item);
        }
    }

    @Test
    public void accountInfoForPrepaidAndPostpaid() throws Exception {
        // The prepaid account page lists an SMS package; the postpaid one has no pkg_sms_value row
        // at all, which is checked after the second open().
        open(PREPAID, "Account Info");
        assertShows("name_value TextView \"Ali Khan\"", "my_contact_value TextView \"03001234567\"",
                "current_package__value TextView \"Prepaid Classic\"", "pkg_sms_value TextView \"100 SMS\"",
                "subtype_value TextView \"Prepaid\"", "conn_date_value TextView \"12-Mar-2015\"");
        open(POSTPAID, "Account Info");
        assertShows("name_value TextView \"Sara Ahmed\"", "current_package__value TextView \"POSTPAID 1000\"",
                "subtype_value TextView \"Postpaid\"");
        assertFalse(host.screen().contains("pkg_sms_value"));
    }

    @Test
    public void balanceForPrepaidBillAndUsageForPostpaid() throws Exception {
        open(PREPAID, "Balance / Bill");
        // Each bundle row reads name / expiry / remaining.
        assertShows("rem_bal_value TextView \"250.75\"", "GPRS100 / 20-Jan-2027 / 40 MB", "4G 10 GB Monthly / 30-Jan-2027 / 2048 MB");
        open(POSTPAID, "Balance / Bill");
        // Postpaid shows bill, unbilled and free-allowance fields instead of a balance. The bundle
        // row "4G 5 GB / " is matched only up to its first separator.
        assertShows("total_amount_value TextView \"1250.40\"", "unbilled_value TextView \"312.60\"",
                "total_free_min_value TextView \"600\"", "rem_free_sms_value TextView \"760\"", "4G 5 GB / ");
    }

    @Test
    public void prepaidWithNoBundlesShowsAccountInfoAndBalance() throws Exception {
        // the server reports no bundles as a non-zero return code with no list
        registerAndSignInNewNumber();
        // The registered subscriber has no bundles. Both pages must still render, and back()
        // returns to the Self Care list without signing in again.
        host.click("Self Care");
        host.click("Account Info");
        assertShows("name_value TextView \"Bilal Raza\"");
        host.back();
        host.click("Balance / Bill");
        assertShows("rem_bal_value TextView \"75.00\"");
    }

    @Test
    public void paymentHistoryShowsNewestFirst() throws Exception {
        open(PREPAID, "Payment History");
        // Index 0 holds the December payment and index 2 the October one, so the list runs newest
        // first.
        assertShows("[0] 1000 / 01-Dec-2025 / Bank Transfer", "[2] 500 / 05-Oct-2025 / Scratch Card");
    }

    @Test
    public void friendsAndFamilyListAddTypedAndDeleteBySwipe() throws Exception {
        host = new AppHost();
        open(PREPAID, null);
        // The contact is stored before the list opens, so row 0 shows its name. Its +92 number is
        // listed in the 0-prefixed form.
        host.contact("Bilal", "+923011111111");
        host.click("Friends & Family");
        // The READ_CONTACTS grant appears on the screen text, and a number with no matching
        // contact shows alone as row 1.
        assertShows("allowed [android.permission.READ_CONTACTS]", "[0] Bilal / 03011111111", "[1] 03022222222");
        host.click("OK");  // the swipe tooltip
        host.click("fnf_add_btn");
        host.type("fnf_picker_control", "03451234567");
        host.click("Add");
        // The success message is formatted with the added number without its leading 0.
        assertShows(String.format(host.app.getString(R.string.fnf_added_msg), "3451234567"), "[2] 03451234567");
        host.click("OK");
        assertFalse(host.screen().contains("Delete"));  // covered until the row is swiped
        // Swiping that row is what uncovers its Delete button, now part of row 1's text.
        host.swipe("03022222222");
        assertShows("[1] Delete / 03022222222");
        host.click("Delete");
        host.click("Yes");
        // After the delete, the typed number moves up from index 2 to index 1. Reopening the
        // screen shows it still there, so the deletion is not only local.
        assertShows(R.string.fnf_deleted_msg, "[1] 03451234567");
        host.back();
        host.click("Friends & Family");
        assertShows("[1] 03451234567");
    }

    @Test
    public void friendsAndFamilyAddFromContacts() throws Exception {
        open(PREPAID, "Friends & Family");
        // This contact has two numbers, the other contact one. A picked number is stripped of
        // dashes and spaces, and the leading 0 form is kept.
        host.contact("Sana", "0311-1111111", "+92 322 2222222");
        host.contact("Amina", "0300 1112223");
        host.click("OK");
        host.click("fnf_add_btn");
        host.click("fnf_contactsbtn");
        host.pick("Amina");
        assertShows("fnf_picker_control EditText \"03001112223\"");
        host.click("fnf_contactsbtn");
        host.pick("Sana");
        // A contact with more than one number asks which to use; index 0 takes the first, the 0311
        // one.
        host.select("contacts_rotary_selector", 0);
        host.click("OK");
        assertShows("fnf_picker_control EditText \"03111111111\"");
        host.click("Add");
        assertShows("Sana / 03111111111");
    }

    @Test
    public void friendsAndFamilyAddFromContactsAcrossRotations() throws Exception {
        open(PREPAID, "Friends & Family");
        host.contact("Sana", "0311-1111111", "+92 322 2222222");
        // The tooltip is dismissed with its checkbox ticked. The two rotations, one with the add
        // dialog open and one with the number selector open, must not lose the picked number.
        host.click("tooltip_show_checkbox");
        host.click("OK");
        host.click("fnf_add_btn");
        host.rotate();
        host.click("fnf_contactsbtn");
        host.pick("Sana");
        host.rotate();
        host.select("contacts_rotary_selector", 0);
        host.click("OK");
        assertShows("fnf_picker_control EditText \"03111111111\"");
    }

    @Test
    public void rotationWhileLoadingLeavesNoWindowBehindAndNoCrash() throws Exception {
        open(PREPAID, null);
        // The tap and the rotation run together inside slowNetwork. The page must still show the
        // loaded name once the activity has been recreated.
        host.slowNetwork(() -> { host.click("Account Info"); host.rotate(); return null; });
        assertShows("name_value TextView \"Ali Khan\"");
        // getShownDialogs covers every dialog shown in this run, including those of the destroyed
        // activity; none may still be showing.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse("a wait dialog stays up, here or on the gone screen", d.isShowing());
        }
        open(PREPAID, "Register Email");
        host.type("email_edittext", "ali@example.com");
        host.slowNetwork(() -> { host.click("Register"); host.rotate(); return null; });
        // After the email request and rotation, the email screen is still the one shown.
        assertShows("email_edittext");
    }

    @Test
    public void friendsAndFamilyRefusals() throws Exception {
        open(PREPAID, "Friends & Family");
        host.contact("Office", "042111");
        host.click("OK");
        host.click("fnf_add_btn");
        host.click("fnf_contactsbtn");
        host.pick("Office");
        // The contact's number is too short to be a mobile number and is refused as soon as it is
        // picked.
        assertShows(R.string.subno_input_error);
        host.type("fnf_picker_control", "0012345678");
        host.click("Add");
        // A number starting with 00 is refused locally, and the add dialog stays open with its
        // title still on screen.
        assertShows(R.string.subno_input_error, "fnf_add_diag_title");
        // This number is already row 0 of the list, so the refusal comes as the server's message.
        host.type("fnf_picker_control", "03011111111");
        host.click("Add");
        assertShows("This number is already in your FnF list.");
        host.click("OK");
        // Dismissing the server's refusal leaves the Friends & Family screen open.
        assertEquals(ContainerActivity.class, host.top().getClass());
    }

    @Test
    public void changePinThenNextSignInTakesOnlyTheNewPin() throws Exception {
        open(PREPAID, "Change PIN");
        host.type("old_pin_value", "1234");
        host.type("enter_pin_value", "2468");
        host.type("re_enter_pin_value", "2468");
        host.click("change_pin_btn");
        assertShows(R.string.change_pin_success_msg);
        host.click("OK");
        // the session ends; the next screen asks to sign in again
        host.server.forgetTokens();
        host.click("Account Info");
        host.click("OK");
        assertEquals(AuthActivity.class, host.top().getClass());
        signIn("1234");
        assertShows("Incorrect PIN");
        host.click("OK");
        signIn("2468");
        assertEquals(HomeActivity.class, host.top().getClass());
    }

    @Test
    public void changePinChecks() throws Exception {
        open(PREPAID, "Change PIN");
        // Each row holds the old PIN, new PIN, repeated PIN and the expected message id. In order:
        // a 3-digit old PIN, mismatched new PINs, new equal to old, and a wrong old PIN that only
        // the server can refuse. All rows run on the same screen, retyping every field.
        Object[][] cases = {{"123", "2468", "2468", R.string.incorrect_pin_format},
            {"1234", "2468", "2469", R.string.pins_not_match},
            {"1234", "1234", "1234", R.string.old_pin_new_pin_match},
            {"9999", "2468", "2468", R.string.change_pin_un_success_msg}};
        for (Object[] c : cases) {
            host.type("old_pin_value", (String) c[0]);
            host.type("enter_pin_value", (String) c[1]);
            host.type("re_enter_pin_value", (String) c[2]);
            host.click("change_pin_btn");
            assertShows(c[3]);
        }
    }

    @Test
    public void pukCodeForTheSubscribersCnicOnly() throws Exception {
        open(POSTPAID, "PUK Code");
        // Five digits fail the local CNIC check. A 13-digit CNIC of someone else gets the server's
        // mismatch, and after its OK the screen has closed, so PUK Code is tapped again.
        host.type("cnic", "42101");
        host.click("Get PUK");
        assertShows(R.string.puk_code_cnic_input_error);
        host.type("cnic", "3520212345671");
        host.click("Get PUK");
        assertShows("CNIC mismatch");
        host.click("OK");
        host.click("PUK Code");
        host.type("cnic", "4210112345672");
        host.click("Get PUK");
        assertShows("87654321");
    }

    @Test
    public void registerEmailThenForgotPinByEmailFindsIt() throws Exception {
        open(PREPAID, "Register Email");
        // Without an @ the address is refused before any request.
        host.type("email_edittext", "ali.example.com");
        host.click("Register");
        assertShows(R.string.email_input_error);
        host.type("email_edittext", "ali@example.com");
        host.click("Register");
        assertShows(R.string.email_registered);
        host.click("OK");
        // After the session ends, the forgot-PIN screen offers the email just registered, which
        // shows the server stored it.
        host.server.forgetTokens();
        host.click("Account Info");
        host.click("OK");
        host.click("forgotpin");
        host.click("rb_email");
        assertShows("ali@example.com");
        host.click("getpin_btn");
        assertShows(R.string.retrieve_pin_via_email_success_msg);
    }

    @Test
    public void noNetworkShowsItsMessageAndClosesTheScreen() throws Exception {
        open(POSTPAID, null);
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, ConnectivityManager reports no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        for (String item : new String[] {"Payment History", "Account Info", "Friends & Family"}) {
            host.click(item);
            assertShows(R.string.error_internet_not_connected);
            // Exactly one dialog, the error, may remain, which proves the wait dialog was
            // dismissed.
            assertEquals(item + ": the wait dialog is gone", 1, host.dialogs().size());
            host.click("OK");
            // After OK the item's screen closes back to MainActivity, so the loop can tap the next
            // item.
            assertEquals(MainActivity.class, host.top().getClass());
        }
    }
}
