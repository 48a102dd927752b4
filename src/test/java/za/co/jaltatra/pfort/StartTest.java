/*
 * Checks which screen the launcher chain ends on. With no pr-current_user stored, the first start
 * stops at UserSignOn; once a user name is written, it ends on MainActivity. Both cases go through
 * StartApp.launch, so they cover the manifest's launcher entry and every redirect after it.
 */
package za.co.jaltatra.pfort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.license.License;
import za.co.jaltatra.pfort.activities.MainActivity;
import za.co.jaltatra.pfort.activities.UserSignOn;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartShowsSignOn() throws Exception {
        Activity screen = StartApp.launch();
        assertTrue(screen instanceof UserSignOn);
    }

    @Test
    public void signedOnUserStartsOnContactList() throws Exception {
        License.writePref("pr-current_user", "alice");
        Activity screen = StartApp.launch();
        assertEquals(MainActivity.class, screen.getClass());
    }
}
