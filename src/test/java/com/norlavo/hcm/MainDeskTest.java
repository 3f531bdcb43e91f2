/*
 * Tests the dashboard after signing in. The `@Before` method opens `MainDesk` and waits for the
 * icon grid and the expandable menu that come from the server. Tests then tap icons, menu rows and
 * toolbar or navigation items and check which activity starts next and with which extras. `desk`,
 * `icons` and `menu` are set once per test by `openDesk`, and the helpers rely on that.
 */
package com.norlavo.hcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.norlavo.hcm.Activities.AttendanceActivity;
import com.norlavo.hcm.Activities.BT;
import com.norlavo.hcm.Activities.ImageTransactionActivity;
import com.norlavo.hcm.Activities.LoginActivity;
import com.norlavo.hcm.Activities.MainDesk;
import com.norlavo.hcm.Activities.ReportActivity;
import com.norlavo.hcm.Activities.TableActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class MainDeskTest extends AppTest {
    MainDesk desk;
    RecyclerView icons;
    ExpandableListView menu;

    @Before
    public void openDesk() {
        // `signIn` builds the intent with the demo account, and `MainDesk` reads its `accessToken`
        // extra.
        desk = Robolectric.buildActivity(MainDesk.class, signIn("demo", "demo123")).setup().get();
        icons = desk.findViewById(R.id.DashboardRecycler);
        menu = desk.findViewById(R.id.expandableListView);
        // Both the icons and the menu adapter arrive after setup, so the test waits for both
        // before anything taps them.
        waitFor("the dashboard and menu", () -> icons.getChildCount() > 0 && menu.getExpandableListAdapter() != null);
    }

    void tapIcon(String title) {
        // `RecyclerView` only lays out visible rows, so each pass scrolls two positions further
        // and idles for 50 ms before searching the laid-out children. With 7 icons, the scrolls go
        // to positions 0, 2, 4 and 6.
        for (int position = 0; position < icons.getAdapter().getItemCount(); position += 2) {
            icons.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (tapVisibleIcon(title)) return;
        }
        // Reached only when no visible child at any scroll position carries that title.
        throw new AssertionError("no icon " + title);
    }

    boolean tapVisibleIcon(String title) {
        for (int i = 0; i < icons.getChildCount(); i++) {
            View icon = icons.getChildAt(i);
            // Icons are matched by their title text, and the click goes to the inner `iconButton`
            // rather than the row itself.
            if (((TextView) icon.findViewById(R.id.dashHolderTitle)).getText().toString().equals(title)) {
                icon.findViewById(R.id.iconButton).performClick();
                return true;
            }
        }
        return false;
    }

    @Test
    public void dashboardIconsAndMenuComeFromTheServer() {
        // The server supplies 7 dashboard icons and 4 menu groups, and group 1 has two children.
        assertEquals(7, icons.getAdapter().getItemCount());
        assertEquals(4, menu.getExpandableListAdapter().getGroupCount());
        assertEquals(2, menu.getExpandableListAdapter().getChildrenCount(1));

        tapIcon("Employees");
        Intent table = nextStarted(desk);
        assertEquals(TableActivity.class.getName(), table.getComponent().getClassName());
        assertEquals("2:0", table.getStringExtra("viewLink"));

        tapIcon("Leave report");
        assertEquals(ReportActivity.class.getName(), nextStarted(desk).getComponent().getClassName());

        tapIcon("Attendance");
        Intent attendance = nextStarted(desk);
        assertEquals(AttendanceActivity.class.getName(), attendance.getComponent().getClassName());
        // The attendance screen must receive the same access token the desk was opened with.
        assertEquals(desk.getIntent().getStringExtra("accessToken"), attendance.getStringExtra("accessToken"));

        tapIcon("Sale");
        assertEquals(ImageTransactionActivity.class.getName(), nextStarted(desk).getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idle();
        // After the Sale screen starts and the looper idles, the desk window must not keep
        // `FLAG_NOT_TOUCHABLE`, so it accepts touches again.
        assertEquals(0, desk.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Test
    public void menuEntriesOpenTheirScreens() {
        // Clicking flat position 0, the first group, opens the employee table directly.
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        Intent table = nextStarted(desk);
        assertEquals("2:0", table.getStringExtra("viewLink"));

        menu.expandGroup(1);
        waitFor("the open group", () -> menu.getChildCount() > 3);
        // With only group 1 expanded, flat positions run group 0, group 1, child 0, child 1.
        // Position 3 is therefore the second child of group 1, which opens the report.
        menu.performItemClick(menu.getChildAt(3), 3, 0);
        Intent report = nextStarted(desk);
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("4:0", report.getStringExtra("viewLink"));
    }

    @Test
    public void logoutAndBluetoothItems() {
        shadowOf(desk).clickMenuItem(R.id.bluetooth);
        assertEquals(BT.class.getName(), shadowOf(desk).getNextStartedActivity().getComponent().getClassName());
        ((NavigationView) desk.findViewById(R.id.navigation)).getMenu().performIdentifierAction(1000, 0);
        assertEquals(BT.class.getName(), shadowOf(desk).getNextStartedActivity().getComponent().getClassName());
        desk.findViewById(R.id.BTbutton).performClick();
        assertEquals(BT.class.getName(), shadowOf(desk).getNextStartedActivity().getComponent().getClassName());
        shadowOf(desk).clickMenuItem(R.id.logout);
        assertEquals(LoginActivity.class.getName(), shadowOf(desk).getNextStartedActivity().getComponent().getClassName());
    }
}
