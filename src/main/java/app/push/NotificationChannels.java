/*
 * Holds one shared Android notification channel in a static field, null until assigned.
 */
package app.push;

import android.app.NotificationChannel;

public class NotificationChannels {
    public static NotificationChannel channel;
}
