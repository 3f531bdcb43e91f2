package com.norlavo.hcm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.norlavo.hcm.Activities.MainDesk;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric against the data-server stand-in (AppTest starts it and points
 * DataClient.url and DataClient.imageUrl at it): launches the manifest's launcher activity, writes
 * a screenshot of it to target/screens/start.png, signs in as the seed's demo user and writes the
 * main desk to target/screens/desk.png. Not part of the test run; the README gives the command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        screenshot(activity, "start");

        type(activity, R.id.etEmail, "demo");
        type(activity, R.id.etPassword, "demo123");
        activity.findViewById(R.id.btnSignIn).performClick();
        MainDesk desk = Robolectric.buildActivity(MainDesk.class, nextStarted(activity)).setup().get();
        RecyclerView icons = desk.findViewById(R.id.DashboardRecycler);
        waitFor("the dashboard", () -> icons.getChildCount() > 0);
        screenshot(desk, "desk");
    }

    static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        return file;
    }
}
