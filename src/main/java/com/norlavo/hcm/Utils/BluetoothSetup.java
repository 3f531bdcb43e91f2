/*
 * Drives a Bluetooth receipt printer through static shared state. BTSetup stores the adapter and
 * the BluetoothTools callback and registers receiver, which passes named devices found during
 * discovery to the callback and tells it when discovery ends. setPrintDevice records the chosen
 * device and raises deviceFound, which bluetoothConnectToDevice requires before it opens an RFCOMM
 * socket on connectHandler's thread and keeps its streams in BOS and BIS. bluetoothPrint then
 * writes an aligned receipt to BOS on printHandler's thread, while toasts go through uiHandler.
 * long_name carries wrapped item-name lines from spacer to the print loop.
 */
package com.norlavo.hcm.Utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.norlavo.hcm.Interfaces.BluetoothTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothSetup {
    /**
     * Set by BTSetup and read by getPairedDevices and the connect task, so BTSetup must run before
     * either; it is null on hardware without Bluetooth.
     */
    public static BluetoothAdapter bluetoothAdapter;

    /**
     * Rebuilt by getPairedDevices as one tab-separated name and address line per bonded device,
     * and left empty when none are bonded.
     */
    static String paired;
    static String newDevices;

    /**
     * setPrintDevice raises both flags. deviceFound gates bluetoothConnectToDevice, and
     * deviceConnected is then set or cleared by the outcome of the socket connect.
     */
    public static BluetoothDevice printDevice;
    public static BluetoothSocket BTSocket;
    public static boolean deviceConnected = false;
    public static boolean deviceFound = false;

    /**
     * One receiver is shared by all callers, so each BTSetup call replaces the callback it reports
     * to.
     */
    static BluetoothTools bluetoothTools;
    private static UUID uuid;
    /**
     * Filled only by a successful connect, and every print write goes here, so printing needs a
     * connection made first.
     */
    static OutputStream BOS;
    /**
     * Lines that spacer wrapped an item name into: entry 0 goes in the name column, and each later
     * entry is printed on its own line under the item.
     */
    private static ArrayList<String> long_name;
    static InputStream BIS;

    /**
     * Must run before discovery starts, since receiver reads bluetoothTools and the other methods
     * read bluetoothAdapter.
     */
    public static void BTSetup(Context context, BluetoothTools bluetoothTools) {
        BluetoothSetup.bluetoothTools = bluetoothTools;

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Register the BroadcastReceiver
        IntentFilter filter = new IntentFilter();
        // Only these three actions reach receiver; each is handled by its own check in onReceive.
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(receiver, filter);
    }



    // Receives discovery events: devices found, discovery started and finished.
    public static final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e("device","Search Started");
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);


                Log.e("device",device.getName()+" Found.");
                // Devices whose name is null are not passed on, so the callback only sees named
                // devices; a NullPointerException raised there is logged rather than ending
                // onReceive.
                if (device != null) {
                    try {
                        if(device.getName() != null) {
                            bluetoothTools.deviceFound(device);
                            Log.e("device",device.getName()+" Found.");
                        }
                    } catch (NullPointerException e) {
                        Log.e("Bluetooth Device", "Null device.");
                    }

                }
            }

            // An intent carries a single action, so at most one of the three checks matches even
            // though they are separate ifs.
            if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)){
                Toast.makeText(context,"Searching", Toast.LENGTH_LONG).show();
                Log.e("printer","searching");
            }
            if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
                // The callback is told that discovery ended whether or not any device was
                // reported.
                bluetoothTools.finishLoading();
                Toast.makeText(context,"Done Searching", Toast.LENGTH_LONG).show();
                Log.e("printer","Done searching");
            }
        }
    };

    /**
     * Marks the device as found and connected before any socket exists; only
     * bluetoothConnectToDevice opens the streams that printing uses.
     */
    public static void setPrintDevice(BluetoothDevice printDevice) {
        BluetoothSetup.printDevice = printDevice;
        deviceConnected = true;
        deviceFound = true;
    }

    /**
     * The bonded set is read on the handler's thread, so paired holds the new text only after the
     * posted task has run.
     */
    public static void getPairedDevices(Handler handler){
       handler.post(new Runnable() {
           @Override
           public void run() {
               Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
               paired = "";
               // If there are paired devices
               if (pairedDevices.size() > 0) {
                   // Loop through paired devices
                   for (BluetoothDevice device : pairedDevices) {
                       // Append the name and address to the paired devices text
                       String deviceName = device.getName();
                       String deviceMACAddress = device.getAddress();
                       paired += "\t" + deviceName + "\t" + deviceMACAddress+"\n";
                   }
               }
           }
       });
    }



    /**
     * Without a chosen device, only a toast is shown. Otherwise the blocking connect runs on
     * connectHandler's thread, and its outcome is reported as a toast through uiHandler.
     */
    public static void bluetoothConnectToDevice(final Context context, final Handler uiHandler, final Handler connectHandler){
        if(deviceFound) {
            // The same fixed service UUID is used for every device.
            uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

            connectHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A socket from an earlier connection or a failed try is let go first.
                        if (BTSocket != null) {
                            BTSocket.close();
                        }
                        BTSocket = printDevice.createRfcommSocketToServiceRecord(uuid);
                        // Discovery is cancelled before connecting because an ongoing scan slows
                        // the connection attempt.
                        bluetoothAdapter.cancelDiscovery();

                        // Blocks until the link is up or throws IOException into the catch below;
                        // the streams are taken only after it succeeds.
                        BTSocket.connect();
                        BOS = BTSocket.getOutputStream();
                        BIS = BTSocket.getInputStream();
                        deviceConnected = true;


                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, printDevice.getName() + " is connected.", Toast.LENGTH_LONG).show();

                            }
                        });
                    } catch (IOException e) {
                        // BOS and BIS are left as they were; the flag is cleared and the socket of
                        // the failed try is let go.
                        deviceConnected = false;
                        try {
                            if (BTSocket != null) {
                                BTSocket.close();
                            }
                        } catch (IOException closeError) {
                            Log.e("Bluetooth", "Could not close the socket");
                        }
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "Couldn't connect to device", Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                }
            });
        } else {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "Sorry you can't connect since we cannot find the printer", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Does nothing when data is null or empty. Each item needs total_amount, item_price, quantity
     * and item_name or item_id. An item missing one is ended by the JSONException catch, but bytes
     * already written for it stay on paper, and its amount may already be in the sum.
     */
    public static void bluetoothPrint(JSONArray data, Handler handler, Handler printHandler){

        // Reset so that entry 0 refers to the first line of this receipt's first wrapped name.
        long_name = new ArrayList<>();

        if(data != null && data.length() > 0)
            printHandler.post(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        byte[] a = new byte[]{0x1B,0x61,0x00}; // Left Align
                        byte[] b = new byte[]{0x1B,0x61,0x01}; // Center Align
                        byte[] c = new byte[]{0x1B,0x61,0x02}; // Right Align
                        // Running total of every item's total_amount, printed at the end.
                        Double sum = 0.0;
                        String message =  ""+
                                "   **** Baraza POS****       \n"+
                                "--------------------------------\n"+
                                "Name/qty          Rate      Amt\n"+
                                "--------------------------------\n"+
                                "";

                        byte[] buffer = message.getBytes();
                        BOS.write(buffer, 0, buffer.length);
                        BOS.flush();

                        for (int i = 0; i <data.length() ; i++) {
                            try {
                                JSONObject temp = data.getJSONObject(i);

                                // Thousands separators are removed before parsing, so "5,000" adds
                                // 5000.0 to the sum.
                                String tempAmount = temp.getString("total_amount").replaceAll(",","");

                                sum += Double.parseDouble(tempAmount);

                                // The name column is 15 wide and padded on the right. A longer
                                // name is wrapped, and only its first line goes here: "Leather
                                // Travel Bag" prints "Leather Travel " and leaves "Bag" for the
                                // loop below.
                                String compactDescription = spacer((temp.has("item_name")? temp.getString("item_name") : temp.getString("item_id")),15);
                                BOS.write(a);
                                buffer = compactDescription.getBytes();
                                BOS.write(buffer, 0, buffer.length);
                                BOS.flush();

                                // Rate and amount are padded on the left to 7 and 9 characters, so
                                // "5,000" prints as "  5,000" in the rate column; longer values
                                // are not cut.
                                BOS.write(b);
                                buffer = spacer(7,temp.getString("item_price")).getBytes();
                                BOS.write(buffer, 0, buffer.length);
                                BOS.flush();

                                BOS.write(c);
                                buffer = (spacer(9,temp.getString("total_amount"))+"\n").getBytes();
                                BOS.write(buffer, 0, buffer.length);
                                BOS.flush();

                                // Starts at 1 because entry 0 was printed in the name column. A
                                // name shorter than 15 adds nothing to long_name, so no extra
                                // lines are printed.
                                for (int j = 1; j <long_name.size() ; j++) {
                                    BOS.write(a);

                                    buffer = (long_name.get(j)+"\n").getBytes();
                                    BOS.write(buffer, 0, buffer.length);
                                    BOS.flush();
                                }
                                // Cleared after each item so the next item's spacer call starts
                                // from an empty list and finds its first line at index 0.
                                long_name =  new ArrayList<>();

                                BOS.write(a);
                                buffer = ("X "+temp.getString("quantity")+"\n").getBytes();
                                BOS.write(buffer, 0, buffer.length);
                                BOS.flush();


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        BOS.write(c);
                        // The sum is printed in Double form: items of 5,000 and 6,000 give "Ksh.
                        // 11000.0".
                        buffer = ("\n Total \nKsh. "+sum+"\n\n\n\n").getBytes();
                        BOS.write(buffer, 0, buffer.length);
                        BOS.flush();

                        Log.e("Print", "Done Printing");

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        Log.e("write error", "Could not print");
                    } catch (IOException e){
                        Log.e("write error", "Could not print");
                    }
                }
            });
    }

    /**
     * Pads a name on the right to accepted_limit, and wraps a name at least that long at
     * whitespace into long_name. With limit 15, "Leather Travel Bag" (18 characters) becomes the
     * entries "Leather Travel " and "Bag", and the first entry is returned. "Shoes" becomes
     * "Shoes" plus ten spaces and leaves long_name untouched.
     */
    public static String spacer(String tempForChange, int accepted_limit){
        if(tempForChange.length() >= accepted_limit){
            String[] name = tempForChange.split("\\s+");

            String newValue = "";
            int length = 0;

            // Split the words into lines shorter than the limit; continuation lines go to long_name
            for (int i = 0; i <name.length ; i++) {
                Log.e("Spacer step 1", "\nLength"+length+"\nNew Value"+newValue);
                // length counts the current line, including the spaces added after words. A word
                // joins the line when the count including it stays below the limit, and its
                // trailing space may bring the line to exactly the limit, as with "Leather Travel
                // " at 15.
                length += name[i].length();
                if(length < accepted_limit){
                    if(i == name.length-1){
                        newValue += name[i];
                        long_name.add(newValue);
                        Log.e("Spacer step 2", "\nLength"+length+"\nNew Value"+newValue);
                    } else {
                        newValue += name[i]+" ";
                        length += 1;
                        Log.e("Spacer step 3", "\nLength"+length+"\nNew Value"+newValue);
                    }
                } else {
                    // A word that would overflow starts a new line, and when it is the last word
                    // it is stored as its own entry at once. A single word of 15 or more
                    // characters therefore leaves an empty first entry, so the name column prints
                    // blanks and the word goes on the next line.
                    if(i == name.length-1){
                        Log.e("Spacer step 4", "\nLength"+length+"\nNew Value"+newValue);
                        long_name.add(newValue);
                        long_name.add(name[i]);
                    } else {
                        Log.e("Spacer step 5", "\nLength"+length+"\nNew Value"+newValue);
                        long_name.add(newValue);
                        newValue = name[i] + " ";
                        length = name[i].length() + 1;
                        Log.e("Spacer step 6", "\nLength"+length+"\nNew Value"+newValue);
                    }
                }
            }
            // Entry 0 is this name's first line only if long_name was empty when the call began.
            tempForChange = long_name.get(0);
            for (int i = tempForChange.length(); i < accepted_limit ; i++) {
                tempForChange += " ";
            }
        } else {
            for (int i = tempForChange.length(); i < accepted_limit ; i++) {
                tempForChange += " ";
            }
        }

        return tempForChange;

    }

    /**
     * Left-pads to accepted_limit so numbers line up on the right; a string already that long is
     * returned unchanged.
     */
    public static String spacer(int accepted_limit, String tempForChange ){
        if(tempForChange.length() < accepted_limit){
            for (int i = tempForChange.length(); i < accepted_limit ; i++) {
                tempForChange = " "+tempForChange;
            }
        }
        return tempForChange;

    }

    /**
     * Parses a fixed two-item list and posts a task that repeats the per-item layout of
     * bluetoothPrint(JSONArray, Handler, Handler) for it.
     */
    public static void bluetoothPrint(Handler uiHandler, Handler printHandler){
        long_name = new ArrayList<>();

        JSONArray data = null;

        try
        {
            // The sample values carry thousands separators, which the comma removal turns into
            // 5000 and 6000, giving a printed total of 11000.0.
            data = new JSONObject("{\"data\":[{\"quantity\":\"1\",\"item_id\":\"1\",\"total_amount\":\"5,000\",\"item_price\":\"5,000\",\"item_name\":\"Shoes\",\"narrative\":\"Very good\",\"keyfield\":\"1\",\"total_tax_amount\":\"0\"},{\"quantity\":\"60\",\"item_id\":\"1\",\"total_amount\":\"6,000\",\"item_price\":\"100\",\"item_name\":\"Bags\",\"narrative\":\"\",\"keyfield\":\"2\",\"total_tax_amount\":\"0\"}]}").getJSONArray("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(data != null && data.length() > 0){
            String printer = "   **** Baraza POS****       \n"+
                             "---------------------------------\n"+
                             "Name/qty       Rate    Amt      \n"+
                             "---------------------------------\n";
            for (int i = 0; i <data.length() ; i++) {
                try {
                    JSONObject temp = data.getJSONObject(i);
                    String tempAmount = temp.getString("total_amount").replaceAll(",","");

                    Double sum = 0.0;
                    sum += Double.parseDouble(tempAmount);

                    String compactDescription = (temp.has("item_name")? temp.getString("item_name") : temp.getString("item_id"))+"    " +
                            temp.getString("item_price")+"    "+temp.getString("total_amount")+"\n";

                    printer += compactDescription;
                    printer += "X "+temp.getString("quantity")+"\n";

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }



        // data is reassigned above, so the anonymous Runnable needs this final copy in order to
        // capture it.
        final JSONArray finalData = data;

            printHandler.post(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        byte[] a = new byte[]{0x1B,0x61,0x00}; // Left Align
                        byte[] b = new byte[]{0x1B,0x61,0x01}; // Center Align
                        byte[] c = new byte[]{0x1B,0x61,0x02}; // Right Align
                        Double sum = 0.0;
                        String message =  ""+
                                "   **** Baraza POS****       \n"+
                                "--------------------------------\n"+
                                "Name/qty          Rate      Amt\n"+
                                "--------------------------------\n"+
                                "";

                        byte[] buffer = message.getBytes();
                        BOS.write(buffer, 0, buffer.length);
                        BOS.flush();

                        for (int i = 0; i <finalData.length() ; i++) {
                            try {
                                JSONObject temp = finalData.getJSONObject(i);

                                String tempAmount = temp.getString("total_amount").replaceAll(",","");

                                sum += Double.parseDouble(tempAmount);

                                String compactDescription = spacer((temp.has("item_name")? temp.getString("item_name") : temp.getString("item_id")),15);
                                BOS.write(a);
                                buffer = compactDescription.getBytes();
                                BOS.write(buffer, 0, buffer.length);
                                BOS.flush();

                                BOS.write(b);
                                buffer = spacer(7,temp.getString("item_price")).getBytes();
                                BOS.write(buffer, 0, buffer.length);
                                BOS.flush();

                                BOS.write(c);
                                buffer = (spacer(9,temp.getString("total_amount"))+"\n").getBytes();
                                BOS.write(buffer, 0, buffer.length);
                                BOS.flush();

                                // Prints the continuation lines of the wrapped name, as in the
                                // other print method.
                                for (int j = 1; j <long_name.size() ; j++) {
                                    BOS.write(a);

                                    buffer = (long_name.get(j)+"\n").getBytes();
                                    BOS.write(buffer, 0, buffer.length);
                                    BOS.flush();
                                }
                                BOS.write(a);
                                buffer = ("X "+temp.getString("quantity")+"\n").getBytes();
                                BOS.write(buffer, 0, buffer.length);
                                BOS.flush();


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        BOS.write(c);
                        buffer = ("\n Total \nKsh. "+sum+"\n\n\n\n").getBytes();
                        BOS.write(buffer, 0, buffer.length);
                        BOS.flush();

                        Log.e("Print", "Done Printing");

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        Log.e("write error", "Could not print");
                    } catch (IOException e){
                        Log.e("write error", "Could not print");
                    }
                }
            });

    }

    /**
     * Masks the device's class value with a fixed bit pattern and returns true only when every bit
     * of that pattern is set.
     */
    private static boolean isAPrinter(BluetoothDevice device) {

        BluetoothClass bClass = device.getBluetoothClass();
        // For BluetoothClass, hashCode returns the raw class value, which is what the mask is
        // applied to.
        int devClass = bClass.hashCode();
        Log.d("Full Cod", "FULL COD: "+devClass);
        int filter = 0x48200000;
        int result = devClass & filter;
        Log.d("Mask", "MASK RESULT "+result);
        return result == filter;
    }

}
