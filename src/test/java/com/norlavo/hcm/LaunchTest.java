/*
 * Checks that the launcher intent declared in the manifest opens the sign-in screen with the
 * email, password and sign-in controls showing and the location button gone. It runs under
 * Robolectric directly, without the `AppTest` base or its server.
 */
package com.norlavo.hcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.google.android.material.textfield.TextInputLayout;
import com.norlavo.hcm.Activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherOpensSignInScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the package manager, so a change to the manifest's launcher
        // entry would be caught here.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName component = launch.getComponent();
        assertEquals(LoginActivity.class.getName(), component.getClassName());

        // The activity is built from the class the launch intent names, not from a hard-coded
        // class, so it is exactly the screen the launcher would open.
        Activity activity = Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class), launch).setup().get();
        TextInputLayout email = activity.findViewById(R.id.etEmail);
        TextInputLayout password = activity.findViewById(R.id.etPassword);
        assertTrue(email.isShown());
        assertTrue(password.isShown());
        assertTrue(activity.findViewById(R.id.btnSignIn).isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.btnLocation).getVisibility());
    }
}
