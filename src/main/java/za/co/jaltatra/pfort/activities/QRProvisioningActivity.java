/*
 * Launches an external barcode scanner in QR mode as soon as it is created and hands the scanned
 * text to License.applyBarcode. describe turns the ProvisionResult into a toast message. The
 * screen then closes, also when the scan is cancelled or no scanner app is installed.
 */
package za.co.jaltatra.pfort.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.license.License;
import app.provision.ProvisionResult;

/**
 * Asks a barcode scanner app for a code and applies it through License. A toast tells the
 * result and the screen closes.
 */
public class QRProvisioningActivity extends AppCompatActivity {

    /**
     * Request code passed to startActivityForResult and checked in onActivityResult to recognise
     * the scanner's reply.
     */
    public static final int SCAN_REQUEST = 0x51;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent scanIntent = new Intent("com.google.zxing.client.android.SCAN");
        scanIntent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        try {
            startActivityForResult(scanIntent, SCAN_REQUEST);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No barcode scanner found.", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SCAN_REQUEST) {
            // A cancelled scan or missing data closes the screen without a toast.
            if (resultCode == RESULT_OK && data != null) {
                ProvisionResult result = License.applyBarcode(data.getStringExtra("SCAN_RESULT"));
                Toast.makeText(this, describe(result), Toast.LENGTH_LONG).show();
            }
            finish();
        }
    }

    public static String describe(ProvisionResult result) {
        switch (result) {
            case PROVISIONRESULT_SUCCESS:
                return "The app has been provisioned.";
            case PROVISIONRESULT_DUPLICATE_BARCODE:
                return "This barcode has been used before.";
            case PROVISIONRESULT_BARCODE_EXPIRED:
                return "This barcode has expired.";
            // Every other ProvisionResult value gets this message.
            default:
                return "The barcode could not be read.";
        }
    }
}
