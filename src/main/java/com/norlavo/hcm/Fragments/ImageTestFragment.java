/*
 * Shows a test screen with two image views and two buttons, and passes both button actions to the
 * hosting TestActivity. The start button checks storage read permission. If it is missing, it asks
 * the activity to request it; otherwise it opens a gallery picker whose result goes back to that
 * activity. The send button calls the activity's sendImage. The activity reference is taken in
 * onAttach and the listeners are set in onViewCreated, so clicks only arrive after both have run.
 */
package com.norlavo.hcm.Fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.norlavo.hcm.Activities.TestActivity;
import com.norlavo.hcm.R;
import com.norlavo.hcm.Utils.FileTools;

public class ImageTestFragment extends Fragment implements View.OnClickListener {
    public ImageView imageView,cImage;
    TestActivity testActivity;
    Context context;
    Button runTest,send;
    FileTools fileTools;
    public ImageTestFragment(){

    }
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Only a TestActivity host is kept; any other host leaves testActivity null.
        if (context instanceof TestActivity){
            testActivity = (TestActivity)context;
        }
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_image_test,container,false);
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        imageView = view.findViewById(R.id.testImage);
        cImage = view.findViewById(R.id.cImage);
        send = view.findViewById(R.id.testSend);
        // The fragment itself listens to both buttons and tells them apart by view id in onClick.
        send.setOnClickListener(this);
        runTest = view.findViewById(R.id.startTest);
        runTest.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId()==R.id.startTest){
            // Only the read permission is checked, but both read and write are requested, with
            // request code 2 and through the activity. In that case this click opens no picker.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(testActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }else {
                Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                gallery.setType("image/*");
                // The picked image is delivered to the hosting activity
                testActivity.startActivityForResult(gallery, 2);
            }
        }
        if (v.getId()==R.id.testSend){
            testActivity.sendImage();
        }
    }
}
