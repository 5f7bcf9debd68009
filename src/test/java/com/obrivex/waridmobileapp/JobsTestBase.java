package com.obrivex.waridmobileapp;

import static org.junit.Assert.assertTrue;

import org.junit.After;

/** What the job tests share: the app under its host, and a check of what its screen shows. */
public abstract class JobsTestBase {
    protected AppHost host;

    @After
    public void tearDown() {
        if (host != null) {
            host.close();
        }
    }

    /** Starts the app, registers 03005555555 (new, with no data bundles) and signs in with its PIN. */
    protected void registerAndSignInNewNumber() throws Exception {
        host = new AppHost();
        host.type("phonnumber", "03005555555");
        host.click("register_btn");
        host.type("answer_edittext", "Begum");
        host.click("register_btn");
        host.click("OK");
        host.type("pin_edittext", "5555");
        host.click("signin_btn");
        host.click("No");  // the one-time language question
    }

    protected String s(int id) {
        return host.app.getString(id);
    }

    /** Each text is on the screen; gives the screen. */
    protected String assertShows(String... texts) {
        String screen = host.screen();
        for (String text : texts) {
            assertTrue("expected \"" + text + "\" in\n" + screen, screen.contains(text));
        }
        return screen;
    }
}
