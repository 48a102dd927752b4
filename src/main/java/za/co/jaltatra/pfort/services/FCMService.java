/*
 * Receives Firebase data pushes, splits the "message" field on newlines and dispatches on the
 * first line. Depending on that line it updates a contact, starts or refuses a call, stores an
 * incoming text message, or records a delivery or read receipt. Incoming text advances a
 * per-contact hash chain key kept on the Contact row (rck with its counter rckCounter), and that
 * key decrypts the payload before the message is saved. Most branches end with an app-wide
 * broadcast so open screens can refresh, and a stored text message also sends a "Message Receipt"
 * push back to its sender. A refreshed Firebase token is only written to preferences here.
 */
package za.co.jaltatra.pfort.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import app.license.License;

import com.google.firebase.messaging.RemoteMessage;

import app.contacts.Contact;
import app.contacts.ContactDao;
import app.messages.Message;
import app.messages.MessageDao;
import app.messages.MessageDbHelper;
import speech.codec.CodecMath;
import speech.codec.EphemeralCacheHelper;
import speech.codec.PrefsConfig;
import speech.codec.SpeechCodec;
import app.provision.ProvisionedMode;
import app.push.NotificationChannels;
import app.push.PushNotifier;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import za.co.jaltatra.pfort.R;
import za.co.jaltatra.pfort.activities.Launcher;
import za.co.jaltatra.pfort.lib.ApplicationPfort;

/**
 * Holds no fields of its own; all state is read and written through ApplicationPfort.appContext,
 * the DAOs, License preferences and VoiceService.instance, and each push is handled fully within
 * one onMessageReceived call.
 */
public class FCMService extends FirebaseMessagingService {

    /**
     * Runs once per data push; a push with an empty data map is ignored, and any other push must
     * carry a "message" entry whose first line names the push type.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        if(remoteMessage.getData().size() > 0) {

            if(remoteMessage.getData().size() > 0) {
                Map<String, String> data = remoteMessage.getData();
                // Every branch reads fields by fixed index from this split, so the sender's line
                // order is the wire format; e.g. "Call Ended" followed by a call id on the next
                // line yields the pieces ["Call Ended", id]. A first line matching no case below
                // is ignored.
                String txtMessage = data.get("message");

                String[] strPieces = txtMessage.split("\\n");
                String pieceType = strPieces[0];

                switch (pieceType) {
                    // Overwrites username, push token, VoIP token and type on the contact already
                    // stored under the uuid in piece 1, saves it, then tells listeners the contact
                    // changed.
                    case "Contact Received": {
                        //contact-uid, name and push details of the contact
                        ContactDao cDao = new ContactDao(ApplicationPfort.appContext);
                        Contact contactFrom = cDao.getContactByUuid(strPieces[1]);
                        contactFrom.username = strPieces[2];
                        contactFrom.pushtoken = strPieces[3];
                        contactFrom.voiptoken = strPieces[4];
                        contactFrom.type = strPieces[5];
                        cDao.updateContact(contactFrom);

                        Intent intent = new Intent("bc-ph-pn-contact_received");
                        ApplicationPfort.appContext.sendBroadcast(intent);
                    }
                    break;
                    case "Call": {
                        //caller-uid,call-sid,caller-key
                        if((VoiceService.instance != null) && (VoiceService.instance.isCallActive())) {
                            ContactDao cDao = new ContactDao(ApplicationPfort.appContext);
                            Contact contactFrom = cDao.getContactByUuid(strPieces[1]);

                            StringBuilder toSend = new StringBuilder("Call Busy").append("\\n")
                                    .append(strPieces[2]);

                            PushNotifier.sendPush(contactFrom.type, contactFrom.pushtoken, (toSend.toString()), false, false);
                        }else {
                            // Hands every piece on unchanged so the call screen reads the caller
                            // uuid, call id and caller key itself.
                            PushNotifier.startCallActivity(strPieces);
                        }
                    }
                    break;
                    case "Call Busy":
                        //callee-call-sid
                        Intent callBusyIntent = new Intent("bc-ph-busy_received");
                        callBusyIntent.putExtra("sx-ph-pn_call-id", strPieces[1]);
                        ApplicationPfort.appContext.sendBroadcast(callBusyIntent);
                        break;
                    case "Call Ended":
                        //call-sid
                        Intent broadcastIntent = new Intent("bc-ph-hangup_received");
                        broadcastIntent.putExtra("sx-ph-pn_call-id", strPieces[1]);
                        ApplicationPfort.appContext.sendBroadcast(broadcastIntent);
                        break;
                    case "New Message": {
                        //from-contact-uid, message-id, date-sent, message, is-ephemeral, counter
                        String[] msgPieces = txtMessage.split("\\n");
                        String message = msgPieces[4];
                        String userUID = msgPieces[1];
                        String msgId = msgPieces[2];
                        boolean isEncrypted = false;


                        ContactDao cDao = new ContactDao(ApplicationPfort.appContext);
                        Contact contactFrom = cDao.getContactByUuid(userUID);
                        // A sender with no stored uuid gets no processing at all: the message is
                        // not saved, no receipt is sent and no broadcast goes out.
                        if(contactFrom.uuid != null) {
                            // Piece 6 holds the sender's message counter, which positions this
                            // message on the contact's key chain.
                            int intNewCounter = Integer.parseInt(msgPieces[6]);
                            byte[] chainKey = Base64.decode(contactFrom.rck, Base64.NO_WRAP);

                            // Only a counter above the stored one is accepted; an equal or lower
                            // counter leaves the key untouched and the message is neither saved
                            // nor acknowledged.
                            if ((intNewCounter - contactFrom.rckCounter) > 0) {
                                //possible multiple rotations needed
                                for (int idx = (contactFrom.rckCounter + 1); idx < intNewCounter; idx++) {
                                    chainKey = License.hash(
                                            ByteBuffer.allocate(chainKey.length + 4)
                                                    .put(chainKey)
                                                    .putInt(idx)
                                                    .array()
                                    );
                                }

                                // 256 bytes of keystream derived from the chain key at this
                                // counter serve as the key for this one message only.
                                byte[] messageKey = SpeechCodec.deriveKeystream(chainKey, 256);

                                //need to persist the sha here!!
                                byte[] nextChainKey = License.hash(
                                        ByteBuffer.allocate(chainKey.length + 4)
                                                .put(chainKey)
                                                .putInt(intNewCounter)
                                                .array()
                                );
                                // The key stored for the next message is hash(key followed by the
                                // incoming counter), so after message 6 the row holds that hash
                                // with counter 6, and message 7 then needs no loop steps.
                                String nextRck = Base64.encodeToString(nextChainKey, Base64.NO_WRAP);

                                // Piece 7 equal to "1" (any case) marks the payload as encrypted;
                                // any exception while reading it is swallowed and leaves
                                // isEncrypted false.
                                try {
                                    if((msgPieces.length > 6) && (msgPieces[7].equalsIgnoreCase("1")))
                                        isEncrypted = true;
                                }catch(Exception swallow) {}

                                // The payload must match the provisioned encryption mode. When
                                // both are on, the text is decrypted with the message key; when
                                // both are off, the Base64 text is decoded and unpacked; on a
                                // mismatch a fixed placeholder text is stored instead.
                                if((License.isModeActive(ProvisionedMode.PROVISIONED_ENCRYPTION)) && (isEncrypted)) {
                                    message = SpeechCodec.decryptString(messageKey, message);
                                }else if((!License.isModeActive(ProvisionedMode.PROVISIONED_ENCRYPTION)) && (!isEncrypted)) {
                                    byte[] decodeThis = SpeechCodec.unpackPayload( Base64.decode(message, Base64.NO_WRAP) );
                                    message = new String(decodeThis, Charset.defaultCharset());
                                }else {
                                    message = "Unable to read message!";
                                }

                                //update key in database
                                contactFrom.rck = nextRck;
                                // The key and counter advance even when the text could not be
                                // read, so the same counter is not accepted again.
                                contactFrom.rckCounter = intNewCounter;
                                cDao.updateContact(contactFrom);

                                // Seconds since the epoch, stored as the local arrival time of the
                                // message.
                                final int receivedAt = Integer.valueOf(String.valueOf(System.currentTimeMillis() / 1000L));

                                // Boolean.valueOf gives true only for "true" ignoring case; any
                                // other text, such as "1", makes the message non-ephemeral.
                                boolean isEphemeral = Boolean.valueOf(msgPieces[5]);
                                int dateSent = Integer.parseInt(msgPieces[3]);

                                Message newMessage = new Message();
                                newMessage.uuid = msgId;
                                newMessage.contactUuid = contactFrom.uuid;
                                newMessage.sender = false;       /*from them!*/
                                newMessage.created = receivedAt;
                                newMessage.ephemeral = isEphemeral;
                                newMessage.dateSent = dateSent;
                                newMessage.type = "TEXT";

                                // Ephemeral text lives only in EphemeralCacheHelper under the
                                // message uuid, while the database row keeps an empty text.
                                if(isEphemeral) {
                                    EphemeralCacheHelper.addEphemeral(newMessage.uuid, message);
                                    newMessage.text = "";
                                }else newMessage.text = message;

                                MessageDao messageDao = new MessageDao(ApplicationPfort.appContext);
                                messageDao.insertMessage(newMessage);

                                // A system notification is raised only while
                                // ApplicationPfort.ready is false; otherwise the broadcast further
                                // down is the only signal of the new message.
                                if (!ApplicationPfort.ready) {
                                    String notificationMessage = "";
                                    String title = "";
                                    String notiContactId = contactFrom.uuid;

                                    NotificationManager mNotificationManager =
                                            (NotificationManager) ApplicationPfort.appContext.getSystemService(Context.NOTIFICATION_SERVICE);

                                    // Each notification preference read here defaults to true when
                                    // it has never been set.
                                    if(License.getBoolean(PrefsConfig.notiShowKey, true)) {

                                        // The message body is shown only when message previews are
                                        // enabled and the message is not ephemeral; otherwise a
                                        // generic line naming the app is used.
                                        if( (License.getBoolean(PrefsConfig.notiMessagesKey, true)) && (!isEphemeral) ) {
                                            notificationMessage = message;
                                        }else {
                                            StringBuilder sb = new StringBuilder("You have a new ");

                                            if(isEphemeral) {
                                                sb.append(ApplicationPfort.appContext.getResources().getString(R.string.app_name));
                                                sb.append(" ephemeral message that will expire soon.");
                                            }else {
                                                sb.append(ApplicationPfort.appContext.getResources().getString(R.string.app_name));
                                                sb.append(" message");
                                            }

                                            notificationMessage = sb.toString();
                                        }

                                        // With contact details enabled the title is the sender's
                                        // username, re-read by uuid; otherwise the title is a
                                        // fixed string.
                                        if(License.getBoolean(PrefsConfig.notiContactDetailsKey, true)) {
                                            ContactDao contactDao = new ContactDao(ApplicationPfort.appContext);
                                            Contact notifiedContact = contactDao.getContactByUuid(notiContactId);

                                            title = notifiedContact.username;
                                        }else {
                                            title = "SecretCHAT.1.01.02.21";
                                        }

                                        String channelId = ApplicationPfort.appContext.getString(R.string.default_notification_channel_id);
                                        // From Android O a notification needs a channel; it is
                                        // created, and kept in the shared
                                        // NotificationChannels.channel, before each notify, with
                                        // the same channel id that is passed to the builder.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            String channelName = ApplicationPfort.appContext.getResources().getString(R.string.app_name).toUpperCase() + "'s push notifications";
                                            NotificationChannels.channel = new NotificationChannel(channelId,
                                                    channelName,
                                                    NotificationManager.IMPORTANCE_DEFAULT);
                                            NotificationChannels.channel.setDescription(new StringBuilder("This channel is used for ").append(ApplicationPfort.appContext.getResources().getString(R.string.app_name)).append("'s push notifications").toString());
                                            NotificationChannels.channel.setShowBadge(true);
                                            NotificationChannels.channel.enableLights(true);
                                            NotificationChannels.channel.setLightColor(Color.GREEN);
                                            mNotificationManager.createNotificationChannel(NotificationChannels.channel);
                                        }

                                        // The truncated current time gives each PendingIntent its
                                        // own request code, so an earlier notification keeps its
                                        // own contact extra instead of being overwritten by
                                        // FLAG_UPDATE_CURRENT.
                                        int requestCode = (int) System.currentTimeMillis();
                                        Intent notifyIntent = new Intent(ApplicationPfort.appContext, Launcher.class);
                                        // Launcher receives the sender's uuid so it can open that
                                        // conversation.
                                        if (notiContactId != null) notifyIntent.putExtra("ax-contact-uid", notiContactId);
                                        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                                Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        PendingIntent pendingIntent =
                                                PendingIntent.getActivity(ApplicationPfort.appContext, requestCode, notifyIntent,
                                                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                                        NotificationCompat.Builder builder = new NotificationCompat.Builder(ApplicationPfort.appContext, channelId);
                                        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
                                        style.addLine(notificationMessage);

                                        builder.setSmallIcon(R.mipmap.app_logo);
                                        builder.setTicker(title);
                                        builder.setWhen(0L);
                                        builder.setAutoCancel(true);
                                        builder.setContentTitle(title);
                                        builder.setContentIntent(pendingIntent);
                                        builder.setStyle(style);
                                        builder.setChannelId(channelId);
                                        builder.setSmallIcon(R.mipmap.app_logo);
                                        builder.setLargeIcon(BitmapFactory.decodeResource(ApplicationPfort.appContext.getResources(), R.mipmap.app_logo));
                                        builder.setContentText(notificationMessage);
                                        Notification notification = builder.build();

                                        // Below Android O every notification uses id 200, so a new
                                        // one replaces the one before it.
                                        int notificationId = 200;

                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            Date now = new Date();

                                            try {
                                                // The id is built from day, hour, minute, second and
                                                // milliseconds; e.g. day 05, 10:20:30 and 7 ms give
                                                // "0510203007", which is 510203007. Larger values,
                                                // such as any day of 22 or later, exceed
                                                // Integer.MAX_VALUE (2147483647), so parseInt throws
                                                // and the shorter pattern is used.
                                                SimpleDateFormat formatter = new SimpleDateFormat("ddHHmmssSS", Locale.US);
                                                String ddHHmmssSS = formatter.format(now);

                                                notificationId = Integer.parseInt(ddHHmmssSS);
                                            } catch (Exception e) {
                                                // The fallback id has at most eight digits (up to
                                                // 31235959), so it always fits in an int.
                                                SimpleDateFormat formatter = new SimpleDateFormat("ddHHmmss", Locale.US);
                                                String ddHHmmss = formatter.format(now);
                                                notificationId = Integer.parseInt(ddHHmmss);
                                            }
                                        }

                                        mNotificationManager.notify(notificationId, notification);
                                    }
                                }

                                /*send message receipt*/
                                String fromContact = newMessage.contactUuid;
                                // The receipt goes to the message's sender and carries the
                                // sender's uuid, the message id and the current time in seconds;
                                // the "Message Receipt" branch reads the last two as pieces 2 and
                                // 3.
                                String msgUid = newMessage.uuid;

                                cDao = new ContactDao(ApplicationPfort.appContext);
                                // Re-reads the contact after the key update so the receipt uses
                                // its stored push token and type.
                                Contact contactTo = cDao.getContactByUuid(fromContact);

                                int unixTimeSeconds = CodecMath.unixTimeSecondsInt();
                                StringBuilder toSend = new StringBuilder("Message Receipt\\n")
                                        .append(fromContact).append("\\n")
                                        .append(msgUid).append("\\n")
                                        .append(unixTimeSeconds);

                                PushNotifier.sendPush(contactTo.type, contactTo.pushtoken, (toSend.toString()), false, false);

                                // Listeners learn which conversation gained a message.
                                Intent msgIntent = new Intent("bc-msg-new_received");
                                msgIntent.putExtra("ax-contact-uid", newMessage.contactUuid);
                                ApplicationPfort.appContext.sendBroadcast(msgIntent);

                                cDao.updateLatestActivity( newMessage.contactUuid );
                            }
                        }
                    }
                    break;
                    case "Message Receipt": {
                        //acknowledge waiting message
                        MessageDao messageDao = new MessageDao(ApplicationPfort.appContext);
                        // Piece 2 is the id of the acknowledged message and piece 3 is the time
                        // the other side received it.
                        Message message = messageDao.getMessage(strPieces[2]);

                        message.setDateReceived( Integer.parseInt(strPieces[3]) );

                        // The whole row is rewritten from the loaded Message, with only the
                        // received date changed, and it is matched by uuid; the connection is
                        // closed afterwards.
                        SQLiteDatabase db = messageDao.getWritableDb();

                        ContentValues values = new ContentValues();
                        values.put(MessageDbHelper.COLUMN_ID, message.rowId);
                        values.put(MessageDbHelper.UUID, message.uuid);
                        values.put(MessageDbHelper.CONTACT_UUID, message.contactUuid);
                        values.put(MessageDbHelper.SENDER, message.sender ? 1 : 0);
                        values.put(MessageDbHelper.CREATED, message.created);
                        values.put(MessageDbHelper.MESSAGE, message.text);
                        values.put(MessageDbHelper.EPHEMERAL, message.ephemeral ? 1 : 0);
                        values.put(MessageDbHelper.DATE_SENT, message.getDateSent());
                        values.put(MessageDbHelper.DATE_RECEIVED, message.dateReceived);
                        values.put(MessageDbHelper.DATE_READ, message.dateRead);
                        values.put(MessageDbHelper.TYPE, message.type);

                        db.update(MessageDbHelper.TABLE_NAME, values, MessageDbHelper.UUID + " = ? ", new String[]{message.uuid});

                        if (db.isOpen()) {
                            db.close();
                        }

                        /*alert listeners*/
                        Intent intent = new Intent("bc-msg-date-updated_received");
                        // The same broadcast as for read receipts, keyed by the conversation's
                        // contact uuid, so one listener refreshes delivery and read dates.
                        intent.putExtra("ax-contact-uid", message.contactUuid);
                        ApplicationPfort.appContext.sendBroadcast(intent);
                    }
                    break;
                    case "Messages Read": {
                        //acknowledge from contact they have read all sent messages
                        String contactUid = strPieces[1];
                        // Piece 1 is the reading contact's uuid and piece 2 the time they read the
                        // messages.
                        int dateRead = Integer.parseInt(strPieces[2]);

                        MessageDao messageDao = new MessageDao(ApplicationPfort.appContext);
                        // Records that read time for that contact's messages through the DAO.
                        messageDao.markAsRead(contactUid, dateRead, false);

                        /*alert listeners*/
                        Intent intent = new Intent("bc-msg-date-updated_received");
                        intent.putExtra("ax-contact-uid", contactUid);
                        ApplicationPfort.appContext.sendBroadcast(intent);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onNewToken(String newToken) {
        // Stores the new token under "pr-fcmt" and does nothing else with it.
        License.writePref("pr-fcmt", newToken);
    }
}
