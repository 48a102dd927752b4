package speech.codec;

import android.content.Intent;

import androidx.core.content.ContextCompat;

import za.co.jaltatra.pfort.lib.ApplicationPfort;
import za.co.jaltatra.pfort.services.EphemeralCacheService;

public class EphemeralCacheHelper {
    /**
     * INIT is sent before ADD, with the message uuid and text as extras. Both go through
     * startForegroundService, so the service must call startForeground on each start.
     */
    public static void addEphemeral(String messageUuid, String text) {
        Intent intent = new Intent(ApplicationPfort.appContext, EphemeralCacheService.class);
        intent.setAction("EPH.INIT");
        ContextCompat.startForegroundService(ApplicationPfort.appContext, intent);

        Intent eIntent = new Intent(ApplicationPfort.appContext, EphemeralCacheService.class);
        eIntent.setAction("EPH.ADD");
        eIntent.putExtra("EPH.extra.PARAM1", messageUuid);
        eIntent.putExtra("EPH.extra.PARAM2", text);
        ContextCompat.startForegroundService(ApplicationPfort.appContext, eIntent);
    }
}
