/*
 * Keeps ephemeral message texts in a static map and deletes them as they age. Callers drive it
 * with start intents: EPH.INIT makes it a foreground service with an ongoing notification, EPH.ADD
 * and EPH.REMOVE add or drop one text by message id, and EPH.WIPE clears the map. From onCreate a
 * handler runs cleanupTask after five seconds and then every second. purgeExpired drops entries
 * that are too old or were read too long ago, broadcasts bc-msg-expired with the message's contact
 * id, and stops the service once the map is empty. getMessageText reads the map for display.
 */
package za.co.jaltatra.pfort.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import app.messages.Message;
import app.messages.MessageDao;

import java.util.HashMap;
import java.util.Map;

import za.co.jaltatra.pfort.R;
import za.co.jaltatra.pfort.activities.Launcher;
import za.co.jaltatra.pfort.lib.ApplicationPfort;

public class EphemeralCacheService extends Service
{
    /**
     * Static and keyed by message id, so entries and lookups are reached through the class instead
     * of a service instance.
     */
    public static HashMap<String, CachedMessage> messages = new HashMap<>();
    /**
     * Set in onCreate, and ApplicationPfort checks it for null before sending EPH.WIPE.
     */
    public static EphemeralCacheService instance = null;
    public static int notificationId = 2;

    /**
     * Created with the constructing thread's looper, which for a service is the main thread, so
     * cleanupTask and purgeExpired run there.
     */
    public Handler handler = new Handler();
    public boolean scheduled;
    public int checkIntervalMs = 1000;
    public int initialDelayMs = 5000;
    public long maxAgeMs = 3600000; // 1 Hr.
    public long graceMs = 20000; // 20 sec.
    public EphemeralCacheService()
    {
    }
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
        // The first purge waits initialDelayMs, and cleanupTask reschedules itself after that.
        handler.postDelayed(cleanupTask, initialDelayMs);
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        stopCleanup();
        stopForeground(true);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            if (intent.getAction() != null)
            {
                if (intent.getAction().equals("EPH.INIT"))
                {
                    String channelName = ApplicationPfort.appContext.getString(R.string.app_name) + " notification shield.";
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        // The channel id is the same text as the title, and the builder below
                        // passes it as its channel id. On O and later this channel must exist
                        // before the notification can be shown.
                        NotificationChannel channel = new NotificationChannel(channelName, "Ephemeral Channel", importance);
                        NotificationManager notificationManager = getSystemService(NotificationManager.class);
                        notificationManager.createNotificationChannel(channel);
                    }
                    Intent notificationIntent = new Intent(this, Launcher.class);
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelName);
                    mBuilder.setContentTitle(channelName);
                    mBuilder.setContentText("You have unread ephemeral messages that will expire soon. Tap to view.");
                    mBuilder.setSmallIcon(R.mipmap.app_logo);
                    mBuilder.setContentIntent(pendingIntent);
                    mBuilder.setOngoing(true);
                    Notification notification = mBuilder.build();
                    // The fixed notificationId keeps the same ongoing notification, which stays up
                    // until stopForeground is called.
                    startForeground(notificationId, notification);
                }
                if (intent.getAction().equals("EPH.ADD"))
                {
                    String messageUUID = intent.getStringExtra("EPH.extra.PARAM1");
                    String text = intent.getStringExtra("EPH.extra.PARAM2");

                    CachedMessage cachedMessage = new CachedMessage(text);
                    // An id that is already present keeps its first text and creation time, so
                    // adding it again does not reset its age.
                    if (!messages.containsKey(messageUUID))
                        messages.put(messageUUID, cachedMessage);
                }
                if (intent.getAction().equals("EPH.REMOVE"))
                {
                    String messageUUID = intent.getStringExtra("EPH.extra.PARAM1");
                    if (messages.containsKey(messageUUID))
                        messages.remove(messageUUID);
                }
                // Only clears the map and leaves the service running, but the next purge finds it
                // empty and stops the service.
                if (intent.getAction().equals("EPH.WIPE"))
                {
                    if ((messages != null) && (messages.size() > 0))
                        messages.clear();
                }
            }
        }
        // START_NOT_STICKY means that if the system kills the service, it is not recreated until
        // another start command arrives.
        return Service.START_NOT_STICKY;
    }
    /**
     * Returns the cached text for a known id. Unknown or already removed ids give "Message
     * expired".
     */
    public static String getMessageText(String messageUUID)
    {
        if (messages.containsKey(messageUUID))
        {
            return messages.get(messageUUID).text;
        }
        else return "Message expired";
    }
    public final void purgeExpired()
    {
        try
        {
            // A copy is walked, so removing from messages cannot break the walk.
            for (Map.Entry<String, CachedMessage> entry : new HashMap<>(messages).entrySet())
            {
                // An entry goes once it is older than maxAgeMs, or once readAt is non-zero and
                // more than graceMs has passed since then. For example, an entry created at 0 ms
                // and read at 10,000 ms is removed on the first check after 30,000 ms.
                if ((System.currentTimeMillis() - messages.get(entry.getKey()).createdAt > maxAgeMs) || ((messages.get(entry.getKey()).readAt > 0) && (System.currentTimeMillis() - messages.get(entry.getKey()).readAt > graceMs)))
                {
                    messages.remove(entry.getKey());

                    // The entry is removed before this lookup, so it stays gone even if the lookup
                    // throws. The catch then ends the pass, and the remaining entries wait for the
                    // next tick.
                    Message message = new MessageDao(ApplicationPfort.appContext).getMessage(entry.getKey());
                    Intent expiredIntent = new Intent("bc-msg-expired");
                    expiredIntent.putExtra("ax-contact-uid", message.contactUuid);
                    ApplicationPfort.appContext.sendBroadcast(expiredIntent);
                }
            }
        }
        catch (Exception e)
        {
        }
        // Stop cleanup when no messages are left to be removed.
        if (messages.size() == 0)
        {
            // This runs inside cleanupTask, whose finally posts the next run after this returns.
            // onDestroy, reached through stopSelf, calls stopCleanup again and removes that
            // pending run.
            stopCleanup();
            stopForeground(true);
            stopSelf();
        }
    }
    public void stopCleanup()
    {
        try
        {
            handler.removeCallbacks(cleanupTask);
        }
        catch (Exception e)
        {
        }
    }
    /**
     * The try/finally posts the next run even if purgeExpired throws, checkIntervalMs after the
     * previous run ends.
     */
    public Runnable cleanupTask = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                EphemeralCacheService.run(EphemeralCacheService.this);
            }
            finally
            {
                scheduled = false;
                handler.postDelayed(cleanupTask, checkIntervalMs);
            }
        }
    };
    /**
     * Static forwarder that cleanupTask calls to run purgeExpired on its owning service.
     */
    public static void run(EphemeralCacheService owner)
    {
        owner.purgeExpired();
    }
    /**
     * Being an inner class, each instance holds a reference to the service that created it. Both
     * times are epoch milliseconds, and a readAt of 0 excludes the entry from the grace-period
     * check.
     */
    public class CachedMessage
    {
        public String text;
        public long createdAt;
        public long readAt;

        public CachedMessage(String text)
        {
            createdAt = System.currentTimeMillis();
            readAt = 0;
            this.text = text;
        }
    }
}
