/*
 * Shows rows fetched from a remote data service as cards in a RecyclerView and turns each row's
 * long-press menu into navigation or server-side actions. Loading runs on a private HandlerThread:
 * prepareResources requests the row data and then the grid definition through DataClient, builds a
 * TableModel, and hands it to the UI thread, where getGridDef copies the grid's "actions" and
 * "views" into fields. Those fields drive the context menu: createRowMenu adds view entries in
 * group Menu.NONE, makeActions adds action entries in group Menu.FIRST, and openMenu later
 * dispatches a click by that group. Launched screens get the access token, a view link, an
 * optional linkfield and, for row launches, a keyfield through DataClient.StartIntent. onResume
 * reloads the table and onDestroy stops the worker thread.
 */
package com.norlavo.hcm.Activities;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norlavo.hcm.Adapters.TableCardAdapter;
import com.norlavo.hcm.Interfaces.TableInterface;
import com.norlavo.hcm.Models.TableModel;
import com.norlavo.hcm.R;
import com.norlavo.hcm.Utils.DataClient;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TableActivityCard extends AppCompatActivity implements TableInterface {
    RecyclerView cardContainer;
    Context context;
    CircularProgressIndicator circularProgressIndicator;
    /**
     * Worker thread whose looper runs every network request; posted runnables execute one after
     * another, so a reload queued while another is running waits for it.
     */
    HandlerThread handlerThread;
    Handler threadHandler;
    /**
     * Created on the main thread in onCreate, so it is bound to the main looper; it is passed to
     * DataClient with each request and launch.
     */
    Handler uiHandler;
    /**
     * Whole grid-definition response; getGridDef reads its "actions" and "views" keys, and
     * prepareResources reads "grid" from it.
     */
    JSONObject tableGrid;
    JSONArray tableData, actions;
    /**
     * Set to the grid response only when it has an "actions" key; makeActions reads the array from
     * it each time a row menu is built.
     */
    JSONObject actionsObject;
    Resources resources;
    /**
     * Written on the worker thread and read later by the toast runnable on the UI thread.
     */
    String resultMessage;
    FloatingActionButton floatingActionButton;
    String accessToken = null;
    /**
     * Base link from the launching intent; action requests and launched views are derived from it,
     * while only data loading uses localLink.
     */
    String viewLink = null;
    String localLink;
    /**
     * Comes from this screen's "keyfield" extra and is passed on to launched screens under the key
     * "linkfield".
     */
    String linkfield = null;
    String actionID;
    String keyData = null;
    Spinner actionSpinner;
    /**
     * Link opened when a load returns no rows; performEmptyJump clears it after use.
     */
    String emptyJump;

    Map<Integer, String> keyMap = null;
    Map<Integer, String> rowMap = null;

    JSONArray jGrid = null;

    /**
     * menuOptions refers to the same array as tableViews; its length decides whether a long press
     * shows a menu or opens the single view directly.
     */
    JSONArray tableViews = null, menuOptions = null;

    JSONObject locationObject = null;

    RelativeLayout tableRelativeView;
    boolean selectable;
    /**
     * Item id of the row whose context menu was built most recently.
     */
    int Selected_id;

    TableRow.LayoutParams CellParams;
    Menu rowMenu;

    TableModel tableModel;
    TableCardAdapter tableCardAdapter;
    /**
     * Set true by getGridDef when the grid defines actions.
     */
    boolean hasActions;
    boolean mapOpened;

    Button btnActions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = null;
        hasActions = false;
        mapOpened = false;
        tableGrid = null;
        tableData = null;
        locationObject = new JSONObject();
        setContentView(R.layout.activity_table_card);
        context = this;
        circularProgressIndicator = findViewById(R.id.circularProgressIndicator);

        handlerThread = new HandlerThread("Table Activity Handler");
        handlerThread.start();
        threadHandler = new Handler(handlerThread.getLooper());
        uiHandler = new Handler();
        resultMessage = null;
        selectable = true;
        String actionBarTitle = null;
        resources = getResources();

        tableRelativeView = findViewById(R.id.tableRelativeView);
        cardContainer = (RecyclerView) findViewById(R.id.cardContainer);
        registerForContextMenu(cardContainer);
        CellParams=new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT, 1.0f);
        CellParams.setMargins(0, 0, 0, 3);

        floatingActionButton = findViewById(R.id.actionFab);

        actionSpinner = findViewById(R.id.actionSpinner);
        btnActions = findViewById(R.id.actionButton);

        Toolbar toolbar = (Toolbar) findViewById(R.id.ToolBar);
        setSupportActionBar(toolbar);

        // All loading depends on these extras; the token and link are reused by every request and
        // launch below.
        extras = getIntent().getExtras();
        if (extras != null) {
            accessToken = extras.getString("accessToken");
            viewLink = extras.getString("viewLink");
            actionBarTitle = extras.getString("viewName");
            linkfield = extras.getString("keyfield");
            // Example: viewLink "x?v=5" with keyfield "12" gives localLink "x?v=5&linkdata=12";
            // without keyfield the two links are equal.
            localLink = viewLink;
            if (linkfield != null) {
                localLink += ("&linkdata=" + linkfield);
            }

            if (extras.getString("jump.empty") != null) {
                emptyJump = extras.getString("jump.empty");
            }
            // Block touches until the table has loaded
            TableActivityCard.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            // Posted to the worker so the first requests never run on the main thread;
            // prepareResources then posts its own runnable onto the same queue.
            threadHandler.post(new Runnable() {
                @Override
                 public void run() {
                    prepareResources();
                }
            });

        } else {
            // Without extras no token, link or empty jump is set, and only the title is filled in
            // here.
            actionBarTitle = "Table";
        }
        getSupportActionBar().setTitle(actionBarTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }
    public void prepareResources() {

        // Reads rows first and the grid second, both from localLink with different verbs, then
        // switches to the UI thread to build the adapter.
        threadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Cleared first so a reload does not keep the previous rows if the request fails.
                tableData = null;
                try {

                    JSONObject jDataBody = DataClient.makeSecuredRequest(context, accessToken, localLink, "read", "{}", uiHandler);
                    // A response without "data" becomes an empty array, so TableModel always
                    // receives an array.
                    if (jDataBody.has("data")) {
                        tableData = jDataBody.getJSONArray("data");
                        Log.e("DATA CHECK", tableData.toString());
                    } else {
                        tableData = new JSONArray();
                    }
                    // An empty result with a configured jump opens that link, yet loading still
                    // goes on to fetch the grid; because performEmptyJump clears emptyJump, the
                    // jump fires at most once per activity.
                    if (tableData.length() <= 0 && emptyJump != null) {
                        performEmptyJump();
                    }

                    tableGrid = DataClient.makeSecuredRequest(context, accessToken, localLink, "grid", "{}", uiHandler);
                    jGrid = tableGrid.getJSONArray("grid");
                    // The model pairs row data with the column definitions from the "grid" array;
                    // a grid response without "grid" throws JSONException here.
                    tableModel = new TableModel(tableData, jGrid);

                    Log.e("JBODY GRID", tableGrid.toString());
                    Log.e("JBODY GRID", tableGrid.toString());
                    // Adapter, layout manager and window flags are touched only on the UI thread;
                    // touch blocking is lifted after getGridDef has set up menus and the button.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tableCardAdapter = new TableCardAdapter(context, tableModel);
                            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
                            cardContainer.setLayoutManager(layoutManager);
                            cardContainer.setAdapter(tableCardAdapter);
                            getGridDef();
                            circularProgressIndicator.hide();
                            TableActivityCard.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        }
                    });

                } catch (NullPointerException ex) {
                    TableActivityCard.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            circularProgressIndicator.hide();
                            TableActivityCard.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        }
                    });
                    Toast.makeText(context, "Sorry , your network might be weak at the moment.", Toast.LENGTH_LONG).show();
                } catch (JSONException ex) {
                    Log.e("Error", ex.getMessage());
                    TableActivityCard.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            circularProgressIndicator.hide();
                            TableActivityCard.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            Toast.makeText(context, "Sorry , something  went wrong  our end please try again.", Toast.LENGTH_LONG).show();

                        }
                    });


                }


            }
        });
    }
    /**
     * Forwards linkfield under the key "linkfield", as the other launches here do.
     */
    public void performEmptyJump() {
        if (emptyJump != null) {

            HashMap<String, String> configMap = new HashMap<>();
            configMap.put("accessToken", accessToken);
            configMap.put("viewLink", emptyJump);
            if (linkfield != null && !linkfield.isEmpty())
                configMap.put("linkfield", linkfield);
            DataClient.StartIntent(TableActivityCard.this, configMap, uiHandler);
            // Cleared so a later empty reload, for example from onResume, does not jump again.
            emptyJump = null;
        }
    }
    /**
     * Runs on the UI thread after each successful load; a null tableGrid from a failed load ends
     * in the catch and shows a toast.
     */
    public void getGridDef() {
        try {
            if (tableGrid.has("actions")) {
                actionsObject = tableGrid;
                hasActions = true;
            }
            if (tableGrid.has("views")){
                tableViews = tableGrid.getJSONArray("views");
                // invalidateOptionsMenu asks the activity to rebuild its options menu now that the
                // views are known.
                menuOptions = tableViews;
                invalidateOptionsMenu();
                boolean hasFormView = false;

                // Any view with typeId 7 makes the floating button open addForm; if none has it,
                // the button is hidden.
                for (int av = 0; av < tableViews.length(); av++) {
                    JSONObject childView = tableViews.getJSONObject(av);
                    if (childView.getInt("typeId") == 7) {
                        hasFormView = true;
                    }
                }
                if (hasFormView)
                    CreateFormButton();
                else
                    floatingActionButton.setVisibility(View.GONE);
            }
            // Rows become unselectable only when the grid has no actions and no views.
            if (!tableGrid.has("actions") && (!tableGrid.has("views") || tableGrid.getJSONArray("views").length() <= 0)) {
                selectable = false;
            }
        } catch (JSONException | NullPointerException e) {
            Toast.makeText(context, "Connection Dropped.Please check your network", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Connectivity is checked at click time, so a button set up while online still refuses to
     * launch when the connection is gone.
     */
    public void CreateFormButton() {
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DataClient.Connected(context)){
                addForm();
            } else {
                Toast.makeText(context, "Poor or no connection" , Toast.LENGTH_LONG).show();
            }}
        });
    }
    /**
     * Reloads rows and grid by queueing prepareResources on the worker thread, behind any request
     * already running there.
     */
    public void refreshTable() {
        prepareResources();
        threadHandler.post(new Runnable() {
            @Override
            public void run() {

                TableActivityCard.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });

            }
        });
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
        // The adapter tracks which card was pressed; its item id becomes the key sent to launched
        // views and actions.
        int position = tableCardAdapter.getPosition();
        int itemId = (int) tableCardAdapter.getItemId(position);

        // With exactly one view no menu is shown: the row opens that view directly, as viewLink +
        // ":0" with the row id as keyfield.
        if (menuOptions != null && menuOptions.length() == 1 ) {
            Log.e("menu", menuOptions.toString());
            openMenu(Integer.toString(itemId));
        } else {
            super.onCreateContextMenu(menu, v, menuInfo);
            MenuInflater inflater = getMenuInflater();
            // Order of entries: rowmenu XML items first, then view entries, then action entries;
            // rowMenu keeps the built menu for getRowMenu.
            inflater.inflate(R.menu.rowmenu, menu);
            Selected_id = itemId;
            createRowMenu(menu);
            makeActions(menu);
            rowMenu = menu;
            // Group dividers exist only on API 28 and above, so older devices skip the call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
                menu.setGroupDividerEnabled(true);
            }

        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        long selected_id;

        // If the adapter lookup throws, the click is logged and ignored rather than opening
        // anything.
        try {
            int position = tableCardAdapter.getPosition();
            selected_id = tableCardAdapter.getItemId(position);

        } catch (Exception e) {
            Log.d("contextItemEx", e.getLocalizedMessage(), e);
            return super.onContextItemSelected(item);
        }

        openMenu(item, Integer.toString((int) selected_id));
        return super.onContextItemSelected(item);
    }

    public void addForm() {
        HashMap<String, String> intentConfig = new HashMap<>();
        intentConfig.put("accessToken", accessToken);
        // Opens the first view, index 0, with no keyfield, unlike the row launches in openMenu.
        intentConfig.put("viewLink", viewLink + ":" + 0);
        if (linkfield != null) {
            intentConfig.put("linkfield", linkfield);
        }

        DataClient.StartIntent(TableActivityCard.this, intentConfig, uiHandler);
    }

    public void makeActions(ContextMenu menu) {
        try {
            if (actionsObject != null) {
                actions = actionsObject.getJSONArray("actions");
                for (int ic = 0; ic < actions.length(); ic++) {
                    JSONObject action = actions.getJSONObject(ic);
                    // Item id is the action's aid and order is its array position; group
                    // Menu.FIRST sends clicks to the action branch of openMenu.
                    menu.add(Menu.FIRST, action.getInt("aid"), ic, action.getString("action"));

                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    public void createRowMenu( Menu menu) {
        if (menuOptions == null)
            return;
        try{
            // Item id is the array index iv, kept even when an entry is skipped, so ids stay
            // aligned with view positions. Example: views [A with typeId 7 and edit false, B]
            // shows only B, with id 1, which opens viewLink + ":1".
            for (int iv = 0; iv < menuOptions.length(); iv++) {
                JSONObject view = menuOptions.getJSONObject(iv);
                if (view.getInt("typeId") == 7){
                    if (view.has("edit")) {
                        if (!view.getBoolean("edit")){
                            continue;
                        }
                    }
                }
                menu.add(Menu.NONE, iv, Menu.NONE, view.getString("name"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    public void openMenu(MenuItem item, String keyValue) {
        // Group Menu.FIRST means an action from makeActions, handled by a network request on the
        // worker thread; group Menu.NONE means a view from createRowMenu, opened directly.
        if (item.getGroupId() == Menu.FIRST) {
            threadHandler.post(new Runnable() {
                @Override
                public void run() {
                    Integer actionId = item.getItemId();

                    // Request body is a one-element array such as [{"id":"42"}] for row 42.
                    JSONArray selection = new JSONArray();
                    JSONObject keyObject = new JSONObject();

                    try {
                        keyObject.put("id", keyValue);
                        selection.put(keyObject);
                        // Example: aid 4 gives viewLink + "&action=4", sent with the verb
                        // "actions".
                        String submitLink = viewLink + "&action=" + actionId.toString();
                        JSONObject resultObject;
                        JSONArray results;
                        resultObject = DataClient.makeSecuredRequest(context, accessToken, submitLink, "actions", selection.toString(), uiHandler);
                        Log.e("Action response", resultObject.toString());
                        if (resultObject.has("Results")) {
                            results = resultObject.getJSONArray("Results");
                            // Only the first result's message is shown, on the UI thread.
                            resultMessage = results.getJSONObject(0).getString("ResultMsg");
                            TableActivityCard.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, resultMessage, Toast.LENGTH_LONG).show();

                                }
                            });
                            // Queues a reload behind this runnable so the table reflects the
                            // action's effect.
                            refreshTable();
                        }

                        if (resultObject.has("ResultCode")) {
                            // ResultCode "1" follows the matching action's "jump.view", found by
                            // comparing each aid as a string with the clicked item id; the actions
                            // field is filled because makeActions ran when the menu was built.
                            if (resultObject.getString("ResultCode").equals("1")) {
                                for (int f = 0; f< actions.length();f++){
                                    JSONObject actionObject = actions.getJSONObject(f);
                                    if (actionObject.getString("aid").equals(actionId.toString())) {
                                        HashMap<String,String> intentConfig = new HashMap<>();
                                        intentConfig.put("accessToken" , accessToken);
                                        intentConfig.put("viewLink" , actionObject.getString("jump.view") );
                                        intentConfig.put("keyfield" , keyValue);
                                        if (linkfield != null) {
                                            intentConfig.put("linkfield" , linkfield) ;
                                        }

                                        DataClient.StartIntent(context,intentConfig,uiHandler);

                                    }
                                }
                            }

                        }

                        actionID = null;
                    } catch (JSONException jse) {
                        jse.printStackTrace();
                        TableActivityCard.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, DataClient.UNKNOWN_ERROR, Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                }
            });
        } else if (item.getGroupId() == Menu.NONE) {
            // Example: view index 2 and row 42 open viewLink + ":2" with keyfield "42".
            String submitLink = viewLink + ":" + item.getItemId();
            HashMap<String, String> configMap = new HashMap<>();
            configMap.put("accessToken", accessToken);
            configMap.put("viewLink", submitLink);
            if (linkfield != null) {
                configMap.put("linkfield", linkfield);
            }
            configMap.put("keyfield", keyValue);
            DataClient.StartIntent(TableActivityCard.this, configMap, uiHandler);
        }
    }

    /**
     * Shortcut used when only one view exists, so the view index is always 0.
     */
    public void openMenu( String keyValue) {
        String submitLink = viewLink + ":" + 0;
        HashMap<String, String> configMap = new HashMap<>();
        configMap.put("accessToken", accessToken);
        configMap.put("viewLink", submitLink);
        if (linkfield != null) {
            configMap.put("linkfield", linkfield);
        }
        configMap.put("keyfield", keyValue);
        DataClient.StartIntent(TableActivityCard.this, configMap, uiHandler);
    }

    /**
     * Returns the key stored for the last row whose menu was built and caches it in keyData.
     */
    private String getSelectedValue() {
        if (Integer.valueOf(Selected_id) != null) {
            keyData = keyMap.get(Selected_id);
            return keyData;
        } else {
            return null;
        }
    }


    /**
     * Converts dp to pixels rounded half up; example: density 2.0 and value 8 give 16.5, cast to
     * 16.
     */
    public int dp(int value) {
        return (int) (getResources().getDisplayMetrics().density * value + 0.5f);

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("Table Activity", "On Resume");
        // Runs on every return to this screen, so changes made in launched screens are reloaded.
        refreshTable();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Quitting the looper discards any requests still queued on the worker thread.
        handlerThread.quit();
    }

    @Override
    public void selectItem(int position) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void createMenu(View view) {
        // Registering the view makes a long press on it call onCreateContextMenu.
        registerForContextMenu(view);
    }

    @Override
    public Menu getRowMenu() {
        // Null until the first context menu with more than one view has been built.
        return rowMenu;
    }

    public void prepareMenu() {

    }

}
