/*
 * Runs a point-of-sale screen for one of four kinds of transaction (sale, credit sale, purchase,
 * credit purchase), chosen by the viewLink extra, with a product page and a completion page shown
 * as tabs. Server calls go through DataClient on one background HandlerThread, so they run one at
 * a time in the order posted. In onCreate that order is the stored lines of an existing
 * transaction, then the product list. onStart then loads entities for credit kinds, after which
 * the UI thread attaches the pager and tabs. The methods implemented for FragPagerInterface and
 * ScannerInterface read and change allItems and selectedItems, keep the two in step and refresh
 * the adapters held by FragmentAdapter's pages. Saving creates a transaction header when none
 * exists, then inserts, updates or deletes lines against those already stored, and may print the
 * new lines of a sale over Bluetooth.
 */
package com.norlavo.hcm.Activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.norlavo.hcm.Adapters.FragmentAdapter;
import com.norlavo.hcm.Dialogs.ScannerDialog;
import com.norlavo.hcm.Interfaces.FragPagerInterface;
import com.norlavo.hcm.Interfaces.ScannerInterface;
import com.norlavo.hcm.Models.entity;
import com.norlavo.hcm.Models.product;
import com.norlavo.hcm.R;
import com.norlavo.hcm.Utils.BluetoothSetup;
import com.norlavo.hcm.Utils.DataClient;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance handles one transaction. Its kind and key are fixed from the intent extras in
 * onCreate.
 */
public class ImageTransactionActivity extends AppCompatActivity implements ScannerInterface, FragPagerInterface {

    Toolbar toolbar;
    /**
     * allItems holds every product offered for this kind, filled once by generateAllContent.
     * selectedItems holds the summary lines. Lines added by initializeSelected or
     * updateAllQuantity are the same product objects as in allItems, so a change made through one
     * list shows in the other.
     */
    ArrayList<product> allItems, selectedItems;
    ArrayList<String> searchNames;
    /**
     * Lines already stored for the transaction named by linkValue, as read by getExistingItems.
     * For a new transaction it stays an empty array, so sendData inserts every line.
     */
    JSONArray existingItems;
    /**
     * linkValue is the key of an existing transaction, taken from the keyfield extra, and is null
     * for a new one. newLinkValue is the key the server returns when getLinkValue creates a
     * header. amountPaid and entityID come from returnPaidAmount and returnEntity and are sent
     * only for credit kinds.
     */
    String posHeaderLink, posSingleLink, token, linkValue, newLinkValue, amountPaid, entityID;
    /**
     * At most one flag is true, since each matches a different viewLink. An unrecognised viewLink
     * leaves all four false.
     */
    public boolean isSale, isPurchase, isCreditSale, isCreditPurchase;
    Context context;
    JSONObject formDefinition;
    TabLayoutMediator layoutMediator;
    ArrayList<entity> entities;
    FragmentAdapter fragmentAdapter;
    ArrayList<String> tabNames, permissions;
    ViewPager2 viewPager2;
    TabLayout tabLayout;
    CircularProgressIndicator circularProgressIndicator;
    /**
     * Set once the camera permission is known to be held. ScanCode opens the scanner only when it
     * is true, and nothing here sets it back to false.
     */
    public boolean permissionGranted;
    /**
     * handler runs server work on handlerThread, one task at a time in post order. uiHandler is on
     * the main looper and is handed to DataClient and to Bluetooth printing.
     */
    Handler handler, uiHandler;
    HandlerThread handlerThread;
    /**
     * True when any product row read has a stock above zero. It decides whether a sale opens with
     * the no-stock dialog.
     */
    boolean hasStock;
    String dateFormat = "dd/MM/yyyy";
    Calendar myCalendar = null;

    /**
     * Formats transaction_date as two-digit day, two-digit month and four-digit year separated by
     * slashes. Locale.US keeps ASCII digits whatever the device language.
     */
    SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);


    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        allItems = new ArrayList<>();
        selectedItems = new ArrayList<>();
        // The thread must be started before its looper is read. Every server call in this class is
        // then posted to handler and runs off the main thread.
        handlerThread = new HandlerThread("TestActivity handler");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        uiHandler = new Handler(getMainLooper());


        setContentView(R.layout.test_activity);
        context = this;
        // Expects the extras token and viewLink, plus keyfield only when a stored transaction is
        // reopened.
        Bundle bundle = this.getIntent().getExtras();
        token = bundle.getString("token");
        linkValue = bundle.getString("keyfield");
        posHeaderLink = bundle.getString("viewLink");
        isSale = false;
        isCreditPurchase = false;
        isCreditSale = false;
        isPurchase = false;
        // The viewLink picks the kind: 200:0:0 is a sale, 300:0:0 a purchase, 205:0:0 a credit
        // sale and 305:0:0 a credit purchase.
        if (posHeaderLink.equals("200:0:0")) {
            isSale = true;
        }
        if (posHeaderLink.equals("300:0:0")) {
            isPurchase = true;
        }

        if (posHeaderLink.equals("205:0:0")) {
            isCreditSale = true;
        }
        if (posHeaderLink.equals("305:0:0")) {
            isCreditPurchase = true;
        }

        // Line records use the header link with one more segment, so 200:0:0 gives 200:0:0:0.
        posSingleLink = posHeaderLink+":0";
        existingItems = new JSONArray();
        entities = new ArrayList<>();

        // Posted before generateAllContent, so the stored lines are read before the products they
        // are later matched against.
        if (!newTransaction()) {
            getExistingItems();
        }

        // Tab 0 is the product page. The completion tab added below for the kind becomes tab 1,
        // and tab labels are read from this list by position.
        tabNames = new ArrayList<>();
        tabNames.add("Items");
        permissions = new ArrayList<>();

        generateAllContent();


        toolbar = (Toolbar) findViewById(R.id.ToolBar);
        setSupportActionBar(toolbar);

        // An unrecognised kind gets no title and no second tab.
        if (isSale) {
            getSupportActionBar().setTitle("Make Sale");
            tabNames.add("Complete Sale");
        }

        if (isCreditSale) {
            getSupportActionBar().setTitle("Make Credit Sale");
            tabNames.add("Complete Credit Sale");
        }

        if (isPurchase) {
            getSupportActionBar().setTitle("Make Purchase");
            tabNames.add("Complete purchase");
        }

        if (isCreditPurchase) {
            getSupportActionBar().setTitle("Make Credit Purchase");
            tabNames.add("Complete Credit Purchase");
        }



    }

    @Override
    public void onBackPressed() {
        // The default back handling is not called, so this activity is not finished here; another
        // screen is started on top instead.
        Intent intent;

        // DataClient.url is compared with two fixed server addresses. Either one leads to
        // dashboard, any other to MainDesk, and each receives the token as accessToken.
        if (DataClient.url.equals("https://apps.example/vikoba/dataserver") || DataClient.url.equals("https://demo.example/vikoba/dataserver")) {
            intent = new Intent(this, dashboard.class);
        }
        else{
            intent = new Intent(this, MainDesk.class);
        }
        intent.putExtra("accessToken", token);
        startActivity(intent);


    }

    @Override
    protected void onStart() {
        super.onStart();
        // Views are looked up and the adapter rebuilt on every start, so coming back to the screen
        // recreates the pages and reloads entities.
        circularProgressIndicator = (CircularProgressIndicator) findViewById(R.id.circularProgressIndicator);
        viewPager2 = (ViewPager2) findViewById(R.id.transactionViewPager);
        tabLayout = findViewById(R.id.transactionTabLayout);

        fragmentAdapter = new FragmentAdapter(this);


        // Runs after the tasks queued in onCreate, because handler works through its queue in
        // order.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Credit transactions need the list of entities to choose from
                if (isCreditPurchase || isCreditSale) {
                    // 22:0 is read for credit sales and 24:0 for credit purchases. Each row
                    // becomes an entity, which the completion page can get through getEntities.
                    String viewLink = "";
                    if (isCreditSale) {
                        viewLink += "22:0";
                    }
                    if (isCreditPurchase) {
                        viewLink = "24:0";
                    }
                    JSONObject result = DataClient.makeSecuredRequest(context, token, viewLink, "read", "{}", uiHandler);
                    try {
                        JSONArray list = result.getJSONArray("data");
                        // Cleared first so that a later start does not add the same entities
                        // twice.
                        entities.clear();
                        for (int i = 0; i < list.length(); i++) {
                            entities.add(new entity(list.getJSONObject(i)));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                runOnUiThread(new Runnable() {
                    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                    @Override
                    public void run() {
                        // Setting the adapter is what creates the pages, which read the lists
                        // loaded above.
                        viewPager2.setAdapter(fragmentAdapter);
                        // The items are loaded by now; the test screen does not open on them
                        finishLoading();
                        // Each tab takes its label from tabNames at the same position.
                        layoutMediator =
                                new TabLayoutMediator(tabLayout, viewPager2, new TabLayoutMediator.TabConfigurationStrategy() {
                                    @Override
                                    public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                                        tab.setText(tabNames.get(position));
                                    }
                                    public void changeTitle( TabLayout.Tab tab , String data) {
                                        tab.setText(tab.getText().toString() + " " + data);
                                    }
                                });
                        layoutMediator.attach();
                    }
                });
            }
        });
    }

    /**
     * A transaction is new when no keyfield extra was given. makeTransaction and sendData use this
     * to choose between creating a header and reusing linkValue.
     */
    public boolean newTransaction() {
        if (linkValue == null) {
            return true;
        }
        return false;
    }

    public void getLinkValue() {
        // Creates the transaction header and stores its keyfield in newLinkValue. Because this
        // runs on handler, a task posted after it, such as the one from sendData, sees the result.
        // On a JSON error newLinkValue stays null.
        handler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject payload = new JSONObject();

                try {
                    payload.put("transaction_date", getDate());
                    payload.put("details", "");
                    payload.put("transaction_reference", "");

                    // Credit sales add the amount received as sale_receipt, and credit purchases
                    // add it as purchase_payment, each together with the chosen entity.
                    if (isCreditSale) {
                        payload.put("sale_receipt", amountPaid);
                        payload.put("entity_id", entityID);
                    }

                    if (isCreditPurchase) {
                        payload.put("entity_id", entityID);
                        payload.put("purchase_payment", amountPaid);
                    }

                    JSONObject result = DataClient.makeSecuredRequest(context, token, posHeaderLink, "data", payload.toString(), uiHandler);
                    JSONObject data = result.getJSONObject("data");
                    newLinkValue = data.getString("keyfield");
                    Log.e("Result link", newLinkValue);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void getExistingItems() {
        // Reads the stored lines of transaction linkValue into existingItems. On a JSON error the
        // empty array from onCreate stays, and every summary line is then treated as new.
        handler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject result = DataClient.makeSecuredRequest(context, token, posSingleLink + "&linkdata=" + linkValue, "read", "{}", uiHandler);
                try {
                    existingItems = result.getJSONArray("data");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.e("Current Items", result.toString());
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sale_toolbar_menu, menu);

        MenuItem menuItem = menu.findItem(R.id.search);
        // The search item's action view is an AutoCompleteTextView that suggests product names.
        AutoCompleteTextView searchView = (AutoCompleteTextView) menuItem.getActionView();
        searchNames = new ArrayList<>();

        // Posted to handler so it waits behind generateAllContent's load. The names then cover
        // every product in allItems.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < allItems.size(); i++) {
                    searchNames.add(allItems.get(i).name);
                }

                String[] names = searchNames.toArray(new String[0]);
                // The adapter is built off the UI thread and only attached on it.
                ArrayAdapter autoCompleteAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, names);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        searchView.setAdapter(autoCompleteAdapter);

                        searchView.setHint("Here");
                        // Asks for more width than any screen has, leaving the toolbar layout to
                        // bound the field.
                        searchView.setWidth(100000);
                        // Suggestions appear after one typed character.
                        searchView.setThreshold(1);

                        searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // A picked name scrolls the product page to that product. The
                                // keyboard is then toggled and the field emptied for the next
                                // search.
                                String selection = (String) parent.getAdapter().getItem(position);
                                getSearchResult(selection);
                                Log.e("Item", selection);

                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                                searchView.clearListSelection();
                                searchView.setText("");
                            }
                        });

                    }
                });

            }
        });

        return true;
    }

    @Override
    public boolean onSearchRequested() {
        return super.onSearchRequested();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemID = item.getItemId();
        // The scan action goes through the permission check before the scanner opens.
        if (itemID == R.id.action_scan) {
            ScanCode();
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Once the permission asked with code 2 is granted, opens the gallery picker for an image
        // under the same code.
        if (requestCode == 2 && grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 2);

        }

        // Camera permission requested for barcode scanning
        // An interrupted request gives no results. A refusal is asked again only while the user
        // has not refused it for good.
        if (requestCode == 5 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionGranted = true;
                ScanCode();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                // Reuses the callback's own array, replacing its first entry, to ask again under
                // code 5.
                permissions[0] = Manifest.permission.CAMERA;
                ActivityCompat.requestPermissions(this,
                        permissions, 5);
            }

        }

    }

    @Override
    public String getViewLink() {
        return posHeaderLink;
    }

    @Override
    public String getToken() {
        return token;
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void updateItemlist(product item, int position) {

        // Matches by product id rather than by position, and sets the quantity on every product
        // with that id.
        for (int i = 0; i < allItems.size(); i++) {
            product selection = allItems.get(i);
            if (item.id == selection.id) {
                selection.updateQuantity(item.quantity);
            }
        }

    }

    @Override
    public double getTotal() {
        // Returns the figure last computed by calculateTotal, not a fresh sum.
        return fragmentAdapter.total;
    }

    @Override
    public void initializeSelected() {
        // Posted behind the loads on the handler, then run on the UI thread, which owns the lists'
        // adapters and selectedItems.
        handler.post(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            for (int i = 0; i < existingItems.length(); i++) {
                                JSONObject obj = existingItems.getJSONObject(i);
                                Log.e("temp item" + i, obj.toString());
                                for (int ii = 0; ii < allItems.size(); ii++) {
                                    product current = allItems.get(ii);
                                    // Stored lines are matched to products by item_id. A line
                                    // whose product is not in allItems, such as one not offered
                                    // for this kind, is skipped.
                                    if (Integer.parseInt(obj.getString("item_id")) == current.id) {
                                        // Server numbers may carry thousands separators, so
                                        // 1,250.50 becomes 1250.50 before it is parsed.
                                        String currentPrice = obj.getString("item_price").replace(",", "");
                                        String currentQuantity = obj.getString("quantity").replace(",", "");

                                        allItems.get(ii).price = Double.parseDouble(currentPrice);
                                        allItems.get(ii).updateQuantity(Double.parseDouble(currentQuantity));

                                        // A product page not made yet reads allItems when it builds
                                        // its adapter.
                                        if (fragmentAdapter.productSelection.imageAdapter != null) {
                                            fragmentAdapter.productSelection.imageAdapter.notifyItemChanged(ii);
                                        }
                                        // The same object as in allItems is added, so later
                                        // changes to it show on both pages.
                                        selectedItems.add(allItems.get(ii));
                                    }

                                }
                            }
                            // The summary may be drawn by now, so it is told of the stored lines. One
                            // not made yet reads selectedItems when it builds its adapter.
                            if (fragmentAdapter.transactionSummary.transactionSummaryAdapter != null) {
                                fragmentAdapter.transactionSummary.transactionSummaryAdapter.notifyDataSetChanged();
                            }
                            // Sums the restored lines so the total shows the stored transaction.
                            calculateTotal();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

    }

    @Override
    public String getPOSHeaderLink() {
        return posHeaderLink;
    }

    @Override
    public String getPOSSingleLink() {
        return posSingleLink;
    }

    @Override
    public boolean isSale() {
        return isSale;
    }

    @Override
    public boolean isCreditSale() {
        return isCreditSale;
    }

    @Override
    public boolean isPurchase() {
        return isPurchase;
    }

    @Override
    public boolean isCreditPurchase() {
        return isCreditPurchase;
    }


    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void ItemDeleted(int position) {
        // Only the summary list shrinks. The matching entry in allItems keeps its quantity, and
        // sendData deletes a stored line that is no longer listed.
        selectedItems.remove(position);
        fragmentAdapter.transactionSummary.transactionSummaryAdapter.notifyItemRemoved(position);
    }

    @Override
    public void makeTransaction() {
        // getLinkValue and sendData both post to handler, so the header exists before the lines
        // are sent. An existing transaction goes straight to sending.
        if (newTransaction()) {
            getLinkValue();

        }

        sendData();
    }

    @Override
    public void cancelTransaction() {
        // Leaves for the main desk without sending anything, so any lines already stored stay as
        // they were.
        Intent intent = new Intent(this, MainDesk.class);
        intent.putExtra("accessToken", token);
        startActivity(intent);
    }

    @Override
    public void setPrice(int position, double price) {
        // Position indexes selectedItems. The line's own total is refreshed before the transaction
        // total, which is the sum of the line totals.
        selectedItems.get(position).price = price;
        selectedItems.get(position).calculateTotal();
        calculateTotal();
    }

    @Override
    public void setQuantity(int position, double quantity) {
        // Sets the field directly, then recomputes the line total and the overall total.
        selectedItems.get(position).quantity = quantity;
        selectedItems.get(position).calculateTotal();
        calculateTotal();
    }

    @Override
    public boolean validateQuantity(int position, double quantity) {
        // Items not kept in stock accept any value. A stocked item refuses negatives, and in sales
        // it also refuses more than its stock: with stock 4, a quantity of 5 fails, while
        // purchases have no upper limit. For a stocked item a NaN quantity fails every comparison
        // and ends at the final false.
        product item = selectedItems.get(position);

        if (!item.for_stock) {
            return true;
        }

        if (quantity < 0) {
            Toast.makeText(this, "You can't make a negative transaction.", Toast.LENGTH_SHORT).show();
            return false;
        }

        if ((isSale || isCreditSale) && quantity > item.stock) {
            Toast.makeText(this, "Your current sale of " + item.name + "(s) has reached max stock. Stock " + item.stock, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (quantity >= 0) {
            return true;
        }

        return false;
    }

    @Override
    public boolean validateStock(int position) {
        // Position indexes allItems. Applies only to sale kinds and stocked items, and refuses
        // once the quantity has reached the stock: stock 3 with quantity 3 fails, while quantity 2
        // passes. Zero or negative stock always fails.
        product item = allItems.get(position);

        if (!isSale && !isCreditSale) {
            return true;
        }

        if (item.for_stock) {
            if (item.stock <= 0) {
                Toast.makeText(this, "You are out of " + item.name + " stock.", Toast.LENGTH_SHORT).show();
                return false;
            }
            if (item.stock <= item.quantity) {
                Toast.makeText(this, "Your current sale of " + item.name + " is at max stock.", Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        return true;
    }

    @Override
    public void finishLoading() {
        // Hides the spinner. onStart calls it once the loads queued before it have finished.
        circularProgressIndicator.hide();
    }

    @Override
    public ArrayList<entity> getEntities() {
        return entities;
    }

    @Override
    public void returnEntity(long id) {
        // Kept as text for the entity_id field that getLinkValue sends.
        entityID = Long.toString(id);
    }

    @Override
    public void returnPaidAmount(String amountPaid) {
        this.amountPaid = amountPaid;
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void updateSummary(product selection) {
        // Adds the product as a new summary line or, when its id is already listed, copies its
        // quantity into that line. The summary adapter is told only when it exists.
        if (selectedItems != null) {
            // An empty summary inserts at index 0. Otherwise a new product is appended at the end.
            if (selectedItems.size() <= 0) {
                selectedItems.add(selection);
                if (fragmentAdapter.transactionSummary.transactionSummaryAdapter != null) {
                    fragmentAdapter.transactionSummary.transactionSummaryAdapter.notifyItemInserted(0);
                }

            } else {
                if (checkItem(selection.id, selectedItems) == true) {
                    updateSummaryItem(selection, selectedItems);
                } else {
                    int position = selectedItems.size();
                    selectedItems.add(position, selection);
                    if (fragmentAdapter.transactionSummary.transactionSummaryAdapter != null) {
                        fragmentAdapter.transactionSummary.transactionSummaryAdapter.notifyItemInserted(position);
                    }
                }
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public boolean checkItem(int productID, ArrayList<product> addeditems) {
        // Linear search by product id. Returns true on the first match and false for an empty
        // list.
        for (int i = 0; i < addeditems.size(); i++) {
            if (productID == addeditems.get(i).id) {
                return true;
            }
        }
        return false;
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void updateSummaryItem(product item, ArrayList<product> addeditems) {
        // Every line with the product's id gets its quantity. The update indexes selectedItems
        // with the position found in addeditems, so both must be the same list, as in the only
        // call here.
        for (int i = 0; i < addeditems.size(); i++) {
            product selection = addeditems.get(i);
            if (item.id == selection.id) {
                selectedItems.get(i).updateQuantity(item.quantity);
                if (fragmentAdapter.transactionSummary.transactionSummaryAdapter != null) {
                    fragmentAdapter.transactionSummary.transactionSummaryAdapter.notifyItemChanged(i);
                }
            }
        }
    }

    @Override
    public void updateAllQuantity(int position, double quantity) {
        // A change from the product page: updates the product, redraws its row, then mirrors it
        // into the summary through updateSummary.
        allItems.get(position).updateQuantity(quantity);
        fragmentAdapter.productSelection.imageAdapter.notifyItemChanged(position);
        updateSummary(allItems.get(position));
    }

    @Override
    public void updateSelectedQuantity(int position, double quantity) {
        // A change from the summary: updates the line, redraws it, then copies its quantity and
        // price back to the product list.
        selectedItems.get(position).updateQuantity(quantity);
        fragmentAdapter.transactionSummary.transactionSummaryAdapter.notifyItemChanged(position);
        updateAllFromSummary(selectedItems.get(position));
    }

    public void updateAllFromSummary(product listItem) {
        // Copies quantity and price from a summary line to each product with the same id. A row is
        // redrawn only if the product page's adapter exists.
        for (int i = 0; i < allItems.size(); i++) {
            product selection = allItems.get(i);
            if (listItem.id == selection.id) {
                allItems.get(i).updateQuantity(listItem.quantity);
                allItems.get(i).price = listItem.price;

                if (fragmentAdapter.productSelection.imageAdapter != null) {
                    fragmentAdapter.productSelection.imageAdapter.notifyItemChanged(i);
                }
            }
        }
    }

    @Override
    public ArrayList<product> getAllItems() {
        return allItems;
    }

    @Override
    public ArrayList<product> getSelectedItems() {
        return selectedItems;
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void calculateTotal() {
        // Resets the total and re-sums the line totals, so lines of 12.50 and 7.25 give 19.75.
        // String.format uses the default locale, so the decimal mark follows the device. The
        // figure is written only when the summary's total view exists.
        fragmentAdapter.total = 0;
        for (int i = 0; i < selectedItems.size(); i++) {
            product item = selectedItems.get(i);
            fragmentAdapter.total += item.total;
        }

        if (fragmentAdapter.transactionSummary.total != null) {
            fragmentAdapter.transactionSummary.total.setText(String.format("%.2f", fragmentAdapter.total));
        }
    }

    @Override
    protected void onDestroy() {
        // quitSafely lets tasks already due finish and then ends the thread; anything posted
        // afterwards is not run.
        handlerThread.quitSafely();
        super.onDestroy();
    }

    public void ScanCode() {
        // When the permission is missing, checkPermission starts a request and the scanner stays
        // closed. onRequestPermissionsResult calls ScanCode again once the permission is granted.
        checkPermission();
        if (permissionGranted) {
            new ScannerDialog(this).show();
        }

    }

    public void checkPermission() {
        if (ActivityCompat.checkSelfPermission(context,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Camera is added to the shared permissions list and requested with code 5, the code
            // that onRequestPermissionsResult handles.
            permissions.add(Manifest.permission.CAMERA);
            ActivityCompat.requestPermissions((Activity) context,
                    permissions.toArray(new String[permissions.size()]),
                    5);

        } else {
            permissionGranted = true;
        }

    }

    @Override
    public void getScanResult(String result) {
        boolean scanMatch = false;

        // Compares the scanned text with each product's barcode and scrolls the product list to
        // the match. No match shows a message instead.
        for (int i = 0; i < allItems.size(); i++) {
            if (result.equals(allItems.get(i).barcode)) {
                fragmentAdapter.productSelection.testRecycler.smoothScrollToPosition(i);
                scanMatch = true;
            }
        }

        if (!scanMatch) {
            Toast.makeText(context, "Scan result doesn't match anything in your inventory", Toast.LENGTH_LONG).show();
        }

    }

    public void getSearchResult(String result) {
        // The same lookup as getScanResult, but by exact product name, as picked from the search
        // suggestions.
        boolean scanMatch = false;

        for (int i = 0; i < allItems.size(); i++) {
            if (result.equals(allItems.get(i).name)) {
                fragmentAdapter.productSelection.testRecycler.smoothScrollToPosition(i);
                scanMatch = true;
            }
        }

        if (!scanMatch) {
            Toast.makeText(context, "Scan result doesn't match anything in your inventory", Toast.LENGTH_LONG).show();
        }

    }

    public String getDate() {
        // Returns the current date in the sdf pattern, in the device's default time zone, for the
        // header's transaction_date.
        myCalendar = Calendar.getInstance();
        long now = System.currentTimeMillis();
        String dateString = sdf.format(now);
        Log.e("Current Date", dateString);
        return dateString;
    }

    public void sendData() {
        // The lines are saved in a task on handler, while the main desk is opened at once below
        // without waiting for the saves.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // For a new transaction this reads newLinkValue, which getLinkValue's task set
                    // before this one ran.
                    String referenceLink = (newTransaction() ? newLinkValue : linkValue);
                    // With no transaction key the lines would be stored under none.
                    if (referenceLink == null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "The transaction could not be saved. Please try again.", Toast.LENGTH_LONG).show();
                            }
                        });
                        return;
                    }

                    String url;

                    JSONArray toPrint = new JSONArray();
                    for (int i = 0; i < selectedItems.size(); i++) {
                        // Each line starts out as an insert under the header. The loop below
                        // handles it in place of the insert when the product is already stored.
                        url = posSingleLink + "&linkdata=" + referenceLink + "&fnct=insert";
                        product current = selectedItems.get(i);
                        boolean similarExists = false;
                        // Items already stored are deleted or updated instead of inserted
                        for (int ii = 0; ii < existingItems.length(); ii++) {
                            JSONObject obj = existingItems.getJSONObject(ii);
                            if (Integer.parseInt(obj.getString("item_id")) == current.id) {
                                similarExists = true;
                                // A stored line whose quantity is now 0 or less is deleted by its
                                // keyfield. A changed quantity, such as stored 3 and now 5, is
                                // updated. An equal quantity sends nothing.
                                if (current.quantity <= 0) {
                                    url = posSingleLink + "&keydata=" + obj.getString("keyfield") + "&fnct=delete";
                                    DataClient.makeSecuredRequest(context, token, url, "grid_update", current.toJson().toString(), uiHandler);
                                } else if (Double.parseDouble(obj.getString("quantity")) != current.quantity) {
                                    url = posSingleLink + "&keydata=" + obj.getString("keyfield") + "&fnct=update";
                                    DataClient.makeSecuredRequest(context, token, url, "grid_update", current.toJson().toString(), uiHandler);
                                }

                            }
                        }

                        // toPrint only receives lines inserted during this save.
                        if (!similarExists) {
                            toPrint.put(current.toPrintJson());
                            JSONObject result = DataClient.makeSecuredRequest(context, token, url, "grid_update", current.toJson().toString(), uiHandler);
                            Log.e("new item", result.toString());
                        }
                    }

                    // Stored lines taken off the summary are deleted.
                    for (int ii = 0; ii < existingItems.length(); ii++) {
                        JSONObject obj = existingItems.getJSONObject(ii);
                        if (!checkItem(Integer.parseInt(obj.getString("item_id")), selectedItems)) {
                            url = posSingleLink + "&keydata=" + obj.getString("keyfield") + "&fnct=delete";
                            DataClient.makeSecuredRequest(context, token, url, "grid_update", "{}", uiHandler);
                        }
                    }

                    // Printing happens only for sale kinds and only when a Bluetooth device is
                    // connected.
                    if ((isSale || isCreditSale) && BluetoothSetup.deviceConnected) {
                        BluetoothSetup.bluetoothPrint(toPrint, uiHandler, handler);
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Started right after posting, so the main desk opens while the saves may still be
        // running. selectedItems travels as the selected_items extra.
        Intent intent = new Intent(this, MainDesk.class);
        intent.putExtra("accessToken", token);
        intent.putExtra("selected_items", selectedItems);

        startActivity(intent);
    }

    public void generateAllContent() {
        // Reset before the load, so only rows from this read can set it.
        hasStock = false;

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Reads the product rows, from which for_sale, for_purchase and current_stock are
                // used here.
                String viewLink = "257:0";
                formDefinition = DataClient.makeSecuredRequest(context, token, viewLink, "read", "{}", uiHandler);
                try {
                    Log.e("formDefinition", formDefinition.toString());
                    // A response without data is treated as having no products. The dialog is
                    // built on handler but shown on the UI thread, and offers to create an item or
                    // open the item list.
                    if (!formDefinition.has("data")) {
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
                        builder.setTitle("No Products Created");
                        builder.setMessage(R.string.no_items);
                        builder.setPositiveButton("Create Item", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(context, FormActivity.class);
                                intent.putExtra("accessToken", token);
                                intent.putExtra("viewLink", "405:0:0");
                                context.startActivity(intent);

                            }
                        });
                        builder.setNegativeButton("Go To Item List", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(context, TableActivity.class);
                                intent.putExtra("accessToken", token);
                                intent.putExtra("viewLink", "405:0");
                                intent.putExtra("viewName", "Items");
                                context.startActivity(intent);
                            }
                        });
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        });
                    } else {
                        JSONArray list = formDefinition.getJSONArray("data");
                        Log.e("list", list.toString());

                        for (int i = 0; i < list.length(); i++) {
                            JSONObject obj = list.getJSONObject(i);
                            // hasStock is set from every row, whether or not that row ends up in
                            // allItems. A stock that is not a number counts as none.
                            if (product.number(obj.optString("current_stock")) > 0) {
                                hasStock = true;
                            }
                            // Sales and credit sales filter on for_sale and pass true to product.
                            // Purchases filter on for_purchase.
                            if (isSale || isCreditSale) {
                                // The flag is compared with t, so any other value leaves the
                                // product out.
                                if (obj.getString("for_sale").equals("t")) {
                                    allItems.add(new product(context, obj, true));
                                }
                            } else {
                                if (obj.getString("for_purchase").equals("t")) {
                                    allItems.add(new product(context, obj, false));
                                }
                            }

                        }
                        // Only a sale with no stock on any row gets this dialog; credit sales do
                        // not.
                        if (!hasStock && isSale) {
                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
                            builder.setTitle("0 Stock Available");
                            builder.setMessage(context.getResources().getString(R.string.no_stock));
                            builder.setPositiveButton("Purchase", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Reopens this activity as a new purchase, with no keyfield,
                                    // so that stock can be bought.
                                    Intent intent = new Intent(context, ImageTransactionActivity.class);
                                    intent.putExtra("token", token);
                                    intent.putExtra("viewLink", "300:0:0");
                                    context.startActivity(intent);

                                }
                            });
                            builder.setNegativeButton("Leave", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(context, MainDesk.class);
                                    intent.putExtra("accessToken", token);
                                    context.startActivity(intent);
                                }
                            });
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog dialog = builder.create();
                                    dialog.show();
                                }
                            });

                        }
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }
}
