/*
 * Tests the position screen with a location fed through Robolectric's `LocationManager` shadow.
 * When a last known network fix exists, `LocationActivity` shows it as "latitude, longitude" and
 * sets `RESULT_OK` with both values as string extras. Without a fix it shows a not-known message
 * and sets `RESULT_CANCELED`.
 */
package com.norlavo.hcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.norlavo.hcm.Activities.LocationActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class LocationTest extends AppTest {

    @Test
    public void currentPositionIsShownAndHandedBack() {
        // A network-provider fix stamped with the current time. The provider must also be enabled
        // before the activity reads it.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(0.5143);
        here.setLongitude(35.2698);
        here.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

        ActivityController<LocationActivity> controller = Robolectric.buildActivity(LocationActivity.class).setup();
        LocationActivity location = controller.get();
        TextView position = location.findViewById(R.id.formViewValue);
        // The fix is shown as "0.5143, 35.2698", that is the latitude, a comma and a space, then
        // the longitude.
        waitFor("the position", () -> position.getText().toString().equals("0.5143, 35.2698"));
        assertEquals(Activity.RESULT_OK, shadowOf(location).getResultCode());
        Intent result = shadowOf(location).getResultIntent();
        assertEquals("0.5143", result.getStringExtra("latitude"));
        // The extra key is spelled "longtitude", and a caller reading the result must use that
        // same spelling.
        assertEquals("35.2698", result.getStringExtra("longtitude"));
    }

    @Test
    public void unknownPositionIsSaid() {
        // No provider or fix is set here, so the screen reports an unknown position and returns
        // cancelled.
        LocationActivity location = Robolectric.buildActivity(LocationActivity.class).setup().get();
        TextView position = location.findViewById(R.id.formViewValue);
        waitFor("the message", () -> position.getText().toString().startsWith("Your position is not known yet."));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(location).getResultCode());
    }
}
