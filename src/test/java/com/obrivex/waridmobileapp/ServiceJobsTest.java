/*
 * Signs in as the prepaid subscriber and drives the Services tab through the shared host. It
 * checks detail pages, subscription toggles, start/stop commands, requests carrying typed values,
 * reply confirmations and error messages. Outgoing SMS and calls show up in the screen text as
 * "[phone]" lines, and the test server's subscriptions and balance are read directly to confirm
 * their effect. changeContent edits the stored content JSON after sign-in and before a service is
 * opened, so the page is built from the edited text. storedFlag reads the per-title flag the app
 * keeps locally.
 */
package com.obrivex.waridmobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.SmsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Service jobs from the launcher: lists, detail pages, SMS and dial requests against the replacement. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest extends JobsTestBase {
    private static final String PREPAID = "03001234567";
    /**
     * Each call builds a fresh host and answers the language question with No unconditionally.
     */
    private void signIn() throws Exception {
        host = new AppHost();
        host.type("phonnumber", PREPAID);
        host.click("register_btn");
        host.click("OK");
        host.type("pin_edittext", "1234");
        host.click("signin_btn");
        host.click("No");
    }

    /** From home: the Services row, then a row of the Services tab, then (if given) a service. */
    private void open(String row, String service) throws Exception {
        host.click("Services");
        // Tab rows are addressed as "list " plus their text, which keeps "list Services" apart
        // from the home row "Services" tapped just before.
        host.click("list " + row);
        if (service != null) {
            host.click(service);
        }
    }

    /** Signs in, opens a service, types into its field and taps the button. */
    private void send(String service, String field, String value, String button) throws Exception {
        // Every call starts from a new sign-in and looks for the service under the Services row.
        signIn();
        open("Services", service);
        host.type(field, value);
        host.click(button);
    }

    /** The stored content as if published with one change, before the service is opened. */
    private void changeContent(String list, String from, String to) {
        SharedPreferences p = host.app.getSharedPreferences("CMS_DATA", Context.MODE_PRIVATE);
        // The text to replace must be present, so a change that no longer matches fails here
        // instead of doing nothing.
        assertTrue(p.getString(list, "").contains(from));
        // commit() writes synchronously, so the edited string is stored before clearCMSContent
        // runs.
        p.edit().putString(list, p.getString(list, "").replace(from, to)).commit();
        ResourceManager.CMSStoreHelper.clearCMSContent(host.app);
    }

    private boolean storedFlag(String title) {
        // A title never stored reads as false.
        return host.app.getSharedPreferences("SERVICES_FILE", Context.MODE_PRIVATE).getBoolean(title, false);
    }

    @Test
    public void servicesOpenPagesThatSwipe() throws Exception {
        signIn();
        open("Services", "News Alerts");
        assertEquals(ServiceDetailActivity.class, host.top().getClass());
        // The quote after the dial text is left open, so only the start of the label is matched.
        assertShows("servicebasicstepname TextView \"News Alerts\"", "request_label TextView \"" + s(R.string.dial));
        host.select("pager", 3);
        assertShows("center_picker_title TextView \"Enter the number and choose the amount\"");
    }

    @Test
    public void myServicesListsWhatTheServerHasInstalled() throws Exception {
        signIn();
        open("My Services", null);
        // The server has exactly one service installed for this subscriber.
        assertShows("mainlistView ListView (1 rows)", "[0] Caller Tunes");
        host.click("Caller Tunes");
        assertShows("servicetoggle CheckBox [checked]");
    }

    @Test
    public void toggleUnsubscribesAndSubscribesBySms() throws Exception {
        signIn();
        open("Services", "Caller Tunes");
        host.click("servicetoggle");
        // The text "servicetoggle CheckBox\n" matches only when no "[checked]" follows, so it
        // proves the box is now unchecked.
        assertShows("[phone] SMS to 3030: UNSUB TUNES", "servicetoggle CheckBox\n");
        assertFalse(host.server.isSubscribed(PREPAID, "TUNES"));
        assertFalse(storedFlag("Caller Tunes"));
        // Two backs return to the Services tab, where My Services now has no rows. Subscribing
        // again must set the server subscription, the local flag and the box together.
        host.back();
        host.back();
        host.click("list My Services");
        assertShows("mainlistView ListView (0 rows)");
        host.back();
        host.click("list Services");
        host.click("Caller Tunes");
        host.click("servicetoggle");
        assertShows("[phone] SMS to 3030: TUNES", "servicetoggle CheckBox [checked]");
        assertTrue(host.server.isSubscribed(PREPAID, "TUNES") && storedFlag("Caller Tunes"));
    }

    @Test
    public void toggleDialsTheCodeAndRefreshChecks() throws Exception {
        signIn();
        open("Services", "News Alerts");
        host.click("servicetoggle");
        // The # of the dial code appears URI-encoded as %23. The box stays unchecked until
        // servicebasicstepvalidity is tapped to refresh it.
        assertShows("[phone] android.intent.action.CALL tel:*303%23", "You have subscribed to News Alerts.",
                "servicetoggle CheckBox\n");
        host.click("servicebasicstepvalidity");
        assertShows("servicetoggle CheckBox [checked]");
        assertTrue(storedFlag("News Alerts"));
    }

    @Test
    public void oneShotSendsStartAndStop() throws Exception {
        signIn();
        open("Services", "Location Offers");
        assertShows("oneshot_on_btn Button \"Start\"", "oneshot_off_btn Button \"Stop\"");
        host.click("oneshot_off_btn");
        // Stop and Start go to the same short code, as OFFLBC and ONLBC. After each OK the service
        // is reopened from the list.
        assertShows("[phone] SMS to 2525: OFFLBC", s(R.string.one_shot_successful));
        host.click("OK");
        host.click("Location Offers");
        host.click("oneshot_on_btn");
        assertShows("[phone] SMS to 2525: ONLBC", s(R.string.one_shot_successful));
    }

    @Test
    public void balanceShareSendsValuesAndConfirmsWithYes() throws Exception {
        signIn();
        open("Services", "Balance Share");
        // The controls are generated in order with ids reserved_control_Id_0 to _3: number box,
        // amount selector, charge note and send button.
        assertShows("reserved_control_Id_0 ServiceEditText", "reserved_control_Id_1 RotarySelector",
                "reserved_control_Id_2 ServiceTextView \"Charges apply\"", "reserved_control_Id_3 ServiceActionButton \"Send\"");
        host.type("reserved_control_Id_0", "03011111111");
        // Selector index 2 is the 200 amount. The SMS carries the typed number and the amount
        // separated by spaces.
        host.select("reserved_control_Id_1", 2);
        host.click("Send");
        assertShows("[phone] SMS to 2424: SHARE 03011111111 200", "message TextView \"Reply Yes to share Rs. 200 with 03011111111\"");
        host.click("Yes");
        // Answering Yes sends "Yes" as an SMS, and the balance drops from 250.75 to 50.75, exactly
        // the 200 shared.
        assertShows("[phone] SMS to 2424: Yes");
        assertEquals("50.75", host.server.balance(PREPAID));
    }

    @Test
    public void scratchCardRechargesBySms() throws Exception {
        // Dashes and spaces are dropped from the card, leaving 14 digits. The balance rises from
        // 250.75 to 350.75.
        send("Recharge", "center_picker_control", "1234-5678 9012 34", "rechargebtn");
        assertShows("[phone] SMS to 2020: RECHARGE 12345678901234", s(R.string.one_shot_successful));
        assertEquals("350.75", host.server.balance(PREPAID));
    }

    @Test
    public void quickActionSendsItsSms() throws Exception {
        signIn();
        open("Balance by SMS", null);
        // Cancel sends nothing and removes the prompt. Tapping the row again and answering OK
        // sends BAL, and the server's reply is shown with the success text.
        host.click("Cancel");
        assertFalse(host.screen().contains("Get your balance"));
        host.click("list Balance by SMS");
        host.click("OK");
        assertShows("[phone] SMS to 5555: BAL", "Your balance is Rs. 250.75.", s(R.string.one_shot_successful));
        host.click("OK");
        // After the last OK no dialog is left open.
        assertTrue(host.dialogs().isEmpty());
    }

    @Test
    public void quickActionFromSearchSendsItsSms() throws Exception {
        signIn();
        host.click("Services");
        host.click("search_button");
        // The two search words find the Balance by SMS quick action, which still asks for OK
        // before sending.
        host.type("searchview", "balance sms");
        host.click("Balance by SMS");
        host.click("OK");
        assertShows("[phone] SMS to 5555: BAL", s(R.string.one_shot_successful));
    }

    @Test
    public void invalidInputsShowTheirMessagesAndSendNothing() throws Exception {
        // The seven-digit number is refused by a toast. The screen text returned by assertShows
        // must hold no "[phone] SMS" line.
        send("Balance Share", "reserved_control_Id_0", "0301111", "Send");
        assertFalse(assertShows("[toast] \"Enter a valid number\"").contains("[phone] SMS"));
        host.back();
        // Back on the list, a card of only 8 digits is refused the same way.
        host.click("Recharge");
        host.type("center_picker_control", "1234-5678");
        host.click("rechargebtn");
        assertFalse(assertShows("[toast] \"" + s(R.string.scratch_card_input_invalid_error)).contains("[phone] SMS"));
    }

    @Test
    public void confirmationAnsweredNoSharesNothing() throws Exception {
        send("Balance Share", "reserved_control_Id_0", "03011111111", "Send");
        // Answering No is itself sent as an SMS; the request is reported cancelled and the 250.75
        // balance is untouched.
        host.click("No");
        assertShows("[phone] SMS to 2424: No", "cancelled");
        assertEquals("250.75", host.server.balance(PREPAID));
    }

    @Test
    public void contactSelectorTakesATypedNumber() throws Exception {
        signIn();
        // The amount service's input box is switched to a contact selector in the stored content,
        // before the service is opened.
        changeContent("ServiceList", "\"Input Box\"", "\"Contact Selector\"");
        open("Services", "Balance Share");
        host.type("center_picker_editbox", "12345");
        host.click("Send");
        assertShows("[toast] \"" + s(R.string.subno_input_invalid_error));
        // The +92 prefix becomes 0 and the dash is dropped. The untouched amount is sent as 100.
        host.type("center_picker_editbox", "+92 301-1111111");
        host.click("Send");
        assertShows("[phone] SMS to 2424: SHARE 03011111111 100");
    }

    @Test
    public void dialledCommandReportsOnceTheCallEnds() throws Exception {
        signIn();
        // The start command's SMS code becomes a USSD string, and Balance Share switches from SMS
        // to Dial mode with *100* as its dial command.
        changeContent("LBCList", "ONLBC,2525", "*252#");
        changeContent("ServiceList", "\"DIALCOMMAND\":\"0\",\"MODE\":\"SMS\",\"COMPAT\":\"2\",\"SearchTags\":\"share",
                "\"DIALCOMMAND\":\"*100*\",\"MODE\":\"Dial\",\"COMPAT\":\"2\",\"SearchTags\":\"share");
        open("Services", "Location Offers");
        host.click("oneshot_on_btn");
        // Success is reported only together with the "call ended" line.
        assertShows("[phone] android.intent.action.CALL tel:*252%23", "[phone] call ended", s(R.string.one_shot_successful));
        // a dial-mode request with controls dials their values
        host.click("OK");
        host.click("Balance Share");
        host.type("reserved_control_Id_0", "03011111111");
        host.click("Send");
        // The dial string is *100*, then the number, *, the amount 100, then # encoded as %23.
        assertShows("[phone] android.intent.action.CALL tel:*100*03011111111*100%23");
    }

    @Test
    public void failedSendAndExpiredSessionShowTheirMessages() throws Exception {
        signIn();
        open("Services", "Caller Tunes");
        // Sending now fails with radio off. The failure message shows, the box stays checked and
        // the server subscription is unchanged.
        host.smsResult = SmsManager.RESULT_ERROR_RADIO_OFF;
        host.click("servicetoggle");
        assertShows(s(R.string.sms_send_failed), "servicetoggle CheckBox [checked]");
        assertTrue(host.server.isSubscribed(PREPAID, "TUNES"));
        host.click("OK");
        // With the tokens gone, the refresh brings a 401 message, and OK leads to AuthActivity.
        host.server.forgetTokens();
        host.click("servicebasicstepvalidity");
        assertShows("message TextView \"401");
        host.click("OK");
        assertEquals(AuthActivity.class, host.top().getClass());
    }
}
