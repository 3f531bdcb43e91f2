/*
 * Stand-in for Google Play services location (the client library needs the Play services app on
 * a device). Only the members the app calls; the position comes from the device's LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
