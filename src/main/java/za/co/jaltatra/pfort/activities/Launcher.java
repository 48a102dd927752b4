package za.co.jaltatra.pfort.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.license.License;

/**
 * The start: sign-on when no user is set, the conversation a notification names, or else the
 * contact list. It finishes once the next screen is started.
 */
public class Launcher extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent next;
        String contactUid = getIntent().getStringExtra("ax-contact-uid");
        if (License.getValue("pr-current_user") == null) {
            next = new Intent(this, UserSignOn.class);
        } else if (contactUid != null) {
            next = new Intent(this, Conversation.class);
            next.putExtra("ax-contact-uid", contactUid);
        } else {
            next = new Intent(this, MainActivity.class);
        }
        startActivity(next);
        finish();
    }
}
