/*
 * Guards the conversation's message field: before each edit it saves the current text as
 * draftText, and after the edit it restores that saved text, with the cursor at the end, when the
 * new text fails Conversation.isMessageValid or reaches PrefsConfig.maxMessageLength, then shakes
 * the field and shows a toast.
 */
package app.ui.listeners;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Toast;

import speech.codec.PrefsConfig;
import za.co.jaltatra.pfort.activities.Conversation;

public class MessageTextWatcher implements TextWatcher {
    public final Conversation conversation;

    public MessageTextWatcher(Conversation conversation) {
        this.conversation = conversation;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        conversation.draftText = charSequence.toString();
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Revert if the text is not valid or reaches the maximum length
        if (!Conversation.isMessageValid(conversation, editable.toString()) || editable.toString().length() >= PrefsConfig.maxMessageLength) {
            // Remove watcher (to avoid StackOverflow exception)
            conversation.messageField.removeTextChangedListener(this);
            // Change the text
            conversation.messageField.setText(conversation.draftText);
            conversation.messageField.setSelection(conversation.draftText.length());
            // Add watcher again
            conversation.messageField.addTextChangedListener(this);
            conversation.messageField.startAnimation(conversation.createShakeAnimation());
            Toast.makeText(conversation, "Maximum message length reached", Toast.LENGTH_SHORT).show();
        }
    }
}
