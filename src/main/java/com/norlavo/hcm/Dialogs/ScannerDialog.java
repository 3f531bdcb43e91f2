/*
 * Shows a live ZXing camera view in a dialog and reports the first decoded text to a
 * ScannerInterface listener. The camera starts in the constructor, so creating the dialog turns it
 * on; onStop and handleResult both stop it. The one-argument constructor requires the context
 * itself to implement ScannerInterface.
 */
package com.norlavo.hcm.Dialogs;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.norlavo.hcm.Interfaces.ScannerInterface;
import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScannerDialog extends AlertDialog implements ZXingScannerView.ResultHandler{
    Context context;
    ZXingScannerView scanner;
    ScannerInterface scannerInterface;
    String scannedCode;

    public ScannerDialog(@NonNull Context context) {
        super(context);
        this.context = context;
        scannerInterface = (ScannerInterface) context;
        scanner = new ZXingScannerView(context);
        scanner.setResultHandler(this);
        scanner.startCamera();
        this.setView(scanner);
        this.setTitle("Scanner");
    }
    public ScannerDialog(@NonNull Context context, ScannerInterface scannerInterface) {
        super(context);
        this.context = context;
        this.scannerInterface = scannerInterface;
        scanner = new ZXingScannerView(context);
        scanner.setResultHandler(this);
        scanner.startCamera();
        this.setView(scanner);
        this.setTitle("Scanner");

    }

    /**
     * The camera is let go however the dialog closes, scanned, cancelled or dismissed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        scanner.stopCamera();
    }

    @Override
    public void handleResult(Result result) {
        // The camera is stopped and the dialog closed before the text is passed on, so the
        // listener runs with the scanner already shut.
        scanner.stopCamera();
        this.dismiss();
        scannedCode = result.getText();
        scannerInterface.getScanResult(scannedCode);
    }
}
