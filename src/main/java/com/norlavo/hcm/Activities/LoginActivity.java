/*
 * Runs the sign-in screen. It restores the saved user name into the form; on sign-in it sends the
 * typed credentials through DataClient.authenticate on a background HandlerThread. Back on the UI
 * thread it either shows the server's message or opens the next screen with the returned access
 * token. When DataClient.url is one of the listed servers, the configuration, registration and
 * site controls are shown, and the active link stored under CONFIGS is applied. Changes made in
 * the Configs dialog come back through the updateArray callbacks, which refresh the link list
 * adapter.
 */
package com.norlavo.hcm.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.norlavo.hcm.Adapters.LinkRecycler;
import com.norlavo.hcm.Dialogs.Configs;
import com.norlavo.hcm.Interfaces.loadable;
import com.norlavo.hcm.R;
import com.norlavo.hcm.Utils.DataClient;
import com.norlavo.hcm.Utils.FileTools;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements Configs.updateArray,loadable {
    private String email, password;
    TextInputLayout etEmail, etPassword;
    Button btnSignIn,btnLocation, btnRegister;
    ImageView configs,register;
    TextView forgotPassword,site;
    Context context;
    Toolbar toolbar;
    CircularProgressIndicator circularProgressIndicator;
    private static final String PREF_NAME = "Username";
    private final String DefaultNameValue = "";
    private String EmailValue;
    private String PasswordValue;
    private String PassValue;
    /**
     * PREF is used both as the preferences file name and as the key under which savePreferences
     * stores the e-mail text.
     */
    private static final String PREF = "preferences";
    /**
     * Background thread for the sign-in request; it is started in onCreate and quit in onDestroy.
     */
    HandlerThread HT=new HandlerThread("Call handler");
    Handler threadHandler,uiHandler;
    JSONObject response;
    TextInputLayout til;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the layout is inflated with
        // it.
        setTheme(R.style.AppTheme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        toolbar=findViewById(R.id.ToolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Welcome");
        // The thread must be started before getLooper, because an unstarted HandlerThread has no
        // looper for the Handler.
        HT.start();
        uiHandler=new Handler();
        threadHandler=new Handler(HT.getLooper());
        context = this;
        circularProgressIndicator=findViewById(R.id.circularProgressIndicator);
        // The indicator starts hidden; it only appears through begin_loading.
        circularProgressIndicator.hide();
         response=new JSONObject();
        configs=(ImageView)findViewById(R.id.btnSignIn2);
        register=(ImageView)findViewById(R.id.loginRegister);
        site=(TextView)findViewById(R.id.subscription);
        site.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                visitSite();

            }
        });

        forgotPassword = (TextView) findViewById(R.id.btnPasswordReset);
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PasswordReset.class);
                startActivity(intent);

            }
        });
        FileTools fileTools=new FileTools(this);
        fileTools.listFiles();

        // Known hosted servers show the configuration, registration and site controls
        if (DataClient.url.equals("https://client-a.example/app/dataserver") ||
                DataClient.url.equals("https://client-b.example/dataserver") ||
                DataClient.url.equals("https://client-c.example/app/dataserver") ||
                DataClient.url.equals("https://client-d.example/app/dataserver") ||
                DataClient.url.equals("https://client-e.example/app/dataserver")||
                DataClient.url.equals("https://apps.vendor.example/hr/dataserver")||
                DataClient.url.equals("https://client-f.example/app/dataserver")||
                DataClient.url.equals("https://client-g.example/app/dataserver")||
                DataClient.url.equals("https://client-h.example/app/dataserver")||
                DataClient.url.equals("https://portal.vendor.example/hr/dataserver")){
            configs.setVisibility(View.VISIBLE);
            register.setVisibility(View.VISIBLE);
            site.setVisibility(View.VISIBLE);
            // Applies the first link marked active in the saved configuration list, if there is
            // one.
            setDefaultURL();

        }
        etEmail = (TextInputLayout) findViewById(R.id.etEmail);

        etPassword = (TextInputLayout) findViewById(R.id.etPassword);
        // Restores the user name from the USER file, and the password only if a value is still
        // present under that key.
        LoadUserName(etEmail,etPassword);
        configs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Configs configs=new Configs(context);
                configs.show();
            }
        });


        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Subscription();
            }
        });
        btnSignIn = (Button) findViewById(R.id.btnSignIn);
        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });

        btnLocation= (Button) findViewById(R.id.btnLocation);
        btnLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Location();
            }
        });
        // The location button is wired up but hidden, so it cannot be pressed from this screen.
        btnLocation.setVisibility(View.GONE);
    }

    @Override
    protected void onPause() {
        super.onPause();
    // Saves the e-mail field each time the screen leaves the foreground. It goes into the PREF
    // file, which is separate from the USER file that SaveUserName writes.
    savePreferences();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // quitSafely lets tasks that are already due finish; a sign-in posted after this is not
        // run.
        HT.quitSafely();
        super.onDestroy();
    }

    public void Location() {
        Intent intent = new Intent(this, LocationActivity.class);
        startActivity(intent);

    }
    private void savePreferences() {
        //Shared Preference for remember username box
            SharedPreferences sharedPreferences = getSharedPreferences(PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            EmailValue = etEmail.getEditText().getText().toString();
            editor.putString(PREF, EmailValue);
            // commit writes synchronously, so the value is stored before onPause returns.
            editor.commit();


    }

    private void loadPreferences() {
        //Receive from Save Pref and Display Username in textbox.
            SharedPreferences sharedPreferences = getSharedPreferences(PREF, Context.MODE_PRIVATE);
            // Gives empty text when nothing has been saved yet.
            EmailValue = sharedPreferences.getString(PREF, "");
            etEmail.getEditText().setText(EmailValue);


    }

    public boolean IsConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, so both a missing
        // network and one that is not yet connected return false after the toast.
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            return true;
        }
        Toast.makeText(this, "No network detected ,Please check your network settings", Toast.LENGTH_LONG).show();
        return false;
    }

    public void Subscription() {
        Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.product.example/signup/"));
        startActivity(in);
    }
    public void visitSite() {
        Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("https://product.example/"));
        startActivity(in);
    }
    public void signIn() {
        // Both fields are read on the UI thread and the user name is saved before the request is
        // posted. Authentication itself runs off the main thread, and every outcome is shown
        // through runOnUiThread.
        email = etEmail.getEditText().getText().toString();
        password = etPassword.getEditText().getText().toString();
        SaveUserName(email,password);
         threadHandler.post(new Runnable() {
             @Override
             public void run() {
                 try {
                     final JSONObject response=DataClient.authenticate(email,password,context,uiHandler);
                     // A null response is reported as a network problem, and an "errorMessage" key
                     // is checked before ResultCode.
                     if (response==null){
                         runOnUiThread(new Runnable() {
                             @Override
                             public void run() {
                                 Toast.makeText(context,"Check on network connection",Toast.LENGTH_SHORT).show();
                             }
                         });
                     }else if (response.has("errorMessage")){
                         runOnUiThread(new Runnable() {
                             @Override
                             public void run() {
                                 try {
                                     Toast.makeText(context,response.getString("errorMessage"),Toast.LENGTH_LONG).show();

                                 } catch (JSONException e) {
                                     e.printStackTrace();
                                 }
                             }
                         });

                     }  else {
                         // ResultCode 0 means success and 1 means a refusal with ResultDesc text;
                         // any other code gives no feedback. A missing ResultCode throws and is
                         // only printed.
                         int error = response.getInt("ResultCode");
                         if (error == 0) {
                             // Reading access_token here makes a success response without one
                             // throw before any screen is opened.
                             response.getString("access_token");
                             runOnUiThread(new Runnable() {
                                 @Override
                                 public void run() {
                                     Intent intent=null;
                                     try {
                                         // The two listed savings servers open the dashboard
                                         // screen and any other server opens MainDesk. Both
                                         // screens receive the token, and the typed e-mail as
                                         // "phone".
                                         if (DataClient.url.equals("https://apps.vendor.example/savings/dataserver")||DataClient.url.equals("https://demo.vendor.example/savings/dataserver")){
                                              intent= new Intent(context, dashboard.class);

                                         }else {
                                              intent= new Intent(context, MainDesk.class);

                                         }
                                         intent.putExtra("accessToken",response.getString("access_token"));
                                         intent.putExtra("phone",email);

                                         startActivity(intent);
                                     } catch (JSONException e) {
                                         e.printStackTrace();
                                     }
                                 }
                             });

                         } else if (error == 1) {
                             runOnUiThread(new Runnable() {
                                 @Override
                                 public void run() {
                                     try {
                                         Toast.makeText(context,response.getString("ResultDesc"),Toast.LENGTH_SHORT).show();
                                     } catch (JSONException e) {
                                         e.printStackTrace();
                                     }
                                 }
                             });
                         }
                     }
                 } catch (JSONException e) {
                     // JSON errors on the worker thread are only printed, and the user sees no
                     // message.
                     System.out.println("JSON Error " + e.toString());
                 }
             }
         });






    }
    public void SaveUserName(String email,String password){
        // Stored under USER/username, which is the entry LoadUserName reads on the next start.
        SharedPreferences savePref=getSharedPreferences("USER",MODE_PRIVATE);
        SharedPreferences.Editor editor=savePref.edit();
        editor.putString("username",email);
        // The password is never kept; one stored by an earlier version is removed.
        editor.remove("password");
        editor.apply();
        // apply already schedules the write; commit then writes the same edits synchronously.
        editor.commit();
    }
    public void LoadUserName(TextInputLayout U,TextInputLayout P){
        SharedPreferences sharedPreferences=getSharedPreferences("USER",MODE_PRIVATE);
        String username=sharedPreferences.getString("username","");
        String password=sharedPreferences.getString("password","");
        U.getEditText().setText(username);
        P.getEditText().setText(password);
    }
    public void registerForm() {
        Intent intent = new Intent(this, FormActivity.class);
        // Opens FormActivity with the fixed view link "1:0".
        intent.putExtra("viewLink", "1:0");
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back leaves the app entirely instead of returning to an earlier screen. The task is
        // moved behind others, this activity is finished and the process is ended with
        // System.exit.
        moveTaskToBack(true);
        finish();
        System.exit(0);
    }

    /**
     * Configs.updateArray callback: after the dialog changes its link list, the adapter is told
     * the whole data set changed, so it rebinds every row.
     */
    @Override
    public void insert(LinkRecycler A) {
        A.notifyDataSetChanged();
    }

    @Override
    public void delete(LinkRecycler A) {
        A.notifyDataSetChanged();
    }

    /**
     * Reads the JSON array stored under CONFIGS/links and constructs a DataClient from the first
     * entry whose "active" is true, then stops; for [{"active":false,...},{"active":true,...}] the
     * second entry is used. With no stored list the loop runs zero times, and an entry missing a
     * key stops the scan at that entry.
     */
    public void setDefaultURL(){
        SharedPreferences sharedPreferences=context.getSharedPreferences("CONFIGS",Context.MODE_PRIVATE);
        String dataLinks=sharedPreferences.getString("links",null);
        JSONArray jDataLinks=null;
        try {
            if (dataLinks!=null){
                jDataLinks=new JSONArray(dataLinks);
            }else {
                jDataLinks=new JSONArray();
            }
            for (int i=0;i<jDataLinks.length();i++){
                JSONObject link=jDataLinks.getJSONObject(i);
                boolean isActive=link.getBoolean("active");
                if (isActive){
                    new DataClient(link.getString("link"),link.getString("name"));
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Implements loadable: shows the indicator and makes the window ignore touches until
     * finish_loading clears the flag.
     */
    @Override
    public void begin_loading() {
        circularProgressIndicator.show();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Override
    public void finish_loading() {
        circularProgressIndicator.hide();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }
}
