/*
 * Adapts a thread's message list into rows. Each call to getView fills a recycled or newly
 * inflated row with the message text and a state label. It also places the bubble on the side and
 * in the colour that match the message's direction. An ephemeral message takes its text from the
 * cache, not from the message itself. Binding it stamps its cache entry's read time once.
 */
package app.ui.lists;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import app.messages.Message;
import za.co.jaltatra.pfort.R;
import za.co.jaltatra.pfort.activities.Conversation;
import za.co.jaltatra.pfort.services.EphemeralCacheService;

/**
 * Rows of one thread: sent messages on the right with their delivery state, received ones on the
 * left under the contact's name. An ephemeral message shows its cached text, which counts as read.
 */
public class ConversationAdapter extends BaseAdapter {
    public final List<Message> messages;
    public final Conversation conversation;
    public final String contactName;

    public ConversationAdapter(List<Message> messages, Conversation conversation, String contactName) {
        this.messages = messages;
        this.conversation = conversation;
        this.contactName = contactName;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Message getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The message's rowId serves as the stable item id.
        return messages.get(position).rowId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the row the list hands back, so every field set below must be set on each call,
        // or the row keeps values from its last message.
        View row = convertView != null ? convertView
                : LayoutInflater.from(conversation).inflate(R.layout.row_message, parent, false);
        Message message = messages.get(position);

        String text = message.text;
        if (message.ephemeral) {
            // An ephemeral row shows the cached text in place of message.text.
            text = EphemeralCacheService.getMessageText(message.uuid);
            EphemeralCacheService.CachedMessage cached = EphemeralCacheService.messages.get(message.uuid);
            // Treats readAt of 0 as unread, so only the first display stamps it and later redraws
            // leave it unchanged.
            if (cached != null && cached.readAt == 0) cached.readAt = System.currentTimeMillis();
        }
        ((TextView) row.findViewById(R.id.textViewMessageText)).setText(text);

        String state;
        // Received rows show the contact's name. Sent rows show the furthest delivery stage,
        // checked from read back to sent.
        if (!message.sender) state = contactName;
        else if (message.dateRead > 0) state = "Read";
        else if (message.dateReceived > 0) state = "Delivered";
        else state = "Sent";
        ((TextView) row.findViewById(R.id.textViewMessageState)).setText(state);

        View bubble = row.findViewById(R.id.layoutMessageRow);
        bubble.setBackgroundColor(conversation.getResources().getColor(message.sender ? R.color.messageSent : R.color.messageReceived, null));
        ((LinearLayout) row).setGravity(message.sender ? Gravity.END : Gravity.START);
        return row;
    }
}
