/*
 * Tests the password reset screen against the test `server`. The first test reaches
 * `PasswordReset` from the sign-in button and checks that a known email gets the server's success
 * message in a dialog and an entry in `server.outbox`. It also checks that Up points back to
 * sign-in. The second test opens the screen directly and expects the server's reply for an unknown
 * address.
 */
package com.norlavo.hcm;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.norlavo.hcm.Activities.LoginActivity;
import com.norlavo.hcm.Activities.PasswordReset;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

public class PasswordResetTest extends AppTest {

    @Test
    public void forgotPasswordShowsTheServersAnswer() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnPasswordReset).performClick();
        // Robolectric does not start activities on its own, so the reset screen is built from the
        // intent the sign-in button recorded.
        PasswordReset reset = Robolectric.buildActivity(PasswordReset.class, shadowOf(login).getNextStartedActivity()).setup().get();

        ((EditText) reset.findViewById(R.id.resetEmail)).setText("demo@example.com");
        reset.findViewById(R.id.resetPassword).performClick();
        // The reply arrives asynchronously as a dialog, and its message view holds the server's
        // text.
        waitFor("the answer", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("A password reset link has been sent to demo@example.com.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // `outbox` records the address the server would mail, so the request must carry exactly
        // the typed email.
        assertEquals("demo@example.com", server.outbox.get(0));

        // Up goes to the manifest's parent; Robolectric does not play navigateUpTo itself.
        assertEquals("Up returns to sign-in", LoginActivity.class.getName(), reset.getSupportParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void unknownEmailIsToldSo() {
        // Opened without an intent, since the unknown-email reply does not depend on how the
        // screen was reached.
        PasswordReset reset = Robolectric.buildActivity(PasswordReset.class).setup().get();
        ((EditText) reset.findViewById(R.id.resetEmail)).setText("nobody@example.com");
        reset.findViewById(R.id.resetPassword).performClick();
        waitFor("the answer", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals("No account uses the email nobody@example.com.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
