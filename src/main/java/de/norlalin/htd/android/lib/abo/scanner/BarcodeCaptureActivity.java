/*
 * Shows a full-screen camera preview that feeds frames into a barcode detector and returns a
 * detected barcode as the activity result. onCreate builds the detector and camera source.
 * Creating the preview surface triggers the permission check and the camera start. Destroying the
 * surface stops the camera, and onDestroy releases it. Detections arrive on the detector's thread
 * and reach the UI thread through lastBarcode, which returnBarcode reads on a tap or, with auto
 * capture, right after a detection.
 */
package de.norlalin.htd.android.lib.abo.scanner;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

/**
 * Scans a barcode with the camera. Extras: boolean "AutoFocus", "UseFlash", "AutoCapture". Result:
 * {@link CommonStatusCodes#SUCCESS} with the Parcelable extra "Barcode"
 * (com.google.android.gms.vision.barcode.Barcode): with AutoCapture the first barcode seen, else the
 * one seen last when the preview is tapped. Without a camera, or without the camera permission, it
 * ends with {@link CommonStatusCodes#CANCELED}. The library's CameraSource has no flash setting, so
 * "UseFlash" is not read.
 */
public class BarcodeCaptureActivity extends Activity implements SurfaceHolder.Callback, Detector.Processor<Barcode>, View.OnClickListener {

    /**
     * Intent extra keys; the three boolean extras default to false when absent.
     */
    public static final String AUTO_FOCUS = "AutoFocus";
    public static final String USE_FLASH = "UseFlash";
    public static final String AUTO_CAPTURE = "AutoCapture";
    public static final String BARCODE_OBJECT = "Barcode";

    /**
     * Built in onCreate only when a camera exists, so it stays null on the early-finish path;
     * onDestroy checks for that.
     */
    private CameraSource cameraSource;
    /**
     * Kept from surfaceCreated so startCamera can still use it after an asynchronous permission
     * grant.
     */
    private SurfaceHolder holder;
    /**
     * Written by the detector thread and read on the UI thread, hence volatile; null until the
     * first frame with a barcode.
     */
    private volatile Barcode lastBarcode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            setResult(CommonStatusCodes.CANCELED);
            finish();
            return;
        }
        BarcodeDetector detector = new BarcodeDetector.Builder(this).build();
        detector.setProcessor(this);
        cameraSource = new CameraSource.Builder(this, detector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setAutoFocusEnabled(getIntent().getBooleanExtra(AUTO_FOCUS, false))
                .build();
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        preview.setOnClickListener(this);
        setContentView(preview);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        holder = surfaceHolder;
        // Runtime permissions exist only from Android M on; earlier versions hold CAMERA from
        // install, so the camera starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.CAMERA }, 1);
        } else {
            startCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as from an interrupted request, counts as a refusal and cancels.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            setResult(CommonStatusCodes.CANCELED);
            finish();
        }
    }

    private void startCamera() {
        try {
            cameraSource.start(holder);
        } catch (IOException | SecurityException e) {
            setResult(CommonStatusCodes.CANCELED);
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        cameraSource.stop();
    }

    /** Runs on the detector's thread for each camera frame. */
    @Override
    public void receiveDetections(Detector.Detections<Barcode> detections) {
        SparseArray<Barcode> barcodes = detections.getDetectedItems();
        if (barcodes.size() > 0) {
            // Only the first item of the frame is kept, and later frames overwrite it, so a tap
            // returns the most recent sighting.
            lastBarcode = barcodes.valueAt(0);
            if (getIntent().getBooleanExtra(AUTO_CAPTURE, false)) {
                // setResult and finish run on the UI thread; several frames may queue this, and
                // the isFinishing check in returnBarcode lets only the first one set the result.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        returnBarcode();
                    }
                });
            }
        }
    }

    @Override
    public void onClick(View view) {
        returnBarcode();
    }

    private void returnBarcode() {
        // Ignores a tap before any detection and any call after finish was already requested.
        if (lastBarcode != null && !isFinishing()) {
            Intent data = new Intent();
            data.putExtra(BARCODE_OBJECT, lastBarcode);
            setResult(CommonStatusCodes.SUCCESS, data);
            finish();
        }
    }

    @Override
    public void release() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cameraSource != null) {
            cameraSource.release();
        }
    }
}
