/*
 * Tests TableActivity, which lists a view's rows under a header row. Each row's long-press menu
 * opens a view or runs an action using that row's key. The tests also cover a view with a single
 * target that opens directly, number rendering, when the create button appears, a linked table
 * that jumps when empty, and a saved row showing on return. The static menu helpers and
 * nothingMoreStarted are also used by TableCardTest.
 */
package com.norlavo.hcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.norlavo.hcm.Activities.FormActivity;
import com.norlavo.hcm.Activities.FormViewActivity;
import com.norlavo.hcm.Activities.TableActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class TableTest extends AppTest {
    /**
     * The controller is kept so that tests can drive pause, stop, restart and resume on the table.
     */
    ActivityController<TableActivity> controller;
    TableActivity table;

    /**
     * Calling open a second time replaces both controller and table; the assertion checks that
     * viewIntent routes the link to TableActivity.
     */
    void open(String link, String... extras) {
        Intent intent = viewIntent(link, extras);
        assertEquals(TableActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(TableActivity.class, intent).setup();
        table = controller.get();
    }

    TableLayout grid() {
        return table.findViewById(R.id.tableLayout);
    }

    void waitForRows(int rows) {
        // The header counts as a child, so waiting for 2 rows means 3 children.
        waitFor(rows + " rows", () -> grid().getChildCount() == rows + 1);
    }

    /** Long-presses a view and returns the entries of the context menu it shows. */
    static ListView longPress(View view) {
        view.performLongClick();
        // The context menu appears only after the looper runs; it is then the latest dialog, which
        // is cast to AlertDialog to read its list.
        shadowOf(Looper.getMainLooper()).idle();
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    static List<String> entries(ListView menu) {
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) entries.add(menu.getAdapter().getItem(i).toString());
        return entries;
    }

    static void choose(ListView menu, String entry) {
        // The position is the entry's index in the list returned by entries; the looper then runs
        // whatever the click starts.
        menu.performItemClick(null, entries(menu).indexOf(entry), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rowMenuOpensViewsWithTheRowKey() {
        open("2:0");
        waitForRows(2);
        TableRow header = (TableRow) grid().getChildAt(0);
        assertEquals("Name", ((TextView) header.getChildAt(0)).getText().toString());
        // Child 1 is the first data row, so its key "1" is passed on.
        ListView menu = longPress(grid().getChildAt(1));
        assertEquals(List.of("Employee", "Employee details", "Leave of employee", "Approve", "Suspend"), entries(menu));
        choose(menu, "Employee details");
        Intent view = nextStarted(table);
        assertEquals(FormViewActivity.class.getName(), view.getComponent().getClassName());
        assertEquals("2:0:1", view.getStringExtra("viewLink"));
        assertEquals("1", view.getStringExtra("keyfield"));
    }

    @Test
    public void actionRunsOnTheRowRefreshesAndJumps() throws Exception {
        open("2:0");
        waitForRows(2);
        // Child 2 is the second data row, which is record 2.
        choose(longPress(grid().getChildAt(2)), "Approve");
        Intent jump = nextStarted(table);
        assertEquals("Approve done for record 2.", ShadowToast.getTextOfLatestToast());
        assertEquals("Approved", server.rows("employees").getJSONObject(1).getString("status"));
        assertEquals("2:0:1", jump.getStringExtra("viewLink"));
        assertEquals("2", jump.getStringExtra("keyfield"));
        // Column 2 of row 2 shows the new status only after the table reloads following the
        // action.
        waitFor("the refreshed row", () -> "Approved".equals(cell(2, 2).getText().toString()));
    }

    TextView cell(int row, int column) {
        // Each cell may wrap its text, so the first TextView inside it is taken.
        return views(((TableRow) grid().getChildAt(row)).getChildAt(column), TextView.class).get(0);
    }

    @Test
    public void singleViewOpensDirectly() {
        open("24:0");
        waitForRows(1);
        // View "24:0" offers one target, so the long press starts FormActivity with key 21 without
        // showing a menu.
        grid().getChildAt(1).performLongClick();
        Intent form = nextStarted(table);
        assertEquals(FormActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("24:0:0", form.getStringExtra("viewLink"));
        assertEquals("21", form.getStringExtra("keyfield"));
    }

    @Test
    public void numberIsShownAsItsText() throws Exception {
        // Storing the integer 10 instead of a string checks that the cell renders the number as
        // "10".
        server.rows("items").getJSONObject(0).put("current_stock", 10);
        open("257:0");
        waitForRows(3);
        assertEquals("10", cell(1, 1).getText().toString());
    }

    @Test
    public void createButtonOnlyWithAForm() {
        open("25:0");
        waitForRows(2);
        // View "25:0" has no form to create with, so the button is GONE.
        assertEquals(View.GONE, table.findViewById(R.id.actionFab).getVisibility());

        open("2:0");
        waitForRows(2);
        table.findViewById(R.id.actionFab).performClick();
        Intent form = nextStarted(table);
        assertEquals(FormActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("2:0:0", form.getStringExtra("viewLink"));
    }

    @Test
    public void linkedTableReadsItsRowsAndJumpsWhenEmpty() throws Exception {
        open("3:0", "keyfield", "1");
        waitForRows(1);
        // Record 2 has no linked rows, so the table jumps to the form and passes the key as
        // linkfield.
        open("3:0", "keyfield", "2");
        Intent form = nextStarted(table);
        assertEquals(FormActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("3:0:0", form.getStringExtra("viewLink"));
        assertEquals("2", form.getStringExtra("linkfield"));
        nothingMoreStarted(table);
        // The lifecycle cycle reloads the table; no second jump may follow, and only the header
        // remains.
        controller.pause().stop().restart().resume();
        nothingMoreStarted(table);
        assertEquals("the empty table shows on return", 1, grid().getChildCount());
    }

    /** Lets the background loads run out, then checks that they started no other screen. */
    static void nothingMoreStarted(Activity activity) throws InterruptedException {
        // 25 rounds of 20 ms of looper time plus 20 ms of real sleep give background loads about
        // half a second to post their results.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void savedRowShowsOnReturn() {
        open("22:0");
        waitForRows(2);
        table.findViewById(R.id.actionFab).performClick();
        FormActivity form = Robolectric.buildActivity(FormActivity.class, nextStarted(table)).setup().get();
        waitFor("the form", () -> views(form.findViewById(R.id.viewContainer), TextInputLayout.class).size() == 1);
        views(form.findViewById(R.id.viewContainer), TextInputLayout.class).get(0).getEditText().setText("Kisumu Traders");
        // Stopping the table before the save makes its return go through restart and resume, as
        // happens on a device.
        controller.pause().stop();
        form.findViewById(R.id.saveButton).performClick();
        nextStarted(form);
        controller.restart().resume();
        waitForRows(3);
        // The new supplier appears as the third data row.
        assertEquals("Kisumu Traders", cell(3, 0).getText().toString());
    }
}
