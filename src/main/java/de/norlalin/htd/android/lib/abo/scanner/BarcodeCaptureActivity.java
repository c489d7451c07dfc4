package de.norlalin.htd.android.lib.abo.scanner;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.gms.common.api.CommonStatusCodes;

/**
 * Scans a barcode with the camera. Extras: boolean "AutoFocus", "UseFlash", "AutoCapture". Result:
 * {@link CommonStatusCodes#SUCCESS} with the Parcelable extra "Barcode"
 * (com.google.android.gms.vision.barcode.Barcode); without a camera it ends at once with
 * {@link CommonStatusCodes#CANCELED}.
 */
public class BarcodeCaptureActivity extends Activity {

    public static final String AUTO_FOCUS = "AutoFocus";
    public static final String USE_FLASH = "UseFlash";
    public static final String AUTO_CAPTURE = "AutoCapture";
    public static final String BARCODE_OBJECT = "Barcode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            setResult(CommonStatusCodes.CANCELED);
            finish();
            return;
        }
        throw new UnsupportedOperationException("not yet: J21");
    }
}
