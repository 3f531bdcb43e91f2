/*
 * Robolectric tests for the record form, run against the test `server` inherited from `AppTest`,
 * whose table rows are read back after each save. Each test opens `FormActivity` from a view-link
 * intent and waits for the asynchronously built field views. It then fills or edits the fields
 * through their widgets, saves, and checks the toast, the stored row and any follow-up screen.
 * Other tests cover a retry after a failed save, a required list with no entries, image upload and
 * path limits in `FileTools`, and barcode scanning into a text field.
 * `saveOpensTheJumpViewWithTheNewKey` sets the static `BluetoothSetup.deviceConnected` flag and
 * resets it in a `finally` block so that later tests see it false.
 */
package com.norlavo.hcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.norlavo.hcm.Dialogs.ScannerDialog;
import com.norlavo.hcm.Utils.BluetoothSetup;
import com.norlavo.hcm.Utils.FileTools;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.android.material.textfield.TextInputLayout;
import com.norlavo.hcm.Activities.FormActivity;
import com.norlavo.hcm.Activities.FormViewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.core.CameraWrapper;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

public class FormTest extends AppTest {

    @Test
    public void newRecordIsBuiltFilledAndSaved() throws Exception {
        // The assertion confirms that this view link resolves to the form screen before the test
        // builds that activity from the intent.
        Intent intent = viewIntent("2:0:0");
        assertEquals(FormActivity.class.getName(), intent.getComponent().getClassName());
        FormActivity form = Robolectric.buildActivity(FormActivity.class, intent).setup().get();
        LinearLayout container = form.findViewById(R.id.viewContainer);
        // The fields appear after `setup()` returns, so the test waits until the container holds
        // nine children before it looks them up.
        waitFor("the fields", () -> container.getChildCount() == 9);

        // Four text inputs are expected. Indexes 0 to 2 are name, address and salary, and index 3
        // is the field that opens the barcode scanner in `scannedBarcodeFillsTheField`.
        List<TextInputLayout> texts = views(container, TextInputLayout.class);
        assertEquals(4, texts.size());
        texts.get(0).getEditText().setText("Chebet Wanjiru");
        texts.get(1).getEditText().setText("Box 12, Eldoret");
        texts.get(2).getEditText().setText("45000");
        views(container, CheckBox.class).get(0).setChecked(true);
        Spinner department = views(container, Spinner.class).get(0);
        // The spinner starts on its first entry, "Finance". Selecting position 2 is stored as "3"
        // in the `department` column.
        assertEquals("Finance", department.getSelectedItem());
        department.setSelection(2);
        // The time button still reads "Pick Time" and is never set, yet the saved row is expected
        // to hold "12:00 PM".
        assertEquals("Pick Time", plain(container, Button.class).getText().toString());
        plain(container, EditText.class).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // `DatePicker` months are zero-based, so month 5 is June and the stored date becomes
        // "05-Jun-2027".
        picker.updateDate(2027, 5, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper is idled so that the positive button's callback runs and writes the date
        // before the next step.
        shadowOf(Looper.getMainLooper()).idle();
        // The image dialog is cancelled, so the save is expected to upload no picture and to leave
        // `photo` as an empty string.
        plain(container, ImageView.class).performClick();
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();

        form.findViewById(R.id.saveButton).performClick();
        // A successful save finishes the activity, and that is the signal to wait for.
        waitFor("the save", form::isFinishing);
        assertEquals("Record saved.", ShadowToast.getTextOfLatestToast());
        assertNull("a cancelled image pick uploads nothing", server.storedPicture("picture1.jpg"));
        // The seed data holds two employees, so the new record is the third row, at index 2.
        JSONObject row = server.rows("employees").getJSONObject(2);
        assertEquals("Chebet Wanjiru", row.getString("employee_name"));
        assertEquals("Box 12, Eldoret", row.getString("address"));
        assertEquals("45000", row.getString("salary"));
        // The checked box is stored as the string "true", not as a JSON boolean.
        assertEquals("true", row.getString("active"));
        assertEquals("3", row.getString("department"));
        assertEquals("12:00 PM", row.getString("start_time"));
        assertEquals("the date is kept as picked", "05-Jun-2027", row.getString("start_date"));
        assertEquals("", row.getString("photo"));
    }

    /** The first view of exactly that class: the date's EditText, the time's Button, the image. */
    static <V extends View> V plain(View root, Class<V> type) {
        // `views` can also return subclasses of `type`, so the exact-class filter skips them.
        // `get()` throws `NoSuchElementException` when no view of exactly that class exists.
        return views(root, type).stream().filter(v -> v.getClass() == type).findFirst().get();
    }

    /**
     * Builds the form from `intent` and returns once the container holds `fields` child views, so
     * callers can look up widgets at once.
     */
    FormActivity openForm(Intent intent, int fields) {
        FormActivity form = Robolectric.buildActivity(FormActivity.class, intent).setup().get();
        LinearLayout container = form.findViewById(R.id.viewContainer);
        waitFor("the fields", () -> container.getChildCount() == fields);
        return form;
    }

    @Test
    public void editStartsFilledAndUpdatesTheRow() throws Exception {
        // The `keyfield` extra opens the existing record 1, so the fields start filled from that
        // row.
        FormActivity form = openForm(viewIntent("2:0:0", "keyfield", "1"), 9);
        TextInputLayout name = views(form.findViewById(R.id.viewContainer), TextInputLayout.class).get(0);
        assertEquals("Amina Otieno", name.getEditText().getText().toString());
        assertEquals("Sales", views(form.findViewById(R.id.viewContainer), Spinner.class).get(0).getSelectedItem());
        assertEquals("14/03/2027", plain(form.findViewById(R.id.viewContainer), EditText.class).getText().toString());
        assertEquals("8:30 AM", plain(form.findViewById(R.id.viewContainer), Button.class).getText().toString());
        name.getEditText().setText("Amina Atieno");
        form.findViewById(R.id.saveButton).performClick();
        waitFor("the save", form::isFinishing);
        assertEquals("Record updated.", ShadowToast.getTextOfLatestToast());
        assertEquals("Amina Atieno", server.rows("employees").getJSONObject(0).getString("employee_name"));
        assertEquals("the date is kept", "14-Mar-2027", server.rows("employees").getJSONObject(0).getString("start_date"));
        assertEquals("the time is kept", "8:30 AM", server.rows("employees").getJSONObject(0).getString("start_time"));
        // The table still has two rows, which shows that saving an existing key updates that row
        // rather than inserting a new one.
        assertEquals(2, server.rows("employees").length());
    }

    @Test
    public void saveOpensTheJumpViewWithTheNewKey() {
        FormActivity form = openForm(viewIntent("22:0:0"), 1);
        views(form.findViewById(R.id.viewContainer), TextInputLayout.class).get(0).getEditText().setText("Kisumu Traders");
        // A connected printer has no grid to print from a form without one.
        BluetoothSetup.deviceConnected = true;
        // `jump` is declared outside the `try` block so that it can be used after the `finally`
        // block has reset the static flag, even if the click throws.
        Intent jump;
        try {
            form.findViewById(R.id.saveButton).performClick();
            jump = nextStarted(form);
        } finally {
            BluetoothSetup.deviceConnected = false;
        }
        assertEquals(FormViewActivity.class.getName(), jump.getComponent().getClassName());
        // The jump intent carries a new view link, and the `keyfield` extra carries the key the
        // server gave the new row, "13".
        assertEquals("22:0:1", jump.getStringExtra("viewLink"));
        assertEquals("13", jump.getStringExtra("keyfield"));
    }

    @Test
    public void failedSaveCanBeTriedAgain() {
        FormActivity form = openForm(viewIntent("22:0:0"), 1);
        // With the server stopped, the save fails. The test expects a toast, a re-enabled save
        // button and an activity that stays open.
        server.stop();
        form.findViewById(R.id.saveButton).performClick();
        waitFor("the failure", () -> ShadowToast.getTextOfLatestToast() != null);
        waitFor("the save button", () -> form.findViewById(R.id.saveButton).isEnabled());
        assertFalse(form.isFinishing());
    }

    @Test
    public void refusedCameraIsNotAskedForAgain() {
        // The camera permission is denied for the whole application before the form exists, so the
        // shared `refuse` check runs with the permission already refused.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        refuse(openForm(viewIntent("22:0:0"), 1));
    }

    @Test
    public void requiredListWithoutEntriesIsRefused() {
        // This form has one field, a required list with no entries. Saving must show the named
        // refusal, keep the screen open and add no row to `asset_requests`.
        FormActivity form = openForm(viewIntent("5:0"), 1);
        form.findViewById(R.id.saveButton).performClick();
        waitFor("the refusal", () -> "Asset has no values to choose from".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(form.isFinishing());
        assertEquals(0, server.rows("asset_requests").length());
    }

    @Test
    public void galleryImageIsUploadedAndKept() throws Exception {
        FormActivity form = openForm(viewIntent("2:0:0"), 9);
        LinearLayout container = form.findViewById(R.id.viewContainer);
        views(container, TextInputLayout.class).get(0).getEditText().setText("Chebet Wanjiru");
        // Earlier started activities are cleared so that the next started one is the picker
        // launched by the dialog's positive button, which `pickPicture` then answers.
        shadowOf(form).clearNextStartedActivities();
        plain(container, ImageView.class).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pickPicture(form, Color.GREEN);

        form.findViewById(R.id.saveButton).performClick();
        waitFor("the save", form::isFinishing);
        String name = server.rows("employees").getJSONObject(2).getString("photo");
        // The uploaded file is named "picture1.jpg". That name is written into the row, stored on
        // the server and kept locally under `files/images`.
        assertEquals("picture1.jpg", name);
        assertNotNull(server.storedPicture(name));
        assertTrue(new File(form.getFilesDir(), "images/" + name).exists());
    }

    @Test
    public void imageNamesOutsideTheImagesFolderAreRefused() {
        Context context = RuntimeEnvironment.getApplication();
        FileTools fileTools = new FileTools(context);
        // The name "../outside.png" would climb out of the images folder, so no file may appear
        // directly in `filesDir`.
        fileTools.saveImage(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), Bitmap.CompressFormat.PNG, "../outside.png");
        assertFalse(new File(context.getFilesDir(), "outside.png").exists());
        // "../images2/x.png" starts like the images folder but lies beside it, so it must not
        // count as an existing image.
        assertFalse(fileTools.imageExists("../images2/x.png"));
        assertNull(fileTools.loadImage(""));
    }

    @Test
    public void scannedBarcodeFillsTheField() {
        FormActivity form = openForm(viewIntent("2:0:0"), 9);
        TextInputLayout badge = views(form.findViewById(R.id.viewContainer), TextInputLayout.class).get(3);
        // Clicking the fourth text field opens a `ScannerDialog`. The test feeds it a result
        // directly instead of decoding from a camera.
        badge.getEditText().performClick();
        ScannerDialog scanner = (ScannerDialog) ShadowDialog.getLatestDialog();
        scanner.handleResult(new Result("6001234500011", null, null, BarcodeFormat.EAN_13));
        assertEquals("6001234500011", badge.getEditText().getText().toString());
        assertFalse(scanner.isShowing());

        badge.getEditText().performClick();
        ScannerDialog cancelled = (ScannerDialog) ShadowDialog.getLatestDialog();
        // A second scanner is opened and cancelled after its camera opens. The test then checks
        // that the camera was released.
        ZXingScannerView view = views(cancelled.getWindow().getDecorView(), ZXingScannerView.class).get(0);
        waitFor("the camera", () -> camera(view) != null);
        Camera camera = camera(view);
        cancelled.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("a cancelled scanner lets the camera go", shadowOf(camera).isReleased());
    }

    /**
     * Reads the scanner's camera through the private `mCameraWrapper` field of
     * `BarcodeScannerView`. It returns null while no wrapper is set and rethrows reflection
     * failures as `RuntimeException`.
     */
    static Camera camera(ZXingScannerView view) {
        try {
            Field wrapper = BarcodeScannerView.class.getDeclaredField("mCameraWrapper");
            wrapper.setAccessible(true);
            return wrapper.get(view) == null ? null : ((CameraWrapper) wrapper.get(view)).mCamera;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
