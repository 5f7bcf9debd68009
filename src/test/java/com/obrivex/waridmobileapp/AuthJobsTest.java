/*
 * Drives the registration and sign-in screens through AppHost, one scenario per test, and checks
 * the screen text or the activity on top. Each test puts a new AppHost in the inherited host
 * field, which JobsTestBase closes after the test. toSignIn takes an already registered number
 * through the register button and the "already registered" notice to the PIN form, and signIn then
 * fills in the PIN and submits it. Tests that restart the app close the host and build a new one,
 * so anything expected to survive, such as a remembered PIN, has to be stored by the app itself.
 */
package com.obrivex.waridmobileapp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start-up jobs from the launcher against the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class AuthJobsTest extends JobsTestBase {
    /** Registers a number the server knows as registered and arrives at the sign-in form. */
    private void toSignIn(String number) throws Exception {
        host = new AppHost();
        host.type("phonnumber", number);
        host.click("register_btn");
        // This notice marks a number the server knows. A new number gets the security question
        // instead, so passing one here fails at this check.
        assertShows(s(R.string.info_user_already_registered));
        host.click("OK");
        assertShows("signin_btn");
    }

    private void signIn(String pin) throws Exception {
        host.type("pin_edittext", pin);
        host.click("signin_btn");
    }

    @Test
    public void newNumberAnswersQuestionRegistersAndSignsIn() throws Exception {
        host = new AppHost();
        host.type("phonnumber", "03005555555");
        host.click("register_btn");
        // A number that is not yet registered is asked a security question. The answer typed next
        // is sent by a second press of the same register button.
        assertShows("What is your mother's maiden name?");
        host.type("answer_edittext", "Begum");
        host.click("register_btn");
        // The resource text is trimmed before matching, so any whitespace around it does not have
        // to appear on screen.
        assertShows(s(R.string.info_user_common_greet).trim());
        host.click("OK");
        signIn("5555");
        assertEquals(HomeActivity.class, host.top().getClass());
        assertShows("Self Care / ");
    }

    @Test
    public void unknownNumberIsRefused() throws Exception {
        host = new AppHost();
        host.type("phonnumber", "03009999999");
        host.click("register_btn");
        assertShows(s(R.string.error_invalid_user_account));
    }

    @Test
    public void wrongPinShowsServerMessage() throws Exception {
        toSignIn("03001234567");
        signIn("9999");
        // The refusal text comes from the server, and sign-in does not leave AuthActivity.
        assertShows("Incorrect PIN");
        assertEquals(AuthActivity.class, host.top().getClass());
    }

    @Test
    public void rememberedPinSignsInOnNextStart() throws Exception {
        toSignIn("03001234567");
        host.type("pin_edittext", "1234");
        // The box is ticked before signin_btn is pressed, so the PIN is remembered by the time
        // sign-in completes.
        host.click("rememberPin");
        host.click("signin_btn");
        assertEquals(HomeActivity.class, host.top().getClass());
        // Closing this host and building a new one is a fresh start of the app. The remembered PIN
        // must take it straight to HomeActivity with no PIN entry.
        host.close();
        host = new AppHost();
        assertEquals(HomeActivity.class, host.top().getClass());
    }

    @Test
    public void forgotPinBySms() throws Exception {
        toSignIn("03001234567");
        host.click("forgotpin");
        host.type("answer_edittext", "Begum");
        host.click("getpin_btn");
        assertShows(s(R.string.retrieve_pin_success_msg));
    }

    @Test
    public void forgotPinByEmail() throws Exception {
        toSignIn("03007654321");
        host.click("forgotpin");
        // For this number, choosing email needs no answer. The same choice for 03001234567 is
        // refused with no_registered_email, as the next test shows.
        host.click("rb_email");
        host.click("getpin_btn");
        assertShows(s(R.string.retrieve_pin_via_email_success_msg));
    }

    @Test
    public void forgotPinRefusesWrongAnswerAndMissingEmail() throws Exception {
        toSignIn("03001234567");
        host.click("forgotpin");
        host.click("rb_email");
        assertShows(s(R.string.no_registered_email));
        host.click("OK");
        // After the email refusal is dismissed, the SMS path is used with an answer that does not
        // match.
        host.type("answer_edittext", "Nobody");
        host.click("getpin_btn");
        assertShows(s(R.string.retrieve_pin_error_msg));
    }

    @Test
    public void changeUserReturnsToRegistration() throws Exception {
        toSignIn("03001234567");
        host.click("change_user");
        assertShows(s(R.string.alt_valid_user_msg));
        host.click("Yes");
        assertShows("register_btn");
        // Confirming a change of user clears the stored phone field to the empty string, not to
        // null.
        assertEquals("", PersistentData.getDataField(host.app, "phone"));
    }

    @Test
    public void inputChecksShowTheirMessages() throws Exception {
        host = new AppHost();
        // "3001234" (seven digits, no leading zero) is rejected by the number check before
        // anything else happens.
        host.type("phonnumber", "3001234");
        host.click("register_btn");
        assertShows(s(R.string.subno_input_error));

        host.type("phonnumber", "03005555555");
        host.click("register_btn");
        // The first press moves to the security question. The second press, with the answer still
        // empty, brings up the prompt for an answer.
        host.click("register_btn");
        assertShows("Please enter an answer");
        // This host is closed before toSignIn replaces it, because tearDown only closes whichever
        // host is in the field at the end.
        host.close();

        toSignIn("03001234567");
        // A three-digit PIN fails the length check before any sign-in request.
        signIn("123");
        assertShows("PIN code must be 4 digit");
    }
}
