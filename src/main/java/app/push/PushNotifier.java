/*
 * Builds text messages for contact, call and call-ended events, looks up the recipient contact's
 * platform and tokens, and hands each message to an FCM or APNs sender thread. It also turns the
 * fields of an incoming call message into an intent that opens the phone activity.
 */
package app.push;

import android.content.Intent;

import speech.codec.PrefsConfig;
import app.license.License;
import app.contacts.Contact;
import app.contacts.ContactDao;
import za.co.jaltatra.pfort.activities.PhoneActivity;
import za.co.jaltatra.pfort.lib.ApplicationPfort;

public class PushNotifier {

    public static void notifyContactReceived(String contactUuid) {
        Contact c = new ContactDao(ApplicationPfort.appContext).getContactByUuid(contactUuid);

        String invitorId = License.getValue("pr-current_user");
        String token = License.getValue("pr-fcmt");
        String messageToken = License.getValue("pr-fcmt");
        String os = "Android";
        // The separators are a literal backslash followed by n, not newline characters. Inside the
        // senders' JSON strings they decode as newlines.
        String message = "Contact Received\\n" + contactUuid + "\\n" + invitorId + "\\n" + token + "\\n" + messageToken + "\\n" + os;
        sendPush(c.type, c.pushtoken, message, false, false);
    }

    /**
     * args needs at least four entries: index 1 is the contact uuid, index 2 the call id and index
     * 3 the counter as a decimal integer. Index 0 is not read. A non-numeric counter throws
     * NumberFormatException, and a contact without a uuid returns before any intent is built.
     */
    public static void startCallActivity(String[] args) {
        Contact c = new ContactDao(ApplicationPfort.appContext).getContactByUuid(args[1]);
        if( c.uuid == null ) return;
        Intent intent = new Intent(ApplicationPfort.appContext, PhoneActivity.class);
        intent.putExtra("ax-ph-cont-id", args[1]);
        intent.putExtra("ax-ph-cont-name", c.username);
        intent.putExtra("ax-ph-is-caller", false);
        intent.putExtra("ax-ph-pn_call-id", args[2]);
        intent.putExtra("ax-ph-pn_call-sck_counter", Integer.parseInt(args[3]));
        // NEW_TASK is required to start an activity from the application context. CLEAR_TASK
        // replaces any existing task so the phone screen starts fresh.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        ApplicationPfort.appContext.startActivity(intent);
    }

    public static void notifyCallEnded(String callerId, String callId) {
        // Nothing is sent when either id is null.
        if (callerId != null && callId != null) {
            Contact c = new ContactDao(ApplicationPfort.appContext).getContactByUuid(callerId);
            String message = "Call Ended\\n" + callId + "\\n";
            sendPush(c.type, c.pushtoken, message, false, false);
        }
    }

    public static void notifyCall(String callerId, String callId, int sckCounter) {
        Contact c = new ContactDao(ApplicationPfort.appContext).getContactByUuid(callerId);
        String message = "Call\\n" + callerId + "\\n" + callId + "\\n" + sckCounter;
        // Calls go to the contact's VoIP token with voip set to true. The other events use the
        // regular push token.
        sendPush(c.type, c.voiptoken, message, false, true);
    }


    public static void sendPush(final String platform, String token, final String message, boolean normalPriority, final boolean voip) {
        // A platform equal, ignoring case, to the configured platform name goes to FCM. Every
        // other value goes to APNs with the token upper-cased. A null platform, or a null token on
        // the APNs path, throws NullPointerException.
        if (platform.equalsIgnoreCase(PrefsConfig.platformName)) {
            new FcmDispatch(voip, token, message, normalPriority).start();
        } else {
            token = token.toUpperCase();
            new ApnsSender(voip, token, message, normalPriority).start();
        }
    }

}
