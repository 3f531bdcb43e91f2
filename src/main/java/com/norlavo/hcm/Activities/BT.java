/*
 * Runs the Bluetooth printer screen: a search clears the list and starts discovery, deviceFound
 * adds each new device, and deviceSelected makes the tapped one BluetoothSetup's print device and
 * connects to it. Shared state lives in BluetoothSetup's static fields (bluetoothAdapter,
 * printDevice, BTSocket, receiver), so a printer chosen here is still chosen after the screen
 * closes. Connecting and printing get two handlers: printHandler runs on a worker thread and
 * uiHandler on the main thread. onDestroy unregisters BluetoothSetup.receiver and stops the worker
 * thread.
 */
package com.norlavo.hcm.Activities;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.norlavo.hcm.Adapters.BluetoothAdapter;
import com.norlavo.hcm.Interfaces.BluetoothTools;
import com.norlavo.hcm.R;
import com.norlavo.hcm.Utils.BluetoothSetup;

import java.util.ArrayList;

/**
 * Bluetooth printer screen: discovery lists the named devices found, a tap on one makes it the
 * print device and connects to it, Connect connects again to the chosen one, and the test print
 * sends BluetoothSetup's sample receipt.
 */
public class BT extends AppCompatActivity implements BluetoothTools, View.OnClickListener {
    /**
     * The same list object is handed to devicesAdapter in onCreate, so each change to it must be
     * followed by a notify call on the adapter.
     */
    ArrayList<BluetoothDevice> devices;
    BluetoothAdapter devicesAdapter;
    RecyclerView devicesRecycler;
    TextView chosen;
    Button search, connect, print;
    CircularProgressIndicator circularProgressIndicator;
    /**
     * Created with the activity, started in onCreate and quit in onDestroy.
     */
    HandlerThread handlerThread = new HandlerThread("Bluetooth Handler");
    Handler printHandler, uiHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bt);
        // The thread must be started before getLooper, which gives null for a thread that is not
        // alive, and a Handler cannot be built on a null looper.
        handlerThread.start();
        printHandler = new Handler(handlerThread.getLooper());
        // The no-argument Handler binds to the calling thread's looper, which is the main thread
        // here.
        uiHandler = new Handler();

        Toolbar toolbar = findViewById(R.id.ToolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Bluetooth Printer");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        circularProgressIndicator = findViewById(R.id.circularProgressIndicator);
        // Hidden until a search starts; finishLoading hides it again.
        circularProgressIndicator.hide();
        chosen = findViewById(R.id.btChosen);
        search = findViewById(R.id.btSearch);
        search.setOnClickListener(this);
        connect = findViewById(R.id.btConnect);
        connect.setOnClickListener(this);
        print = findViewById(R.id.btPrint);
        print.setOnClickListener(this);

        devices = new ArrayList<>();
        devicesAdapter = new BluetoothAdapter(this, devices, this);
        devicesRecycler = findViewById(R.id.btRecycler);
        devicesRecycler.setLayoutManager(new LinearLayoutManager(this));
        devicesRecycler.setAdapter(devicesAdapter);

        // This activity is passed in both places because it is both a context and the
        // BluetoothTools callback target.
        BluetoothSetup.BTSetup(this, this);
        // printDevice is static, so a printer chosen on an earlier visit is shown here again.
        if (BluetoothSetup.printDevice != null) {
            chosen.setText(BluetoothSetup.printDevice.getName());
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btSearch) {
            // A missing adapter and a radio that is off both stop the search with a message before
            // any permission is checked.
            if (BluetoothSetup.bluetoothAdapter == null || !BluetoothSetup.bluetoothAdapter.isEnabled()) {
                Toast.makeText(this, "Turn Bluetooth on first.", Toast.LENGTH_LONG).show();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, 1);
            } else {
                // Clearing before discovery drops devices from an earlier search, and the spinner
                // stays up until finishLoading.
                devices.clear();
                devicesAdapter.notifyDataSetChanged();
                circularProgressIndicator.show();
                BluetoothSetup.bluetoothAdapter.startDiscovery();
            }
        }
        if (v.getId() == R.id.btConnect) {
            BluetoothSetup.bluetoothConnectToDevice(this, uiHandler, printHandler);
        }
        if (v.getId() == R.id.btPrint) {
            // A test print needs an open socket; a null socket and one that is no longer connected
            // both get the message instead.
            if (BluetoothSetup.BTSocket != null && BluetoothSetup.BTSocket.isConnected()) {
                BluetoothSetup.bluetoothPrint(uiHandler, printHandler);
            } else {
                Toast.makeText(this, "Connect to a printer first.", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void finishLoading() {
        circularProgressIndicator.hide();
    }

    @Override
    public void deviceFound(BluetoothDevice device) {
        // BluetoothDevice.equals compares hardware addresses, so a device reported twice during
        // one discovery is listed once, and each new device is added at the end.
        if (!devices.contains(device)) {
            devices.add(device);
            devicesAdapter.notifyItemInserted(devices.size() - 1);
        }
    }

    @Override
    public void deviceSelected(int position) {
        // position indexes the same list the adapter shows.
        BluetoothSetup.setPrintDevice(devices.get(position));
        chosen.setText(devices.get(position).getName());
        // Choosing a device connects at once, without a tap on Connect.
        BluetoothSetup.bluetoothConnectToDevice(this, uiHandler, printHandler);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow enabled in onCreate closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(BluetoothSetup.receiver);
        // quitSafely delivers messages that are already due, drops later ones, and then ends the
        // worker thread.
        handlerThread.quitSafely();
        super.onDestroy();
    }
}
