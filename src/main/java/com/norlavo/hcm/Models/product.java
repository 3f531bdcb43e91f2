package com.norlavo.hcm.Models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norlavo.hcm.R;
import com.norlavo.hcm.Utils.FileTools;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * One item row of the 257:0 read, priced for a sale (sales_price) or a purchase (purchase_price).
 * total is kept at price x quantity. The picture and the context are not serialized.
 */
public class product implements Serializable {
    public int id;
    public String name;
    public double price;
    public double stock;
    public boolean for_stock;
    public String barcode;
    public transient Bitmap image;
    public double quantity;
    public double total;
    public int cursorPosition;
    transient Context context;

    public product(Context context, JSONObject row, boolean sale) {
        this.context = context;
        id = Integer.parseInt(row.optString("item_id"));
        name = row.optString("item_name");
        price = number(row.optString(sale ? "sales_price" : "purchase_price"));
        stock = number(row.optString("current_stock"));
        for_stock = row.optString("for_stock").equals("t");
        barcode = row.optString("bar_code");
        quantity = 0;
        total = 0;
        String picture = row.optString("item_picture");
        if (!picture.isEmpty()) {
            image = new FileTools(context).loadImage(picture);
        }
        if (image == null) {
            image = BitmapFactory.decodeResource(context.getResources(), R.drawable.box);
        }
    }

    /**
     * Server numbers may carry thousands separators, e.g. "1,250.00"; an empty or null value, or
     * any other that is not a number, is 0.
     */
    public static double number(String value) {
        try {
            return Double.parseDouble(value.replace(",", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void updateQuantity(double quantity) {
        this.quantity = quantity;
        calculateTotal();
    }

    public void calculateTotal() {
        total = price * quantity;
    }

    /**
     * The line row sent with grid_update.
     */
    public JSONObject toJson() {
        JSONObject line = new JSONObject();
        try {
            line.put("item_id", id);
            line.put("quantity", quantity);
            line.put("item_price", price);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return line;
    }

    /**
     * The receipt row that BluetoothSetup.bluetoothPrint reads.
     */
    public JSONObject toPrintJson() {
        JSONObject line = new JSONObject();
        try {
            line.put("item_name", name);
            line.put("item_id", id);
            line.put("quantity", quantity);
            line.put("item_price", price);
            line.put("total_amount", total);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return line;
    }
}
