/*
 * Robolectric tests of the test screen. The first test signs in at the main desk and opens
 * TestActivity. It checks the three tabs, then tries an image pick that is cancelled, one that
 * succeeds and a second upload, sells an item and scans a barcode. The steps share one server and
 * one activity, so their order matters: the picture names picture1.jpg and picture2.jpg assume no
 * picture was uploaded before this test. The second test opens the screen with the camera
 * permission denied.
 */
package com.norlavo.hcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.norlavo.hcm.Activities.MainDesk;
import com.norlavo.hcm.Activities.TestActivity;
import com.norlavo.hcm.Adapters.FragmentAdapter;
import com.norlavo.hcm.Dialogs.ScannerDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


public class TestScreenTest extends AppTest {

    @Test
    public void imageTestItemsSaleAndScan() throws Exception {
        MainDesk desk = Robolectric.buildActivity(MainDesk.class, signIn("demo", "demo123")).setup().get();
        desk.findViewById(R.id.TestActivity).performClick();
        // The click only records the intent, so the test builds TestActivity itself from that
        // intent.
        Intent intent = shadowOf(desk).getNextStartedActivity();
        assertEquals(TestActivity.class.getName(), intent.getComponent().getClassName());
        TestActivity test = Robolectric.buildActivity(TestActivity.class, intent).setup().get();
        TabLayout tabs = test.findViewById(R.id.transactionTabLayout);
        // The tab count is polled through waitFor, not read once, so the check does not depend on
        // when the tabs are added.
        waitFor("the tabs", () -> tabs.getTabCount() == 3);
        assertEquals("Image Test", tabs.getTabAt(0).getText().toString());
        assertEquals("Items", tabs.getTabAt(1).getText().toString());
        assertEquals("Complete Sale", tabs.getTabAt(2).getText().toString());

        ViewPager2 pager = test.findViewById(R.id.transactionViewPager);
        // The cast assumes the pager's adapter is a FragmentAdapter, whose fragment fields the
        // test reads directly.
        FragmentAdapter pages = (FragmentAdapter) pager.getAdapter();
        waitFor("the image test", () -> pages.imageTestFragment.getView() != null);
        // Waiting for the indicator to stop showing means the placeholder read next is the settled
        // image, not one that is about to be replaced.
        waitFor("the spinner to stop over the image test", () -> test.findViewById(R.id.circularProgressIndicator).getVisibility() != View.VISIBLE);
        // Drawables are compared by identity from here on: any newly set image is a different
        // object, even if it looks the same.
        ImageView stored = pages.imageTestFragment.cImage;
        Drawable placeholder = stored.getDrawable();
        pages.imageTestFragment.getView().findViewById(R.id.testSend).performClick();
        // Idling the main looper runs any posted work, so a reaction to Send would have shown by
        // the next assert.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame("nothing to upload before a pick", placeholder, stored.getDrawable());
        // Clearing the started activities lets the next line get the pick that startTest launches,
        // not an older intent.
        shadowOf(test).clearNextStartedActivities();
        pages.imageTestFragment.getView().findViewById(R.id.startTest).performClick();
        // The cancelled result carries null data.
        shadowOf(test).receiveResult(shadowOf(test).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertSame("a cancelled pick changes nothing", placeholder, stored.getDrawable());
        pages.imageTestFragment.getView().findViewById(R.id.startTest).performClick();
        pickPicture(test, Color.RED);
        // The first successful pick is expected to be stored on the server as picture1.jpg.
        waitFor("the stored copy", () -> stored.getDrawable() != placeholder);
        assertNotNull(((BitmapDrawable) stored.getDrawable()).getBitmap());
        assertNotNull(server.storedPicture("picture1.jpg"));
        assertNotNull(((BitmapDrawable) pages.imageTestFragment.imageView.getDrawable()).getBitmap());
        Drawable first = stored.getDrawable();
        pages.imageTestFragment.getView().findViewById(R.id.testSend).performClick();
        // Sending again must set a new image and store picture2.jpg.
        waitFor("the uploaded copy", () -> stored.getDrawable() != first);
        assertNotNull(server.storedPicture("picture2.jpg"));

        // Passing false switches page without smooth scrolling.
        pager.setCurrentItem(1, false);
        waitFor("the items", () -> pages.productSelection.testRecycler != null && pages.productSelection.testRecycler.getChildCount() == 3);
        // The second of the three item rows is picked.
        pages.productSelection.testRecycler.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pager.setCurrentItem(2, false);
        waitFor("the sale page", () -> pages.transactionSummary.getView() != null
                && ((RecyclerView) pages.transactionSummary.getView().findViewById(R.id.summaryRecycler)).getChildCount() == 1);
        pages.transactionSummary.getView().findViewById(R.id.completeTransaction).performClick();
        // The sale is complete once the server holds three sale_lines rows; the third, index 2,
        // must have item_id 2.
        waitFor("the sale", () -> server.rows("sale_lines").length() == 3);
        assertEquals("2", server.rows("sale_lines").getJSONObject(2).getString("item_id"));

        ((Toolbar) test.findViewById(R.id.ToolBar)).getMenu().performIdentifierAction(R.id.action_scan, 0);
        ((ScannerDialog) ShadowDialog.getLatestDialog()).handleResult(new Result("6001234500011", null, null, BarcodeFormat.EAN_13));
        // handleResult is called directly with an EAN-13 result (no raw bytes, no points), so no
        // camera is used, and the code must appear as the latest toast.
        assertEquals("6001234500011", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedCameraIsNotAskedForAgain() {
        // The permission is denied before the activity is built, so the screen sees the refusal
        // from its first start.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // The activity is built straight from an intent with a token extra, without the main desk;
        // the check itself is left to refuse.
        refuse(Robolectric.buildActivity(TestActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TestActivity.class).putExtra("token", token())).setup().get());
    }
}
