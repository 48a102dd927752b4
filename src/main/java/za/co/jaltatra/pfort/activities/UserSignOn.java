/*
 * Asks for a user name and signs in with it. The login button, the Enter key and the keyboard Done
 * action all pass the field's text through the static signInUser to signIn. A non-empty name is
 * stored as the current user through License.writePref, the PrefsConfig session is reset, and
 * Launcher starts while this screen finishes. An empty name only shows a toast.
 */
package za.co.jaltatra.pfort.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;

import speech.codec.PrefsConfig;
import app.license.License;

import za.co.jaltatra.pfort.R;

public class UserSignOn extends AppCompatActivity
{
    public final void signIn(String uName)
    {
        // Any non-empty text passes, including spaces alone, since the name is not trimmed.
        if (uName.length() > 0)
        {
            License.writePref("pr-current_user", uName);
            // The session reset comes after the new name is stored and before Launcher starts.
            PrefsConfig.resetSession();

            startActivity(new Intent(this, Launcher.class));
            // finish takes sign-on off the back stack, so Back from Launcher does not return here.
            finish();
        }
        else
        {
            // runOnUiThread posts the toast to the main thread, and from a listener already on
            // that thread the Runnable runs at once.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(UserSignOn.this, "Please provide a user name.", Toast.LENGTH_LONG).show();
                }
            });
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        setContentView(R.layout.activity_user_sign_on);

        TextView appNameView = findViewById(R.id.TextViewLoginAppName);
        appNameView.setText("SecretCHAT.1.01.02.21");

        Button button = findViewById(R.id.ButtonLogin);
        button.setBackgroundColor(ContextCompat.getColor(this, R.color.colorProvisioned));
        final TextInputEditText userNameEditText = findViewById(R.id.TextInputUserName);
        button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                signInUser(UserSignOn.this, userNameEditText.getText().toString());
            }
        });
        userNameEditText.setOnKeyListener(new View.OnKeyListener()
        {
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Only the key-down half of Enter signs in, and the matching key-up returns false,
                // so one press calls signIn once.
                if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
                {
                    signInUser(UserSignOn.this, userNameEditText.getText().toString());
                    return true;
                }
                return false;
            }
        });
        userNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent)
            {
                // Covers soft keyboards that report the Done action instead of sending an Enter
                // key event.
                if (id == EditorInfo.IME_ACTION_DONE)
                {
                    signInUser(UserSignOn.this, userNameEditText.getText().toString());
                    return true;
                }
                return false;
            }
        });
    }
    /**
     * Common entry for all three listeners, which forwards the text to owner.signIn.
     */
    public static void signInUser(UserSignOn owner, String uName)
    {
        owner.signIn(uName);
    }
}
