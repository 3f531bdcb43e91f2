/*
 * Fetches a server report as HTML and shows it in a WebView, with buttons to save it as a PDF or
 * go back to the main desk. onCreate reads the token and view details from the intent extras, then
 * builds localLink from viewLink plus optional linkdata and keydata. A request runs on the
 * HandlerThread, and the result is loaded into the WebView on the UI thread. The same localLink is
 * reused for PDF downloads. begin_loading and finish_loading show the spinner and block touches
 * while work is in progress.
 */
package com.norlavo.hcm.Activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.DocumentsContract;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.norlavo.hcm.Interfaces.loadable;
import com.norlavo.hcm.R;
import com.norlavo.hcm.Utils.DataClient;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import java.util.ArrayList;

public class ReportActivity extends AppCompatActivity implements loadable {
    String accessToken = null, viewLink = null, keyfield = null, linkfield = null, viewName;
    WebView WV;
    String reportBody;
    Button complete;
    ImageView reportDownload;
    boolean permissionGranted;
    CircularProgressIndicator circularProgressIndicator;
    ArrayList<String> permissions;
    Context context;
    Handler threadHandler, uiHandler;
    HandlerThread HT = new HandlerThread("Report Handler Thread");
    String localLink = null;
    /**
     * Request code that ties the document picker started in createFile to its result in
     * onActivityResult.
     */
    private static final int CREATE_FILE = 1;

    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_report);
        context = this;
        permissionGranted = false;
        permissions = new ArrayList<>();

        circularProgressIndicator = (CircularProgressIndicator) findViewById(R.id.circularProgressIndicator);
        // The spinner starts hidden and is only shown through begin_loading.
        circularProgressIndicator.hide();

        // This needs context, so context must be assigned first, as it is above.
        checkPermission();
        // The thread must be started before getLooper is called, or there is no looper to build
        // threadHandler on.
        HT.start();
        threadHandler = new Handler(HT.getLooper());
        uiHandler = new Handler();

        WV = findViewById(R.id.WebView);
        // The page arrives as server HTML, so scripts in it are allowed to run; the overview
        // settings fit a wide report page to the screen width.
        WV.getSettings().setJavaScriptEnabled(true);
        WV.getSettings().setLoadWithOverviewMode(true);
        WV.getSettings().setUseWideViewPort(true);
        WV.getSettings().setBuiltInZoomControls(true);
        complete = findViewById(R.id.reportComplete);
        reportDownload = findViewById(R.id.reportDownload);

        reportBody = "";

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            accessToken = extras.getString("accessToken");
            viewLink = extras.getString("viewLink");
            viewName = extras.getString("viewName");
            keyfield = extras.getString("keyfield");
            linkfield = extras.getString("linkfield");

            // Example: viewLink "12:0" with keyfield "5" and linkfield "7" gives
            // "12:0&linkdata=7&keydata=5", and with keyfield "5" alone it gives "12:0&keydata=5".
            localLink = viewLink;

            // append the link and key data to the report link
            if (keyfield != null && linkfield == null) localLink += "&keydata=" + keyfield;
            if (keyfield == null && linkfield != null) localLink += "&linkdata=" + linkfield;
            if (keyfield != null && linkfield != null)
                localLink += "&linkdata=" + linkfield + "&keydata=" + keyfield;

            if (DataClient.Connected(this)) {
                threadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        reportBody = DataClient.makeSecuredStringRequest(context, accessToken,
                                localLink, "report", "{}", uiHandler);
                        // No body comes back when the server cannot be reached.
                        if (reportBody == null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, DataClient.POOR_NETWORK_ERROR, Toast.LENGTH_LONG).show();
                                }
                            });
                            // Stop here, so the null body is never encoded and the toolbar is left
                            // unset.
                            return;
                        }
                        // The HTML is passed as base64 so the WebView does not read characters
                        // such as '#' or '%' in raw HTML as URL escapes; getBytes uses the
                        // platform charset, which matches the declared UTF-8.
                        String encoded = Base64.encodeToString(reportBody.getBytes(), Base64.DEFAULT);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The toolbar is set up only once a report has loaded, with
                                // viewName as its title.
                                Toolbar toolbar = findViewById(R.id.ToolBar);
                                setSupportActionBar(toolbar);
                                getSupportActionBar().setTitle(viewName);
                                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                                WV.loadData(encoded, "text/html; charset=UTF-8", "base64");
                            }
                        });
                    }
                });
            } else {
                Toast.makeText(context, "Poor or no internet connection,kindly check your settings.",
                        Toast.LENGTH_LONG).show();
            }

            reportDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //check if the device is connected to the internet
                    if (DataClient.Connected(context)) {
                        // The PDF is fetched from the same localLink as the page, so it carries
                        // the same keydata and linkdata, and it is saved under the report's view
                        // name.
                        DataClient.downloadFile(context, accessToken, localLink, viewName + ".pdf");
                    }
                }
            });

            complete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The token is passed on so MainDesk can load its menu and dashboard again.
                    Intent main = new Intent(context, MainDesk.class);
                    main.putExtra("accessToken", accessToken);
                    startActivity(main);
                    threadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                }
                            });
                        }
                    });
                }
            });
        }
    }

    /**
     * Every toolbar item, including the up arrow, just closes this screen.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }

    /**
     * Opens the system picker so the user can choose where to create a PDF named Report.pdf; the
     * chosen location comes back in onActivityResult.
     */
    private void createFile(Uri pickerInitialUri) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/pdf");
        intent.putExtra(Intent.EXTRA_TITLE, "Report.pdf");

        // Optionally, specify a URI for the directory that should be opened in
        // the system file picker when your app creates the document.
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerInitialUri);

        startActivityForResult(intent, CREATE_FILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picked document's Uri is handed to downloadFile on the background thread, so the
        // download does not block the UI.
        if (requestCode == CREATE_FILE) {
            Log.e("DATA", "\nresult code " + resultCode + "\n" + data.getDataString());
            threadHandler.post(new Runnable() {
                @Override
                public void run() {
                    Uri uri = data.getData();
                    DataClient.downloadFile(context, accessToken, localLink, uri);
                }
            });
        }
    }


    /**
     * permissionGranted is set true only when write access is already held at the time of the
     * check; otherwise a request is made with request code 1.
     */
    public void checkPermission() {
        if (ActivityCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 1);
        } else {
            permissionGranted = true;
        }
    }

    @Override
    protected void onDestroy() {
        // quitSafely lets tasks that are already due finish before the looper stops.
        HT.quitSafely();
        super.onDestroy();
    }

    @Override
    public void begin_loading() {
        circularProgressIndicator.show();
        // FLAG_NOT_TOUCHABLE blocks every touch on the window until finish_loading clears it, so
        // the two calls must be paired.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Override
    public void finish_loading() {
        circularProgressIndicator.hide();
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }
}
