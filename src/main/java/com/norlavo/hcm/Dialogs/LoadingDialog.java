/*
 * Shows a non-cancelable progress dialog titled Loading over a transparent window background,
 * shown and dismissed around background work.
 */
package com.norlavo.hcm.Dialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.norlavo.hcm.R;

public class LoadingDialog extends AlertDialog{

    public LoadingDialog(@NonNull Context context) {
        super(context);
        this.setCancelable(false);
        this.setTitle("Loading");
        this.setView(getLayoutInflater().inflate(R.layout.progress_bar,null));
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
