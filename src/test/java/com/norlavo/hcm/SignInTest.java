/*
 * Drives LoginActivity sign-in against the test server. A good sign-in starts MainDesk with an
 * access token and the user name as the phone extra. A refused sign-in, a blank password and a
 * stopped server each produce their own toast. A later launch refills the user name but neither
 * shows nor stores the password.
 */
package com.norlavo.hcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.google.android.material.textfield.TextInputLayout;
import com.norlavo.hcm.Activities.LoginActivity;
import com.norlavo.hcm.Activities.MainDesk;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTest {

    @Test
    public void demoUserOpensMainDeskWithToken() {
        // signIn returns the intent LoginActivity starts on success.
        Intent desk = signIn("demo", "demo123");
        assertEquals(MainDesk.class.getName(), desk.getComponent().getClassName());
        assertNotNull(desk.getStringExtra("accessToken"));
        assertEquals("demo", desk.getStringExtra("phone"));
    }

    @Test
    public void refusedSignInShowsTheServersMessage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.etEmail, "demo");
        type(login, R.id.etPassword, "wrong");
        login.findViewById(R.id.btnSignIn).performClick();
        // The reply arrives off the main thread, so the test polls the latest toast instead of
        // reading it once.
        waitFor("the refusal", () -> "Wrong user name or password.".equals(ShadowToast.getTextOfLatestToast()));

        // Only the password is cleared; the user name stays "demo", and that alone is enough for
        // the empty-field message.
        type(login, R.id.etPassword, "");
        login.findViewById(R.id.btnSignIn).performClick();
        waitFor("the empty-field message", () -> "Enter your user name and password.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void stoppedServerGivesTheNetworkMessage() {
        // Stopping the server before the activity is built makes every request fail, which yields
        // the network message rather than a refusal.
        server.stop();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.etEmail, "demo");
        type(login, R.id.etPassword, "demo123");
        login.findViewById(R.id.btnSignIn).performClick();
        waitFor("the network message", () -> "Check on network connection".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void userNameIsRemembered() {
        signIn("demo", "demo123");
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("demo", ((TextInputLayout) again.findViewById(R.id.etEmail)).getEditText().getText().toString());
        assertEquals("the password is not kept", "", ((TextInputLayout) again.findViewById(R.id.etPassword)).getEditText().getText().toString());
        // The check reads the "USER" preferences directly, so a password saved but not shown in
        // the field would still fail the test.
        assertFalse(again.getSharedPreferences("USER", 0).contains("password"));
    }
}
