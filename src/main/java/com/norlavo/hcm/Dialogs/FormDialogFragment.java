/*
 * Shows a server-driven form in a dialog: it fetches a form or grid definition and, when keydata
 * is given, the matching record, then builds one FormField per definition entry and submits their
 * values back. Every request runs in order on one HandlerThread, and view work is posted to the
 * main looper through uiHandler. Posting order matters: onCreateView queues the record fetch
 * before the definition fetch, and onViewCreated queues a task that posts makeForm, so the form is
 * built after both fetches finish. The accordion argument switches request actions and the
 * definition key from form to grid.
 */
package com.norlavo.hcm.Dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import com.norlavo.hcm.Activities.FormActivity;
import com.norlavo.hcm.Activities.TableActivity;
import com.norlavo.hcm.Models.FormField;
import com.norlavo.hcm.R;
import com.norlavo.hcm.Utils.DataClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormDialogFragment extends DialogFragment {

    String accessToken=null;
    String localLink=null,linkValue=null;
    Activity sourceActivity = null;
    String resultLink = null;
    /**
     * viewLink and barelink both come from the viewLink argument; barelink is only compared
     * against fixed view ids in makeForm, while viewLink builds request URLs.
     */
    String viewLink = null,keydata = null;
    String barelink = null;
    Map<String,FormField> formFields = null,accordionFields=null;
    Context context;
    LinearLayout container,accordionLayout;
    JSONArray formData;
    /**
     * dataObject holds the record whose keyfield matches keydata; newForm stays true until such a
     * record is found and selects between the create and edit paths in makeForm and saveForm.
     */
    JSONObject dataObject;
    JSONObject formDefinition;
    boolean newForm;
    FormActivity FA;
    boolean Accordion;
    LoadingDialog LD;
    String jumpView;
    HashMap<String, String> price;
    /**
     * One background looper serves every request; tasks posted to threadHandler run one at a time
     * in posting order.
     */
    HandlerThread HT = new HandlerThread("Form Dialog Handler");
    Handler uiHandler,threadHandler;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        formData = new JSONArray();
        dataObject = new JSONObject();
        newForm = true;
        formDefinition = new JSONObject();
        price = new HashMap<>();
        context = getActivity();
        // The thread must be started before its looper is taken for threadHandler; onDestroy quits
        // it.
        HT.start();
        threadHandler = new Handler(HT.getLooper());
        uiHandler = new Handler((getActivity().getMainLooper()));
        LD = new LoadingDialog(context);
         // getArguments() must be non-null here, since toString is called on it.
         Log.e("Received bundle", getArguments().toString());
        accessToken = getArguments().getString("accessToken",null);
        viewLink = getArguments().getString("viewLink",null);
        barelink = getArguments().getString("viewLink",null);
        linkValue = getArguments().getString("linkValue",null);

        keydata = getArguments().getString("keydata");
        if (keydata!=null){
            Log.e("keydata",keydata);
        }

        // Example: viewLink v?x=1 with linkValue 9 gives localLink v?x=1&linkdata=9; without
        // linkValue localLink equals viewLink.
        if (linkValue != null){
            localLink = viewLink+"&linkdata="+linkValue;
        }else {
            localLink = viewLink;
        }
        Accordion = getArguments().getBoolean("accordion",false);

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both setup calls only post to threadHandler and return at once, so the record fetch is
        // queued first and runs first.
        setupFormData();
        setupFormDefinition();
        formFields = new HashMap<>();
        accordionFields = new HashMap<>();
        View v = inflater.inflate(R.layout.fragment_form,null);

        return v;
    }
    public void setupFormData(){
        // When offline nothing is posted, so newForm stays true, dataObject stays empty and the
        // form is built blank.
        if (DataClient.Connected(context)){
            threadHandler.post(new Runnable() {
                @Override
                public void run() {
                    jumpView = DataClient.getJumpView(context,accessToken,localLink,uiHandler);
                    JSONObject fData = null;
                    if (Accordion){
                        fData = DataClient.makeSecuredRequest(context,accessToken,localLink,"read","{}",uiHandler);
                    }else {
                        fData = DataClient.makeSecuredRequest(context,accessToken,localLink,"form","{}",uiHandler);
                    }

                    if (fData.has("data")){

                        try {
                            formData = fData.getJSONArray("data");
                            // Only a record whose keyfield equals keydata switches to edit mode;
                            // with no match or no keydata newForm stays true. A record without
                            // keyfield throws, which is caught and ends the search.
                            if (keydata != null){
                                Log.e("Loop keydata",keydata);
                                for (int i = 0; i < formData.length(); i++){
                                    JSONObject of = formData.getJSONObject(i);
                                    if (of.getString("keyfield").equals(keydata)){
                                        dataObject = of;
                                        newForm = false;
                                        break;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    else{
                        newForm = true;


                    }
                    Log.e("new form",""+newForm);

                }
            });


        }


    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        container = view.findViewById(R.id.viewContainer);
        accordionLayout = view.findViewById(R.id.accordion);
        // This task sits behind the two queued fetches, so both results are in when it runs;
        // makeForm is then posted to the UI thread because it creates views.
        threadHandler.post(new Runnable() {
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        makeForm();
                    }
                });

            }
        });



        Button saveButton = view.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveForm();
            }
        });

    }
    public void setupFormDefinition(){
        LD.show();
        threadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Without an access token the unsecured uform action is used on localLink and
                // makeForm is queued here as well, so in that case the form is built twice and the
                // second build replaces the first.
                if (accessToken==null){
                    formDefinition = DataClient.makeUnsecuredRequest(context,localLink,"uform","{}",uiHandler);
                    // The fields are views, so they are built on the UI thread.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            makeForm();
                        }
                    });
                }else{
                    // With a token the definition comes from viewLink, without the linkdata part,
                    // using the grid or form action.
                    if (Accordion){
                        formDefinition = DataClient.makeSecuredRequest(context,accessToken,viewLink,"grid","{}",uiHandler);
                    }else {
                        formDefinition = DataClient.makeSecuredRequest(context,accessToken,viewLink,"form","{}",uiHandler);
                    }

                    Log.e("Form Definition",formDefinition.toString());
                }
            }
        });
        LD.dismiss();
    }
    @Override
    public void onDestroy() {
        HT.quitSafely();
        super.onDestroy();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // sourceActivity and FA stay null when the host is neither type; FA is what receives
        // refreshAccordion after a save.
        if (context instanceof TableActivity){
            sourceActivity = (TableActivity) context;
        }
        if (context instanceof FormActivity){
            FA = (FormActivity) context;
        }

    }
    public void makeForm(){
        // Clearing first lets makeForm run more than once without duplicating views; formFields
        // entries are replaced by name.
        container.removeAllViews();
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        try {
            JSONArray items;
            if (Accordion){
                // A definition lacking the chosen key throws JSONException, which is caught and
                // leaves the container empty.
                items = formDefinition.getJSONArray("grid");
            }else {
                items = formDefinition.getJSONArray("form");
            }
            Log.e("form Object format",Accordion+"\t"+items.toString());

            if (newForm){
                // New form: each field sits in a vertical wrapper inside a CardView with elevation
                // 10, with no preset data.
                for (int i = 0; i < items.length();i ++){
                    LinearLayout wrapper = new LinearLayout(context);
                    wrapper.setLayoutParams(param);
                    wrapper.setOrientation(LinearLayout.VERTICAL);

                    JSONObject item = items.getJSONObject(i);
                    Log.e("Form field item",item.toString());

                    item.getString("name");
                    FormField ff = new FormField(item,wrapper,context);
                    formFields.put(item.getString("name"),ff);
                    CardView cv = new CardView(context);
                    cv.setCardElevation(10);
                    cv.addView(wrapper);
                    container.addView(cv);
                }



                // For two fixed server URLs and four fixed view ids, item_id is linked to
                // item_price; the definition must then contain item_id, since formFields.get
                // returns null for a missing name.
                if (DataClient.url.equals("https://pos-demo.example/pos_server")||DataClient.url.equals("https://pos-apps.example/pos_server")){

                    if (barelink.equals("200:0:0:0") || barelink.equals("205:0:0:0")){
                        formFields.get("item_id").setLinkedField(formFields.get("item_price"));
                    }
                    if (barelink.equals("300:0:0:0") || barelink.equals("305:0:0:0")){
                        formFields.get("item_id").setLinkedField(formFields.get("item_price"));
                    }
                }

            }else {
                // Edit form: each definition item gets the record's value under data before its
                // FormField is built, and wrappers go straight into the container without a card.
                // getData gives null for absent keys, and org.json put with a null value removes
                // the key, so such items carry no data entry.
                for (int i = 0; i < items.length();i ++){
                    LinearLayout wrapper = new LinearLayout(context);
                    wrapper.setLayoutParams(param);
                    wrapper.setOrientation(LinearLayout.VERTICAL);
                    JSONObject item = items.getJSONObject(i);
                    String data = getData(item.getString("name"));
                    item.put("data",data);
                    FormField ff = new FormField(item,wrapper,context);
                    formFields.put(item.getString("name"),ff);
                    container.addView(wrapper);
                }

            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * getString turns numbers and booleans into their text form; a missing key gives null.
     */
    public String getData(String key){
        try {
            if (dataObject.has(key)){
                return dataObject.getString(key);
            }else {
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
    public void saveForm(){
        LD.show();
        threadHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject submissionObject = new JSONObject();
                    // Each built field contributes its current value under its definition name.
                    for (String field : formFields.keySet()){
                        submissionObject.put(field,formFields.get(field).getValue());
                    }
                    JSONObject resultObject = null;

                    // Routing: with a token a new record is inserted and an existing one updated;
                    // without a token the unsecured udata action is used. Accordion mode uses
                    // grid_update with an fnct query part, otherwise the data action on localLink
                    // serves both insert and update.
                    if (newForm && accessToken != null){
                        if (Accordion) {
                            // localLink already carries the linkdata.
                            resultObject = DataClient.makeSecuredRequest(context, accessToken, localLink+"&fnct=insert","grid_update",submissionObject.toString(),uiHandler);
                        }else{
                            resultObject = DataClient.makeSecuredRequest(context, accessToken, localLink,"data",submissionObject.toString(),uiHandler);
                        }
                    }else if (!newForm && accessToken != null){
                        if (Accordion) {
                            // Updates target the record by keydata on viewLink, not localLink, so
                            // linkdata is not sent here.
                            resultObject = DataClient.makeSecuredRequest(context, accessToken, viewLink+"&keydata="+keydata+"&fnct=update","grid_update",submissionObject.toString(),uiHandler);
                        }else{
                            resultObject = DataClient.makeSecuredRequest(context, accessToken, localLink,"data",submissionObject.toString(),uiHandler);
                        }

                    }else{
                        // Example: viewLink v?x=1 with linkValue 9 posts to v?x=1&linkdata=9.
                        resultObject = DataClient.makeUnsecuredRequest(context,viewLink+"&linkdata="+linkValue,"udata",submissionObject.toString(),uiHandler);
                    }
                    if (resultObject !=null){
                        // Only a response carrying ResultDesc shows a toast and refreshes the
                        // host; a null or other response just ends with the loading dialog closed.
                        if (resultObject.has("ResultDesc")){
                            String result = resultObject.getString("ResultDesc");
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, result, Toast.LENGTH_LONG).show();

                                    formData = new JSONArray();
                                    if (FA != null) {
                                        FA.refreshAccordion();
                                    }
                                }
                            });
                            // The toast is posted before this parse, so a data value that is not
                            // JSON object text still shows the message; the exception is caught
                            // below.
                            JSONObject data = new JSONObject(resultObject.getString("data"));
                            resultLink = data.getString("keyfield");
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            LD.dismiss();
                        }
                    });
                }
            }
        });

    }
}
