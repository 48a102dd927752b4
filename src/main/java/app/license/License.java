/*
 * Keeps the licence state in a private preferences file of its own and applies scanned
 * provisioning codes to it. applyBarcode unmasks a code and rejects it if it is malformed, already
 * applied or expired. Otherwise it stores the code's id, its expiry and three feature flags.
 * isProvisioned and isModeActive read these values back. A feature counts as active only while the
 * stored expiry is still ahead and its own flag is true.
 */
package app.license;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.provision.ProvisionResult;
import app.provision.ProvisionedMode;
import speech.codec.PrefsConfig;
import speech.codec.SpeechCodec;
import za.co.jaltatra.pfort.lib.ApplicationPfort;

/**
 * The app's own settings store (separate from the default preferences), its licence state and
 * its hash. Only provisioning sets the licence keys.
 */
public class License {

    /**
     * Holds the expiry as a decimal string of epoch seconds, not milliseconds.
     */
    public static final String EXPIRY_KEY = "pr-lic-date-expire";
    /**
     * Holds the ids of every applied code, comma-separated, with no leading or trailing comma.
     */
    public static final String BARCODES_KEY = "pr-lic-barcodes";

    public static SharedPreferences getPreferences() {
        return ApplicationPfort.appContext.getSharedPreferences("pr-license", Context.MODE_PRIVATE);
    }

    public static String getValue(String key) {
        return getPreferences().getString(key, null);
    }

    public static String getString(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    public static void writePref(String key, String value) {
        // commit writes synchronously and returns a success flag, which is ignored here.
        getPreferences().edit().putString(key, value).commit();
    }

    public static void writePref(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).commit();
    }

    /** Provisioned while the stored expiry (in seconds) is still ahead. */
    public static boolean isProvisioned() {
        try {
            // When no expiry is stored, getValue returns null and parseLong throws, so the method
            // returns false.
            return Long.parseLong(getValue(EXPIRY_KEY)) > System.currentTimeMillis() / 1000;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * PROVISIONED_DEMO and any other mode not listed fall through to the demo key.
     */
    public static String featureKey(ProvisionedMode mode) {
        switch (mode) {
            case PROVISIONED_ENCRYPTION:
                return "pr-lic-feat-encyption";
            case PROVISIONED_EPHEMERAL_MESSAGING:
                return "pr-lic-feat-ephemeral";
            default:
                return "pr-lic-feat-demo";
        }
    }

    public static boolean isModeActive(ProvisionedMode mode) {
        return isProvisioned() && getBoolean(featureKey(mode), false);
    }

    public static byte[] hash(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Applies a scanned code: the provisioning key material unmasks it into the fields
     * barcode id, expiry (seconds), encryption, ephemeral and demo flags (1/0), joined by a
     * literal backslash-n like the push texts.
     */
    public static ProvisionResult applyBarcode(String code) {
        String[] fields;
        long expiry;
        try {
            // The regex "\\\\n" matches a literal backslash followed by n, not a newline.
            fields = SpeechCodec.decryptString(PrefsConfig.keyMaterial, code).split("\\\\n");
            // This parse runs before the length check, so a code with fewer than two fields throws
            // here and fails through the catch.
            expiry = Long.parseLong(fields[1]);
        } catch (Exception e) {
            return ProvisionResult.PROVISIONRESULT_FAIL;
        }
        if (fields.length != 5 || fields[0].isEmpty()) return ProvisionResult.PROVISIONRESULT_FAIL;
        String applied = getString(BARCODES_KEY, "");
        // Wrapping both sides in commas stops partial matches. For stored "7,12", the padded form
        // ",7,12," contains ",12," but not ",1,".
        if (("," + applied + ",").contains("," + fields[0] + ",")) return ProvisionResult.PROVISIONRESULT_DUPLICATE_BARCODE;
        // The duplicate check comes first, so a reused code that has also expired reports as a
        // duplicate.
        if (expiry <= System.currentTimeMillis() / 1000) return ProvisionResult.PROVISIONRESULT_BARCODE_EXPIRED;

        writePref(BARCODES_KEY, applied.isEmpty() ? fields[0] : applied + "," + fields[0]);
        writePref(EXPIRY_KEY, fields[1]);
        // Booleans go through the boolean writePref, which getBoolean in isModeActive reads back.
        writePref(featureKey(ProvisionedMode.PROVISIONED_ENCRYPTION), "1".equals(fields[2]));
        writePref(featureKey(ProvisionedMode.PROVISIONED_EPHEMERAL_MESSAGING), "1".equals(fields[3]));
        writePref(featureKey(ProvisionedMode.PROVISIONED_DEMO), "1".equals(fields[4]));
        return ProvisionResult.PROVISIONRESULT_SUCCESS;
    }
}
