package app.ui.listeners;

import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import java.nio.ByteBuffer;
import java.util.UUID;

import app.contacts.Contact;
import app.contacts.ContactDao;
import app.license.License;
import app.messages.Message;
import app.messages.MessageDao;
import app.provision.ProvisionedMode;
import app.push.PushNotifier;
import speech.codec.EphemeralCacheHelper;
import speech.codec.SpeechCodec;
import za.co.jaltatra.pfort.R;
import za.co.jaltatra.pfort.activities.Conversation;
import za.co.jaltatra.pfort.lib.ApplicationPfort;

/**
 * Sends the typed text to the conversation's contact, advancing that contact's key and counter
 * once per message.
 */
public class SendMessageListener implements View.OnClickListener {
    public final Conversation conversation;

    public SendMessageListener(Conversation conversation) {
        this.conversation = conversation;
    }

    @Override
    public void onClick(View v) {
        String messageText;

        messageText = ((EditText) conversation.findViewById(R.id.messageField)).getText().toString();

        // An empty field sends nothing, and neither the field nor the contact's key and counter
        // change.
        if (messageText.equals("")) return;

        // Clear message box
        ((EditText) conversation.findViewById(R.id.messageField)).setText("");

        // Get content to construct several pieces of data below

        String conversationContactUid = conversation.contactUid;

        // Get the key from the contact record

        ContactDao contactDao = new ContactDao(ApplicationPfort.appContext);

        // The contact must exist; a null result fails when its key is read.
        Contact contact = contactDao.getContactByUuid(conversationContactUid);

        String contactKey = contact.sck;
        int messageCounter = contact.sckCounter;

        // Prepare the data for construction of the Message
        // and then the push message
        // and then the Message record in database

        // Derive new key

        byte[] currentKey = Base64.decode(contactKey, Base64.NO_WRAP);
        // Each message uses the next counter value, which is also what the push carries.
        messageCounter = messageCounter + 1;
        // The buffer is the current key followed by the counter as a 4-byte big-endian int. For
        // example, a 32-byte key with counter 6 gives 36 bytes ending 00 00 00 06.
        ByteBuffer byteBuffer = ByteBuffer.allocate(currentKey.length + 4);
        byteBuffer.put(currentKey);
        byteBuffer.putInt(messageCounter);
        byte[] counterData = byteBuffer.array();
        byte[] nextKey = License.hash(counterData);
        contactKey = Base64.encodeToString(nextKey, Base64.NO_WRAP);

        // Save the new key in the contact record

        contact.sck = contactKey;
        contact.sckCounter = messageCounter;
        // The new key and counter are stored before anything is sent, so they are consumed even if
        // the push does not go out.
        contactDao.updateContact(contact);

        // Keystream, derived from the key as it was before this message
        byte[] keystream = SpeechCodec.deriveKeystream(currentKey, 256);

        // Message datetime
        long dateTime = System.currentTimeMillis() / 1000;
        String dateTimeString = String.valueOf(dateTime);
        // This is the same seconds value as an int. Parsing throws once the seconds exceed
        // Integer.MAX_VALUE.
        int messageDate = Integer.valueOf(dateTimeString);

        // uuid for message
        String messageUuid = UUID.randomUUID().toString();

        // Message body

        String body;

        // Encrypt the body when provisioned for encryption
        if (License.isModeActive(ProvisionedMode.PROVISIONED_ENCRYPTION)) {
            body = SpeechCodec.encryptString(keystream, messageText);
        }
        else {
            // Otherwise the body is only wrapped and Base64-encoded
            byte[] content = SpeechCodec.wrapPayload(messageText.getBytes());
            body =  Base64.encodeToString(content, Base64.NO_WRAP);
        }

        // Prepare the Message bean

        String messageContactUUID = contact.uuid;

        // Construct message push data
        // 0 = Type
        // 1 = Contact uuid
        // 2 = ID (uuid)
        // 3 = Date
        // 4 = Message Body
        // 5 = isEphemeral
        // 6 = Counter
        // 7 = encryption (1/0)

        String pushData = "New Message" + "\\n";
        // The separator is the two characters backslash and n, not a newline. The field order must
        // follow the list above.
        pushData += contact.uuid + "\\n";
        pushData += messageUuid + "\\n";
        pushData += dateTime + "\\n";
        pushData += body + "\\n";
        // This is written as "true" or "false".
        pushData += String.valueOf(contact.ephemeral) + "\\n";
        pushData += Integer.toString(messageCounter) + "\\n";
        if (License.isModeActive(ProvisionedMode.PROVISIONED_ENCRYPTION)) {
            // Provisioning is checked again here, so the flag matches the body only if the mode
            // did not change since the body was built.
            pushData += "1";
        } else {
            pushData += "0";
        }

        Message message = new Message();
        message.uuid = messageUuid;
        message.contactUuid = messageContactUUID;
        message.sender = true;
        message.created = messageDate;
        message.ephemeral = contact.ephemeral;
        message.dateSent = messageDate;
        message.type = "TEXT";

        // Ephemeral text is kept in the ephemeral cache instead of the stored record
        if (message.ephemeral) {
            // Ephemeral text is cached under the message uuid, and the stored record keeps an
            // empty string.
            EphemeralCacheHelper.addEphemeral(messageUuid, messageText);
            message.text = "";
        }
        else {
            message.text = messageText;
        }

        // The record is inserted before the push is attempted.
        new MessageDao(ApplicationPfort.appContext).insertMessage(message);

        // Send push notification

        PushNotifier.sendPush(
                contact.type, contact.pushtoken, pushData,
                true, false);

        // Broadcast that the message was sent
        Intent intent = new Intent("bc-new-msg_sent");
        intent.putExtra("ax-contact-uid", message.contactUuid);
        ApplicationPfort.appContext.sendBroadcast(intent);

        // Update the contact's latest activity
        new ContactDao(ApplicationPfort.appContext).updateLatestActivity(message.contactUuid);
    }
}
