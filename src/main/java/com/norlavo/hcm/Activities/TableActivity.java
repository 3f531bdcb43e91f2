/*
 * Shows a server-defined table screen. On a background HandlerThread it fetches the rows ("read")
 * and the column and menu definition ("grid") through DataClient and builds a TableModel. Back on
 * the UI thread it fills a TableLayout with a bold header row and one row per record. The grid
 * response also decides what a long-pressed row offers. Its "views" become group 0 context menu
 * items that open another screen for the row's key, and its "actions" become group 1 items that
 * post the row's ID to the server and may jump to a follow-up view. keyMap links each row's view
 * id to its record ID and Selected_id remembers the long-pressed row; tableData and
 * onCreateContextMenu must set both before a menu choice is handled, and every onResume reloads
 * and rebuilds the table.
 */
package com.norlavo.hcm.Activities;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.norlavo.hcm.Adapters.TableCardAdapter;
import com.norlavo.hcm.Interfaces.TableInterface;
import com.norlavo.hcm.Interfaces.loadable;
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

/**
 * Implements loadable through begin_loading and finish_loading, which show the progress indicator
 * and block or restore touches on the window.
 */
public class TableActivity extends AppCompatActivity implements TableInterface,loadable {
    /**
     * linkfield holds the incoming "keyfield" extra. It is appended to the loading link as
     * "&linkdata=" and forwarded to opened screens as "linkfield". localLink is used only for the
     * read and grid requests, while the bare viewLink is the base for form, view and action links.
     */
    String  accessToken = null, viewLink = null,linkfield =null,keyData=null;


    boolean hasActions, mapOpened;
     HandlerThread handlerThread;

/**
 * Bound to handlerThread's looper, so posted tasks run one at a time in the order they were
 * posted; refreshTable depends on this.
 */
Handler threadHandler;
    Menu rowMenu;


    JSONObject tableGrid = null;
    /**
     * Once getGridDef has run, tableViews and menuOptions refer to the same "views" array.
     */
    JSONArray tableData = null, jGrid = null, tableViews = null, menuOptions = null;
    TableCardAdapter tableCardAdapter;
    JSONObject locationObject = null;
    TableModel tableModel;
    TableRow.LayoutParams CellParams;
    Spinner actionSpinner ;
     FloatingActionButton floatingActionButton ;
     Button  btnActions;
    TableLayout gTableLayout ;
    Context context;
    String resultMessage,localLink;
    /**
     * Passed to every DataClient call; it is created in onCreate on the main thread and so is
     * bound to the main looper.
     */
    Handler uiHandler;
    JSONArray actions;
    /**
     * Holds the whole grid response rather than only its array, and makeActions reads its
     * "actions" key. It stays null, and no action items appear, until a grid containing "actions"
     * arrives.
     */
    JSONObject actionsObject;
    /**
     * View id of the row last long-pressed through the full context menu path; it equals the row's
     * index in the table.
     */
    int Selected_id;
    Resources resources;
    RelativeLayout tableRelativeView;
    /**
     * Set from the "jump.empty" extra and cleared after its first use, so an empty table redirects
     * at most once per activity instance.
     */
    String emptyJump;

    /**
     * Starts true in onCreate; getGridDef can clear it, and nothing else sets it back, so later
     * refreshes keep rows disabled.
     */
    boolean selectable;
    String actionID;

    public TableActivity() {
        // The thread is only created here; onCreate starts it and onDestroy quits it.
        handlerThread = new HandlerThread("Table Activity Handler");
    }

    /**
     * Maps a row's view id (its index) to the record's ID; rebuilt on every tableData call and
     * holds no entry for records whose ID is null.
     */
    Map<Integer, String> keyMap = null;
    Map<Integer, String> rowMap = null;
    CircularProgressIndicator circularProgressIndicator;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        hasActions = false;mapOpened=false;
        tableGrid = null;tableData=null;
        locationObject = new JSONObject();
        setContentView(R.layout.activity_table);
          context = this;
        circularProgressIndicator = findViewById(R.id.circularProgressIndicator);

        // start must come before getLooper, because a HandlerThread that is not yet alive returns
        // a null looper.
        handlerThread.start();
        threadHandler = new Handler(handlerThread.getLooper());
        uiHandler = new Handler();



          resultMessage = null;  selectable = true;
         resources = getResources();
        tableRelativeView = findViewById(R.id.tableRelativeView);

        gTableLayout = findViewById(R.id.tableLayout);
        // Used only by header cells. Width wraps content and the weight of 1 splits spare row
        // width evenly among the titles, with a 3px bottom margin.
        CellParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT, 1.0f);
      CellParams.setMargins(0, 0, 0, 3);
        //buttons
        floatingActionButton = findViewById(R.id.actionFab);
        actionSpinner = findViewById(R.id.actionSpinner);
          btnActions = findViewById(R.id.actionButton);
          Toolbar toolbar = findViewById(R.id.ToolBar);

        String viewName ="Table";
        setSupportActionBar(toolbar);
        Bundle bun = getIntent().getExtras();

        // Without extras, no load is started here.
        if (bun != null) {
            accessToken = bun.getString("accessToken");
            viewLink = bun.getString("viewLink");

             viewName = bun.getString("viewName");
             linkfield = bun.getString("keyfield");
            localLink = viewLink;
               // For example, viewLink "list?v=4" with keyfield "17" gives localLink
               // "list?v=4&linkdata=17".
               if(linkfield!=null){
                   localLink =localLink+"&linkdata="+linkfield;
               }
               if(bun.getString("jump.empty")!=null){
                   emptyJump =  bun.getString("jump.empty");
               }
        prepareResources();

    }

        getSupportActionBar().setTitle(viewName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    /**
     * Runs both network requests on the background thread, one after the other. It first resets
     * tableData to null, so a failed read leaves it null and makeTable then shows its connection
     * message. On success it posts getGridDef to the UI thread and removes the loading block
     * there. A null response makes the following call throw NullPointerException, which is
     * reported as a weak network. A JSONException instead hides the indicator and clears the touch
     * block before showing its message.
     */
    public void prepareResources() {
        threadHandler.post(new Runnable() {
            @Override
            public void run() {
                tableData = null;
                JSONObject readResult = null;
                try {
                    readResult = DataClient.makeSecuredRequest(context, accessToken, localLink, "read", "{}",uiHandler);
                    // A response without "data" is treated as an empty table instead of an error.
                    if (readResult.has("data")) {
                        tableData = (readResult.getJSONArray("data"));
                        Log.e("DATA CHECK",tableData.toString());
                    } else {
                        tableData = new JSONArray();
                    }
                    // An empty result, with or without "data", and a configured "jump.empty" opens
                    // that view once. Loading still continues below, so the grid is fetched anyway.
                    if(tableData.length()<=0 && emptyJump!=null ){
                        performEmptyJump();
                    }
                    // The grid is fetched only after the read succeeds, since TableModel needs
                    // both the rows and the column definition.
                    tableGrid = DataClient.makeSecuredRequest(context,accessToken, localLink, "grid","{}",uiHandler);
                    jGrid = tableGrid.getJSONArray("grid");
                    tableModel = new TableModel(tableData, jGrid);
                    Log.e("JBODY GRID", tableGrid.toString());
                    Log.e("JBODY GRID", tableGrid.toString());
                    // getGridDef touches views and menus, so it must run on the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getGridDef();

                            circularProgressIndicator.hide();
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        }
                    });

                } catch (NullPointerException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(context,
                                    "Sorry , your network might be weak at the moment.", Toast.LENGTH_LONG);
                            toast.show();
                        }
                    });

                } catch (JSONException e) {
                    Log.e("Error", e.getMessage());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            circularProgressIndicator.hide();
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            Toast toast = Toast.makeText(context,
                                    "Sorry , something  went wrong  our end please try again.", Toast.LENGTH_LONG);
                            toast.show();
                        }
                    });

                }

            }
        });
    }

    /**
     * Opens the "jump.empty" view with the same accessToken and passes linkfield only when it is
     * non-empty. Called from the background thread during loading and passes this activity to
     * DataClient.StartIntent.
     */
    public void performEmptyJump(){
        HashMap<String, String> data = new HashMap();
        if (emptyJump != null) {
            data.put("accessToken", accessToken);
            data.put("viewLink", emptyJump);
            if(linkfield!=null && !linkfield.isEmpty() ){
                data.put("linkfield", linkfield);
            }

            DataClient.StartIntent(this, data,uiHandler);
            emptyJump = null;
        }

    }

    /**
     * Reads the grid response into menu state. If "actions" is present, the response is kept for
     * makeActions. If "views" is present, the options menu is invalidated, and the floating button
     * is wired up when any view has typeId 7 or hidden otherwise. When "views" is absent, the
     * button's visibility is left unchanged. A missing "typeId" or a null grid ends up in the
     * connection toast.
     */
    public void getGridDef() {
        try {


            if (tableGrid.has("actions")) {
                actionsObject = tableGrid;
                hasActions = true;
            }
            if (tableGrid.has("views")) {
                tableViews = tableGrid.getJSONArray("views");
                menuOptions = tableViews;
                invalidateOptionsMenu();

                    boolean hasCreate = false;
                    for (int i = 0; i < tableViews.length(); i++) {
                        if (tableViews.getJSONObject(i).getInt("typeId") == 7) {
                            hasCreate = true;
                        }
                    }
                    if (hasCreate) {
                        CreateFormButton();
                    }
                    else {floatingActionButton.setVisibility(View.GONE);}

            }

            // For example, a grid with no "actions" and "views": [] turns selectable off, so every
            // data row built afterwards stays disabled.
            if (!tableGrid.has("actions") && (!tableGrid.has("views") || tableGrid.getJSONArray("views").length() <= 0)) {
                selectable = false;
            }


        } catch (JSONException | NullPointerException e) {
            Toast.makeText(context, "Connection Dropped.Please check your network", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * The button opens the form only if DataClient reports a connection at click time; otherwise
     * it shows a toast and does nothing else.
     */
    public void CreateFormButton() {
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (DataClient.Connected(context)) { addForm(); }
                else {
                    Toast.makeText(context, "Poor or no connection", Toast.LENGTH_LONG).show();
                }

            }
        });

    }
    /**
     * The makeTable task is posted after the one from prepareResources on the same single thread,
     * so it runs only after both requests finish. Its runOnUiThread is queued after getGridDef's,
     * so the menu state is set before the table is drawn.
     */
    public void refreshTable(){
        prepareResources();
        threadHandler.post(new Runnable() {
            @Override
            public void run() {
               runOnUiThread(new Runnable() {
                   @Override
                   public void run() {
                       makeTable();
                   }
               });

            }
        });
    }
    /**
     * Rebuilds the whole table from scratch. The header is always added, even when tableData is
     * null and the data rows are replaced by a toast.
     */
    public void makeTable() {

        gTableLayout.removeAllViews();

        tableTitle();
        if(tableData!=null) {
            tableData();
        }else{
            Toast.makeText(context,"Sorry we couldn't load your table due to connection issues. Try again",Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Builds one bold, centred cell per title from tableModel. If tableModel is null, the
     * NullPointerException becomes a toast, and an empty, disabled header row is still added.
     */
    public void tableTitle() {
        TableRow tableRow = new TableRow(this);
        tableRow.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
        try {

            for (int i = 0; i < tableModel.titles.size(); i++) {
                TextView tv = new TextView(this);
                tv.setPadding(dp(5), dp(5), dp(5), dp(5));

                tv.setTypeface(null, Typeface.BOLD);
                tv.setTextColor(resources.getColor(R.color.black));
                tv.setText(tableModel.titles.get(i));
                tv.setLayoutParams(CellParams);
                tv.setGravity(Gravity.CENTER);
                tableRow.addView(tv);
            }
        }catch (NullPointerException e){
            Toast.makeText(context, "Connection Dropped.Please check your network", Toast.LENGTH_LONG).show();
        }

        // Disabled so the state-list background shows the header in its non-selectable look.
        tableRow.setEnabled(false);
        tableRow.setBackground(resources.getDrawable(R.drawable.row_state_list));

        gTableLayout.addView(tableRow);
    }

    /**
     * Adds one row per record. Each row holds one cell per title, and each cell stacks the text
     * over a 3px grey divider. The row id is the record's index, and keyMap maps it to the record
     * ID. For example, the third record with ID "45" gets row id 2 and the entry {2: "45"}. A
     * JSONException stops the loop, and rows already added stay in the table.
     */
    public void tableData() {
        TableModel.Record record;

        keyMap = new HashMap<>();
        try{
            for (int i = 0; i < tableModel.Records.size(); i++) {
                final TableRow row = new TableRow(this);
                row.setEnabled(false);
                row.setId(i);
                record = tableModel.Records.get(i);

                // Rows are enabled only while selectable holds; otherwise they stay disabled as
                // set above.
                if(selectable){
                    row.setEnabled(true);
                }

               if(record.ID!=null){ keyMap.put(row.getId(), record.ID); }

                for (int j = 0; j < tableModel.titles.size(); j++) {
                    jGrid.getJSONObject(j);
                    TextView tv = new TextView(this);
                    tv.setTextColor(getResources().getColor(R.color.black));
                    // The cell text is looked up by column title, so the cell order follows
                    // tableModel.titles.
                    tv.setText(record.getDataFromTitle(tableModel.titles.get(j)));
                    tv.setGravity(Gravity.LEFT);
                    tv.setPadding(dp(10),dp(0),dp(10),dp(0));

                    View divider = new View(context);
                    divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3));
                    divider.setBackgroundColor(Color.parseColor("#808080"));

                    LinearLayout columnLayout = new LinearLayout(context);
                    columnLayout.setOrientation(LinearLayout.VERTICAL);
                    columnLayout.addView(tv);
                    columnLayout.addView(divider);

                    row.addView(columnLayout);


                }
                row.setBackground(resources.getDrawable(R.drawable.row_state_list));
                // Registering makes a long press call onCreateContextMenu with this row as the
                // view.
                registerForContextMenu(row);
                gTableLayout.addView(row);
        }
      }catch (JSONException e){ e.printStackTrace(); }
    }

    /**
     * With exactly one view option, no menu is built: that view opens at once for the pressed
     * row's key through openMenu(String), and Selected_id is not updated. In all other cases it
     * inflates rowmenu, records the row, adds view items (group 0) and then action items (group
     * 1), and keeps the menu for getRowMenu.
     */
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        if (menuOptions != null && menuOptions.length() == 1) {
            Log.e("menu", menuOptions.toString());
            openMenu(keyMap.get(v.getId()));

        } else {

            super.onCreateContextMenu(menu, v, menuInfo);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.rowmenu, menu);
            Selected_id = v.getId();

            createRowMenu(menu);
            makeActions(menu);
            rowMenu = menu;

            // Group dividers exist only from API 28, so older devices get the menu without them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { menu.setGroupDividerEnabled(true); }
        }


    }

    public void prepareMenu(){


    }
    /**
     * Hands the chosen item and the key of the row stored in Selected_id to openMenu; the key is
     * null if that record had no ID.
     */
    public boolean onContextItemSelected(MenuItem item) {

        openMenu(item,getSelectedValue());

        return super.onContextItemSelected(item);
    }

    /**
     * Opens viewLink with ":0" appended and, unlike the row menu paths, passes no keyfield.
     */
    public void addForm(){
        HashMap<String, String> data = new HashMap();

            data.put("accessToken", accessToken);
            data.put("viewLink", viewLink + ":0");
            if(linkfield!=null){ data.put("linkfield",linkfield); }
            DataClient.StartIntent(this,data,uiHandler);

    }
    /**
     * Adds each action as a group 1 item. The item id is the action's "aid", the order is its
     * array index, and the title is its "action" text. openMenu later puts that id into the action
     * URL.
     */
    public void makeActions(ContextMenu menu) {
        if (actionsObject != null) {

            try {
                actions = actionsObject.getJSONArray("actions");
                for (int a = 0; a < actions.length(); a++) {
                    JSONObject action = actions.getJSONObject(a);
                    menu.add(1, action.getInt("aid"), a, action.getString("action"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
    }

    /**
     * Adds each view as a group 0 item whose id is its index in the "views" array; openMenu
     * appends that index to viewLink.
     */
    public void createRowMenu(Menu menu) {
        if (menuOptions != null) {
            try {
                for (int a = 0; a < menuOptions.length(); a++) {
                    JSONObject jsonObject = menuOptions.getJSONObject(a);
                    int typeId = jsonObject.getInt("typeId");

                    // A typeId 7 view is skipped only when "edit" is present and false. For
                    // example, views [{typeId 3}, {typeId 7, edit false}, {typeId 5}] give items
                    // with ids 0 and 2.
                    if(typeId==7 && jsonObject.has("edit")){
                        if(!jsonObject.getBoolean("edit")){
                            continue;
                        }

                    }
                    menu.add(0, a, 0, jsonObject.getString("name"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Group 1 runs an action on the background thread. It posts [{"id": rowKey}] to viewLink plus
     * "&action=" and the item id. A "Results" reply shows the first ResultMsg and reloads the
     * table, and a ResultCode of "1" also opens that action's "jump.view" for the row. Group 0
     * opens viewLink plus ":" and the item's view index on the calling thread. Any other group
     * does nothing.
     */
    public void openMenu(MenuItem menuItem,String keyValue) {
//Actions Menu
        if (menuItem.getGroupId() == 1) {

            threadHandler.post(new Runnable() {
                @Override
                public void run() {

                    Integer ActionID = menuItem.getItemId();

                    JSONArray selectedMap = new JSONArray();
                    try {
                        JSONObject selectedID = new JSONObject();
                        // keyMap is read here on the background thread, using the row recorded
                        // when the menu was built.
                        selectedID.put("id", keyMap.get(Selected_id));
                        selectedMap.put(selectedID);
                        // For example, aid 12 gives the URL viewLink + "&action=12".
                        String urlTemp = viewLink + "&action=" + ActionID.toString();
                        JSONObject answer = DataClient.makeSecuredRequest(context, accessToken, urlTemp, "actions", selectedMap.toString(),uiHandler);
                        Log.e("Action response", answer.toString());
                        if (answer.has("Results")) {
                            JSONArray resultsArray = answer.getJSONArray("Results");
                            resultMessage = resultsArray.getJSONObject(0).getString("ResultMsg");

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context,resultMessage,Toast.LENGTH_LONG).show();
                                }
                            });
                            // refreshTable only posts work, so it can be called from this
                            // background task; that work runs after this task ends.
                            refreshTable();
                        }
                        if (answer.has("ResultCode")){
                            if(answer.getString("ResultCode").equals("1")){
                                for (int a = 0; a < actions.length(); a++) {
                                    JSONObject jsonObject = actions.getJSONObject(a);
                                    // "aid" is compared as text, so a numeric aid 12 from
                                    // makeActions matches the item id string "12". An action
                                    // without "jump.view" throws here and produces the
                                    // UNKNOWN_ERROR toast.
                                    if (jsonObject.getString("aid").equals(ActionID.toString())) {
                                        final HashMap<String, String> data = new HashMap();
                                        data.put("accessToken", accessToken);
                                        data.put("viewLink",jsonObject.getString("jump.view"));
                                        data.put("keyfield",keyValue);
                                        if(linkfield!=null){ data.put("linkfield",linkfield); }
                                        DataClient.StartIntent(context,data,uiHandler);
                                    }
                                }

                            }
                        }
                        actionID = null;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, DataClient.UNKNOWN_ERROR, Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                }
            });
        }
        else
      //Row Menu
            if (menuItem.getGroupId() == 0) {
            // For example, choosing the item with id 2 opens viewLink + ":2" with the row's key as
            // keyfield.
            final String urlTemp = viewLink + ":" + menuItem.getItemId();

                HashMap<String, String> data = new HashMap();

                    data.put("accessToken", accessToken);
                    data.put("viewLink",urlTemp);
                    if(linkfield!=null){ data.put("linkfield",linkfield); }
                    data.put("keyfield",keyValue);
                    DataClient.StartIntent(this,data,uiHandler);
        }

    }
    /**
     * Used for the single-view shortcut; it always opens viewLink with ":0" appended, whatever
     * that one view's index or typeId is.
     */
    public void openMenu(String keyValue) {
        final String urlTemp = viewLink + ":" + 0;
        HashMap<String, String> data = new HashMap();

            data.put("accessToken", accessToken);
            data.put("viewLink",urlTemp);
            if(linkfield!=null){ data.put("linkfield",linkfield); }
            data.put("keyfield",keyValue);
            DataClient.StartIntent(this,data,uiHandler);
    }

    /**
     * Also stores the key in keyData; the result is null when no key is recorded for that row id.
     */
    private String getSelectedValue() {

           keyData = keyMap.get(Selected_id);

        return keyData;
    }

    /**
     * Converts dp to pixels and rounds half up. For example, dp(5) at density 1.5 gives (int)(7.5
     * + 0.5) = 8.
     */
    public int dp(int value) {
        return (int) ((value * getResources().getDisplayMetrics().density) + 0.5f);
    }





    /**
     * Reloads data and rebuilds the table each time the screen returns to the foreground,
     * including after views opened from it are closed.
     */
    public void onResume() {
        super.onResume();
        Log.e("Table Activity","On Resume");

        refreshTable();


    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // quit discards tasks still queued on the thread, so pending loads or actions are dropped
        // once the activity is destroyed.
        handlerThread.quit();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow acts the same as the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void selectItem(int position) {
    }

    @Override
    public void createMenu(View view) {
        // Lets callers such as the card adapter attach this activity's row context menu to their
        // own views.
        registerForContextMenu(view);
    }

    @Override
    public Menu getRowMenu() {
        return rowMenu;
    }

    @Override
    public void begin_loading() {
     // FLAG_NOT_TOUCHABLE makes the window ignore touches until finish_loading, or a completed
     // load in prepareResources, clears it.
     circularProgressIndicator.show();
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Override
    public void finish_loading() {
    circularProgressIndicator.hide();
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }
}
