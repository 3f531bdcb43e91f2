/*
 * Robolectric tests that drive AttendanceActivity through check-in, lunch, break and check-out,
 * with a GPS fix placed in ShadowLocationManager before each test. Each tap is checked by waiting
 * for the three button labels to change together, and then by the rows the test server has logged.
 * Other tests cover a device in another language, a refused location permission, and a GPS
 * provider that is off.
 */
package com.norlavo.hcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norlavo.hcm.Activities.AttendanceActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Locale;

public class AttendanceTest extends AppTest {
    AttendanceActivity attendance;
    Button checkIn, lunch, rest;
    /**
     * The shadow of the application's LocationManager, through which each test sets the provider
     * state and the last known fix.
     */
    ShadowLocationManager gps;

    @Before
    public void position() {
        gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-1.2921);
        here.setLongitude(36.8219);
        here.setTime(System.currentTimeMillis());
        // The fix is stamped with the current time.
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    void open() {
        attendance = Robolectric.buildActivity(AttendanceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AttendanceActivity.class).putExtra("accessToken", token())).setup().get();
        checkIn = attendance.findViewById(R.id.checkinB);
        lunch = attendance.findViewById(R.id.lunchB);
        rest = attendance.findViewById(R.id.breakB);
    }

    String shown(int id) {
        return ((TextView) attendance.findViewById(id)).getText().toString();
    }

    void tapAndWait(Button button, String newLabel) {
        button.performClick();
        // The labels are joined in check-in, lunch, break order, e.g. "Check OUT|Lunch
        // Break|Break", and the wait ends only when all three match.
        waitFor(newLabel, () -> newLabel.equals(checkIn.getText().toString() + "|" + lunch.getText() + "|" + rest.getText()));
    }

    @Test
    public void checkInLunchBreakAndOut() throws Exception {
        open();
        // Before check-in, only the check-in button is enabled.
        waitFor("the state", () -> !lunch.isEnabled() && checkIn.isEnabled());
        assertFalse(rest.isEnabled());

        tapAndWait(checkIn, "Check OUT|Lunch Break|Break");
        assertTrue(shown(R.id.checkInTime).startsWith("Check In Time "));
        assertTrue(lunch.isEnabled() && rest.isEnabled());
        // The first logged row should be a check-in carrying the fake fix's coordinates as
        // strings.
        JSONObject logged = server.attendance().getJSONObject(0);
        assertEquals("1", logged.getString("log_type"));
        assertEquals("IN", logged.getString("log_in_out"));
        assertEquals("-1.2921", logged.getString("lat"));
        assertEquals("36.8219", logged.getString("long"));

        tapAndWait(lunch, "Check OUT|Return from Lunch|Break");
        assertTrue(shown(R.id.lunchCheckTime).startsWith("Lunch out "));
        // During lunch, the lunch button is the only one still enabled.
        assertFalse(checkIn.isEnabled() || rest.isEnabled());

        tapAndWait(lunch, "Check OUT|Lunch Break|Break");
        tapAndWait(rest, "Check OUT|Lunch Break|Return from break");
        assertTrue(shown(R.id.breakCheckTime).startsWith("break out Time "));
        assertFalse(checkIn.isEnabled() || lunch.isEnabled());
        tapAndWait(rest, "Check OUT|Lunch Break|Break");
        tapAndWait(checkIn, "Check In|Lunch Break|Break");
        // The six taps give six rows: check in, lunch out, lunch back, break out, break back,
        // check out.
        assertEquals(6, server.attendance().length());
        assertFalse(lunch.isEnabled());
    }

    @Test
    public void logTimesAreReadOnADeviceInAnotherLanguage() {
        Locale before = Locale.getDefault();
        // The default locale is shared by the whole JVM, so it is restored in finally to keep
        // other tests unaffected. The check-in must still relabel the buttons when dates and
        // numbers are formatted in French.
        Locale.setDefault(Locale.FRANCE);
        try {
            open();
            waitFor("the state", checkIn::isEnabled);
            tapAndWait(checkIn, "Check OUT|Lunch Break|Break");
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void refusedLocationIsNotAskedForAgain() {
        // Both location permissions are withdrawn so that the activity asks for them on opening.
        // refuse then answers with a denial and with an empty result, and asserts that no new
        // request was made.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        open();
        refuse(attendance);
    }

    @Test
    public void locationOffOffersTheSettingsAndSendsNothing() {
        // With the provider off, tapping check-in should offer a dialog instead of logging.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        open();
        waitFor("the state", checkIn::isEnabled);
        checkIn.performClick();
        waitFor("the offer", () -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the button click before the started activity is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(attendance).getNextStartedActivity().getAction());
        // Nothing reaches the server when no fix is taken.
        assertEquals(0, server.attendance().length());
    }
}
