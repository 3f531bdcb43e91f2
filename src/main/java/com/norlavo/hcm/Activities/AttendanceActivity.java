/*
 * Shows an attendance screen with three buttons, for checking in and out, a lunch break and a
 * short break, and keeps their labels, times and enabled state in step with the server's log for
 * the current user. State is rebuilt on a background HandlerThread: the dashboard response is
 * fetched, and its access log is replayed into the present, onLunchBreak and onBreak flags. The
 * views are then refreshed on the main thread. A tap first queues that refresh. Then, on the main
 * thread, it picks the log entry to send from the refreshed flags, adds the device's last known
 * coordinates and posts it, after which the state is read again. Location permissions are
 * requested once at creation, and the GPS setting is checked on every tap.
 */
package com.norlavo.hcm.Activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.norlavo.hcm.R;
import com.norlavo.hcm.Utils.DataClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendanceActivity extends AppCompatActivity implements View.OnClickListener {

    Button checkIn;
    Button lunchBreak;
    Button normalBreak;
    Context context;
    TextView checktime;
    TextView lunchCheckTime;
    TextView breakCheckTime;
    String time;
    String loginTime;
    String tempTime;
    LocationManager LM;
    boolean gps_enabled;
    ArrayList<String> neededPermissions;
    FusedLocationProviderClient FLPC;
    String latitude;
    String longitude;
    /**
     * Request body for the current tap, built in onClick; sendData keeps its own reference before
     * this field is replaced.
     */
    JSONObject outputObject;
    String checkInTime;
    String lunchTime;
    String breakTime;
    /**
     * Rebuilt from the server log by checkServerAttendance and read by onClick to choose the entry
     * to send; written on the background thread and read on the main thread.
     */
    boolean present;
    boolean onLunchBreak;
    boolean onBreak;
    String accessToken;
    String checkmessage = "Check In";
    String lunchMessage = "Lunch Break";
    String breakMessage = "Break";
    /**
     * Single background thread for every network call; a task posted here runs only after all
     * earlier posts have finished, which onClick relies on.
     */
    HandlerThread HT = new HandlerThread("Attendance Handler");
    /**
     * Created on the main thread in onCreate, so it is bound to the main looper; it is handed to
     * DataClient with each request.
     */
    Handler threadHandler;
    Handler uiHandler;
    // The server writes its log times with English month names and AM/PM.
    SimpleDateFormat respDateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mm aa", Locale.ENGLISH);
    /**
     * Uses the device's default locale, unlike the parsing format above.
     */
    SimpleDateFormat outputFormat = new SimpleDateFormat("hh:mm aa");

    //permissions
    String FINE_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
    String COARSE_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;
    String NETWORK_STATE = Manifest.permission.ACCESS_NETWORK_STATE;
    final int PERMISSIONS_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance);
        context = this;

        HT.start();
        // Must follow HT.start(), since getLooper only yields a looper once the thread is running.
        threadHandler = new Handler(HT.getLooper());
        uiHandler = new Handler();

        LM = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        neededPermissions = new ArrayList<>();

        checkIn = findViewById(R.id.checkinB);
        lunchBreak = findViewById(R.id.lunchB);
        normalBreak = findViewById(R.id.breakB);
        checkIn.setOnClickListener(this);
        lunchBreak.setOnClickListener(this);
        normalBreak.setOnClickListener(this);

        checktime = findViewById(R.id.checkInTime);
        lunchCheckTime = findViewById(R.id.lunchCheckTime);
        breakCheckTime = findViewById(R.id.breakCheckTime);

        Calendar c = Calendar.getInstance();
        Date d = c.getTime();

        // Placeholder label shown until the server state arrives.
        time = "Current Time " + outputFormat.format(d);
        loginTime = null;
        checktime.setText(time);
        present = false;
        onLunchBreak = false;
        onBreak = false;
        FLPC = LocationServices.getFusedLocationProviderClient(this);

        // Without extras no token is read and no server state is fetched, so the buttons keep
        // their layout state.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            accessToken = b.getString("accessToken");
            System.out.println("BASE 2010");
            checkServerAttendance();
        }
        Toolbar myToolbar = findViewById(R.id.ToolBar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Attendance");

        checkPermission();
    }

    public void checkLocationSetting() {
        try {
            // If this throws, gps_enabled keeps its earlier value, which is false before the first
            // successful check.
            gps_enabled = LM.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {
        }

        if (!gps_enabled) {
            Log.e("GPS", "OFF");
            new AlertDialog.Builder(context)
                    .setMessage("Location is currently off. Attendance won't work as intended without this.")
                    .setPositiveButton("Turn On", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the system location settings; gps_enabled is checked again
                            // only on the next tap.
                            context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        }

    }

    public void checkServerAttendance() {
        threadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (DataClient.Connected(context)) {
                    JSONObject respObj;
                    JSONArray jA;
                    try {
                        // Blocking call, which is why this runs on the handler thread rather than
                        // the main thread.
                        respObj = DataClient.makeSecuredRequest(context, accessToken, "1:0", "dashboard", "{}", uiHandler);
                        if (respObj.has("attendance")) {
                            Log.e("Attendance", respObj.toString());
                            // If "attendance" is absent or false, no field or view is changed.
                            if (respObj.getBoolean("attendance")) {
                                present = false;
                                onLunchBreak = false;
                                onBreak = false;
                                checkmessage = "Check In";
                                lunchMessage = "Lunch Break";
                                breakMessage = "Break";
                                // Defaults for the replay; a category with no entry in the log
                                // keeps showing the current time.
                                checkInTime = breakTime = lunchTime = "Current Time " + outputFormat.format(Calendar.getInstance().getTime());
                                if (respObj.has("accesslog")) {
                                    jA = respObj.getJSONArray("accesslog");
                                    Log.e("Attendance Log", jA.toString());
                                    // Entries are handled in array order. A later matching entry
                                    // overwrites the time shown from an earlier one, and a check out
                                    // or a return ends what its start began.
                                    for (int i = 0; i < jA.length(); i++) {
                                        JSONObject jO = jA.getJSONObject(i);
                                        // The server time is reduced to hour, minute and AM/PM,
                                        // such as "09:15 AM"; a value that does not match the
                                        // pattern throws ParseException and ends the replay.
                                        tempTime = outputFormat.format(respDateFormat.parse(jO.getString("log_time")));
                                        // Example: entries IN, LUNCHIN, LUNCHBACK leave present
                                        // true and onLunchBreak false, with labels "Check OUT" and
                                        // "Lunch Break"; the lunch time still reads "Lunch out"
                                        // with the LUNCHIN time, because a return does not clear
                                        // it.
                                        if (jO.getString("log_in_out").equals("IN")) {
                                            present = true;
                                            checkmessage = "Check OUT";
                                            checkInTime = "Check In Time " + tempTime;
                                        }
                                        if (jO.getString("log_in_out").equals("OUT")) {
                                            present = false;
                                            checkmessage = "Check In";
                                        }
                                        if (jO.getString("log_in_out").equals("LUNCHIN")) {
                                            onLunchBreak = true;
                                            lunchMessage = "Return from Lunch";
                                            lunchTime = "Lunch out " + tempTime;
                                        }
                                        if (jO.getString("log_in_out").equals("LUNCHBACK")) {
                                            onLunchBreak = false;
                                            lunchMessage = "Lunch Break";
                                        }
                                        if (jO.getString("log_in_out").equals("BREAKIN")) {
                                            onBreak = true;
                                            breakMessage = "Return from break";
                                            breakTime = "break out Time " + tempTime;
                                        }
                                        if (jO.getString("log_in_out").equals("BREAKBACK")) {
                                            onBreak = false;
                                            breakMessage = "Break";
                                        }
                                    }
                                }

                                // Views may only change on the main thread; the values shown are
                                // the fields just set on the background thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.e("Present", Boolean.toString(present));
                                        checkIn.setText(checkmessage);
                                        checktime.setText(checkInTime);
                                        lunchBreak.setText(lunchMessage);
                                        lunchCheckTime.setText(lunchTime);
                                        normalBreak.setText(breakMessage);
                                        breakCheckTime.setText(breakTime);

                                        // When absent, only check-in is enabled; when present, an
                                        // open break locks the other two buttons.
                                        if (!present) {
                                            lunchBreak.setEnabled(false);
                                            normalBreak.setEnabled(false);
                                            checkIn.setEnabled(true);
                                        } else {
                                            if (onLunchBreak) {
                                                normalBreak.setEnabled(false);
                                                checkIn.setEnabled(false);
                                                lunchBreak.setEnabled(true);
                                            }
                                            // If both flags are set, this block runs after the
                                            // lunch block, so only the break button ends up
                                            // enabled.
                                            if (onBreak) {
                                                lunchBreak.setEnabled(false);
                                                checkIn.setEnabled(false);
                                                normalBreak.setEnabled(true);
                                            }
                                            if (!onLunchBreak && !onBreak) {
                                                lunchBreak.setEnabled(true);
                                                normalBreak.setEnabled(true);
                                                checkIn.setEnabled(true);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else Toast.makeText(context, "Kindly check your network and try again.", Toast.LENGTH_LONG).show();
            }
        });
    }

    public void checkPermission() {
        //fine location
        if (ActivityCompat.checkSelfPermission(this, FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            neededPermissions.add(FINE_LOCATION);
        //coarse location
        if (ActivityCompat.checkSelfPermission(this, COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            neededPermissions.add(COARSE_LOCATION);
        //network state
        if (ActivityCompat.checkSelfPermission(this, NETWORK_STATE) != PackageManager.PERMISSION_GRANTED)
            neededPermissions.add(NETWORK_STATE);
        // The request is made only when something is missing; the answer arrives in
        // onRequestPermissionsResult.
        if (!neededPermissions.isEmpty())
            ActivityCompat.requestPermissions(this, neededPermissions.toArray(new String[neededPermissions.size()]), PERMISSIONS_REQUEST_CODE);
    }

    public void sendData() {
        // This tap's body, kept apart from the one a later tap builds.
        final JSONObject body = outputObject;
        // Asynchronous; the listener is tied to this activity, so it is not delivered once the
        // activity has stopped.
        FLPC.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                // With no last known location nothing is sent and no refresh follows.
                if (location != null) {
                    latitude = Double.toString(location.getLatitude());
                    longitude = Double.toString(location.getLongitude());

                    try {
                        // Coordinates go into the body as decimal strings under "lat" and "long".
                        body.put("lat", latitude);
                        body.put("long", longitude);

                        threadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The response is only logged; the visible state is updated by
                                // reading it back from the server below.
                                String resp = DataClient.makeSecuredStringRequest(context, accessToken, "1:0:1", "attendance", body.toString(), uiHandler);
                                Log.e("Attendance resp", String.valueOf(resp));
                                // Gives the next tap a fresh body before the state is read again.
                                outputObject = new JSONObject();
                                checkServerAttendance();
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onClick(final View v) {
        // Queued first on the serial thread, so the flags are refreshed before the task below
        // runs. Its view update is also posted to the main thread ahead of this tap's decision.
        checkServerAttendance();
        threadHandler.post(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread because it may show a dialog; it also sets the
                        // gps_enabled value tested next.
                        checkLocationSetting();
                        if (gps_enabled) {
                            outputObject = new JSONObject();
                            try {
                                // The current flags decide the entry: when absent only check-in
                                // adds fields; when present, each button closes what is open or
                                // starts a new entry.
                                if (!present) {
                                    if (v.getId() == R.id.checkinB) {
                                        // The log_type values are paired by button: "1" with IN
                                        // and OUT, "4" with the lunch entries, "7" with the break
                                        // entries.
                                        outputObject.put("log_type", "1");
                                        outputObject.put("log_in_out", "IN");
                                        // Immediate enabling; the refresh after sending sets the
                                        // final state from the server.
                                        lunchBreak.setEnabled(true);
                                        normalBreak.setEnabled(true);
                                    }
                                } else {
                                    if (v.getId() == R.id.checkinB) {
                                        outputObject.put("log_type", "1");
                                        outputObject.put("log_in_out", "OUT");
                                        lunchBreak.setEnabled(false);
                                        normalBreak.setEnabled(false);
                                    }
                                    if (v.getId() == R.id.lunchB) {
                                        outputObject.put("log_type", "4");
                                        if (onLunchBreak) outputObject.put("log_in_out", "LUNCHBACK");
                                        else outputObject.put("log_in_out", "LUNCHIN");
                                    }
                                    if (v.getId() == R.id.breakB) {
                                        outputObject.put("log_type", "7");
                                        if (onBreak) outputObject.put("log_in_out", "BREAKBACK");
                                        else outputObject.put("log_in_out", "BREAKIN");
                                    }
                                }
                                // sendData keeps this body before any later tap replaces
                                // outputObject.
                                sendData();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Tasks already queued still run; anything posted after this is dropped.
        HT.quitSafely();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow behaves like the back button; other items go to the default
        // handling.
        if (id != android.R.id.home) return super.onOptionsItemSelected(item);
        onBackPressed();
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array is skipped. If every permission was granted the pending list
        // is cleared; otherwise the same list is requested again, unless the user has refused it
        // for good.
        if (requestCode == PERMISSIONS_REQUEST_CODE && grantResults.length > 0) {
            boolean permissionsAccepted = true;
            // A single denial marks the whole set as refused.
            for (int permissionCode : grantResults)
                if (permissionCode != PackageManager.PERMISSION_GRANTED)
                    permissionsAccepted = false;
            if (permissionsAccepted) {
                neededPermissions = new ArrayList<>();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]))
                ActivityCompat.requestPermissions(this, neededPermissions.toArray(new String[neededPermissions.size()]), PERMISSIONS_REQUEST_CODE);
        }
    }
}
