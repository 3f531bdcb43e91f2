/*
 * Tests the transaction screen for sales, credit sales, purchases and credit purchases against the
 * test `server`. `ImageTransactionActivity` holds a `ViewPager2` whose `FragmentAdapter` exposes
 * the product list as page 0 and the summary as page 1. Tapping a product adds one unit up to its
 * stock, the summary edits prices and quantities, and completing posts header and line rows and
 * adjusts `items.current_stock`. The `controller` and `sale` fields are replaced by each `open` or
 * `dialogWayOut` call, and the helpers `pages`, `items`, `item` and `summary` always read the
 * current `sale`.
 */
package com.norlavo.hcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.content.DialogInterface;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.norlavo.hcm.Activities.ImageTransactionActivity;
import com.norlavo.hcm.Adapters.FragmentAdapter;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.norlavo.hcm.Activities.FormActivity;
import com.norlavo.hcm.Activities.MainDesk;
import com.norlavo.hcm.Activities.TableActivity;
import com.norlavo.hcm.Dialogs.ScannerDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SaleTest extends AppTest {
    /**
     * The controller is kept so that `offAndOnToTheSummary` can drive the activity through pause,
     * stop, restart and resume.
     */
    ActivityController<ImageTransactionActivity> controller;
    ImageTransactionActivity sale;

    void open(String link, String... extras) {
        Intent intent = viewIntent(link, extras);
        assertEquals(ImageTransactionActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(ImageTransactionActivity.class, intent).setup();
        sale = controller.get();
        // The adapter and the product list appear after setup, so `items()` is null until then and
        // the wait checks for that first.
        waitFor("the items", () -> items() != null && items().getChildCount() > 0);
    }

    FragmentAdapter pages() {
        return (FragmentAdapter) ((ViewPager2) sale.findViewById(R.id.transactionViewPager)).getAdapter();
    }

    RecyclerView items() {
        // Returns null until the pager has its adapter, and otherwise the product page's recycler.
        return pages() == null ? null : pages().productSelection.testRecycler;
    }

    View item(int position) {
        // Works only for laid-out positions: `findViewHolderForAdapterPosition` returns null for a
        // row not laid out, and this line would then throw.
        return items().findViewHolderForAdapterPosition(position).itemView;
    }

    void tap(int position, int times) {
        for (int i = 0; i < times; i++) {
            item(position).performClick();
            // Each tap is followed by 50 ms of idling so that the quantity update is applied
            // before the next click.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The summary page, once its lines are shown. */
    View summary(int lines) {
        ((ViewPager2) sale.findViewById(R.id.transactionViewPager)).setCurrentItem(1, false);
        // The summary fragment's view and its rows are built later, so the wait requires both the
        // view and exactly `lines` rows.
        waitFor("the summary", () -> pages().transactionSummary.getView() != null
                && ((RecyclerView) pages().transactionSummary.getView().findViewById(R.id.summaryRecycler)).getChildCount() == lines);
        return pages().transactionSummary.getView();
    }

    /** The screen goes off and on, and the summary page is opened before the new pages are set. */
    void offAndOnToTheSummary() {
        // The old adapter is kept so that the wait can tell, by identity, when the lifecycle round
        // trip has installed new pages.
        FragmentAdapter before = pages();
        controller.pause().stop().restart().resume();
        ((ViewPager2) sale.findViewById(R.id.transactionViewPager)).setCurrentItem(1, false);
        waitFor("the new pages", () -> pages() != before);
    }

    @Test
    public void saleAddsItemsEditsTheSummaryAndCompletes() throws Exception {
        open("200:0:0");
        assertEquals("Make Sale", ((Toolbar) sale.findViewById(R.id.ToolBar)).getTitle().toString());
        TabLayout tabs = sale.findViewById(R.id.transactionTabLayout);
        assertEquals("Complete Sale", tabs.getTabAt(1).getText().toString());
        // Three products are offered. The third has no stock value and shows "NA".
        assertEquals(3, items().getAdapter().getItemCount());
        assertEquals("2500.0", text(item(0), R.id.itemPrice));
        assertEquals("NA", text(item(2), R.id.stockQuantity));

        tap(0, 2);
        // School Bag's stock is three, so the fourth tap is refused with the max-stock toast.
        // Three units make a line total of 3600.00, which is 1200 each.
        tap(1, 4);
        assertEquals("Your current sale of School Bag is at max stock.", ShadowToast.getTextOfLatestToast());
        assertEquals("2.0", text(item(0), R.id.itemQuantity));
        assertEquals("3600.00", text(item(1), R.id.itemTotalPrice));

        View summary = summary(2);
        RecyclerView lines = summary.findViewById(R.id.summaryRecycler);
        View shoes = lines.getChildAt(0);
        ((EditText) shoes.findViewById(R.id.itemPrice)).setText("2400");
        shoes.findViewById(R.id.addQuantity).performClick();
        lines.getChildAt(1).findViewById(R.id.deleteSummaryItem).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The shoes line is at price 2400 and quantity 3 after one add to the two taps, and the
        // bag line is deleted. That gives 3 × 2400 = 7200.00.
        assertEquals("7200.00", text(summary, R.id.summaryTotal));

        summary.findViewById(R.id.completeTransaction).performClick();
        Intent desk = nextStarted(sale);
        assertEquals(MainDesk.class.getName(), desk.getComponent().getClassName());
        // The seeded sale has two lines, so the new sale's single line makes three. The posted
        // line has quantity 3 at price 2400 under new sale 2.
        waitFor("the sale lines", () -> server.rows("sale_lines").length() == 3);
        JSONArray sales = server.rows("sales");
        assertEquals(2, sales.length());
        // The sale date is stored as two digits, two digits and four digits separated by slashes.
        assertTrue(sales.getJSONObject(1).getString("transaction_date").matches("\\d\\d/\\d\\d/\\d{4}"));
        assertEquals("{\"item_id\":\"1\",\"quantity\":\"3\",\"item_price\":\"2400\",\"sale_id\":\"2\",\"keyfield\":\"3\"}",
                server.rows("sale_lines").getJSONObject(2).toString());
        // Three shoes sold leave `current_stock` at 7.
        assertEquals("7", server.rows("items").getJSONObject(0).getString("current_stock"));
    }

    @Test
    public void stockLimitHoldsAfterASummaryEdit() {
        open("200:0:0");
        tap(1, 3);
        View summary = summary(1);
        ((EditText) ((RecyclerView) summary.findViewById(R.id.summaryRecycler)).getChildAt(0).findViewById(R.id.quantityEditText)).setText("2");
        ((ViewPager2) sale.findViewById(R.id.transactionViewPager)).setCurrentItem(0, false);
        tap(1, 2);
        assertEquals("Your current sale of School Bag is at max stock.", ShadowToast.getTextOfLatestToast());
        assertEquals(3.0, sale.getAllItems().get(1).quantity, 0);
    }

    @Test
    public void existingSaleUpdatesChangedAndDeletesZeroedLines() throws Exception {
        // Existing sale 1 opens with two lines, the first at quantity 2. One add raises it to 3,
        // and one subtract takes the second line to zero.
        open("200:0:0", "keyfield", "1");
        View summary = summary(2);
        RecyclerView lines = summary.findViewById(R.id.summaryRecycler);
        assertEquals("2.0", ((EditText) lines.getChildAt(0).findViewById(R.id.quantityEditText)).getText().toString());
        lines.getChildAt(0).findViewById(R.id.addQuantity).performClick();
        lines.getChildAt(1).findViewById(R.id.subtractQuantity).performClick();
        summary.findViewById(R.id.completeTransaction).performClick();
        nextStarted(sale);
        // The zeroed line is deleted and the changed line updated, with no new sale header. Stock
        // moves by the differences, leaving 9 for the first item and 4 for the second.
        waitFor("the deletion", () -> server.rows("sale_lines").length() == 1);
        waitFor("the update", () -> server.rows("sale_lines").optJSONObject(0).optString("quantity").equals("3"));
        assertEquals(1, server.rows("sales").length());
        assertEquals("9", server.rows("items").getJSONObject(0).getString("current_stock"));
        assertEquals("4", server.rows("items").getJSONObject(1).getString("current_stock"));
    }

    @Test
    public void existingSaleDeletesALineTakenOffTheSummary() throws Exception {
        open("200:0:0", "keyfield", "1");
        // The lifecycle round trip comes first so that the deletion is made on the rebuilt summary
        // page.
        offAndOnToTheSummary();
        View summary = summary(2);
        ((RecyclerView) summary.findViewById(R.id.summaryRecycler)).getChildAt(1).findViewById(R.id.deleteSummaryItem).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        summary.findViewById(R.id.completeTransaction).performClick();
        nextStarted(sale);
        waitFor("the deletion", () -> server.rows("sale_lines").length() == 1);
        // Only the line for item 1 remains after the second summary line is removed.
        assertEquals("1", server.rows("sale_lines").getJSONObject(0).getString("item_id"));
    }

    @Test
    public void refusedCameraIsNotAskedForAgain() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        open("200:0:0");
        ((Toolbar) sale.findViewById(R.id.ToolBar)).getMenu().performIdentifierAction(R.id.action_scan, 0);
        refuse(sale);
    }

    @Test
    public void creditSaleAndCreditPurchaseSendTheChosenEntityAndPayment() throws Exception {
        open("205:0:0");
        assertEquals("Make Credit Sale", ((Toolbar) sale.findViewById(R.id.ToolBar)).getTitle().toString());
        assertEquals(3, items().getAdapter().getItemCount());
        assertEquals("2500.0", text(item(0), R.id.itemPrice));
        tap(0, 1);
        offAndOnToTheSummary();
        View summary = summary(1);
        // Credit transactions show the entity card. The second customer is chosen and 1000 entered
        // as the amount paid, and these are sent as `entity_id` 12 and `sale_receipt`.
        assertEquals(View.VISIBLE, summary.findViewById(R.id.entityCardView).getVisibility());
        Spinner customers = summary.findViewById(R.id.entitySpinner);
        assertEquals(2, customers.getAdapter().getCount());
        customers.setSelection(1);
        ((EditText) summary.findViewById(R.id.transactionAmount)).setText("1000");
        summary.findViewById(R.id.completeTransaction).performClick();
        nextStarted(sale);
        waitFor("the credit sale", () -> server.rows("sale_lines").length() == 3);
        assertEquals("12", server.rows("sales").getJSONObject(1).getString("entity_id"));
        assertEquals("1000", server.rows("sales").getJSONObject(1).getString("sale_receipt"));

        // Reopening replaces `controller` and `sale`. The credit purchase offers two items and
        // keeps its default supplier, which is sent as `entity_id` 21 with a payment of 500.
        open("305:0:0");
        assertEquals("Make Credit Purchase", ((Toolbar) sale.findViewById(R.id.ToolBar)).getTitle().toString());
        assertEquals(2, items().getAdapter().getItemCount());
        assertEquals("1800.0", text(item(0), R.id.itemPrice));
        tap(0, 1);
        summary = summary(1);
        ((EditText) summary.findViewById(R.id.transactionAmount)).setText("500");
        summary.findViewById(R.id.completeTransaction).performClick();
        nextStarted(sale);
        waitFor("the credit purchase", () -> server.rows("purchase_lines").length() == 1);
        JSONObject purchase = server.rows("purchases").getJSONObject(0);
        assertEquals("21", purchase.getString("entity_id"));
        assertEquals("500", purchase.getString("purchase_payment"));
        // The purchase raises the first item's stock, which the test waits to read as 10.
        waitFor("the stock", () -> server.rows("items").optJSONObject(0).optString("current_stock").equals("10"));
    }

    @Test
    public void purchaseAddsStockAndCancelReturns() throws Exception {
        open("300:0:0");
        assertEquals("Make Purchase", ((Toolbar) sale.findViewById(R.id.ToolBar)).getTitle().toString());
        // Five units of the second item total 4500.00, which is 900 each. A plain purchase hides
        // the entity card and raises that stock to 8.
        tap(1, 5);
        View summary = summary(1);
        assertEquals(View.GONE, summary.findViewById(R.id.entityCardView).getVisibility());
        assertEquals("4500.00", text(summary, R.id.summaryTotal));
        summary.findViewById(R.id.completeTransaction).performClick();
        nextStarted(sale);
        waitFor("the purchase", () -> server.rows("items").optJSONObject(1).optString("current_stock").equals("8"));

        open("300:0:0");
        // An empty summary can be cancelled. The test expects a return to the desk and no new
        // purchase row.
        summary(0).findViewById(R.id.cancelTransaction).performClick();
        assertEquals(MainDesk.class.getName(), nextStarted(sale).getComponent().getClassName());
        assertEquals(1, server.rows("purchases").length());
    }

    @Test
    public void searchAndScanFindItemsByNameAndBarcode() {
        open("200:0:0");
        Toolbar toolbar = sale.findViewById(R.id.ToolBar);
        AutoCompleteTextView search = (AutoCompleteTextView) toolbar.getMenu().findItem(R.id.search).getActionView();
        waitFor("the names", () -> search.getAdapter() != null && search.getAdapter().getCount() == 3);
        ListView names = new ListView(sale);
        names.setAdapter(search.getAdapter());
        // The suggestion popup is not shown under the test, so the item-click listener is called
        // directly, with a `ListView` over the same adapter, for the second name. No toast means
        // the name matched.
        search.getOnItemClickListener().onItemClick(names, null, 1, 1);
        assertNull(ShadowToast.getTextOfLatestToast());

        shadowOf(Looper.getMainLooper()).idle();
        View scan = toolbar.findViewById(R.id.action_scan);
        // After a layout pass, both the search field and the Scan action must have width, so
        // neither one hides the other.
        assertTrue("the search field and Scan share the toolbar", search.getWidth() > 0 && scan.getWidth() > 0);
        scan.performClick();
        ((ScannerDialog) ShadowDialog.getLatestDialog()).handleResult(new Result("6001234500028", null, null, BarcodeFormat.EAN_13));
        assertNull(ShadowToast.getTextOfLatestToast());
        toolbar.getMenu().performIdentifierAction(R.id.action_scan, 0);
        ((ScannerDialog) ShadowDialog.getLatestDialog()).handleResult(new Result("123", null, null, BarcodeFormat.EAN_13));
        // A barcode that matches no product gives the inventory-mismatch toast. The known barcode
        // earlier gave none.
        assertEquals("Scan result doesn't match anything in your inventory", ShadowToast.getTextOfLatestToast());
    }

    /** Opens a sale, waits for the dialog with that title and presses one of its buttons. */
    Intent dialogWayOut(String title, int button) {
        // The dialog record is cleared so that the dialog found next belongs to this new sale
        // screen.
        ShadowDialog.reset();
        sale = Robolectric.buildActivity(ImageTransactionActivity.class, viewIntent("200:0:0")).setup().get();
        waitFor(title, () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The test waits until the dialog shows the expected title before pressing the button.
        waitFor("the title " + title, () -> views(dialog.getWindow().getDecorView(), TextView.class).stream()
                .anyMatch(v -> v.getText().toString().equals(title)));
        dialog.getButton(button).performClick();
        return nextStarted(sale);
    }

    @Test
    public void noItemsAndNoStockOfferTheirWaysOut() throws Exception {
        JSONArray items = server.rows("items");
        // Editing the returned array changes what the server serves next. Every stock is set to 0
        // and the third to null, and both count as no stock here.
        for (int i = 0; i < items.length(); i++) items.getJSONObject(i).put("current_stock", "0");
        items.getJSONObject(2).put("current_stock", JSONObject.NULL);
        // With no stock, the positive button opens a purchase and the negative one returns to the
        // desk.
        assertEquals("300:0:0", dialogWayOut("0 Stock Available", DialogInterface.BUTTON_POSITIVE).getStringExtra("viewLink"));
        assertEquals(MainDesk.class.getName(), dialogWayOut("0 Stock Available", DialogInterface.BUTTON_NEGATIVE).getComponent().getClassName());

        while (items.length() > 0) items.remove(0);
        // With no products at all, the positive button opens the product form and the negative one
        // opens the product table.
        Intent create = dialogWayOut("No Products Created", DialogInterface.BUTTON_POSITIVE);
        assertEquals(FormActivity.class.getName(), create.getComponent().getClassName());
        assertEquals("405:0:0", create.getStringExtra("viewLink"));
        Intent list = dialogWayOut("No Products Created", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(TableActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("405:0", list.getStringExtra("viewLink"));
    }
}
