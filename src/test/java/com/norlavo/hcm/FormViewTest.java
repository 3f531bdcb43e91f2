/*
 * Tests the read-only record view for employee records against the test `server`. `open` builds
 * `FormViewActivity` from a view-link intent with a `keyfield` extra. The tests check the field
 * values, the sub-view menu that opens the edit form, and the action spinner that updates the row
 * and jumps to a table. A key with no record must produce a "no data" toast.
 */
package com.norlavo.hcm;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.Menu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.norlavo.hcm.Activities.FormActivity;
import com.norlavo.hcm.Activities.FormViewActivity;
import com.norlavo.hcm.Activities.TableActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class FormViewTest extends AppTest {

    FormViewActivity open(String key) {
        // The key goes in the `keyfield` extra, and the assertion confirms the view link routes to
        // `FormViewActivity`.
        Intent intent = viewIntent("2:0:1", "keyfield", key);
        assertEquals(FormViewActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(FormViewActivity.class, intent).setup().get();
    }

    @Test
    public void recordSubViewsAndActions() throws Exception {
        FormViewActivity view = open("1");
        RecyclerView fields = view.findViewById(R.id.formViewRecycler);
        // The three value rows are bound after setup, so the test waits for them before reading
        // the first and last.
        waitFor("the fields", () -> fields.getChildCount() == 3);
        assertEquals("Amina Otieno", ((TextView) fields.getChildAt(0).findViewById(R.id.formViewValue)).getText().toString());
        assertEquals("Team lead", ((TextView) fields.getChildAt(2).findViewById(R.id.formViewValue)).getText().toString());

        Menu menu = ((Toolbar) view.findViewById(R.id.ToolBar)).getMenu();
        // The two menu entries arrive after the record loads. Item id 0 is the "Edit employee"
        // entry, which opens the form with a longer view link and the same key.
        waitFor("the sub-view menu", () -> menu.size() == 2);
        assertEquals("Edit employee", menu.getItem(0).getTitle().toString());
        menu.performIdentifierAction(0, 0);
        Intent edit = nextStarted(view);
        assertEquals(FormActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("2:0:1:0", edit.getStringExtra("viewLink"));
        assertEquals("1", edit.getStringExtra("keyfield"));

        Spinner actions = view.findViewById(R.id.action_spinner);
        // "Confirm" is the preselected action. Running it on this one record updates `status` on
        // the server, shows a "1 of 1" toast and then opens a table for the same key.
        assertEquals("Confirm", actions.getSelectedItem());
        view.findViewById(R.id.action_button).performClick();
        Intent jump = nextStarted(view);
        assertEquals("Confirm done for 1 of 1 records.", ShadowToast.getTextOfLatestToast());
        assertEquals("Confirmed", server.rows("employees").getJSONObject(0).getString("status"));
        assertEquals(TableActivity.class.getName(), jump.getComponent().getClassName());
        assertEquals("3:0", jump.getStringExtra("viewLink"));
        assertEquals("1", jump.getStringExtra("keyfield"));
    }

    @Test
    public void missingRecordSaysNoData() {
        // Key 99 matches no row, so only the toast is checked.
        open("99");
        waitFor("the message", () -> "No data Available".equals(ShadowToast.getTextOfLatestToast()));
    }
}
