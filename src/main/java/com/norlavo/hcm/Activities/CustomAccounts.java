/*
 * Shows a list of accounts. On creation it reads the access token from the launching intent,
 * fetches account data on a background HandlerThread and then, on the main thread, attaches a
 * linear list backed by an AccountsAdapter over the returned data array.
 */
package com.norlavo.hcm.Activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norlavo.hcm.Adapters.AccountsAdapter;
import com.norlavo.hcm.R;
import com.norlavo.hcm.Utils.DataClient;

import org.json.JSONArray;
import org.json.JSONException;

public class CustomAccounts extends AppCompatActivity {

    Context context;
    Toolbar toolbar;
    JSONArray JA;
    RecyclerView rv;
    RecyclerView.LayoutManager LM;
    String token;
    HandlerThread HT = new HandlerThread("C Account thread");
    Handler threadHandler;
    Handler uiHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_accounts);

        context = this;
        HT.start();
        // Must follow HT.start(), since getLooper needs a running thread.
        threadHandler = new Handler(HT.getLooper());
        uiHandler = new Handler();
        Bundle b = getIntent().getExtras();
        if (b != null) token = b.getString("accessToken");


        toolbar = findViewById(R.id.ToolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Accounts");

        rv = findViewById(R.id.accountsRV);
        LM = new LinearLayoutManager(this);

        threadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Reset first, so a failed read leaves null for the adapter.
                JA = null;
                try {
                    // If the response has no "data" array, the JSONException is caught and JA
                    // stays null.
                    JA = DataClient.makeSecuredRequest(context, token, "25:0", "read", "{}", uiHandler).getJSONArray("data");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The layout manager and adapter are set on the main thread, only after the fetch
                // has completed.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rv.setLayoutManager(LM);
                        rv.setAdapter(new AccountsAdapter(context, JA, context instanceof dashboard));
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops the background thread; tasks already queued still run.
        HT.quitSafely();
        super.onDestroy();
    }
}
