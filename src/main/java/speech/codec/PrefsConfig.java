/*
 * Holds app-wide static settings: key material derived at class load, message and frame limits,
 * two codec formats, preference keys read from the application's string resources, and a Base64
 * session value stored through License. Class initialization reads resources through
 * ApplicationPfort.appContext, so that context must be set before any member is touched; field
 * initializers run top to bottom and the static block runs after them.
 */
package speech.codec;

import android.util.Base64;

import app.bitstream.CodecFormat;
import app.license.License;
import za.co.jaltatra.pfort.R;
import za.co.jaltatra.pfort.lib.ApplicationPfort;

public class PrefsConfig {

    /**
     * Computed once at class initialization from a hash of a constant seed; this public array is
     * shared, so writing into it changes it for every caller.
     */
    public static byte[] keyMaterial = SpeechCodec.deriveKeystream(License.hash("EXAMPLE_KEY_SEED".getBytes()), 2048);
    public static String platformName = "Android";
    public static byte[] markerBytes = new byte[]{-1, 0, -1, 0};
    public static int contactSettingsRequest = 301;
    public static int maxMessageLength = 1920;
    public static int frameLengthMs = 20;

    // codecs
    public static CodecFormat linearCodec = new CodecFormat("LINEAR", 8000.0, 16, 1, 0, 1);
    public static CodecFormat ilbcCodec = new CodecFormat("ilbc", 8000.0, 16, 1, -1, -1);

    // preference keys
    public static String securityEnableKey = ApplicationPfort.appContext.getResources().getString(R.string.menu_prefs_security_sub_enable_key);
    public static String ephemeralKey; // set in the static block below
    public static String notiShowKey = ApplicationPfort.appContext.getResources().getString(R.string.menu_prefs_noti_sub_show_key);
    public static String notiBadgeKey = ApplicationPfort.appContext.getResources().getString(R.string.menu_prefs_noti_sub_badge_key);
    public static String notiContactDetailsKey = ApplicationPfort.appContext.getResources().getString(R.string.menu_prefs_noti_sub_contact_details_key);
    public static String notiMessagesKey = ApplicationPfort.appContext.getResources().getString(R.string.menu_prefs_noti_sub_messages_key);
    public static String btEnableKey = ApplicationPfort.appContext.getResources().getString(R.string.menu_prefs_connections_sub_enable_bt_key);
    public static String ipKey = ApplicationPfort.appContext.getResources().getString(R.string.menu_prefs_adv_sub_ip_key);
    public static String portKey = ApplicationPfort.appContext.getResources().getString(R.string.menu_prefs_adv_sub_port_key);

    static {
        ApplicationPfort.appContext.getResources().getString(R.string.menu_prefs_contact_clear_history_key);
        ephemeralKey = ApplicationPfort.appContext.getResources().getString(R.string.menu_prefs_contact_ephemeral_key);
    }

    private static final String PF_SESSION_PREF = "pr-pfsession";
    /**
     * Decodes with NO_WRAP to match resetSession, so after a reset this returns the 8192 bytes
     * written there.
     */
    public static byte[] loadSession() {
        return Base64.decode(License.getValue(PF_SESSION_PREF), Base64.NO_WRAP);
    }

    public static void resetSession() {
        // Replaces any stored session with 8192 new random bytes, Base64 encoded without line
        // breaks.
        License.writePref(PF_SESSION_PREF, Base64.encodeToString(SpeechCodec.randomBytes(8192), Base64.NO_WRAP));
    }
}
