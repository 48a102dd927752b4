/*
 * Marks every message from the open conversation's contact as read with the current Unix time in
 * seconds, refreshes the conversation and clears its markReadDelayMs, then, if the database
 * reported a change, sends the contact a Messages Read push carrying the contact uid and a fresh
 * timestamp.
 */
package app.ui.listeners;

import app.contacts.Contact;
import app.contacts.ContactDao;
import app.messages.MessageDao;
import app.push.PushNotifier;
import speech.codec.CodecMath;
import za.co.jaltatra.pfort.activities.Conversation;
import za.co.jaltatra.pfort.lib.ApplicationPfort;

public class MarkMessagesReadTask implements Runnable {
    public final Conversation conversation;

    public MarkMessagesReadTask(Conversation conversation) {
        this.conversation = conversation;
    }

    @Override
    public void run() {
        int now = CodecMath.unixTimeSecondsInt();

        boolean markedRead = new MessageDao(ApplicationPfort.appContext).markAsRead(
                conversation.contactUid, now, true);

        conversation.refreshMessages(false);
        conversation.markReadDelayMs = 0;

        // No push is sent when markAsRead returns false, so a run that changed nothing stays
        // silent.
        if (markedRead) {
            String destContactUID = conversation.contactUid;
            Contact destContact = new ContactDao(ApplicationPfort.appContext).getContactByUuid(destContactUID);

            int messageTs = CodecMath.unixTimeSecondsInt();
            String contents = "Messages Read" + "\\n";
            contents += destContactUID + "\\n";
            contents += messageTs;

            PushNotifier.sendPush(destContact.type,
                    destContact.pushtoken, contents,
                    false, false);
        }
    }
}
