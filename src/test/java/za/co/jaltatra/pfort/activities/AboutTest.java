/*
 * Drives AboutActivity twice, first unprovisioned and then after TestData.provision. It checks the
 * version text and that the logo animation uses an OscillatingInterpolator that starts at 0 and
 * ends near 1. The provision line must stay empty until an expiry is stored and then show that
 * expiry formatted. Both the Up item and Back must finish the screen.
 */
package za.co.jaltatra.pfort.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.text.format.DateFormat;
import android.view.animation.Interpolator;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import app.animation.OscillatingInterpolator;
import app.license.License;
import za.co.jaltatra.pfort.*;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void showsVersionBounceAndExpiryOnlyWhenProvisionedAndUpOrBackCloses() {
        // Only create runs at first, so the views and animation are read before start, resume and
        // visible follow ahead of the menu click.
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).create();
        AboutActivity a = about.get();
        assertEquals("SecretCHAT.1.01.02.21", ((TextView) a.findViewById(R.id.TextViewAboutVersion)).getText().toString());
        assertEquals("", ((TextView) a.findViewById(R.id.textViewAboutProvision)).getText().toString());
        Interpolator bounce = a.findViewById(R.id.imageViewAbout).getAnimation().getInterpolator();
        assertTrue(bounce instanceof OscillatingInterpolator);
        assertEquals(0f, bounce.getInterpolation(0f), 1e-6f);
        assertEquals(1f, bounce.getInterpolation(1f), 0.01f);
        about.start().resume().visible();
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());

        // No features are passed, so only an expiry one hour from now is written, and that alone
        // fills the provision line.
        TestData.provision();
        a = Robolectric.setupActivity(AboutActivity.class);
        // EXPIRY_KEY holds seconds, so it is multiplied by 1000 before formatting; for example,
        // 1700003600 becomes 1700003600000 ms.
        String until = DateFormat.format("yyyy-MM-dd HH:mm", Long.parseLong(License.getValue(License.EXPIRY_KEY)) * 1000).toString();
        assertEquals("Provisioned until " + until, ((TextView) a.findViewById(R.id.textViewAboutProvision)).getText().toString());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
