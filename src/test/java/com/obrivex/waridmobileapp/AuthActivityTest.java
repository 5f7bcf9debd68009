/*
 * Robolectric test checking that AuthActivity, launched in a fresh test environment, attaches the
 * fragment tagged "REG_FRAG" and shows the phone-number field and register button.
 */
package com.obrivex.waridmobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {

    @Test
    public void freshInstallShowsRegistration() {
        // setup() drives the activity through create, start and resume, so its views exist.
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
        // Runs tasks still queued on the main looper, such as posted fragment transactions, before
        // the checks.
        ShadowLooper.idleMainLooper();

        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("REG_FRAG"));
        EditText number = (EditText) activity.findViewById(R.id.phonnumber);
        Button register = (Button) activity.findViewById(R.id.register_btn);
        assertEquals(View.VISIBLE, number.getVisibility());
        assertEquals(View.VISIBLE, register.getVisibility());
    }
}
