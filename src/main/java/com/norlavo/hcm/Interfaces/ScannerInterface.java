/*
 * Callback that receives the text read by a scan.
 */
package com.norlavo.hcm.Interfaces;

public interface ScannerInterface {
    void getScanResult(String result);
}
