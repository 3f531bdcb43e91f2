/*
 * Runs a sale screen that puts an image-test page in front of the Items and Complete Sale pages,
 * and adds barcode lookup and a map marker. onCreate builds the three-tab pager, starts a
 * background HandlerThread, asks for camera permission and fetches the last known location into
 * current. Picking a picture (request code 2) decodes it, shows it in the image-test fragment and
 * passes it to sendImage. sendImage uploads the picture on the background thread and shows the
 * returned file on the main thread. A scan result (request code 0) is looked up by bar code
 * through DataClient, and the answer is shown in a dialog.
 */
package com.norlavo.hcm.Activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.norlavo.hcm.Adapters.FragmentAdapter;
import com.norlavo.hcm.Dialogs.ScannerDialog;
import com.norlavo.hcm.Interfaces.ScannerInterface;
import com.norlavo.hcm.Models.product;
import com.norlavo.hcm.R;
import com.norlavo.hcm.Utils.DataClient;
import com.norlavo.hcm.Utils.FileTools;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public class TestActivity extends ImageTransactionActivity implements ScannerInterface, OnMapReadyCallback, View.OnClickListener {

    /**
     * Set true by checkPermission when camera permission is held; ScanCode opens the scanner only
     * while it is true.
     */
    public boolean permissionGranted;
    /**
     * handler runs on handlerThread and carries uploads; uiHandler is on the main looper and is
     * passed to DataClient requests.
     */
    Handler handler, uiHandler;
    HandlerThread handlerThread;
    Toolbar toolbar;
    String token;
    TabLayout tabLayout;
    ViewPager2 viewPager2;
    TabLayoutMediator layoutMediator;
    ArrayList<String> permissions;
    Context context;
    FusedLocationProviderClient fusedLocationProviderClient;
    /**
     * The last known location, filled asynchronously in onCreate; it stays null until that task
     * completes, and also if the task fails or finds no location.
     */
    Location current;
    InputStream inputStream;
    String scannedCode;
    FileTools fileTools;
    Location start, stop;
    Bitmap image;
    String imageFileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Items and Complete Sale pages run as a sale of ImageTransactionActivity
        getIntent().putExtra("viewLink", "200:0:0");
        super.onCreate(savedInstanceState);
        // The thread must be started before its looper is read for handler; onDestroy quits it.
        handlerThread = new HandlerThread("TestActivity handler");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        uiHandler = new Handler(getMainLooper());
        setContentView(R.layout.test_activity);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Precondition: the launching intent carries extras with a token. Without extras,
        // getExtras returns null and this line throws.
        token = bundle.getString("token");

        // tabNames and fragmentAdapter are inherited fields. This tab order matches
        // FragmentAdapter's page order for this activity, which puts the image test at position 0.
        tabNames = new ArrayList<>();
        tabNames.add("Image Test");
        tabNames.add("Items");
        tabNames.add("Complete Sale");
        permissions = new ArrayList<>();
        fileTools = new FileTools(this);

        toolbar = findViewById(R.id.ToolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Make Sale");

        viewPager2 = findViewById(R.id.transactionViewPager);
        tabLayout = findViewById(R.id.transactionTabLayout);
        fragmentAdapter = new FragmentAdapter(this);
        viewPager2.setAdapter(fragmentAdapter);
        layoutMediator = new TabLayoutMediator(tabLayout, viewPager2, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                // Each tab takes the tabNames entry at its pager position, e.g. position 1 is
                // labelled Items.
                tab.setText(tabNames.get(position));
            }
        });
        layoutMediator.attach();

        context = this;

        // Needs context assigned above, because checkPermission checks and requests through it.
        checkPermission();

        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        // The result arrives later on the main thread; a successful task can still yield null when
        // the device has no last location.
        fusedLocationProviderClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
            @Override
            public void onComplete(@NonNull Task<Location> task) {
                if (task.isSuccessful()) {
                    current = task.getResult();
                } else {
                    Toast.makeText(context, "couldnt get location", Toast.LENGTH_LONG).show();
                }
            }
        });


    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        LatLng center;
        // If the location has not arrived yet, the map centres on a fixed fallback coordinate
        // instead.
        if (current != null) {
            center = new LatLng(current.getLatitude(), current.getLongitude());
        } else {
            center = new LatLng(-33.852, 151.211);
        }
        googleMap.addMarker(new MarkerOptions().position(center).title("Marker in Sydney"));
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(center));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sale_toolbar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Only the scan action is handled here; every item still goes on to the superclass.
        if(item.getItemId() == R.id.action_scan) {
            ScanCode();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.startTest) {
            // Without read permission the click only asks for storage access under code 2, and the
            // picker is not opened on this click.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            } else {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                // Code 2 routes the chosen image into onActivityResult.
                startActivityForResult(intent, 2);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or scan comes back without data.
        if (requestCode == 2 && data != null) {
            try {
                final Uri imageUrl = data.getData();
                inputStream = getContentResolver().openInputStream(imageUrl);
                // decodeStream returns null for data it cannot decode; the preview is then cleared
                // and sendImage returns without uploading.
                image = BitmapFactory.decodeStream(inputStream);
                // imageTestFragment refers to the image-test fragment that createFragment made
                // most recently.
                fragmentAdapter.imageTestFragment.imageView.setImageBitmap(image);
                sendImage();
                inputStream.close();
            } catch (FileNotFoundException fileNotFoundException) {
                fileNotFoundException.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (requestCode == 0 && data != null) {
            scannedCode = data.getStringExtra("SCAN_RESULT");
            // quotes are doubled so the scanned code cannot break out of the where clause
            String barCode = scannedCode == null ? null : scannedCode.replace("'", "''");
            // Reads view link 405:0 filtered by bar code, e.g. scanned AB'1 becomes
            // where=bar_code='AB''1'. The call returns its JSON directly, and the dialog shows the
            // raw text.
            JSONObject result = DataClient.makeSecuredRequest(context, token, "405:0&where=bar_code='" + barCode + "'",
                    "read", "{}", uiHandler);
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("Result");
            alertDialog.setMessage(result.toString());
            alertDialog.create().show();
        }

    }

    // Permission answers for the picker (2) and the scanner (5) are handled by
    // ImageTransactionActivity.onRequestPermissionsResult, which calls this screen's ScanCode.

    @Override
    protected void onDestroy() {
        // Messages that are already due, such as a posted upload, still run before the looper
        // stops.
        handlerThread.quitSafely();
        super.onDestroy();
    }

    public void sendImage() {
        // Before a pick there is no picture to send.
        if (image == null) return;
        // Reset before each upload; the background task sets it to the name that
        // DataClient.sendImage returns.
        imageFileName = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on handlerThread so the upload stays off the main thread; the picture is
                // compressed as JPEG.
                imageFileName = DataClient.sendImage(context, image, Bitmap.CompressFormat.JPEG);
                // Views may only be changed on the main thread, so the stored file's preview is
                // set there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragmentAdapter.imageTestFragment.cImage.setImageBitmap(fileTools.loadImage(imageFileName));
                    }
                });
            }
        });
    }

    /**
     * Linear scan that returns true at the first product whose id equals id and false for an empty
     * list; e.g. id 7 against ids 3, 7 returns true at the second entry.
     */
    public boolean checkItem(int id, ArrayList<product> selectedItemID) {
        for (int counter = 0; counter < selectedItemID.size(); counter++) {
            if (id == selectedItemID.get(counter).id) {
                return true;
            }
        }
        return false;
    }

    public void ScanCode() {
        // Refreshes permissionGranted. When permission is missing this only sends the request, so
        // the dialog does not open on this call.
        checkPermission();
        if (permissionGranted) {
            ScannerDialog scannerDialog = new ScannerDialog(this);
            scannerDialog.show();
        }
    }

    public void checkPermission() {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // permissions grows across calls, and each request sends the whole list under code 5.
            permissions.add(Manifest.permission.CAMERA);
            ActivityCompat.requestPermissions((Activity) context, permissions.toArray(new String[permissions.size()]), 5);
        } else {
            permissionGranted = true;
        }
    }

    @Override
    public void getScanResult(String result) {
        // Shows the scanner dialog's result as a long toast.
        Toast.makeText(context, result, Toast.LENGTH_LONG).show();
    }
}
