package com.norlavo.hcm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.norlavo.hcm.Activities.LoginActivity;
import com.norlavo.hcm.Utils.DataClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import dataserver.DataServer;

/**
 * Runs the app against a fresh data-server stand-in on loopback for every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected DataServer server;

    @Before
    public void startServer() throws Exception {
        server = DataServer.start();
        DataClient.url = server.url;
        DataClient.imageUrl = server.imageUrl;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds; background threads do real network work. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out waiting for " + what, false);
    }

    /** The next activity that this one started, once there is one. */
    public static Intent nextStarted(Activity activity) {
        waitFor("an activity to start", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    public static void type(Activity activity, int textInputLayout, String text) {
        EditText editText = ((TextInputLayout) activity.findViewById(textInputLayout)).getEditText();
        editText.setText(text);
    }

    /** Signs in as the seed's demo user and returns the intent LoginActivity starts. */
    public static Intent signIn(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.etEmail, user);
        type(login, R.id.etPassword, password);
        login.findViewById(R.id.btnSignIn).performClick();
        return nextStarted(login);
    }
}
