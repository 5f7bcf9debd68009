/*
 * Drives the signed-in part of the app: the home list and its tabs, the drawer, content updates,
 * search, the information pages, the language prompt, clearing the PIN, push notifications and the
 * back key on the home screen. The helpers build on each other. signIn works on a host the test
 * has already made, home makes that host, signs in and answers the one-time language question with
 * No, and drawer then opens a home row's tab and the drawer. Intents the app hands to the phone
 * are collected in host.phone, which assertPhone reads from its end. assertOpened identifies the
 * ContainerActivity an item opens by its Subcode extra.
 */
package com.obrivex.waridmobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Home and navigation jobs from the launcher, signed in, against the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class NavigationJobsTest extends JobsTestBase {
    private void assertPhone(String action, String data) {
        // Only the last recorded external intent is checked, so earlier ones do not matter. With
        // none recorded, the index is -1 and get throws.
        AppHost.External e = host.phone.get(host.phone.size() - 1);
        assertEquals(action, e.intent.getAction());
        // A missing data URI is compared as null, so callers pass null for intents that carry only
        // an action, such as the locale settings one.
        assertEquals(data, e.intent.getData() == null ? null : e.intent.getData().toString());
    }

    private void assertOpened(String code) {
        assertEquals(ContainerActivity.class, host.top().getClass());
        // An item is recognised by the Subcode string extra of the intent that started
        // ContainerActivity, for example APPITEM010 for the first button on What's New.
        assertEquals(code, host.top().getIntent().getStringExtra("Subcode"));
    }

    /** Signs in the prepaid subscriber from a first start (host already made). */
    private void signIn(boolean rememberPin) throws Exception {
        host.type("phonnumber", "03001234567");
        host.click("register_btn");
        host.click("OK");
        host.type("pin_edittext", "1234");
        if (rememberPin) {
            host.click("rememberPin");
        }
        host.click("signin_btn");
    }

    /** Signed in at home, the one-time language prompt answered No. */
    private void home(boolean rememberPin) throws Exception {
        host = new AppHost();
        // On a first start, before sign-in, the search button is not on the screen.
        assertFalse(host.screen().contains("search_button"));
        signIn(rememberPin);
        host.click("No");
    }

    /** Signed in, on the tab of the given home row, with the drawer open. */
    private void drawer(String homeRow) throws Exception {
        home(false);
        host.click(homeRow);
        host.click("logo_btn");
    }

    @Test
    public void homeListOpensTabsAndDrawer() throws Exception {
        home(false);
        assertShows("[1] Packages / Data, SMS and voice packages", "[3] What's New / Latest features");
        host.click("Packages");
        assertEquals(MainActivity.class, host.top().getClass());
        assertShows("TextView \"Packages\" [selected]", "[0] 4G Data Bundles");
        host.click("Services");
        assertShows("[1] My Services");
        host.click("What's New");
        host.click("l1_btn");
        assertOpened("APPITEM010");
        host.back();
        host.click("logo_btn");
        // Clear PIN is disabled here because home(false) stored no PIN.
        // clearPinMakesNextStartAskForIt checks that it is enabled after signIn(true).
        assertShows("[0] About", "[3] Clear PIN [disabled]", "[6] Rewards");
        host.click("Rewards");
        // feature_coming_soon_msg is a format string, filled in with the name of the item that was
        // tapped.
        assertShows(String.format(s(R.string.feature_coming_soon_msg), "Rewards"));
        host.click("OK");
        host.click("logo_btn");
        host.click("PUK Code");
        assertShows("[dialog]", "cnic EditText");
    }

    @Test
    public void contentUpdateDownloadsNewContentAndImages() throws Exception {
        host = new AppHost();
        // The update is published before sign-in, so the update prompt appears once sign-in
        // succeeds.
        host.server.publishContentUpdate();
        signIn(false);
        assertShows(s(R.string.cms_update_msg));
        host.click("Yes");
        // Yes accepts the content update, and No then answers the language question that follows
        // it.
        host.click("No");
        assertShows("[3] What's New (Updated) / Latest features");
        // After the update the stored content version must be 1578. Images 1 and 2 are written to
        // the files directory and 3.png must not be.
        assertEquals(1578, host.app.getSharedPreferences("CMS_DATA", Context.MODE_PRIVATE).getInt("CMS_DATA_VER", -1));
        assertTrue(new File(host.app.getFilesDir(), "1.png").isFile());
        assertTrue(new File(host.app.getFilesDir(), "2.png").isFile());
        assertFalse(new File(host.app.getFilesDir(), "3.png").exists());
    }

    @Test
    public void contentUpdateKeepsNewImagesBesideASingleStoredOne() throws Exception {
        host = new AppHost();
        host.server.publishContentUpdate();
        signIn(false);
        // A single stored image, written as a JSON object rather than an array, is put in place
        // before the update is accepted. The test expects image 2 at version 2 and 25 images in
        // the list afterwards.
        host.app.getSharedPreferences("CMS_DATA", Context.MODE_PRIVATE).edit()
                .putString("ImageList", "{\"Image\":{\"ID\":1,\"Version\":1,\"isEmbedded\":true}}").commit();
        host.click("Yes");
        assertEquals(2, ResourceManager.CMSStoreHelper.getImageWithID(host.app, 2).get_imageVersion());
        assertEquals(25, ResourceManager.CMSStoreHelper.getImageList(host.app).length);
    }

    @Test
    public void contentUpdateWithoutImageListOffersRetry() throws Exception {
        // Reads the packaged content file, removes the whole ImageList element with a regex that
        // also matches across lines, writes the result to a temporary file and points the
        // content.file property at it.
        String content = new String(Files.readAllBytes(Paths.get("src/main/res/raw/publish_service")), StandardCharsets.UTF_8);
        File file = File.createTempFile("content", ".xml");
        file.deleteOnExit();
        Files.write(file.toPath(), content.replaceAll("(?s)<ImageList>.*</ImageList>", "").getBytes(StandardCharsets.UTF_8));
        System.setProperty("content.file", file.getPath());
        try {
            host = new AppHost();
        } finally {
            // The property is cleared as soon as the host is built, inside finally so that it is
            // cleared even if construction throws, and no other test sees the edited file.
            System.clearProperty("content.file");
        }
        host.server.publishContentUpdate();
        signIn(false);
        host.click("Yes");
        assertShows(s(R.string.download_interrupted_msg));
    }

    @Test
    public void contentUpdateLaterKeepsStoredContentAndFailedDownloadOffersRetry() throws Exception {
        host = new AppHost();
        host.server.publishContentUpdate();
        signIn(false);
        // "Maybe later" keeps the stored content, so the old What's New label and version 1577
        // remain.
        host.click("Maybe later");
        host.click("No");
        assertShows("[3] What's New / Latest features");
        assertEquals(1577, host.app.getSharedPreferences("CMS_DATA", Context.MODE_PRIVATE).getInt("CMS_DATA_VER", -1));
        host.close();

        host = new AppHost();
        host.server.publishContentUpdate();
        // On the second start only the PIN is entered, because the phone number from the first run
        // is still stored.
        host.type("pin_edittext", "1234");
        host.click("signin_btn");
        // Tokens are dropped after sign-in, so the download started by Yes fails and the retry
        // message appears.
        host.server.forgetTokens();
        host.click("Yes");
        assertShows(s(R.string.download_interrupted_msg));
    }

    @Test
    public void searchButtonFindsItemsAndOpensThem() throws Exception {
        home(false);
        host.click("Self Care");
        host.click("search_button");
        assertEquals(SearchableActivity.class, host.top().getClass());
        host.type("searchview", "bal");
        // "bal" matches three items by name. "data inter" matches the two data bundle items.
        assertShows("(3 rows)", "Balance / Bill", "Balance by SMS", "Balance Share");
        host.type("searchview", "data inter");
        assertShows("(2 rows)", "[0] 4G Data Bundles", "[1] 2G Data Bundles");
        host.type("searchview", "bal");
        host.click("Balance / Bill");
        assertOpened("APPITEM011");
    }

    @Test
    public void searchMatchesWholeWordsButTheLast() throws Exception {
        home(false);
        host.click("Self Care");
        host.click("search_button");
        // Case is ignored. Every word except the last must match a whole word, while the last may
        // be a prefix. So "dat internet" fails because "dat" is not a whole word, "bal " fails
        // because the trailing space makes "bal" a complete word, "balance " finds three items,
        // and an empty query lists nothing.
        host.type("searchview", "DATA INTERNET");
        assertShows("(2 rows)");
        host.type("searchview", "dat internet");
        assertShows("No items to show.");
        host.type("searchview", "bal ");
        assertShows("No items to show.");
        host.type("searchview", "balance ");
        assertShows("(3 rows)");
        host.type("searchview", "");
        assertShows("No items to show.");
    }

    @Test
    public void listsWhatsNewAboutAndHtmlPages() throws Exception {
        home(false);
        host.click("Services");
        host.click("Information");
        assertShows("[0] Terms & Conditions", "[1] About");
        host.click("Terms & Conditions");
        assertShows("Use of this app is subject to the operator's terms.");
        host.click("Full terms");
        // The link is handed to the phone as an ACTION_VIEW intent for the page address rather
        // than opened inside the app.
        assertPhone("android.intent.action.VIEW", "http://www.example.com/terms");
        host.back();
        host.click("About");
        assertShows("Version 1.0");
        host.click("Help");
        assertPhone("android.intent.action.VIEW", "https://www.example.com/help");
        host.back();
        host.back();
        host.click("What's New");
        host.click("Change PIN");
        assertOpened("APPITEM014");
    }

    @Test
    public void languagePromptOnceAndChangeLanguageItem() throws Exception {
        host = new AppHost();
        // With the PIN remembered, the language prompt appears once after the first sign-in. On
        // the next start the app goes straight to HomeActivity without the prompt.
        signIn(true);
        assertShows(s(R.string.language_dialog_msg));
        host.click("Yes");
        assertPhone("android.settings.LOCALE_SETTINGS", null);
        host.close();
        host = new AppHost();
        assertEquals(HomeActivity.class, host.top().getClass());
        assertFalse(host.screen().contains(s(R.string.language_dialog_msg)));

        host.click("Self Care");
        host.click("logo_btn");
        host.click("Language");
        assertShows(s(R.string.language_dialog_msg));
        // The list is cleared so that assertPhone fails if this click sends nothing, instead of
        // finding the identical intent from the first prompt.
        host.phone.clear();
        host.click("Yes");
        assertPhone("android.settings.LOCALE_SETTINGS", null);
    }

    @Test
    @Config(qualifiers = "ur")
    public void urduLocaleShowsUrduContentFields() throws Exception {
        host = new AppHost();
        signIn(false);
        String screen = assertShows("[0] UR Self Care / UR Your account, balance and PIN");
        assertFalse(screen.contains(s(R.string.language_dialog_msg)));
    }

    @Test
    public void clearPinMakesNextStartAskForIt() throws Exception {
        host = new AppHost();
        signIn(true);
        // No answers the one-time language question before the drawer is opened.
        host.click("No");
        host.click("Self Care");
        host.click("logo_btn");
        assertFalse(host.screen().contains("Clear PIN [disabled]"));
        host.click("Clear PIN");
        host.click("Yes");
        // Clearing sets the stored PIN to the empty string. The next start then stops on
        // AuthActivity with an empty PIN field.
        assertEquals("", PersistentData.getDataField(host.app, "pin"));
        host.click("logo_btn");
        assertShows("[3] Clear PIN [disabled]");
        host.close();
        host = new AppHost();
        assertEquals(AuthActivity.class, host.top().getClass());
        assertShows("pin_edittext EditText \"\"");
    }

    @Test
    public void pushRegistrationAndMessageOpenNotification() throws Exception {
        host = new AppHost();
        signIn(false);
        // Sign-in registers for push. The stored registration id must be non-empty and equal to
        // what the server recorded for the number, which is keyed without its leading zero.
        assertShows(s(R.string.push_notifications_enabled));
        String regId = host.app.getSharedPreferences("gcmsettings", Context.MODE_PRIVATE).getString("registration_id", "");
        assertTrue(regId.length() > 0);
        assertEquals(regId, host.server.deviceId("3001234567"));

        // A payload "title|body" is split at the bar. Without a bar, the whole text is the body
        // under the app name. A null payload gives the app name and push_msg_empty.
        host.push("Offer|Get 100 SMS");
        assertShows("notification \"Offer\": \"Get 100 SMS\"");
        host.tapNotification();
        assertEquals(NotificationActivity.class, host.top().getClass());
        assertShows("notification_title TextView \"Offer\"", "notification_msg TextView \"Get 100 SMS\"");
        host.click("notification_dismiss_btn");
        // Dismissing finishes NotificationActivity, and no activity is left on top.
        assertNull(host.top());

        host.push(null);
        host.tapNotification();
        assertShows("notification_title TextView \"" + s(R.string.app_name) + "\"", s(R.string.push_msg_empty));
    }

    @Test
    public void pushWithoutSeparatorIsTheBodyUnderTheAppName() throws Exception {
        host = new AppHost();
        signIn(false);
        host.push("Get 100 SMS");
        assertShows("notification \"" + s(R.string.app_name) + "\": \"Get 100 SMS\"");
    }

    @Test
    public void expiredSignInLeadsBackToSignIn() throws Exception {
        drawer("Self Care");
        // Once tokens are dropped, the next server call answers 401. The message is the server's
        // text followed by redirect_to_sign, and OK returns to AuthActivity.
        host.server.forgetTokens();
        host.click("PUK Code");
        host.type("cnic", "3520212345671");
        host.click("Get PUK");
        assertShows("401 Your session has expired." + s(R.string.redirect_to_sign));
        host.click("OK");
        assertEquals(AuthActivity.class, host.top().getClass());
        assertShows("signin_btn");
    }

    @Test
    public void backFromHomeAsksToQuitWithoutStoredPin() throws Exception {
        home(false);
        host.back();
        // Without a stored PIN, back on the home screen asks before quitting. Cancel stays on
        // HomeActivity, and Yes leaves no activity.
        assertShows(s(R.string.app_quit_message));
        host.click("Cancel");
        assertEquals(HomeActivity.class, host.top().getClass());
        host.back();
        host.click("Yes");
        assertNull(host.top());
    }

    @Test
    public void backFromHomeWithStoredPinClosesAtOnce() throws Exception {
        home(true);
        // With a stored PIN, back closes the app at once without asking.
        host.back();
        assertNull(host.top());
    }
}
