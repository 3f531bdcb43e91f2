/*
 * Builds a data-entry screen from a JSON form definition fetched from the server and sends the
 * entered values back. onCreate builds the request link from intent extras, then on a background
 * HandlerThread fetches the form and view definitions; the results are posted to the UI thread to
 * set the title, embed a grid fragment when the view asks for one, and build the fields. The
 * newForm flag, set while loading, decides whether fields start empty or prefilled and which link
 * a save posts to. saveForm gathers values on the background thread, adds picked coordinates,
 * sends them, and handleSaveResults then links the grid to the new record, opens another view, or
 * closes. Fields such as keyfield, newForm, formFieldValues and saveResponse are read and written
 * from both threads.
 */
package com.norlavo.hcm.Activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import com.norlavo.hcm.Dialogs.ScannerDialog;
import com.norlavo.hcm.Fragments.GridFragment;
import com.norlavo.hcm.Interfaces.FormFieldInterface;
import com.norlavo.hcm.Interfaces.loadable;
import com.norlavo.hcm.Models.FormField;
import com.norlavo.hcm.R;
import com.norlavo.hcm.Utils.DataClient;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.norlavo.hcm.Utils.BluetoothSetup.bluetoothPrint;
import static com.norlavo.hcm.Utils.BluetoothSetup.deviceConnected;

public class FormActivity extends AppCompatActivity implements FormFieldInterface, loadable {

    /**
     * localLink is viewLink plus optional keydata and linkdata parameters; resultLink holds the
     * keyfield returned by the last save; latitude and longtitude arrive as strings from the
     * location result; imageFormFieldID names the field that receives the next picked image.
     */
    String accessToken, localLink, keyfield, resultLink, emptyJump, linkfield, jumpView,
            viewLink, viewName, latitude, longtitude, imageFormFieldID,scannedCode;
    /**
     * The "data" array of the form definition, set only when that key is present.
     */
    JSONArray formDataArray;
    /**
     * formDefinition is written by setupFormData on the background thread and read later by
     * makeForm on the UI thread; GRID keeps the view definition given to checkAccordion.
     */
    JSONObject formDefinition, formDataObject, formFieldValues, saveResponse, GRID;
    /**
     * Created only by makeAccordion, so it stays null for views without an accordion, which is why
     * the save path checks it before use.
     */
    GridFragment GF;
    LinearLayout container, accordionLayout;
    Button btnSaveForm;
    Context context;
    Bundle outputBundle;
    /**
     * Keyed by each field's "name" from the definition; if two items share a name, both views are
     * shown but only the later FormField stays in the map and gets saved.
     */
    Map<String, FormField> formFields, accordionFields;
    /**
     * newForm is true when the form definition has no "data" key; location turns true once a
     * location result arrives; Accordion turns true when any view entry has typeId 9.
     */
    boolean newForm, location, Accordion;
    /**
     * Set by checkPermission or the permission callback and read by ScanCode.
     */
    public boolean permissionGranted;
    Handler threadHandler;
    Handler uiHandler;
    /**
     * Runs all network work off the UI thread; started in onCreate and stopped in onDestroy.
     */
    HandlerThread handlerThread = new HandlerThread("Table Activity Handler");

    CircularProgressIndicator circularProgressIndicator;

    ArrayList<String> permissions;

    private ZXingScannerView scanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_form);

        // The thread must be running before getLooper is called, since an unstarted HandlerThread
        // gives no looper; uiHandler binds to the main looper because onCreate runs there.
        handlerThread.start();
        threadHandler = new Handler(handlerThread.getLooper());
        uiHandler = new Handler();

        context = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.ToolBar);
        setSupportActionBar(toolbar);

        // These defaults stay in force when the intent carries no extras, in which case nothing is
        // loaded.
        newForm = false;
        accessToken = null;
        localLink = null;
        keyfield = null;
        resultLink = null;
        linkfield = null;
        jumpView = null;
        viewLink = null;
        location = false;
        latitude = null;
        longtitude = null;
        Accordion = false;

        permissions = new ArrayList<>();

        container = (LinearLayout) findViewById(R.id.viewContainer);
        accordionLayout = findViewById(R.id.accordion);
        formFields = new HashMap<>();
        accordionFields = new HashMap<>();

        circularProgressIndicator = findViewById(R.id.circularProgressIndicator);

        viewName = "Form";

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {

            accessToken = bundle.getString("accessToken");
            jumpView = bundle.getString("jump.view");
            viewLink = bundle.getString("viewLink");
            keyfield = bundle.getString("keyfield");
            linkfield = bundle.getString("linkfield");

            // With viewLink "V", keyfield "K" and linkfield "L", localLink becomes
            // "V&keydata=K&linkdata=L"; with neither extra it is just "V".
            localLink = viewLink;

            if (keyfield != null) {
                localLink += "&keydata=" + keyfield;
            }
            if (linkfield != null) {
                localLink += "&linkdata=" + linkfield;
            }

            Log.e("Form Activity 145", localLink);

            // setupFormData must finish before makeForm, which reads formDefinition and newForm;
            // both UI runnables are posted only after it returns, and in order, so the grid
            // fragment is added before the fields are built.
            threadHandler.post(new Runnable() {
                @Override
                public void run() {

                    setupFormData();

                    JSONObject viewDefinition = DataClient.makeSecuredRequest(context, accessToken, localLink, "view", "{}", uiHandler);
                    // A view definition without a "name" gets the title "Register".
                    if (viewDefinition.has("name")) {
                        try {
                            viewName = viewDefinition.getString("name");
                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                        }
                    } else {
                        viewName = "Register";
                    }

                    checkAccordion(viewDefinition);

                    if (Accordion) {
                        // The fragment transaction in makeAccordion has to run on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                makeAccordion();
                            }
                        });
                    }

                    FormActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            getSupportActionBar().setTitle(viewName);
                            makeForm();
                        }
                    });
                }
            });
            // Runs right away on the UI thread, without waiting for the background load.
            checkPermission();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        btnSaveForm = (Button) findViewById(R.id.saveButton);
        btnSaveForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Disabled so a second tap cannot start a parallel save; saveForm turns it back on
                // from the UI thread when the save ends or is refused.
                btnSaveForm.setEnabled(false);

                saveForm();
            }
        });

    }

    /**
     * Uses the unsecured "uform" request when there is no access token, otherwise the secured
     * "form" request. When a keyfield was passed, the data rows are scanned and the first whose
     * "keyfield" string matches becomes formDataObject. If "data" exists but no row matches,
     * newForm keeps its earlier false value. A JSONException part-way through ends the scan. The
     * accordion layout change is posted because this runs on the background thread.
     */
    public void setupFormData() {
        Log.e("set up form data ", "start");

        if (accessToken == null)
            formDefinition = DataClient.makeUnsecuredRequest(context, localLink, "uform", "{}", uiHandler);
        else
            formDefinition = DataClient.makeSecuredRequest(context, accessToken, localLink, "form", "{}", uiHandler);

        Log.e("Form Definition", formDefinition.toString());

        if (formDefinition.has("data")) {
            try {
                formDataArray = formDefinition.getJSONArray("data");

                //get current row items here if keyfield is not null
                if (keyfield != null) {

                    for (int i = 0; i < formDataArray.length(); i++) {

                        JSONObject dataItem = formDataArray.getJSONObject(i);

                        if (dataItem.getString("keyfield").equals(keyfield)) {

                            formDataObject = dataItem;
                            newForm = false;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    accordionLayout.setVisibility(View.VISIBLE);
                                }
                            });
                            break;
                        }

                    }

                }

            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        } else {
            newForm = true;
        }
        Log.e("set up form data ", "end");
    }

    /**
     * Leaves the button disabled while the form has no saved record, since grid rows need a parent
     * key.
     */
    public void enableAccordion(FloatingActionButton floatingActionButton) {
        Log.e("Enabling Accordion", "" + newForm);
        if (newForm) {
            floatingActionButton.setEnabled(false);
        } else {
            floatingActionButton.setEnabled(true);
        }
    }

    /**
     * Dereferences GF, so it may only run after makeAccordion has created the fragment.
     */
    public void refreshAccordion() {
        GF.refreshTable();
        GF.dismissAccordionForm();
    }

    /**
     * The fragment gets the access token, the current keyfield as linkValue (null for a new record
     * until the first save), the view link with ":0" appended, and the "accordion" flag, and is
     * placed in the R.id.accordion container.
     */
    public void makeAccordion() {

        GF = new GridFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();

        prepareOutputBundle();

        outputBundle.putBoolean("accordion", true);
        GF.setArguments(outputBundle);

        fragmentManager.beginTransaction().add(R.id.accordion, GF).commit();
    }

    /**
     * Clears any fields from an earlier build and lifts the touch block set by begin_loading. A
     * new form wraps each field in a raised CardView; an edit form adds the field layout directly
     * after copying the stored value into the item's "data" key. Items with an empty name are
     * skipped since they would have no map key. A missing "form" key builds nothing, and an item
     * without "name" throws and stops the build, leaving the fields already added in place.
     */
    public void makeForm() {
        container.removeAllViews();

        circularProgressIndicator.hide();
        Log.e("make form ", "start");

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        try {
            JSONArray formItems = formDefinition.getJSONArray("form");

            if (newForm) {
                for (int i = 0; i < formItems.length(); i++) {

                    LinearLayout formFieldItem = new LinearLayout(this);
                    formFieldItem.setLayoutParams(layoutparams);
                    formFieldItem.setOrientation(LinearLayout.VERTICAL);

                    JSONObject item = formItems.getJSONObject(i);
                    Log.e("Form field item", item.toString());

                    if (!item.getString("name").isEmpty()) {
                        FormField formField = new FormField(item, formFieldItem, this);
                        formFields.put(item.getString("name"), formField);
                        // Border for FormField Item
                        CardView cardItemView = new CardView(this);
                        cardItemView.setCardElevation(10);
                        cardItemView.addView(formFieldItem);
                        container.addView(cardItemView);
                    }

                }
            } else {

                JSONArray formData = formDefinition.getJSONArray("data");

                for (int i = 0; i < formItems.length(); i++) {
                    LinearLayout formFieldItem = new LinearLayout(this);
                    formFieldItem.setLayoutParams(layoutparams);
                    formFieldItem.setOrientation(LinearLayout.VERTICAL);

                    JSONObject item = formItems.getJSONObject(i);
                    if (!item.getString("name").isEmpty()) {
                        Log.e("Form field item Edit", item.toString());
                        // When getData returns null, org.json's put with a null value removes any
                        // "data" key, so the field starts empty.
                        item.put("data", getData(item.getString("name"), formData));
                        FormField formField = new FormField(item, formFieldItem, this);
                        formFields.put(item.getString("name"), formField);
                        container.addView(formFieldItem);
                    }

                }
            }


        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        Log.e("make form ", "end");
    }

    /**
     * Reads only the first row: with data [{"age":"30"}], "age" gives "30" and "city" gives null.
     * getString turns numbers into text, so {"age":30} also gives "30". An empty array makes
     * getJSONObject(0) throw, which is logged and yields null.
     */
    public String getData(String name, JSONArray data) {

        try {

            JSONObject item = data.getJSONObject(0);

            if (item.has(name)) {
                return item.getString(name);
            }

        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }

        return null;
    }

    public void saveForm() {

        // Collects values on the background thread so getValue and the request stay off the UI
        // thread.
        threadHandler.post(new Runnable() {
            @Override
            public void run() {

                String title = null;

                try {
                    formFieldValues = new JSONObject();
                    for (String fieldName : formFields.keySet()) {

                        // title records the field being read, so the message below names the field
                        // whose getValue threw.
                        title = formFields.get(fieldName).getTitle();

                        String value = formFields.get(fieldName).getValue();

                        formFieldValues.put(fieldName, value);
                    }
                } catch (JSONException jsonException) {

                    // A JSONException ends the loop, but the save still goes ahead with the values
                    // gathered so far.
                    jsonException.printStackTrace();

                } catch (IndexOutOfBoundsException e) {

                    Toast.makeText(context, title + " has no values to choose from", Toast.LENGTH_LONG).show();
                    FormActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (GF != null) {
                                GF.refreshTable();
                            }
                            accordionLayout.setVisibility(View.VISIBLE);
                            btnSaveForm.setEnabled(true);
                        }
                    });

                    // Nothing is sent when a field cannot produce a value.
                    return;

                }

                if (location) {
                    addLocationValues();
                }

                // Cleared so the check below only sees this save's response.
                saveResponse = null;

                getSaveResponse();

                // Posted before the results are handled, so the button is re-enabled whatever the
                // server answered.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (GF != null) {
                            GF.refreshTable();
                            accordionLayout.setVisibility(View.VISIBLE);
                        }
                        // The answer is in, so the form can be saved again.
                        btnSaveForm.setEnabled(true);


                    }
                });

                // handleSaveResults runs on this background thread and posts its own UI work.
                if (saveResponse != null) {
                    handleSaveResults();
                }

            }
        });
    }


    /**
     * Builds a fresh bundle each call, so later changes to keyfield are not reflected in a bundle
     * already handed to the fragment.
     */
    public void prepareOutputBundle() {

        outputBundle = new Bundle();

        outputBundle.putString("accessToken", accessToken);
        outputBundle.putString("linkValue", keyfield);
        outputBundle.putString("viewLink", viewLink + ":0");

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the toolbar's up arrow, closes the activity.
        finish();
        return true;
    }

    //Http Requests and Response Processing

    public void getSaveResponse() {

        // With a token, a new record posts to localLink and an existing one posts to viewLink plus
        // only the keydata parameter: with viewLink "V", keyfield "K" and linkfield "L", that is
        // "V&keydata=K", without "&linkdata=L". Without a token both cases fall through to the
        // unsecured "udata" request at localLink.
        if (newForm) {
            if (accessToken != null) {
                saveResponse = DataClient.makeSecuredRequest(context, accessToken, localLink, "data", formFieldValues.toString(), uiHandler);
                return;
            }
        }
        if (!newForm) {
            if (accessToken != null) {
                saveResponse = DataClient.makeSecuredRequest(context, accessToken, viewLink + "&keydata=" + keyfield, "data", formFieldValues.toString(), uiHandler);
                return;
            }
        }
        saveResponse = DataClient.makeUnsecuredRequest(context, localLink, "udata", formFieldValues.toString(), uiHandler);
    }

    /**
     * Only called when location is true, which means the location result has set both coordinate
     * strings.
     */
    public void addLocationValues() {

        Geocoder geocoder;
        List<Address> myList;
        geocoder = new Geocoder(this.getApplicationContext(), Locale.getDefault());

        try {
            // The JSON key is spelled "longitude" although the field is named longtitude.
            formFieldValues.put("longitude", longtitude);
            formFieldValues.put("latitude", latitude);

            // Asks for at most one address; an IOException from the geocoder leaves only the
            // coordinates in the values.
            myList = geocoder.getFromLocation(Double.parseDouble(latitude), Double.parseDouble(longtitude), 1);

            if (myList != null && myList.size() > 0) {

                Address address = myList.get(0);
                String streetName = address.getAddressLine(0);
                formFieldValues.put("location", streetName);

            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Runs on the background thread after a non-null response. The stay, jump or finish choice
     * below is made only when response_code equals 1. A missing response_code or a malformed
     * "data" value throws, which is logged, and nothing further happens.
     */
    public void handleSaveResults() {

        try {
            if (saveResponse.has("ResultDesc")) {

                String resultMsg;

                resultMsg = saveResponse.getString("ResultDesc");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, resultMsg, Toast.LENGTH_LONG).show();
                    }
                });

                JSONObject dataObject;
                // "data" is read with getString and parsed again, so this works whether the server
                // sends the object itself or the object as a JSON string.
                dataObject = new JSONObject(saveResponse.getString("data"));
                resultLink = dataObject.getString("keyfield");
            }

            if (saveResponse.getInt("response_code") == 1) {
                // The first save of a parent record that owns a grid keeps the form open: the grid
                // gets the new key and its add button is enabled, and newForm turns false, so the
                // next save goes to the keyed link.
                if (Accordion && (keyfield == null)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            keyfield = resultLink;
                            GF.linkValue = resultLink;
                            GF.floatingActionButton.setEnabled(true);
                            GF.outputBundle.putString("linkValue", resultLink);
                            GF.refreshTable();
                            newForm = false;

                            if (deviceConnected) {
                                bluetoothPrint(GF.tableData, uiHandler, threadHandler);
                            }
                        }
                    });
                } else {
                    // Opens the jump view for the record just saved, passing the token and the
                    // returned keyfield.
                    if (jumpView != null) {
                        Log.e("jump View", jumpView);
                        HashMap<String, String> inputs = new HashMap<>();
                        inputs.put("accessToken", accessToken);
                        inputs.put("keyfield", resultLink);
                        inputs.put("viewLink", jumpView);
                        // Only an accordion form has a grid to print.
                        if (deviceConnected && GF != null) {
                            bluetoothPrint(GF.tableData, uiHandler, threadHandler);
                        }
                        DataClient.StartIntent(context, inputs, uiHandler);
                    } else {

                        // Posted to the UI thread so the grid print and finish run in order after
                        // the other queued UI work.
                        FormActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (Accordion) {
                                    if (deviceConnected) {
                                        bluetoothPrint(GF.tableData, uiHandler, threadHandler);
                                    }
                                }
                                finish();
                            }
                        });
                    }
                }
            }
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 1: location picked, 3: camera photo, 2: image chosen from gallery
        if (requestCode == 1 && resultCode == RESULT_OK) {
            System.out.println("onActivityResult");
            longtitude = data.getStringExtra("longtitude");
            latitude = data.getStringExtra("latitude");
            System.out.println("onActivityResult  " + longtitude + " " + latitude);
            location = true;
        }
        if (requestCode == 3 && resultCode != RESULT_CANCELED) {
            // The camera result carries a bitmap under the "data" extra.
            Bitmap photo = (Bitmap) data.getExtras().get("data");
            // The image goes to whichever field last passed its id through getIdentifier.
            formFields.get(imageFormFieldID).setImageView(photo);
        }

        if (requestCode == 2 && resultCode != RESULT_CANCELED) {
            try {
                Uri imageUri = data.getData();
                // The gallery result is a content Uri, opened through the content resolver and
                // decoded to a bitmap.
                InputStream inputStream = context.getContentResolver().openInputStream(imageUri);

                Log.e("Image", inputStream.toString());

                Bitmap image = BitmapFactory.decodeStream(inputStream);

                formFields.get(imageFormFieldID).setImageView(image);
                inputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public String getScannedCode() {
        return scannedCode;
    }

    /**
     * Stores the id that onActivityResult uses to route the next camera or gallery image.
     */
    @Override
    public void getIdentifier(String imageFormFieldID){
        this.imageFormFieldID = imageFormFieldID;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request code 1 is the one checkPermission uses. The permissions parameter here is the
        // callback's own array, not the field of the same name.
        switch (requestCode) {

            case 1:

                // An interrupted request gives no results. A refusal is asked again only while the
                // user has not refused it for good.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = true;
                } else if (grantResults.length > 0 && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    permissions[0] = Manifest.permission.CAMERA;
                    ActivityCompat.requestPermissions(this, permissions, 1);
                }

                break;

            default:
                break;

        }

    }

    /**
     * The request is asynchronous, so on the first call permissionGranted stays false until the
     * callback sets it. If the permission is already granted, it is set at once.
     */
    public void checkPermission() {

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]),
                    1);
        } else {
            permissionGranted = true;
        }

    }



    @Override
    protected void onDestroy() {
        // quitSafely lets tasks already due, such as a queued save, run before the looper stops.
        handlerThread.quitSafely();
        super.onDestroy();
    }

    /**
     * Back does not close this activity; it starts MainDesk, or dashboard when DataClient.url
     * matches either of two fixed server addresses, and passes the access token along.
     */
    @Override
    public void onBackPressed() {

        Intent newActivity;

        if (!DataClient.url.equals("https://apps.server.example/vikoba/dataserver") &&
                !DataClient.url.equals("https://demo.server.example/vikoba/dataserver")) {
            newActivity = new Intent(FormActivity.this, MainDesk.class);
        } else {
            newActivity = new Intent(FormActivity.this, dashboard.class);
        }

        newActivity.putExtra("accessToken", accessToken);

        startActivity(newActivity);
    }



    /**
     * Keeps the view definition in GRID. Accordion is only ever set to true here, never back to
     * false. An entry without "typeId" throws and ends the scan, so later entries are not checked.
     */
    public void checkAccordion(JSONObject viewDefinition) {

        if (viewDefinition != null) {

            try {
                GRID = viewDefinition;

                if (GRID.has("views")) {
                    JSONArray views;
                    views = GRID.getJSONArray("views");
                    for (int i = 0; i < views.length(); i++) {
                        if (views.getJSONObject(i).getInt("typeId") == 9) {
                            Accordion = true;
                        }
                    }
                }

            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }

        }

    }


    /**
     * On the first call the permission request is still pending, so the scanner opens only on a
     * later call after access has been granted.
     */
    public void ScanCode(){
        checkPermission();

        if(permissionGranted) {

            ScannerDialog scannerDialog = new ScannerDialog(context);
            scannerDialog.show();
        }
    }


    /**
     * Shows the spinner and blocks touches on the whole window; finish_loading and makeForm lift
     * the block.
     */
    @Override
    public void begin_loading() {
        circularProgressIndicator.show();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Override
    public void finish_loading() {
        circularProgressIndicator.hide();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Override
    public String getSavedImageFileName(Bitmap thumbNail) {
        return null;
    }
}
