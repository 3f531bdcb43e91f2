/*
 * Builds an editable form from a JSON description and posts its values back to the server.
 * onViewCreated binds the container and resets the field maps; makeForm then turns each entry of
 * the "form" array into a FormField inside its own vertical layout, keyed by the entry's "name".
 * New forms wrap each field in a card, and existing ones are prefilled from the first record of
 * "data". saveForm gathers each field's value into one JSON object, sends it with the access
 * token, shows the returned ResultDesc, and may open a follow-up view with the returned key.
 * makeForm and saveForm rely on onViewCreated having set context, container and the maps.
 */
package com.norlavo.hcm.Fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.norlavo.hcm.Activities.TableActivity;
import com.norlavo.hcm.Models.FormField;
import com.norlavo.hcm.R;
import com.norlavo.hcm.Utils.DataClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormFragment extends Fragment {

    Context context;
    LinearLayout container;
    LinearLayout accordionLayout;

    Handler uiHandler;

    String accessToken=null;
    String viewLink=null;
    String linkValue=null;
    String resultLink=null;
    String jumpView;

    /**
     * Keyed by each form entry's "name", so a later entry with the same name replaces the earlier
     * one here even though both views stay on screen, and only the later value is posted.
     */
    Map<String,FormField> formFields=null;
    Map<String,FormField> accordionFields=null;
    //map of accordion form fields

    LinearLayout.LayoutParams linearLayoutParams;

    /**
     * Chooses the card layout in makeForm and the first request branch in saveForm; onViewCreated
     * resets it to false.
     */
    boolean newForm;
    JSONObject GRID;

    Activity sourceActivity;

    public FormFragment() {
        // Full width, height fitted to content; makeForm builds its own local params of the same
        // shape rather than using this field.
        linearLayoutParams= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_form, container, false);
        return view;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        context=getActivity();
        uiHandler= new Handler();

        container=view.findViewById(R.id.viewContainer);
        accordionLayout=view.findViewById(R.id.accordion);
        formFields= new HashMap<>();
        accordionFields= new HashMap<>();
        newForm=false;

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // When the host is any other activity, sourceActivity stays null and each FormField
        // receives null.
        if(context instanceof TableActivity)
        {
            sourceActivity=(TableActivity) context;
        }
    }

    /**
     * Returns true as soon as any entry of "views" has typeId 9, for example
     * {"views":[{"typeId":3},{"typeId":9}]} returns at index 1. It returns false for null input, a
     * missing "views" array or no match, and also when parsing fails, including a view without
     * "typeId", which ends the scan early.
     */
    public boolean Accordion(String Grid)
    {
        try {
            if(Grid!=null)
            {
                // The parsed grid is kept in GRID even when no accordion view is found.
                GRID=new JSONObject(Grid);

                if(GRID.has("views"))
                {
                    JSONArray VIEWS=GRID.getJSONArray("views");

                    for (int i = 0; i <VIEWS.length(); i++) {
                        JSONObject AView=VIEWS.getJSONObject(i);
                        // typeId 9 marks an accordion view
                        if(AView.getInt("typeId")==9)
                        {
                            return true;
                        }
                    }

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void makeForm(JSONObject dataSet)
    {
        Log.e("Make form",dataSet.toString());
        // Old views and their fields are removed, so only this form's values are posted.
        container.removeAllViews();
        formFields.clear();
        LinearLayout.LayoutParams linearLayoutParams= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        try {
            // A missing "form" array, or in the prefilled branch a missing "data" array, throws
            // after the container was cleared, leaving an empty form.
            JSONArray formArray=dataSet.getJSONArray("form");
                if (newForm) {
                    // new forms wrap each field in a card
                    for (int i = 0; i <formArray.length() ; i++)
                    {
                        // Each field gets its own vertical layout, which FormField fills before it
                        // is placed in the container.
                        LinearLayout AView= new LinearLayout(context);
                        AView.setLayoutParams(linearLayoutParams);
                        AView.setOrientation(LinearLayout.VERTICAL);
                        JSONObject AForm=formArray.getJSONObject(i);
                        String name=AForm.getString("name");
                        FormField newField=new FormField(AForm,AView,sourceActivity);
                        formFields.put(name, newField);
                        CardView cardView= new CardView(context);
                        cardView.setCardElevation(10);
                        cardView.addView(AView);
                        container.addView(cardView);
                    }
                }
                else
                {
                    JSONArray dataArray=dataSet.getJSONArray("data");
                    System.out.println("DAta\n"+dataArray.toString());
                    for (int i = 0; i <formArray.length() ; i++) {
                        LinearLayout AView = new LinearLayout(context);
                        AView.setLayoutParams(linearLayoutParams);
                        AView.setOrientation(LinearLayout.VERTICAL);
                        JSONObject AForm = formArray.getJSONObject(i);

                        String name=AForm.getString("name");
                        // getData returns null when the first record lacks this name; org.json's
                        // put then removes any "data" key from the entry instead of storing null.
                        String val=getData(name,dataArray);
                        AForm.put("data",val);
                        FormField newField = new FormField(AForm,AView,sourceActivity);
                        formFields.put(AForm.getString("name"),newField);
                        container.addView(AView);

                    }

                }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads only element 0 of the array, so fields always come from the first record. For data
     * [{"city":"Oslo"}] and name "city" it returns "Oslo". An empty array throws inside the try
     * and yields null, as does a missing name.
     */
    public String getData(String name,JSONArray data)
    {
        try {
            JSONObject object=data.getJSONObject(0);
            if(object.has(name))
            {
                return object.getString(name);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void saveForm()
    {
        // When there is no connection, nothing is posted and no jump happens.
        if(DataClient.Connected(context))
        {

            try {
                JSONObject jsonObject=new JSONObject();
                for (String name:formFields.keySet())
                {
                    jsonObject.put(name,formFields.get(name).getValue());
                }
                JSONObject result=null;
                // Only this save's key may open the jump view.
                resultLink=null;
                // Both branches send the same request, so newForm changes only the log line; with
                // a null accessToken no request is made and result stays null.
                if(newForm && accessToken!=null)
                {
                    Log.e("Passlink",viewLink);
                    Log.e("save format","DataClient.makeJSONRequest(accessToken,\""+viewLink+"\", \"data\", "+jsonObject.toString()+")" );
                     result=DataClient.makeSecuredRequest(context,accessToken,viewLink, "data", jsonObject.toString(),uiHandler);
                }
                else
                {
                    if(!newForm &&accessToken!=null)
                    {
                        Log.e("save format","DataClient.makeJSONRequest(accessToken,\""+viewLink+"\", \"data\", "+jsonObject.toString()+")" );
                        result=DataClient.makeSecuredRequest(context,accessToken,viewLink, "data", jsonObject.toString(),uiHandler);
                    }
                }
                if(result!=null)
                {
                    if(result.has("ResultDesc")) {
                        String ResultDesc = result.getString("ResultDesc");
                        Log.e("data post response",result.toString());
                        System.out.println("\nFormActivity save response---\n" + ResultDesc);
                        Toast.makeText(context, ResultDesc,Toast.LENGTH_LONG).show();
                        // The response's "data" holds a JSON string whose "keyfield" becomes the
                        // new key. If it is missing, the JSONException leaves resultLink null, so
                        // the toast still shows but no jump follows.
                        resultLink = new JSONObject(result.getString("data")).getString("keyfield");
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The jump runs only when this save returned a key.
            if(jumpView!=null && resultLink!=null)
            {
                Log.e("jump View",jumpView);
                // The next screen receives the token, the returned key as selectedValue, and
                // jumpView as its viewLink.
                HashMap<String,String> mapExtra= new HashMap<>();
                mapExtra.put("accessToken",accessToken);
                mapExtra.put("selectedValue",resultLink);
                mapExtra.put("viewLink",jumpView);
                DataClient.StartIntent(context,mapExtra,uiHandler);
            }
        }
    }



}
