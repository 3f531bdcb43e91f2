/*
 * Shows a server-defined table of records with row selection, row actions and create, edit and
 * delete menus. onCreate reads the token, view link, link value and accordion flag from its
 * arguments and starts one background thread. The jump-view lookups, the grid request, getGridDef
 * and each table read are queued on that thread and run in post order, so the grid definition is
 * loaded before columns are read. Each read ends with a post to the UI thread that builds a title
 * row from the "grid" columns and one row per record, with a checkbox keyed by "keyfield" when
 * rows are selectable. Menu choices and spinner actions post changes and then refresh the table.
 */
package com.norlavo.hcm.Fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.norlavo.hcm.Activities.FormActivity;
import com.norlavo.hcm.Dialogs.FormDialogFragment;
import com.norlavo.hcm.R;
import com.norlavo.hcm.Utils.DataClient;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GridFragment extends Fragment implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback{

    Context context;

    RelativeLayout tableRelativeView;
    TableLayout gTableLayout;
    /**
     * Holds the record array most recently drawn by tableData.
     */
    public JSONArray tableData;

    /**
     * Column definitions from the grid response; each entry supplies the "name" read from a record
     * and the header "title".
     */
    JSONArray jGrid;
    JSONArray jData;
    JSONObject dataObject;

    String accessToken=null;
    String viewLink=null;
    String resultLink=null;
    /**
     * Both jump targets are filled later on the background thread, so they read as null until the
     * lookups finish.
     */
    String emptyJump=null;
    String jumpView =null;
    /**
     * viewLink plus "&linkdata=" and linkValue when a link value was given. For example, viewLink
     * "v?id=7" and linkValue "42" give "v?id=7&linkdata=42".
     */
    String localLink=null;
    /**
     * Key of the chosen row for edit or delete; cleared at the start of each refresh and after
     * addForm.
     */
    String keyData=null;

    Handler uiHandler;

    /**
     * Weight 1 lets header and checkbox cells share the row width; each has a 3-pixel bottom
     * margin.
     */
    TableRow.LayoutParams CellParams;
    /**
     * keyfield to checkbox, rebuilt by every tableData call and filled only while rows are
     * selectable; a duplicate keyfield keeps only the later checkbox.
     */
    Map<String,CheckBox> primaryKeyCheckBoxes;
    /**
     * Row index to keyfield, filled for every row whether or not it is selectable.
     */
    Map<Integer,String> primaryKeyMap;
    /**
     * Action ids in the same order as the spinner labels, so the spinner position indexes this
     * list.
     */
    List<Integer> actionList;

    Resources resources;

    public FloatingActionButton floatingActionButton;
    Button btnActions;
    LinearLayout actionLayout;
    Spinner actionSpinner;


    public String linkValue=null;
    boolean Accordion;
    public Bundle outputBundle=null;
    //bundle to pass through fragment for further usage
    boolean selectable;
    FormDialogFragment fdm;
    JSONObject jBody;
    FormActivity formActivity;

    Handler threadHandler;
    /**
     * The one background thread for network calls; work posted to it runs one task at a time in
     * post order.
     */
    HandlerThread HT= new HandlerThread("Grid Fragment Handler");




    public GridFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        accessToken=null;
        // Set before the first post, since the lookups below use it.
        context=getActivity();
        // The thread must be started before getLooper can hand back its looper.
        HT.start();
        threadHandler=new Handler(HT.getLooper());
        // Bound to the main looper, so work posted from the background thread can touch views.
        uiHandler=new Handler(getActivity().getMainLooper());

        selectable=true;

        accessToken=getArguments().getString("accessToken",null);
        viewLink=getArguments().getString("viewLink",null);
        linkValue=getArguments().getString("linkValue",null);

        // This runs before the grid request queued by prepareResources, and its results arrive
        // asynchronously, so addForm or performEmptyJump called early sees null targets.
        threadHandler.post(new Runnable() {
            @Override
            public void run() {

                emptyJump=DataClient.getEmptyJumpView(context,accessToken,viewLink,uiHandler);

                jumpView =DataClient.getJumpView(context,accessToken,viewLink,uiHandler);
            }
        });

        if(linkValue!=null) {
            localLink=viewLink+"&linkdata="+linkValue;
        }
        else
        {
            localLink=viewLink;
        }

        Accordion=getArguments().getBoolean("accordion",false);
        // Called after Accordion is read so the bundle carries the flag.
        prepareOutputBundle();

        primaryKeyMap=null;
        actionList=null;
        primaryKeyCheckBoxes=null;
        jGrid=null;

        // Kept for ColumnShader and the header text colour.
        resources=context.getResources();

        CellParams= new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.MATCH_PARENT,1);
        CellParams.setMargins(0,0,0,3);
        prepareResources();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_grid, container, false);
    }

    /**
     * Creates a fresh bundle each call, so any "keydata" put by the menu is dropped.
     */
    public void prepareOutputBundle()
    {
        outputBundle=new Bundle();
        outputBundle.putString("linkValue",linkValue);
        outputBundle.putString("accessToken",accessToken);
        outputBundle.putBoolean("accordion",Accordion);
        outputBundle.putString("viewLink",viewLink);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rereads records every time the fragment returns to the foreground, for example after a
        // launched form screen closes, so saved edits appear.
        refreshTable();
    }


    /**
     * Does nothing while emptyJump is still null; the link value is passed as "linkfield" only
     * when it is non-empty.
     */
    public void performEmptyJump()
    {
        if(emptyJump!=null)
        {
            Log.e(getClass().getSimpleName(),"\n Performimg empty jump to ViewLink\t"+emptyJump);
            HashMap<String,String> StartMap= new HashMap<>();
            StartMap.put("accessToken",accessToken);
            StartMap.put("viewLink",emptyJump);
            if(linkValue!=null&&!linkValue.isEmpty())
            {
                StartMap.put("linkfield",linkValue);
            }
            DataClient.StartIntent(context,StartMap,new Handler(getActivity().getMainLooper()));
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if(context instanceof FormActivity)
        {
            formActivity=(FormActivity) context;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tableRelativeView=view.findViewById(R.id.tableRelativeView);
        gTableLayout=view.findViewById(R.id.tableLayout);

        floatingActionButton=view.findViewById(R.id.actionFab);
        floatingActionButton.setOnClickListener(this);

        if(formActivity!=null)
        {
            // Passes the floating button to the host FormActivity; other hosts leave it untouched.
            formActivity.enableAccordion(floatingActionButton);
        }

        actionSpinner=view.findViewById(R.id.actionSpinner);
        btnActions=view.findViewById(R.id.actionButton);

        actionLayout=view.findViewById(R.id.actionLayout);

        // Queued on the same looper after prepareResources' request, so jBody is already filled
        // when getGridDef runs.
        threadHandler.post(new Runnable() {
            @Override
            public void run() {
                getGridDef();

            }
        });

    }



    /**
     * Requests the grid definition for localLink with request type "grid" and an empty JSON body;
     * getGridDef reads the stored jBody later.
     */
    public void prepareResources()
    {
        threadHandler.post(new Runnable() {
            @Override
            public void run() {
                Lock synLock= new ReentrantLock();
                synLock.lock();
                jBody= DataClient.makeSecuredRequest(context, accessToken,localLink,"grid","{}",uiHandler);
                synLock.unlock();
                Log.e("Prepare resources",jBody.toString());

            }
        });

    }


    /**
     * Runs on the background thread and reads columns from jBody. When "actions" is present, the
     * spinner is built on the UI thread. Without actions, an empty "views" array and Accordion
     * false clear selectable; a missing "views" throws and leaves it true.
     */
    public void getGridDef() {

            try {
                jGrid = jBody.getJSONArray("grid");
                Log.e(" grid jBody", jBody.toString());
                if (jBody .has("actions")) {
                    // makeActions changes views, so it runs on the UI thread.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            makeActions(jBody);
                        }
                    });
                }
                // rows are only selectable when something can be done with them
                if (!jBody.has("actions") && jBody.getJSONArray("views").length() <= 0&&!Accordion) {
                    selectable=false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

    }

    /**
     * Reads records for viewLink with "&linkdata=" and the link value under type "read", then
     * draws them on the UI thread; jGrid is already set because getGridDef was queued earlier on
     * the same looper.
     */
    public void refreshTable()
    {
        threadHandler.post(new Runnable() {
            @Override
            public void run() {
                keyData=null;
                dataObject= DataClient.makeSecuredRequest(context,accessToken, viewLink+"&linkdata="+linkValue,"read","{}",uiHandler);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        makeTable();
                    }
                });
            }
        });
    }

    public void makeTable()
    {
        // Clears the old rows first, so a read without "data" leaves only the title row.
        gTableLayout.removeAllViews();
        try {
            tableTitle();

            if(dataObject.has("data")) {
                tableData(jData=dataObject.getJSONArray("data"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void tableTitle()
    {
        TableRow titleRow=new TableRow(context);
        TableLayout.LayoutParams linearLayoutParam= new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,TableLayout.LayoutParams.MATCH_PARENT);
        titleRow.setLayoutParams(linearLayoutParam);
        try {
            // The "#" header appears only with the checkbox column, so header cells line up with
            // data cells.
            if(selectable)
            {
                TextView textView= new TextView(context);
                textView.setText("#");
                textView.setLayoutParams(CellParams);
                textView.setGravity(Gravity.CENTER);
                titleRow.addView(textView);
            }
            for (int i = 0; i <jGrid.length() ; i++)
            {
                JSONObject AGrid=jGrid.getJSONObject(i);

                TextView textView= new TextView(context);
                textView.setPadding(5,5,5,5);
                textView.setTypeface(null, Typeface.BOLD);
                 textView.setTextColor(resources.getColor(R.color.black));
                ColumnShader(i,textView);
                textView.setText(AGrid.getString("title"));
                textView.setLayoutParams(CellParams);
                textView.setGravity(Gravity.CENTER);
                titleRow.addView(textView);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        gTableLayout.addView(titleRow);
    }

    public void tableData(JSONArray Data)
    {
        // Both maps are recreated so keys from an earlier read cannot be selected or acted on.
        primaryKeyMap= new HashMap<>();
        primaryKeyCheckBoxes= new HashMap<>();
        tableData=Data;

        try {
            for (int i = 0; i <Data.length(); i++)
            {
                TableRow newRow= new TableRow(context);
                JSONObject AData=Data.getJSONObject(i);
                Log.e("record",AData.toString());
                if(selectable) {

                    CheckBox aCheck= new CheckBox(context);
                    // The checkbox id is the row index, matching the key stored in primaryKeyMap
                    // for that row.
                    aCheck.setId(i);
                    aCheck.setLayoutParams(CellParams);
                    aCheck.setGravity(Gravity.CENTER);

                    newRow.addView(aCheck);

                    primaryKeyCheckBoxes.put(AData.getString("keyfield"),aCheck);
                }
                primaryKeyMap.put(i,AData.getString("keyfield"));
                Log.e(" key Map",primaryKeyMap.toString());
                // A record missing a column name or its keyfield throws, which ends the loop; rows
                // already added stay and later ones are not drawn.
                for (int j = 0; j <jGrid.length(); j++)
                {
                    JSONObject AGrid=jGrid.getJSONObject(j);
                    String gridName=AGrid.getString("name");

                    TextView textView= new TextView(context);
                    ColumnShader(j,textView);
                    textView.setTextColor(getResources().getColor(R.color.black));
                    textView.setText(AData.getString(gridName));

                    textView.setGravity(Gravity.CENTER);
                    newRow.addView(textView);

                }
                Log.e("Checkboxes",primaryKeyCheckBoxes.toString());
                gTableLayout.addView(newRow);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Even column indices get the primary colour and odd ones the light colour, for example
     * columns 0 and 2 dark and 1 and 3 light; the checkbox column is not shaded.
     */
    public void ColumnShader(int i,TextView textView)
    {
        if(i==0||i%2==0)
        {
            textView.setBackgroundColor(resources.getColor(R.color.primary));
        }
        else
        {
            textView.setBackgroundColor(resources.getColor(R.color.colorPrimaryLight));
        }
    }

    /**
     * With the accordion flag set, the dialog form opens with outputBundle. Otherwise a new screen
     * opens on jumpView, or on localLink plus ":0" when no jump view is known (for example
     * "v&linkdata=42:0"), with the chosen key as "keyfield" for an edit. keyData is cleared
     * afterwards, so a later create carries no stale key.
     */
    public void addForm()
    {
        if(Accordion)
        {
            Log.e("Output Bundle",outputBundle.toString());
            fdm=new FormDialogFragment();
            fdm.setArguments(outputBundle);
            FragmentManager floatingFragmentManager=this.getFragmentManager();

            fdm.show(floatingFragmentManager,"input");

        }
        else
        {
            HashMap<String,String> mapExtra=new HashMap<>();
            mapExtra.put("accessToken",accessToken);

            if(jumpView !=null)
            {
                mapExtra.put("viewLink", jumpView);
            }
            else
            {
                mapExtra.put("viewLink", localLink +":0");
            }
            if(keyData!=null)
            {
                //edit form
                mapExtra.put("keyfield",keyData);
            }

            DataClient.StartIntent(context,mapExtra,uiHandler);
        }
        keyData=null;

    }

    public void callAction()
    {
        threadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the background thread and reads the spinner position and checkbox states
                // from there.
                Integer actionId=actionList.get(actionSpinner.getSelectedItemPosition());

                // Checked keys are sent as objects such as [{"id":"K1"},{"id":"K2"}]; with none
                // checked nothing is posted.
                JSONArray CheckedKeys= new JSONArray();

                try {
                    for (String keyField:primaryKeyCheckBoxes.keySet()) {
                        if (primaryKeyCheckBoxes.get(keyField).isChecked()) {
                            JSONObject checkKey= new JSONObject();
                            checkKey.put("id",keyField);
                            CheckedKeys.put(checkKey);
                        }
                    }
                    if(CheckedKeys.length()>0)
                    {
                        // The chosen action id is appended to the link, for example action 5 gives
                        // localLink plus "&action=5", and the request type is "actions".
                        String urlPost=localLink+"&action="+actionId.toString();
                        String postData=CheckedKeys.toString();
                            final JSONObject jBody= DataClient.makeSecuredRequest(context,accessToken,urlPost,"actions",postData,uiHandler);
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The table is refreshed before the toast; a response without
                                    // "ResultMsg" shows a toast with null text.
                                    refreshTable();
                                    String ResultMsg=null;
                                    try {
                                        ResultMsg=jBody.getString("ResultMsg");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    Toast.makeText(context,ResultMsg,Toast.LENGTH_LONG).show();
                                }
                            });
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }



            }
        });

    }

    /**
     * Shows the action bar and fills the id and label lists side by side, so a label's spinner
     * position matches its id.
     */
    public void makeActions(JSONObject grid)
    {
        actionLayout.setVisibility(View.VISIBLE);
        actionList= new ArrayList<>();
        List<String> actionStringList= new ArrayList<>();
        try {
            JSONArray jArray= grid.getJSONArray("actions");
            for (int i = 0; i <jArray.length(); i++)
            {
                JSONObject action= jArray.getJSONObject(i);
                actionList.add(action.getInt("aid"));
                actionStringList.add(action.getString("action"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ArrayAdapter<String>listAdapter=new ArrayAdapter<>(context, R.layout.support_simple_spinner_dropdown_item,actionStringList);
        actionSpinner.setAdapter(listAdapter);

        btnActions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                callAction();
            }
        });

    }

    /**
     * Needs fdm to be set by an earlier accordion addForm; a fresh instance replaces it after
     * dismissal.
     */
    public void dismissAccordionForm()
    {
        fdm.dismiss();
        fdm= new FormDialogFragment();
    }

    @Override
    public void onClick(View view)
    {
        if(view.getId()==R.id.actionFab)
        {
            final PopupMenu popupMenu= new PopupMenu(context,floatingActionButton);
            MenuInflater menuInflater=popupMenu.getMenuInflater();
            menuInflater.inflate(R.menu.accordion_menu,popupMenu.getMenu());

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {

                    // Delete and update need a checked row and a connection; create needs only a
                    // connection and clears "keydata" so the form opens empty.
                    keyData=getSelectedValue();

                    if(DataClient.Connected(context))
                    {
                        if(getSelectedValue()!=null)
                        {
                            outputBundle.putString("keydata",getSelectedValue());
                            keyData=getSelectedValue();
                        Log.e("Selected key","\n"+keyData+"\n");

                        if(menuItem.getItemId()==R.id.accordionDelete)
                        {
                            //delete key
                                    threadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The row key and "fnct=delete" travel in the link
                                            // with an empty body, and the table reloads once the
                                            // request returns.
                                            DataClient.makeSecuredRequest(context,accessToken,localLink+"&keydata="+keyData+"&fnct=delete","grid_update","{}",uiHandler);
                                            uiHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    refreshTable();
                                                }
                                            });

                                        }
                                    });


                        }
                        if(menuItem.getItemId()==R.id.accordionUpdate)
                        {
                            //update key
                                outputBundle.putString("keydata",keyData);
                                addForm();
                        }
                        }
                        if(menuItem.getItemId()==R.id.accordionCreate){
                            //add data
                            outputBundle.putString("keydata",null);
                            addForm();
                        }

                    }
                    else {
                        Toast.makeText(context,"Please Check your Internet Connection and try again.",Toast.LENGTH_LONG).show();
                    }

                    return false;
                }
            });
            popupMenu.show();
        }
    }

    /**
     * Returns the first checked box in the map's iteration order, which need not follow row order,
     * so with several rows checked only one key is used; it returns null before the first read or
     * when none is checked.
     */
    private String getSelectedValue()

    {
        if(primaryKeyCheckBoxes==null||primaryKeyCheckBoxes.isEmpty())
        {
            return null;
        }
        for (String keyString:primaryKeyCheckBoxes.keySet())
        {
            if(primaryKeyCheckBoxes.get(keyString).isChecked())
            {
                return keyString;
            }
        }

        return null;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the background looper; later posts to threadHandler are dropped.
        HT.quit();
    }
}
