/*
 * Builds one input widget from a JSON field description, adds it to a given layout, and later
 * reads its value back as text for submission. The integer "type" picks the widget: a text, number
 * or scan box inside a TextInputLayout, a checkbox, a date box, a time button, a drop-down list,
 * or an image picker. The context must be both the form activity and its field callback, because
 * the constructor casts it to both. A picked image reaches the field through setImageView after
 * the activity gets the camera or gallery result, and getValue uploads it. A list field can push
 * the chosen item's price into another field linked with setLinkedField.
 */
package com.norlavo.hcm.Models;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.norlavo.hcm.Activities.FormActivity;
import com.norlavo.hcm.Adapters.TransactionItemAdapter;
import com.norlavo.hcm.Dialogs.ScannerDialog;
import com.norlavo.hcm.Interfaces.FormFieldInterface;
import com.norlavo.hcm.Interfaces.ScannerInterface;
import com.norlavo.hcm.R;
import com.norlavo.hcm.Utils.DataClient;
import com.norlavo.hcm.Utils.FileTools;
import com.norlavo.hcm.Utils.MinorUtilities;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the scanner callback: the scan dialog opened for type 22 receives this object and
 * hands its text to getScanResult.
 */
public class FormField implements ScannerInterface {
    Context context;
    Resources resources;
    MinorUtilities minorUtilities;
    FormFieldInterface formFieldInterface;
    FormActivity formActivity;
    FileTools fileTools;
    ArrayList<String> permissions;
    private ZXingScannerView scanner;
    boolean permissionGranted = false;
    /**
     * Field type from the JSON "type". Both the constructor and getValue switch on it, so a widget
     * built under one code is read back under the same code.
     */
    int typeId;
    String title;
    /**
     * Scratch id and label of the last list entry read by makeComboBox.
     */
    String jsonKey;
    String spinnerItem;
    TextInputEditText tEditText;
    EditText editText;
    TextView textView;
    AutoCompleteTextView autoCompleteTextView;
    CheckBox checkBox;
    Button button;
    Spinner spinner;
    DatePicker datePicker;
    TimePickerDialog timePicker;
    TextInputLayout tTextView;
    ImageView imageView;
    /**
     * Date the picker currently holds. It starts from today or the parsed default and is updated
     * on each pick, so the dialog reopens on the last choice.
     */
    Calendar myCalendar;
    String dateFormat = "dd/MM/yyyy";
    /**
     * Day/month/year with two-digit day and month, used for the shown and returned date. The fixed
     * US locale keeps the digits independent of the device language.
     */
    SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
    DatePickerDialog.OnDateSetListener date;
    /**
     * Parallel lists filled by makeComboBox: index i holds the id and the shown label of the same
     * entry, so a spinner position maps straight to its id. They stay null unless a list field was
     * built.
     */
    List<String> arrayKeys = null;
    List<String> arrayValues = null;
    String fieldName;
    /**
     * Field whose text box receives the price of the item chosen in this list field; null when
     * none is linked.
     */
    FormField linkedField;
    View.OnClickListener scanClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.e("FORMFIELD", "Bar code clicked");
            // Passes formField rather than this, because this refers to the listener here. The
            // field is read only at click time, after every initializer has run.
            new ScannerDialog(context, formField).show();
        }
    };
    View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reports this field's name to the host before either picker starts. A picture that
            // comes back through setImageView is uploaded by getValue.
            formFieldInterface.getIdentifier(fieldName);

            MaterialAlertDialogBuilder mb = new MaterialAlertDialogBuilder(FormField.this.context);

            mb.setTitle("Get Image");
            mb.setMessage("How would you like to get your image?");
            mb.setNegativeButton("CAMERA",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    Intent cameraI=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    try {
                        // The request code (3 here, 2 for the gallery) comes back with the result,
                        // so the activity can tell the two pickers apart.
                        formActivity.startActivityForResult(cameraI, 3);
                    } catch (ActivityNotFoundException ae) {

                    }


                }
            });


            // Activating Gallery
            mb.setPositiveButton("GALLERY",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    gallery.setType("image/*");
                    formActivity.startActivityForResult(gallery, 2);
                }
            });

            mb.create().show();
        }
    };

    /**
     * Starting value taken from "default" and overridden by "data" when both exist. For list
     * fields, makeComboBox replaces a matching id with that entry's label.
     */
    String defaultValue = null;
    /**
     * Self reference for the anonymous listeners, where this means the listener.
     */
    FormField formField = this;
    boolean defaultImage = true;
    /**
     * Set by setImageView. It tells getValue to upload the shown bitmap instead of reusing the
     * stored file name.
     */
    boolean newImage = false;
    /**
     * Raw "data" text that makeCalendar tries to parse as a date in dd-MMM-yyyy form.
     */
    String dateDefault;
    /**
     * AM or PM of the last picked time; empty until a time is chosen.
     */
    String format = "";


    public FormField(JSONObject field, ViewGroup group, Context c) {
        context = c;
        minorUtilities = new MinorUtilities(context);
        // Both casts throw ClassCastException unless the context is a FormActivity that also
        // implements FormFieldInterface.
        formFieldInterface = (FormFieldInterface) context;
        formActivity = (FormActivity) context;
        resources = context.getResources();
        dateDefault = null;
        fileTools = new FileTools(context);
        try {
            fieldName = field.getString("name");
            typeId = field.getInt("type");
            title = "";
            // The label comes from "title", falls back to "tab", and is otherwise empty.
            if (field.has("title"))
                title = field.getString("title");
            else if (field.has("tab"))
                title = field.getString("tab");
            if (field.has("default"))
                defaultValue = field.getString("default");
            // "data" is read after "default", so it wins when both are present; it also seeds the
            // date default.
            if (field.has("data")) {
                defaultValue = field.getString("data");
                dateDefault = field.getString("data");
            }

            // Plain label shown above the date, time, list and image widgets. The boxed text types
            // show the title as the layout's hint instead.
            textView = new TextView(context);

            tTextView = new TextInputLayout(context);
            tTextView.setHint(title);

            tTextView.setBoxBackgroundColor(resources.getColor(R.color.white));
            tTextView.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
            tTextView.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tTextView.setLayoutParams(layoutParams);
            
            
            textView.setText(title);
            textView.setTextColor(resources.getColor(R.color.colorPrimary));

            //assign widget based on typeId

            switch (typeId) {
                case 0: //text
                    tEditText = new TextInputEditText(tTextView.getContext());
                    tEditText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    tTextView.addView(tEditText);
                    if (defaultValue != null && !defaultValue.isEmpty()) {
                        tEditText.setText(defaultValue);
                    }
                    group.addView(tTextView);
                    break;
                case 1:
                    textView.setPadding(10, 10, 10, 10);
                    editText = new EditText(new ContextThemeWrapper(context, R.style.ButtonStyle));
                    editText.setMinWidth(500);
                    editText.setMaxWidth(700);
                    editText.setMaxLines(10);

                    tEditText = new TextInputEditText(tTextView.getContext());
                    tEditText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    tTextView.addView(tEditText);
                    if (defaultValue != null && !defaultValue.isEmpty()) {
                        tEditText.setText(defaultValue);
                        editText.setText(defaultValue);
                    }
                    group.addView(tTextView);

                    break;

                // Only "Yes" or "true" checks the box. Any other default, including "No" and
                // "false", leaves it unchecked.
                case 2:
                    checkBox = new CheckBox(context);
                    checkBox.setText(title);
                    group.addView(checkBox);
                    if (defaultValue != null && !defaultValue.isEmpty()) {
                        if (defaultValue.equals("Yes") || defaultValue.equals("true")) {
                            checkBox.setChecked(true);
                        }
                        if (defaultValue.equals("No") || defaultValue.equals("false")) {
                            checkBox.setChecked(false);
                        }
                    }
                    break;
                // makeCalendar configures editText, so editText must be created before the call.
                case 4:
                    editText = new EditText(context);
                    editText.setMinWidth(500);
                    editText.setMaxWidth(700);

                    makeCalendar(context);
                    group.addView(textView);
                    group.addView(editText);
                    break;
                // makeTimePicker must run before any click shows timePicker. The button's text
                // doubles as the stored time.
                case 6:
                    textView = new TextView(context);
                    textView.setText(title);
                    makeTimePicker(context);
                    group.addView(textView);


                    button = new Button(context);
                    button.setText(defaultValue != null && !defaultValue.isEmpty() ? defaultValue : "Pick Time");
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            timePicker.show();
                        }
                    });
                    group.addView(button);
                    break;
                // Offers a decimal number keyboard, but getValue still returns the raw text.
                case 9:
                    tEditText = new TextInputEditText(tTextView.getContext());
                    tEditText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    tTextView.addView(tEditText);
                    if (defaultValue != null && !defaultValue.isEmpty()) {
                        tEditText.setText(defaultValue);
                    }
                    tEditText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
                    group.addView(tTextView);
                    break;
                // Types 10 and 11 build and read the same drop-down list.
                case 10:

                case 11:
                    makeComboBox(context, field);
                    group.addView(textView);
                    group.addView(spinner);
                    break;

                // Shows the saved image whose file name is the default value. Without one, the
                // placeholder drawable depends on the configured server address.
                case 18:
                    group.addView(textView);
                    imageView = new ImageView(context);

                    imageView.setLayoutParams(new LinearLayout.LayoutParams(minorUtilities.inDP(200), minorUtilities.inDP(200)));

                    if (defaultValue != null && !defaultValue.isEmpty()) {
                        imageView.setImageBitmap(fileTools.loadImage(defaultValue));
                        Log.e("Image", "edit\t" + defaultValue.length());
                        defaultImage = false;
                    } else {
                        if(DataClient.url.equals("https://apps.example/savings/dataserver")){
                            imageView.setImageBitmap(BitmapFactory.decodeResource(resources, R.drawable.proof));
                        }else {
                            imageView.setImageBitmap(BitmapFactory.decodeResource(resources, R.drawable.box));
                        }

                    }
                    imageView.setOnClickListener(imageClickListener);
                    group.addView(imageView);
                    break;
                // The box is not focusable, so a tap opens the scanner instead of the keyboard,
                // and the text arrives through getScanResult.
                case 22:
                    tEditText = new TextInputEditText(tTextView.getContext());
                    tTextView.setClickable(true);
                    tEditText.setClickable(true);

                    tEditText.setFocusable(false);
                    tTextView.setOnClickListener(scanClickListener);
                    tEditText.setOnClickListener(scanClickListener);
                    tEditText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    tTextView.addView(tEditText);
                    if (defaultValue != null && !defaultValue.isEmpty()) {
                        tEditText.setText(defaultValue);

                    }

                    group.addView(tTextView);
                    break;
            }

        } catch (JSONException e) {
            // A missing "name", "type" or other required key is only logged, which can leave the
            // field without a widget.
            Log.e("JSONError", e.toString());
        }
    }

    /**
     * Returns the widget's current content as text, or null for a type that has no branch here.
     * The boxed text types are read through the layout's edit text.
     */
    public String getValue() {
        String value = null;
        switch (typeId) {
            case 0: //text
                value = tTextView.getEditText().getText().toString();
                break;
            case 1:
                value = tTextView.getEditText().getText().toString();
                break;
            case 2:   //CHECKBOX
                if (checkBox.isChecked())
                    value = "true";
                else
                    value = "false";
                break;
            case 4:  //DATE
                value = editText.getText().toString();
                break;
            case 6:
                // An untouched time button still reads "Pick Time", so noon is returned.
                if (button.getText().toString().equals("Pick Time")) {
                    value = "12:00 PM";
                } else {
                    value = button.getText().toString();
                }
                System.out.println("\nSpinTime value\n" + value);
                break;
            case 9:  //Number
                value = tTextView.getEditText().getText().toString();

                break;
            case 10:
            case 11:
                // Returns the id at the spinner's position, not the shown label.
                value = arrayKeys.get(spinner.getSelectedItemPosition());
                break;
            case 18:
                // The shown code sets this view only through setImageBitmap, so its drawable is
                // read as a BitmapDrawable.
                Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                if (newImage) {
                    // A newly picked picture is uploaded, and the name the server returns becomes
                    // the value. The bitmap is then cached locally under that name.
                    value = DataClient.sendImage(context, bitmap, Bitmap.CompressFormat.JPEG);
                    // A failed upload returns no name, and nothing is cached.
                    if (value != null) {
                        fileTools.saveImage(bitmap, Bitmap.CompressFormat.JPEG, value);
                    }
                } else {
                    // An unchanged image keeps its old file name, and the shown bitmap is written
                    // to the cache first if that file is missing. With no image at all, the value
                    // is an empty string.
                    if (defaultValue != null && !defaultValue.isEmpty()) {
                        if (!fileTools.imageExists(defaultValue)) {
                            fileTools.saveImage(bitmap, Bitmap.CompressFormat.JPEG, defaultValue);
                        }

                        value = defaultValue;
                    } else {
                        value = "";
                    }

                }
                break;
            case 22:
                value = tTextView.getEditText().getText().toString();
                break;

        }
        return value;
    }

    /**
     * Receives a captured or picked picture and marks it new, so the next getValue uploads it.
     * Only type 18 creates imageView.
     */
    public void setImageView(Bitmap image) {
        newImage = true;
        imageView.setImageBitmap(image);
    }

    /**
     * Shows today's date unless the "data" default parses as day, short month name and year, which
     * is then shown again as dd/MM/yyyy. The parse uses the device locale for month names. A
     * default that fails to parse only prints a trace, and today's date stays.
     */
    public void makeCalendar(Context c) {
        myCalendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
        SimpleDateFormat displayFormat = new SimpleDateFormat("dd/MM/yyyy");
        Date parsedDate;

        long currentTimeMillis = System.currentTimeMillis();
        String currentDate = sdf.format(currentTimeMillis);

        editText.setText(currentDate);
        Drawable drawable = c.getResources().getDrawable(R.drawable.ic_date_range_black_24dp);
        editText.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        // Not focusable, so a tap opens the date dialog instead of the keyboard.
        editText.setFocusable(false);


        if (dateDefault != null && !dateDefault.isEmpty()) {
            try {
                parsedDate = dateFormat.parse(dateDefault);
                long mill = parsedDate.getTime();
                myCalendar.setTimeInMillis(mill);
                String curDate = displayFormat.format(parsedDate);
                editText.setText(curDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }


        date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                // monthOfYear is zero-based like Calendar.MONTH, so it is stored without
                // adjustment.
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                String dateString = sdf.format(myCalendar.getTime());
                editText.setText(dateString);

            }

        };

        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on myCalendar, meaning the last picked date or the parsed
                // default.
                new DatePickerDialog(context, date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

    }

    /**
     * Returns the AM/PM marker of the last picked time, or an empty string before any pick.
     */
    public String getFormat() {
        return format;
    }

    /**
     * The dialog starts at the current time on a 24-hour clock. Its listener turns the pick into
     * 12-hour text on the button.
     */
    public void makeTimePicker(Context c) {
        Calendar mcurrentTime = Calendar.getInstance();
        int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
        int minute = mcurrentTime.get(Calendar.MINUTE);

        timePicker = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                Log.e("Selected Time original ", selectedHour + ":" + selectedMinute + " " + format);

                // Hour 0 becomes 12 AM, 12 stays 12 PM, 13 to 23 lose 12 and become PM, and 1 to
                // 11 are AM; for example, 15 becomes 3 PM.
                if (selectedHour == 0) {
                    selectedHour += 12;
                    format = "AM";
                } else if (selectedHour == 12) {
                    format = "PM";
                } else if (selectedHour > 12) {
                    selectedHour -= 12;
                    format = "PM";
                } else {
                    format = "AM";
                }

                String minutes = selectedMinute < 10 ? "0" + selectedMinute : Integer.toString(selectedMinute);
                String hours = selectedHour < 10 ? "0" + selectedHour : Integer.toString(selectedHour);

                Log.e("Selected Time", "" + hours + ":" + minutes+" "+format);

                // The hour is written without padding while the minutes keep a leading zero, so 9
                // and 5 give "9:05 AM".
                button.setText("" + selectedHour + ":" + minutes + " " + format);

            }

        }, hour, minute, true);//Yes 24 hour time


    }

    /**
     * Reads the "list" array text and the names of the id and label keys from "list_id" and
     * "list_value", then fills arrayKeys and arrayValues in array order. If any entry lacks one of
     * those keys, the exception is only logged, and the spinner is never created.
     */
    public void makeComboBox(Context c, JSONObject field) {
        try {
            arrayKeys = new ArrayList<>();
            arrayValues = new ArrayList<>();

            String data = field.getString("list");
            String listId = field.getString("list_id");
            String listValue = field.getString("list_value");

            JSONArray jsonArray = new JSONArray(data);
            boolean hasStock = false;
            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject object = jsonArray.getJSONObject(i);
                // A single entry with "current_stock" switches the spinner to the item adapter
                // built over the raw JSON entries.
                if (object.has("current_stock")) hasStock = true;
                jsonKey = object.getString(listId);
                spinnerItem = object.getString(listValue);
                arrayKeys.add(jsonKey);
                arrayValues.add(spinnerItem);
                // The matching id is swapped for its label, so the position can be looked up by
                // label further down.
                if (defaultValue != null && !defaultValue.isEmpty() && jsonKey.equals(defaultValue)) {
                    defaultValue = spinnerItem;
                }

            }


            spinner = new Spinner(c);
            Drawable ripple = c.getResources().getDrawable(R.drawable.normal_ripple);
            spinner.setBackground(ripple);
            // Instantiating a Transaction Item Adapter
            TransactionItemAdapter itemAdapter = new TransactionItemAdapter(c, jsonArray);
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(c, R.layout.support_simple_spinner_dropdown_item, arrayValues);

            if(hasStock)
                spinner.setAdapter(itemAdapter);
            else
                spinner.setAdapter(arrayAdapter);

            if (defaultValue != null && !defaultValue.isEmpty()) {
                // The position is looked up in the label list, which follows the JSON array order.
                // With duplicate labels, the first one wins, and an unmatched label gives -1.
                int index = arrayAdapter.getPosition(defaultValue);
                spinner.setSelection(index);
            }

            // On each selection, finds the entry whose "item_id" equals the chosen id and copies
            // its "sales_price", or else its "purchase_price", into the linked field. Entries
            // without "item_id" never match.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String selectedKey = arrayKeys.get(spinner.getSelectedItemPosition());
                    String price;
                    try {
                        // Parses the list text again on each selection rather than keeping the
                        // array.
                        JSONArray allItems = new JSONArray(field.getString("list"));
                        for (int i = 0; i < allItems.length(); i++) {
                            JSONObject currObject = allItems.getJSONObject(i);
                            if (currObject.has("item_id") && currObject.getString("item_id").equals(selectedKey)) {
                                if (currObject.has("sales_price")) {
                                    price = currObject.getString("sales_price");
                                    setText(price);
                                } else if (currObject.has("purchase_price")) {
                                    price = currObject.getString("purchase_price");
                                    setText(price);
                                }

                                break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

        } catch (JSONException e) {
            Log.e("JSONError", e.toString());
        }
    }

    /**
     * Writes into the linked field's text box; does nothing when no field is linked. The linked
     * field must be a type that built tEditText.
     */
    public void setText(String data) {
        if (linkedField != null)
            linkedField.tEditText.setText(data);
    }

    /**
     * Only the text, number and scan types create tEditText.
     */
    public void setData(String data) {
        tEditText.setText(data);
    }

    public void setLinkedField(FormField f) {
        linkedField = f;
    }

    @Override
    public void getScanResult(String result) {
        tEditText.setText(result);
    }
    /**
     * Returns "title", falling back to "tab", or an empty string.
     */
    public String getTitle(){
        return title;
    }

}
