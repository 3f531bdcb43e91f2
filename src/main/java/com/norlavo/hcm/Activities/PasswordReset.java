package com.norlavo.hcm.Activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.norlavo.hcm.R;
import com.norlavo.hcm.Utils.DataClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the entered email to "email_reset" without a token and shows the server's ResultMsg in a
 * dialog.
 */
public class PasswordReset extends AppCompatActivity {

EditText email;
Button sendReset;
String emailString;
AlertDialog responseDialog;
Context context;
JSONObject resetData, resetMessage;
Handler uiHandler,threadHandler;
HandlerThread HT = new HandlerThread("password handler");
Toolbar toolbar;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
//used to start a handler
        HT.start();
        // The looper exists only after HT.start(), so the thread is started first.
        threadHandler = new Handler(HT.getLooper());
//        data sent to the server when a password reset is required
        resetData = new JSONObject();


        uiHandler = new Handler();

        setContentView(R.layout.activity_password_reset);
//        get the edit text used by the user to enter their email
            email = findViewById(R.id.resetEmail);

            toolbar = findViewById(R.id.ToolBar);

            setSupportActionBar(toolbar);

            getSupportActionBar().setTitle("Password Reset");

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

//            get the send button responsible for activating password reset
            sendReset = findViewById(R.id.resetPassword);
//            set a listener to the send reset button
            sendReset.setOnClickListener(new View.OnClickListener() {
                public void onClick(View p1) {
//                    when the button is clicked first ,get the email that he has entered from the edit text
                    emailString = email.getText().toString();
                    try {
//                        package the data as a json data
                        resetData.put("validation_code","baraza");
                        resetData.put("request_email",emailString);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The request runs on HT so the UI thread is not blocked while waiting for the
                    // server.
                    threadHandler.post(new Runnable(){
//                        send the request to the server
                        public void run() {
                            resetMessage = DataClient.makeUnsecuredRequest(context,"email_reset","",resetData.toString(),uiHandler);
                            try {
                                // A missing ResultMsg throws here and is only logged. The dialog
                                // reads the same key again, so in that case no dialog is shown.
                                Log.e("Res",resetMessage.getString("ResultMsg"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            runOnUiThread(new Runnable(){
//                                on the user interface of the app
                                public void run() {
                                    try {
//                                        create a dialog
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

                dialogBuilder.setTitle("Response");
                // Because the dialog is not cancelable, only its two buttons can close it.
                dialogBuilder.setCancelable(false);
                dialogBuilder.setMessage(resetMessage.getString("ResultMsg"));
                dialogBuilder.setPositiveButton("FINISH", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
//                            proceed to login screen
                        startActivity(new Intent(context,LoginActivity.class));
                    }
                });
                dialogBuilder.setNegativeButton("TRY AGAIN", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
//                            do nothing cancel the alert dialog
                        responseDialog.dismiss();
                    }
                });
//                after the dialog is created
                responseDialog = dialogBuilder.create();
//                show the alert dialog
                responseDialog.show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    });
        }
    });
        }
    });

}

    @Override
    protected void onDestroy() {
        HT.quitSafely();
        super.onDestroy();
    }
}
