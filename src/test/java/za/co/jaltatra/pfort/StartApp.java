/*
 * Starts the app the way a device launcher would and walks through the activities it opens. launch
 * resolves the MAIN/LAUNCHER activity through the package manager. follow keeps building each
 * activity the previous one started until none is pending. print walks the view tree of the final
 * screen. Other tests reuse launch and follow as static helpers, while the start test optionally
 * signs on the pfort.user name and then prints the screen's class and visible widgets.
 */
package za.co.jaltatra.pfort;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import za.co.jaltatra.pfort.activities.UserSignOn;
import za.co.jaltatra.pfort.lib.ApplicationPfort;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): launches the manifest's LAUNCHER activity in Robolectric, follows
 * the screens it opens and prints what the last one shows. With -Dpfort.user=NAME it first signs
 * NAME on through the sign-on screen. Not part of the test suite (its name has no "Test").
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity screen = launch();
        String user = System.getProperty("pfort.user");
        // Sign-on is tried only when the chain ended on UserSignOn and the property is non-empty;
        // otherwise the reached screen is printed as it is.
        if (screen instanceof UserSignOn && user != null && !user.isEmpty()) {
            ((EditText) screen.findViewById(R.id.TextInputUserName)).setText(user);
            screen.findViewById(R.id.ButtonLogin).performClick();
            // The click queues the next start on the sign-on screen, so following resumes from
            // that screen.
            screen = follow(screen);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView(), "  ");
    }

    /** Starts the activity that the manifest names as MAIN/LAUNCHER and follows what it opens. */
    public static Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(ApplicationPfort.appContext.getPackageName());
        // Takes the first match. If no launcher activity resolves for this package, get(0) throws
        // IndexOutOfBoundsException.
        ResolveInfo info = ApplicationPfort.appContext.getPackageManager().queryIntentActivities(main, 0).get(0);
        // asSubclass throws ClassCastException if the resolved class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // The activity receives the same MAIN intent that a device launcher would deliver.
        return follow(Robolectric.buildActivity(launcher, main).setup().get());
    }

    /** While an activity has started another one, sets that one up. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity activity) throws Exception {
        Intent next;
        // Each call removes the intent it returns, so the loop ends once the newest activity has
        // started nothing. A chain in which every activity starts another would never end.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            activity = Robolectric.buildActivity(type, next).setup().get();
        }
        // Runs posted main-looper work so the returned screen has finished its pending updates
        // before callers inspect it.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    public static void print(View view, String indent) {
        // Returning here skips the invisible view together with its whole subtree, because the
        // recursion below is never reached.
        if (view.getVisibility() != View.VISIBLE) return;
        // EditText and Button are TextView subclasses, so they are matched before the plain
        // TextView branch; otherwise they would print without their tags.
        if (view instanceof Toolbar && ((Toolbar) view).getTitle() != null) {
            System.out.println(indent + "[title] " + ((Toolbar) view).getTitle());
        } else if (view instanceof EditText) {
            System.out.println(indent + "[field] " + ((EditText) view).getText() + " (hint: " + ((EditText) view).getHint() + ")");
        } else if (view instanceof Button) {
            System.out.println(indent + "[button] " + ((Button) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0 && !(view.getParent() instanceof Toolbar)) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof RecyclerView) {
            // Calls getAdapter without a check, so a RecyclerView with no adapter throws
            // NullPointerException here.
            System.out.println(indent + "[list] " + ((RecyclerView) view).getAdapter().getItemCount() + " rows");
        }
        if (view instanceof ViewGroup) {
            // Children are printed with the same indent, so the output is a flat list rather than
            // a nested tree.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
