/*
 * Tests the GridFragment that FormActivity hosts for view "6:0:0", where a record's lines are
 * listed and edited. Each change goes through the fragment's floating-button popup menu and the
 * dialog fragment tagged "input", and is checked against server.rows("requisition_lines"). The
 * helper open builds the form and takes its first fragment, gridRows counts data rows, menu fires
 * a popup entry and returns any dialog, and check ticks a row. Tests must call open before the
 * other helpers, since those read form and grid.
 */
package com.norlavo.hcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.norlavo.hcm.Activities.FormActivity;
import com.norlavo.hcm.Dialogs.LoadingDialog;
import com.norlavo.hcm.Fragments.GridFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class SubGridTest extends AppTest {
    /**
     * Both fields are set by open and read by every other helper.
     */
    FormActivity form;
    GridFragment grid;

    /**
     * Extras are key/value pairs for viewIntent; for example, "keyfield", "1" opens record 1,
     * while no extras open a new record.
     */
    void open(String... extras) {
        form = Robolectric.buildActivity(FormActivity.class, viewIntent("6:0:0", extras)).setup().get();
        // The fragment is attached after setup returns, so the test waits until the manager holds
        // one before casting index 0.
        waitFor("the grid", () -> !form.getSupportFragmentManager().getFragments().isEmpty());
        grid = (GridFragment) form.getSupportFragmentManager().getFragments().get(0);
    }

    int gridRows() {
        // The table's first child is the header, so an empty grid gives 0 and one line gives 1.
        return ((TableLayout) grid.getView().findViewById(R.id.tableLayout)).getChildCount() - 1;
    }

    /** Picks an entry of the grid's button menu and returns the dialog it opens, if any. */
    View menu(int item) {
        grid.floatingActionButton.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The item listener is called directly with the found item, so the popup never has to be
        // drawn or tapped.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        // Idling commits the fragment transaction; without it, findFragmentByTag would not yet
        // find the dialog.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) form.getSupportFragmentManager().findFragmentByTag("input");
        // Null when the entry opens no dialog, as with Delete.
        return dialog == null ? null : dialog.getView();
    }

    void check(int row) {
        // row + 1 skips the header, so check(0) ticks the first data line.
        View line = ((TableLayout) grid.getView().findViewById(R.id.tableLayout)).getChildAt(row + 1);
        views(line, CheckBox.class).get(0).setChecked(true);
    }

    @Test
    public void linesAreCreatedUpdatedAndDeletedThroughTheDialog() throws Exception {
        open("keyfield", "1");
        waitFor("the linked line", () -> gridRows() == 1);
        assertTrue(grid.floatingActionButton.isEnabled());

        View dialog = menu(R.id.accordionCreate);
        // The line form has two fields; the second value, 2500, is stored by the server as
        // item_price.
        waitFor("the line form", () -> views(dialog, TextInputLayout.class).size() == 2);
        List<TextInputLayout> fields = views(dialog, TextInputLayout.class);
        fields.get(0).getEditText().setText("2");
        fields.get(1).getEditText().setText("2500");
        dialog.findViewById(R.id.saveButton).performClick();
        waitFor("the new line", () -> gridRows() == 2);
        // Index 1 is the new line after the seeded one, and it takes requisition_id "1" from the
        // record opened with keyfield 1.
        assertEquals("1", server.rows("requisition_lines").getJSONObject(1).getString("requisition_id"));
        assertEquals("2500", server.rows("requisition_lines").getJSONObject(1).getString("item_price"));

        // Ticking the first line makes Update fill the form from it, which is why the wait expects
        // its quantity "4".
        check(0);
        View update = menu(R.id.accordionUpdate);
        waitFor("the filled line form", () -> views(update, TextInputLayout.class).size() == 2
                && views(update, TextInputLayout.class).get(0).getEditText().getText().toString().equals("4"));
        views(update, TextInputLayout.class).get(0).getEditText().setText("6");
        update.findViewById(R.id.saveButton).performClick();
        waitFor("the update", () -> server.rows("requisition_lines").optJSONObject(0).optString("quantity").equals("6"));
        // The test waits for the LoadingDialog to close before reading the toast, so that "Line
        // updated." is the latest one.
        waitFor("the loading dialog to close", () -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof LoadingDialog && d.isShowing()));
        assertEquals("Line updated.", ShadowToast.getTextOfLatestToast());

        // Child 1 is the first data line; the wait passes only once the reload shows the new
        // quantity 6 in it.
        waitFor("the refreshed grid", () -> gridRows() == 2 && views(((TableLayout) grid.getView().findViewById(R.id.tableLayout)).getChildAt(1), TextView.class)
                .stream().anyMatch(cell -> cell.getText().toString().equals("6")));
        // check(1) ticks the second, newly created line; Delete removes it without a dialog,
        // leaving one row on the server.
        check(1);
        menu(R.id.accordionDelete);
        waitFor("the deletion", () -> gridRows() == 1);
        assertEquals(1, server.rows("requisition_lines").length());

        check(0);
        View stale = menu(R.id.accordionUpdate);
        waitFor("the filled line form", () -> views(stale, TextInputLayout.class).size() == 2
                && views(stale, TextInputLayout.class).get(0).getEditText().getText().toString().equals("6"));
        // Removing the row on the server after the form is filled makes the save target a line
        // that no longer exists, so the server refuses it; the loading dialog must still close
        // afterwards.
        server.rows("requisition_lines").remove(0);
        stale.findViewById(R.id.saveButton).performClick();
        waitFor("the refusal", () -> "There is no line 1.".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("the loading dialog to close after a refusal", () -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof LoadingDialog && d.isShowing()));
    }

    @Test
    public void newRecordGetsItsLinesAfterTheFirstSave() throws Exception {
        open();
        waitFor("the form", () -> views(form.findViewById(R.id.viewContainer), TextInputLayout.class).size() == 1);
        // With no keyfield the record has no key yet, so lines cannot be added.
        assertFalse("no lines before the record has a key", grid.floatingActionButton.isEnabled());
        views(form.findViewById(R.id.viewContainer), TextInputLayout.class).get(0).getEditText().setText("Office chairs");
        form.findViewById(R.id.saveButton).performClick();
        // Saving gives the new record the key "2", which the grid takes as its link value while
        // the form stays open.
        waitFor("the key", () -> "2".equals(grid.linkValue));
        assertTrue(grid.floatingActionButton.isEnabled());
        assertFalse(form.isFinishing());

        View dialog = menu(R.id.accordionCreate);
        waitFor("the line form", () -> views(dialog, TextInputLayout.class).size() == 2);
        views(dialog, TextInputLayout.class).get(0).getEditText().setText("3");
        dialog.findViewById(R.id.saveButton).performClick();
        waitFor("the new line", () -> gridRows() == 1);
        // Index 1 because the seeded line is at 0; the new line carries the fresh key "2".
        assertEquals("2", server.rows("requisition_lines").getJSONObject(1).getString("requisition_id"));
    }
}
