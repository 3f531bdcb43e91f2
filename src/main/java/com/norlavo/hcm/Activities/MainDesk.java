package com.norlavo.hcm.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PersistableBundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norlavo.hcm.Adapters.DashIconAdapter;
import com.norlavo.hcm.Adapters.ExpandableListAdapter;
import com.norlavo.hcm.Interfaces.loadable;
import com.norlavo.hcm.Models.MenuModel;
import com.norlavo.hcm.R;
import com.norlavo.hcm.Utils.DataClient;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen after login. It shows a two-column grid of dashboard icons and a drawer whose
 * expandable list is built from the server's menu. Both are filled only when the starting intent
 * carries extras and the device reports a connection.
 */
public class MainDesk extends AppCompatActivity implements View.OnClickListener, loadable {
        String accessToken  =null, AppType = null;
        Handler backgroubdHandler, uiHandler;
        /**
         * Runnables posted to backgroubdHandler run one at a time on this thread, in the order
         * they were posted.
         */
        HandlerThread handlerThread = new HandlerThread("Main Desk Handler");
        Button toTest, bt;
        JSONObject dashboard, menuBody;
        JSONArray dashboardLinks;
        RecyclerView dashIcons;
        private DrawerLayout mDrawerLayout;
        ActionBarDrawerToggle ABT;
        ExpandableListView expandableListView;
        List<MenuModel> menuHeaders;
        HashMap<MenuModel, List<MenuModel>> menuList;
        ImageView iv;
        NavigationView navigationView;
        Menu menu;
        ExpandableListAdapter expandableListAdapter;
        Context context;
        CircularProgressIndicator circularProgressIndicator;
        boolean present;



        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_desk);

//                this is used to provide a handler and thread we shall use to load data from the server in the background
                handlerThread.start();
                // The looper exists only after handlerThread.start(), so the thread must be
                // started before this Handler is built.
                backgroubdHandler = new Handler(handlerThread.getLooper());
                // A no-argument Handler binds to the current thread's looper, and onCreate runs on
                // the main thread. This handler therefore targets the UI thread, and it is what
                // gets passed to DataClient.
                uiHandler = new Handler();
                context = this;
                circularProgressIndicator = findViewById(R.id.circularProgressIndicator);
                present = false;
//                dashboard data and the links shown as dashboard icons
                dashboard = new JSONObject();
                dashboardLinks = new JSONArray();
                mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                dashIcons = findViewById(R.id.DashboardRecycler);

//                button that opens the test screen
                toTest = findViewById(R.id.TestActivity);
                toTest.setOnClickListener(this);

//                a temporary bluetooth button
                bt = findViewById(R.id.BTbutton);
                bt.setOnClickListener(this);

//                get the appname that will be accesed by the menu functions
                AppType = DataClient.appName;

//                Create a toolbar to dispay menu options
                Toolbar toolbar = (Toolbar) findViewById(R.id.ToolBar);
//                use this toolbar as the main action bar
                setSupportActionBar(toolbar);
//                enables display of home icon
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
//                displays the current app title
                getSupportActionBar().setTitle(AppType);
//                enables a default home button
                getSupportActionBar().setHomeButtonEnabled(true);

//                this section is used to set up a drawer menu to the main activity
                ABT = new ActionBarDrawerToggle( this, mDrawerLayout,toolbar,R.string.open,R.string.close);
                mDrawerLayout.addDrawerListener(ABT);
                // syncState must run after the toggle is registered so the toolbar icon matches
                // the drawer's current open or closed state.
                ABT.syncState();

//                add a navigation view navigation drawer
                navigationView = findViewById(R.id.navigation);
//                get the menu of the navigation view
                menu = navigationView.getMenu();
//                drawer item 1000 opens the bluetooth printer screen through openMenu
                menu.add(Menu.NONE, 1000, Menu.NONE, "Bluetooth printer");
                navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                        @Override
                        public boolean onNavigationItemSelected(MenuItem item) {
                                openMenu(item);
                                return true;
                        }
                });
//                the expandable list used by the drawer menu
                expandableListView = findViewById(R.id.expandableListView);
//                the headers and their children that build the expandable list of the drawer menu
                menuList = new HashMap<MenuModel, List<MenuModel>>();
                // menuList is keyed by the same MenuModel instances stored in menuHeaders, and the
                // child click listener looks children up through those instances.
                menuHeaders = new ArrayList<MenuModel>();


                iv = findViewById(R.id.testImage);

//                get the current intent, and if it is not null, and hs data inside
                Bundle extras = getIntent().getExtras();

                // Without extras there is no token, so nothing is requested and the grid and
                // drawer stay empty.
                if (extras != null) {
//                        if the intent has access token, assign it to user variable
                        accessToken = extras.getString("accessToken");

//                        check if the device is connected to the internet
                        if(DataClient.Connected(context)){
//                                post to the background handler so the server requests run off the UI thread
                                backgroubdHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
//                                                first,we attempt to get the menu data from the server
                                                menuBody = DataClient.makeSecuredRequest(context, accessToken, "view=0:0", "menu","{}", uiHandler);
//                                                get the dashboard icons from the server
                                                dashboard = DataClient.makeSecuredRequest(context, accessToken, "1:0","dashboard","{}", uiHandler);

//                                                then build the dashboard and the drawer menu on the UI thread
                                            runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
//                                                            prepare the items that will be added to the dash board buttons
                                                            prepareDashboard();
//                                                            prepare items that will be added to the main drawer menu
                                                            prepareNavDrawerMenu();
                                                    }
                                            });
                                        }
                                });

                        }else {
                                // This toast appears only when extras were present but no
                                // connection was found.
                                Toast.makeText(this,"Poor or no internet connection,kindly check your settings.",Toast.LENGTH_LONG).show();
                        }
                }
        }
        /**
         * Appends to menuHeaders and menuList without clearing them, so every call adds the whole
         * menu again. A JSONException, such as a missing "menu" key or a non-object entry, stops
         * the loop, and the headers added before it remain.
         */
        public void prepareMenuData() {
//                this method prepares the model list of the menu that will be displayed on the app screen
                try {
//                        get the menu items from the json body returned from the server
                        JSONArray MJA = menuBody.getJSONArray("menu");
//                        after that loop through the menu and parse the contents into the menu model
                        for (int i = 0; i < MJA.length(); i++) {
//                                get each menu from the array and build the menu model
                                JSONObject menuFocus = MJA.getJSONObject(i);
//                             now we create the menu model from the json object
                                MenuModel menuModel = new MenuModel(menuFocus);
//                                add the menu model to the header list
                                menuHeaders.add((menuModel));

//                                now check if the menu model has children,(sub-menus),menus without chidren will be displayed directly
                               if(!menuModel.hasChildren){
                                       // Headers without children map to null rather than an empty
                                       // list. The child click listener never fires for them, so
                                       // its lookup never meets this null.
                                       menuList.put(menuModel,null);
                               }else{
//                                       now if the menu model has children
//                                       add it as the key to the menu list
                                       menuList.put(menuModel,menuModel.childList);
                               }
                        }
                } catch (JSONException e) {
                        e.printStackTrace();
                }
        }
        public void prepareNavDrawerMenu(){
//                this method is used to prepare the menu data and set its adapter and listeners
//                call the prepare menu data method that builds the array list that is used to build the accordion
                prepareMenuData();
//                add the prepared menu models to the expandable list adapter
                populateExpandableList();
        }
        private void populateExpandableList() {
//                instantiate an expandable list adapter that shall be used on the expandable list view
                expandableListAdapter = new ExpandableListAdapter(context, menuHeaders, menuList);
//                set that adapter as the adapter of expandable list of the drawer
                expandableListView.setAdapter(expandableListAdapter);

//                set a listener to the group headers of the expandable list view
                expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
//                        when the group clicker listner is clicked
                        @Override
                        public boolean onGroupClick(ExpandableListView parent, View v, final int groupPosition, long id) {
//                          only menus with a non-negative key open a view
                                if(menuHeaders.get(groupPosition).Key>=0){
//                                      run the tasks of building the next menu in a background service
                                        backgroubdHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
//                                                       build the string data that will be sent to the server when that prepared menu item is clicked
                                                        String link = Integer.toString( menuHeaders.get(groupPosition).Key) + ":0";
                                                        HashMap<String, String> map = new HashMap<String, String>();
                                                        map.put("accessToken", accessToken);
                                                        map.put("viewLink", link);
                                                        DataClient.StartIntent(context, map, uiHandler);
                                                }
                                        });
                                }
                                // Returning false lets the list still expand or collapse the group
                                // after the view request is posted.
                                return false;
                        }
                });

//                set an onClick listener for the select child from the expandable list view
                expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
//                        when the child of the accordion item list is clicked
                        @Override
                        public boolean onChildClick(ExpandableListView parent, View v, final int groupPosition, final int childPosition, long id) {
//                               run the tasks of building the next menu in a background handler
                                backgroubdHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
//                                               build the string data that will be sent to the server when that prepared menu item is clicked
                                                String link = Integer.toString( menuList.get(menuHeaders.get(groupPosition)).get(childPosition).Key) + ":0";
                                                HashMap<String, String> map = new HashMap<String, String>();
                                                map.put("accessToken", accessToken);
                                                map.put("viewLink", link);
                                                DataClient.StartIntent(context, map, uiHandler);
                                        }
                                });

                                // Returning false keeps the list's default child-click handling.
                                return false;
                        }
                });
        }


        @Override
        public void onPostCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
//                this method ensures that the user interface is synchronized with th ABT functions of the  main activity
                super.onPostCreate(savedInstanceState, persistentState);
                ABT.syncState();
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
//                this method passes configuration changes on to the drawer toggle
                super.onConfigurationChanged(newConfig);
                // The toggle must see configuration changes so it can refresh its drawable.
                ABT.onConfigurationChanged(newConfig);
        }


        @Override
        public boolean onCreateOptionsMenu(Menu menu){
//                create an inflator that inflates the options menu
                MenuInflater menuInflater = getMenuInflater();
//                inflate that menu
                menuInflater.inflate(R.menu.my_options_menu,menu);
//                return functions
                return true;
        }
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
//              if the abt implementation of the menu item is selected then,return it
                if (ABT.onOptionsItemSelected(item)) {
                        return true;
                }

//                therefore, if it is not returned, it could be the logout button
                if (item.getItemId() == R.id.logout) {
//                logout process implemented here
                        startActivity(new Intent(this, LoginActivity.class));
                        return true;
                }
//                if it is not the abt button and the logout button, then it could be bluetooth implementation button
                if (item.getItemId() == R.id.bluetooth){
//                     open the bluetooth activity
                        Intent bluetooth = new Intent(this,BT.class);
                        bluetooth.putExtra("token",accessToken);
                        startActivity(bluetooth);
                        return true;
                }

                return super.onOptionsItemSelected(item);
        }
//        this is a method that will be used to process the navigation drawer click
        public void openMenu(MenuItem item){
//                item 1000 opens the bluetooth activity
                if(item.getItemId()==1000)startActivity(new Intent(this,BT.class));
                else{
//                build the string data that will be sent to the server when that prepared menu item is clicked
                        String link = Integer.toString(item.getItemId()) + ":0";
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("accessToken", accessToken);
                        map.put("viewLink", link);
                        DataClient.StartIntent(this, map, uiHandler);
                }
        }

//        this is a method that will be used to prepare the dashboard icons
        public void prepareDashboard(){
//                let the jsonarray of dashboard links be gotten from the dashboard body
                if(dashboard != null) {
                        try {
//                                get the links from the json body
                                dashboardLinks = dashboard.getJSONArray("links");
//                                check if the current app has attendance
                                if(dashboard.has("attendance")) {
                                        // has() is checked first because getBoolean throws when
                                        // the key is absent.
                                        if (dashboard.getBoolean("attendance")) {
//                                                build the link and icon to be added to the dashboard
                                                JSONObject defaultAttendance = new JSONObject();
                                                defaultAttendance.put("view", "1:0");
                                                defaultAttendance.put("icon", "ic_attendance");
                                                defaultAttendance.put("title","Attendance");
//                                                add the attendance to the dashboard links
                                                dashboardLinks.put(defaultAttendance);
                                        }
                                }

                        } catch (JSONException e) {
                                e.printStackTrace();
                        }
                }

//                set up the recycler view that will carry the dashboard menus
                runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                                RecyclerView.LayoutManager layoutManager = new GridLayoutManager(context, 2);
                                dashIcons.setLayoutManager(layoutManager);
//                                instantiate an adapter that will add the resource drawables to the gridlayout
                                DashIconAdapter dashIconAdapter = new DashIconAdapter(context,dashboardLinks,accessToken,uiHandler);
//                                populate the viewholder with the created adapter
                                dashIcons.setAdapter(dashIconAdapter);
                        }
                });

        }

        @Override
        public void onClick(View view) {
//                if the view is the test button
                if(view.getId()==R.id.TestActivity){
                        Intent test = new Intent(this,TestActivity.class);
                        test.putExtra("token",accessToken);
                        startActivity(test);
                }

//                a temporary implementation for the bluetooth button
                if(view.getId()==R.id.BTbutton){
                        Intent bluetooth = new Intent(this,BT.class);
                        bluetooth.putExtra("token",accessToken);
                        startActivity(bluetooth);
                }
        }



        /**
         * super is not called, so back never finishes this activity. Instead it starts the login
         * screen on top of it.
         */
        @Override
        public void onBackPressed() {
//                on back pressed, we want to go back to the login activity
                         startActivity(new Intent(this, LoginActivity.class));
        }

        @Override
        protected void onDestroy() {
                handlerThread.quitSafely();
                super.onDestroy();
        }

        @Override
        public void begin_loading() {
                circularProgressIndicator.show();
                // FLAG_NOT_TOUCHABLE makes the whole window ignore touches, so every begin_loading
                // must be followed by finish_loading.
                this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        }

        @Override
        public void finish_loading() {
                circularProgressIndicator.hide();
                this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
}
