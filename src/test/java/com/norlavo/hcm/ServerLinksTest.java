/*
 * Tests the login screen's server-link picker under Robolectric. With DataClient.url set to
 * HOSTED, LoginActivity shows the config button, and its dialog lists links, adds a new one and,
 * when a link is tapped, copies that link's URL into DataClient.url. A later LoginActivity
 * restores that choice after DataClient.url is reset, and MainDesk then shows the link's name as
 * its title. When DataClient.url is left as AppTest sets it, the config button is hidden.
 */
package com.norlavo.hcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.norlavo.hcm.Activities.LoginActivity;
import com.norlavo.hcm.Activities.MainDesk;
import com.norlavo.hcm.Utils.DataClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

public class ServerLinksTest extends AppTest {
    /**
     * Set into DataClient.url before LoginActivity is built; with it the config button and
     * register link are visible, while ownServerShowsNoLinks leaves the URL alone and sees the
     * button GONE.
     */
    static final String HOSTED = "https://client-a.example/app/dataserver";

    @Test
    @Config(qualifiers = "small")
    public void linksAreListedAddedAndChosen() {
        DataClient.url = HOSTED;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View configs = login.findViewById(R.id.btnSignIn2);
        assertEquals(View.VISIBLE, configs.getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginRegister).getVisibility());

        configs.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView links = dialog.findViewById(R.id.linkRecycler);
        assertEquals(18, links.getAdapter().getItemCount());

        // Running the main looper lets the layout pass finish; before it, every view in the dialog
        // still measures zero height.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the Add button shows below the list", dialog.findViewById(R.id.addServer).getHeight() > 0);
        assertTrue(dialog.findViewById(R.id.linkEditText).getHeight() > 0);
        assertTrue("the list keeps room to scroll", links.getHeight() > 0);
        ((TextInputLayout) dialog.findViewById(R.id.linkNameEditText)).getEditText().setText("Stand-in");
        ((TextInputLayout) dialog.findViewById(R.id.linkEditText)).getEditText().setText(server.url);
        dialog.findViewById(R.id.addServer).performClick();
        // The new link makes 19 entries, so its adapter position is 18, the last index.
        assertEquals(19, links.getAdapter().getItemCount());

        // Scrolling first makes position 18 laid out, since findViewHolderForAdapterPosition has
        // no holder for rows that are off screen.
        links.scrollToPosition(18);
        shadowOf(Looper.getMainLooper()).idle();
        links.findViewHolderForAdapterPosition(18).itemView.findViewById(R.id.linkName).performClick();
        assertEquals(server.url, DataClient.url);

        // Clearing url and appName makes the next LoginActivity rely on what it saved, not on the
        // static fields.
        DataClient.url = HOSTED;
        DataClient.appName = null;
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertEquals("the chosen link is kept", server.url, DataClient.url);
        MainDesk desk = Robolectric.buildActivity(MainDesk.class, signIn("demo", "demo123")).setup().get();
        assertEquals("the desk shows the link's name", "Stand-in", desk.getSupportActionBar().getTitle());
    }

    @Test
    public void ownServerShowsNoLinks() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.GONE, login.findViewById(R.id.btnSignIn2).getVisibility());
        assertEquals(server.url, DataClient.url);
    }
}
