/*
 * Host callbacks that let a form field report its name and store a bitmap.
 */
package com.norlavo.hcm.Interfaces;

import android.graphics.Bitmap;

public interface FormFieldInterface {
    void getIdentifier(String fieldName);
    String getSavedImageFileName(Bitmap bitmap);
}
