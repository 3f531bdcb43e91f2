package com.norlavo.hcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.norlavo.hcm.Activities.LoginActivity;
import com.norlavo.hcm.Activities.MainDesk;
import com.norlavo.hcm.Utils.DataClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import dataserver.DataServer;

/**
 * Runs the app against a fresh data-server stand-in on loopback for every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected DataServer server;
    String token;

    @Before
    public void startServer() throws Exception {
        server = DataServer.start();
        DataClient.url = server.url;
        DataClient.imageUrl = server.imageUrl;
        // The user has granted what the app asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds; background threads do real network work. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out waiting for " + what, false);
    }

    /** The next activity that this one started, once there is one. */
    public static Intent nextStarted(Activity activity) {
        waitFor("an activity to start", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    public static void type(Activity activity, int textInputLayout, String text) {
        EditText editText = ((TextInputLayout) activity.findViewById(textInputLayout)).getEditText();
        editText.setText(text);
    }

    /** A token of the seed's demo user, signed in once per test. */
    protected String token() {
        if (token == null) token = signIn("demo", "demo123").getStringExtra("accessToken");
        return token;
    }

    /** The intent that DataClient.StartIntent builds for a view, given extra keys and values. */
    protected Intent viewIntent(String viewLink, String... keysAndValues) {
        MainDesk desk = Robolectric.buildActivity(MainDesk.class).setup().get();
        HashMap<String, String> map = new HashMap<>();
        map.put("accessToken", token());
        map.put("viewLink", viewLink);
        for (int i = 0; i < keysAndValues.length; i += 2) map.put(keysAndValues[i], keysAndValues[i + 1]);
        DataClient.StartIntent(desk, map, new Handler(Looper.getMainLooper()));
        return nextStarted(desk);
    }

    /** Plays the gallery: answers the activity's pick with a small picture of that colour. */
    public static void pickPicture(Activity activity, int color) throws Exception {
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picture = new File(activity.getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    /**
     * Answers the activity's last permission request with a refusal, then with no answer at all,
     * as an interrupted request gives; neither may ask again.
     */
    public static void refuse(Activity activity) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        int[] refused = new int[asked.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, refused);
        activity.onRequestPermissionsResult(asked.requestCode, new String[0], new int[0]);
        assertSame("asked again", asked, shadowOf(activity).getLastRequestedPermission());
    }

    /** Every view of that class under root, in layout order. */
    public static <V extends View> List<V> views(View root, Class<V> type) {
        List<V> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /** Signs in as the seed's demo user and returns the intent LoginActivity starts. */
    public static Intent signIn(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.etEmail, user);
        type(login, R.id.etPassword, password);
        login.findViewById(R.id.btnSignIn).performClick();
        return nextStarted(login);
    }
}
