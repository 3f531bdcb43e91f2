package com.norlavo.hcm.Activities;

import android.os.Bundle;

/**
 * Savings home that LoginActivity opens for the savings servers: the member's accounts of 25:0,
 * shown as CustomAccounts does but in the adapter's dashboard mode.
 */
public class dashboard extends CustomAccounts {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("Savings");
        getSupportActionBar().setSubtitle(getIntent().getStringExtra("phone"));
    }
}
