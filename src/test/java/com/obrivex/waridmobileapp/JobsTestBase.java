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
