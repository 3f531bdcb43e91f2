/*
 * Reads the last known position from the fused location provider, asking for location permission
 * first when it is missing, and shows it as "latitude, longitude". When a position is known, it is
 * also set as the activity's result, as string extras under the keys "latitude" and "longtitude".
 * When no position is known, no result is set and the caller gets the default cancelled result.
 */
package com.norlavo.hcm.Activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.norlavo.hcm.R;

/**
 * Shows the device's current position and hands it back to a caller as the string extras
 * latitude and longtitude.
 */
public class LocationActivity extends AppCompatActivity {
    FusedLocationProviderClient FLPC;
    TextView position;
    final int PERMISSIONS_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_view_item);
        ((TextView) findViewById(R.id.formViewTitle)).setText("Current position");
        position = findViewById(R.id.formViewValue);
        FLPC = LocationServices.getFusedLocationProviderClient(this);
        // Only the fine permission is checked, but both fine and coarse are requested.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSIONS_REQUEST_CODE);
        } else {
            showLocation();
        }
    }

    public void showLocation() {
        // getLastLocation returns a cached fix and does not ask for a new one, so it can be null.
        // The activity-scoped listener is dropped when the activity stops.
        FLPC.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if (location == null) {
                    position.setText("Your position is not known yet. Turn location on and try again.");
                    return;
                }
                String latitude = Double.toString(location.getLatitude());
                String longtitude = Double.toString(location.getLongitude());
                position.setText(latitude + ", " + longtitude);
                Intent result = new Intent();
                result.putExtra("latitude", latitude);
                result.putExtra("longtitude", longtitude);
                // The result is only stored, because the activity does not finish here. The caller
                // receives it when the user leaves the screen.
                setResult(RESULT_OK, result);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read, which answers the fine-location request. A refusal or an
        // empty array (an interrupted request) shows nothing and asks again.
        if (requestCode == PERMISSIONS_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showLocation();
        }
    }
}
