/*
 * Runs a camera preview on a SurfaceView and saves a JPEG each time the shutter fires. The camera
 * is opened in onResume and released in onPause, while the surface comes and goes through the
 * holder callbacks. The preview therefore starts from whichever of onResume and surfaceCreated
 * happens second, and startPreview returns early until both the camera and the holder are present.
 * clickedTakePhoto is public so that code outside the fragment can fire the shutter, and it relies
 * on the camera opened in onResume.
 */
package com.fb.antiloss.ui;

import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.fb.antiloss.R;
import com.fb.antiloss.view.TopTitleBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The photo tab: a back-camera preview; the shutter button or a click on a tag takes a picture.
 */
public class PhotoFragment extends Fragment implements SurfaceHolder.Callback {
    /**
     * Held from onResume to onPause and null otherwise; startPreview and onPause both check for
     * null.
     */
    private Camera mCamera;
    /**
     * Set only while the surface exists, because the camera has nowhere to draw before that.
     */
    private SurfaceHolder mHolder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_photo, container, false);
        TopTitleBar titleBar = root.findViewById(R.id.top_title_bar);
        titleBar.initTitle(R.string.photo);
        ((SurfaceView) root.findViewById(R.id.camera_preview)).getHolder().addCallback(this);
        root.findViewById(R.id.take_photo_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickedTakePhoto();
            }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Camera.open() without an argument opens the first back-facing camera.
        mCamera = Camera.open();
        startPreview();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mCamera != null) {
            // The camera is stopped and released so the device can hand it out again. Setting the
            // field to null keeps startPreview from touching a released camera.
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private void startPreview() {
        if (mCamera == null || mHolder == null) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Without a holder, a later onResume waits for surfaceCreated before starting the preview.
        mHolder = null;
    }

    /** Takes a picture and saves the JPEG in the app's pictures folder. */
    public void clickedTakePhoto() {
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                File dir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                // The name carries the time down to milliseconds, so two shots in the same second
                // still get different files. Locale.US keeps the digits in ASCII.
                File file = new File(dir, "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS",
                        Locale.US).format(new Date()) + ".jpg");
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(data);
                    out.close();
                    Toast.makeText(getActivity(), getString(R.string.photo_saved, file.getName()),
                            Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Taking a picture stops the preview, so it is restarted here whether the save
                // worked or not.
                camera.startPreview();
            }
        });
    }
}
