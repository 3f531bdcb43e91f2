/*
 * Shows one server-defined form view. On a background HandlerThread it fetches the view's grid
 * definition, its display name and its data rows through DataClient. It then posts UI work back to
 * the main thread to set the title, attach the RecyclerView adapter, fill the options menu with
 * linked views and show an action spinner. The worker thread starts in onCreate and is quit in
 * onDestroy; network calls run on it, while view changes go through runOnUiThread. Linked views
 * and action results both open new screens through DataClient.StartIntent, passing the access
 * token, a view link and the optional key field.
 */
package com.norlavo.hcm.Activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norlavo.hcm.Adapters.FormViewAdapter;
import com.norlavo.hcm.Interfaces.loadable;
import com.norlavo.hcm.R;
import com.norlavo.hcm.Utils.DataClient;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormViewActivity extends AppCompatActivity implements loadable {

    /**
     * accessToken, viewLink and keyfield come from the launching intent's extras. localLink is the
     * link used for reading rows and posting actions; viewLink alone is used for the grid and view
     * requests and for menu links. viewName stays "Form View" until the server sends a name.
     */
    String accessToken=null,viewLink=null,keyfield=null, viewName,localLink;
    /**
     * The worker thread is created with the activity but only started in onCreate. threadHandler
     * posts to its looper; uiHandler is bound to the main looper and is handed to every DataClient
     * call.
     */
    HandlerThread HT;
    Handler threadHandler,uiHandler;
    /**
     * Holds the response of the "grid" request: its "grid" array is the form layout, "actions" the
     * action list and "views" the linked views for the menu. It is written on the worker thread
     * and read later by makeActions on the UI thread.
     */
    JSONObject formViewDefinition;
    Context context;
    CircularProgressIndicator circularProgressIndicator;
    RecyclerView RV;
    FormViewAdapter FVA;
    Button action_button;
    Spinner action_spinner;
    LinearLayout action_Layout;
    /**
     * actionList holds each action's aid in the same order as the spinner items, so a spinner
     * position indexes it directly. actions keeps the raw array so the aid can be matched again
     * after a call. menuItems stays null until the server sends "views".
     */
    List<Integer> actionList=null;
    JSONArray jFormView=null,menuItems=null,actions;

    public FormViewActivity() {
        // The thread is only named here; it has no looper until it is started in onCreate.
        HT=new HandlerThread("Formview Handler Thread");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_view);
        context=this;
        // Start must come before getLooper, because an unstarted HandlerThread has no looper to
        // give the Handler.
        HT.start();
        threadHandler=new Handler(HT.getLooper());
        uiHandler=new Handler();
        circularProgressIndicator = findViewById(R.id.circularProgressIndicator);
        RV=findViewById(R.id.formViewRecycler);
        action_button=findViewById(R.id.action_button);
        action_spinner=findViewById(R.id.action_spinner);
        action_Layout=findViewById(R.id.action_layout);
        Toolbar mToolBar = findViewById(R.id.ToolBar);
        setSupportActionBar(mToolBar);
        viewName="Form View";
        Bundle data=  getIntent().getExtras();
        // With no extras nothing is requested, and the screen keeps an empty list and the default
        // title.
        if (data!=null){
            accessToken=data.getString("accessToken");
            viewLink=data.getString("viewLink");
            keyfield=data.getString("keyfield");
            localLink=viewLink;
            // For example, viewLink "3:1" with keyfield "42" gives localLink "3:1&linkdata=42";
            // with no key field the two links are equal.
            if (keyfield!=null){
              localLink=localLink+"&linkdata="+keyfield;
            }

            // The requests run one after another on the worker thread: grid definition, view info,
            // then data rows. The rows request comes after the grid so the adapter can be built
            // from both.
            threadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (DataClient.Connected(context)){
                        formViewDefinition=DataClient.makeSecuredRequest(context,accessToken,viewLink,"grid","{}",uiHandler);
                        JSONObject views=DataClient.makeSecuredRequest(context,accessToken,viewLink,"view","{}",uiHandler);
                        Log.i("formview grid",formViewDefinition.toString());
                        Log.i("formview view",views.toString());
                        // A view response without "name" leaves the default title in place.
                        if (views.has("name")){
                            try {
                                viewName=views.getString("name");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        getSupportActionBar().setTitle(viewName);
                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // makeActions reads formViewDefinition and changes views, so it is posted
                        // to the UI thread only after the grid response is stored.
                        if (formViewDefinition.has("actions")){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    makeActions();
                                }
                            });
                        }

                        try {
                            // A grid response without a "grid" array throws here. That skips the
                            // menu and data steps and shows the unknown-error toast instead.
                            jFormView=formViewDefinition.getJSONArray("grid");
                            if (formViewDefinition.has("views")){
                                // Storing menuItems and then invalidating the menu makes the
                                // system call onCreateOptionsMenu again, which now adds one item
                                // per linked view.
                                menuItems=formViewDefinition.getJSONArray("views");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        invalidateOptionsMenu();
                                    }
                                });
                            }
                            JSONObject data= DataClient.makeSecuredRequest(context,accessToken,localLink,"read","{}",uiHandler);
                            if (data.has("data")){
                                JSONArray dataArray=data.getJSONArray("data");
                                // The adapter is built on the worker thread but attached to the
                                // RecyclerView only on the UI thread.
                                FVA=new FormViewAdapter(context,jFormView,dataArray);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        LinearLayoutManager LLM=new LinearLayoutManager(context);
                                        RV.setLayoutManager(LLM);
                                        RV.setAdapter(FVA);
                                    }
                                });
                            }else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context,"No data Available",Toast.LENGTH_SHORT).show();
                                    }
                                });

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context,DataClient.UNKNOWN_ERROR,Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                    }else {
                        // When offline, this branch hides the progress indicator and clears the
                        // touch block before telling the user to check the connection.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                circularProgressIndicator.hide();
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                Toast.makeText(context,"Please Check your Internet Connection and try again.",Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            });


        }

        // This runs whether or not extras were present, so the up arrow is shown. Pressing it
        // reaches onOptionsItemSelected with an id outside the linked-view range, which finishes
        // the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int i;
        if (menuItems!=null){
            try {
                // Each linked view becomes an item whose id is its index in menuItems, so an id
                // maps straight back to a position; three views give ids 0, 1 and 2.
                for (i=0;i<menuItems.length();i++){
                    menu.add(Menu.NONE,i,Menu.NONE,menuItems.getJSONObject(i).getString("name"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id=item.getItemId();
        // Ids below menuItems.length() are linked-view items. Any other id, including the up
        // arrow, closes the activity. A linked view chosen while there is no key field does
        // nothing.
        if (menuItems!=null && id<menuItems.length()){
            if (keyfield!=null){
                openMenu(item,keyfield);
            }

        }else{
            finish();
        }
        return true;
    }
    public void openMenu(MenuItem item,String keyfield){
        // The new link is the current view link, a colon and the item index; for example, "3:1"
        // and item 2 give "3:1:2".
        String link=viewLink+":"+item.getItemId();
        HashMap<String,String> data=new HashMap<>();
        data.put("viewLink",link);
        data.put("accessToken",accessToken);
        // The check uses the activity's own key field, while the value stored is the parameter
        // passed by the caller.
        if (this.keyfield!=null){
            data.put("keyfield",keyfield);
        }
        DataClient.StartIntent(this,data,uiHandler);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // quitSafely lets tasks that are already due finish before the looper stops; tasks posted
        // after this point are not run.
        HT.quitSafely();
        super.onDestroy();
    }



    /**
     * Runs on the UI thread. It shows the action row, fills the spinner with each action's
     * "action" label and records its "aid" at the same index. If a JSON entry fails, the entries
     * read so far remain, and each spinner position still maps to the same index in actionList.
     */
    public void makeActions() {
        action_Layout.setVisibility(View.VISIBLE);
        actionList=new ArrayList<>();
        List<String> items=new ArrayList<>();

        try {
           actions=formViewDefinition.getJSONArray("actions");
            for (int i=0;i<actions.length();i++){
                JSONObject action=actions.getJSONObject(i);
                actionList.add(action.getInt("aid"));
                items.add(action.getString("action"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ArrayAdapter<String> arrayAdapter=new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item,items);
        action_spinner.setAdapter(arrayAdapter);
        // The button sends whichever action is selected at the moment it is pressed.
        action_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callAction();
            }
        });
    }

    /**
     * Does nothing when offline. Otherwise it shows the indicator and, on the worker thread, posts
     * the selected aid to the "actions" endpoint with the body [{"id": keyfield}]. Any ResultMsg
     * is shown as a toast, and ResultCode "1" opens the view named by the matching action's
     * jump.view.
     */
    public void callAction(){
        if (DataClient.Connected(context)){
            circularProgressIndicator.show();
            threadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The spinner position indexes actionList; for example, position 1 with
                    // actions [{aid:5},{aid:9}] selects 9.
                    Integer selectedAction=actionList.get(action_spinner.getSelectedItemPosition());
                    JSONArray keyArray=new JSONArray();
                    try {
                        JSONObject val=new JSONObject();
                        val.put("id",keyfield);
                        keyArray.put(val);
                       if (keyArray.length()>0){
                           // This local variable shadows the field, so the action id is appended
                           // only for this request, e.g. "3:1&linkdata=42&action=9", and the field
                           // is unchanged for later calls.
                           String localLink=FormViewActivity.this.localLink+"&action="+selectedAction.toString();
                           JSONObject jBody=DataClient.makeSecuredRequest(context,accessToken,localLink,"actions",keyArray.toString(),uiHandler);
                           if (jBody.has("ResultMsg")){
                               String resultMsg=jBody.getString("ResultMsg");
                               runOnUiThread(new Runnable() {
                                   @Override
                                   public void run() {
                                       Toast.makeText(context,resultMsg,Toast.LENGTH_LONG).show();
                                       Log.e("Response",jBody.toString());
                                       circularProgressIndicator.hide();
                                       getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                   }
                               });
                           }
                           if (jBody.has("ResultCode")){
                               String ResultCode=jBody.getString("ResultCode");
                               if (ResultCode.equals("1")){
                                   // The aids are compared as strings, since getString returns a
                                   // numeric aid in its text form, and the jump target comes from
                                   // the action whose aid equals the selected one.
                                   for (int i=0;i<actions.length();i++){
                                       JSONObject actionObject= actions.getJSONObject(i);
                                       String action=actionObject.getString("aid");
                                       if (action.equals(selectedAction.toString())){
                                           HashMap<String,String> data=new HashMap<>();
                                           data.put("accessToken",accessToken);
                                           data.put("viewLink",actionObject.getString("jump.view"));
                                           if (keyfield!=null){
                                               data.put("keyfield",FormViewActivity.this.keyfield);
                                           }
                                           DataClient.StartIntent(FormViewActivity.this.context,data,uiHandler);
                                       }
                                   }

                               }
                           }


                       }
                       // This is reached whether or not a ResultMsg arrived, so after a response
                       // that parses without error the indicator and touch block are cleared.
                       runOnUiThread(new Runnable() {
                           @Override
                           public void run() {
                               circularProgressIndicator.hide();
                               getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                           }
                       });

                    } catch (JSONException e) {
                        // A JSON error skips the rest of the result handling but still clears the
                        // indicator through finish_loading.
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finish_loading();
                            }
                        });
                    }
                }
            });
        }

    }

    /**
     * Implements loadable: shows the indicator and makes the window ignore touches until
     * finish_loading clears the flag.
     */
    @Override
    public void begin_loading() {
        circularProgressIndicator.show();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Override
    public void finish_loading() {
        circularProgressIndicator.hide();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }
}
