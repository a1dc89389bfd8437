/*
 * Turns each incoming push data message into a numbered system notification and keeps the app's
 * badge count in step, while clearNotifications undoes both. The config must be loaded before
 * anything else, because the name of the preferences file that holds the count is built from its
 * app_display_name. The count lives in two places: those preferences and ArticleCache.badgeNumber.
 * Each message adds one to both, shows the stored value on the launcher icon, and uses it as the
 * notification id and the PendingIntent request code. Tapping a notification opens the splash
 * screen with the message's article id.
 */
package com.jalrarel.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.jalrarel.greatwhitelabel.Activity_SplashScreen;
import com.jalrarel.greatwhitelabel.AppConfig;
import com.jalrarel.greatwhitelabel.ArticleCache;
import com.jalrarel.greatwhitelabel.R;

import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String CHANNEL_ID = "articles";

    /**
     * Cancels every notification this app has posted and sets both the stored and the in-memory
     * badge counts back to zero, so the next message numbers from 1 again.
     */
    public static void clearNotifications(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        context.getSharedPreferences("GreatWhiteLabel - " + AppConfig.getInstance().settings.get("app_display_name"), Context.MODE_PRIVATE).edit().putInt("badgeNumber", 0).apply();
        ArticleCache.getInstance().badgeNumber = 0;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            // Loads the config so that app_display_name is available for the preference name
            // below; any exception from loading is ignored and handling of the message continues.
            AppConfig.initialize(this).loadConfig();
        } catch (Exception ignored) {
        }

        Map<String, String> data = remoteMessage.getData();

        // The same preferences that ArticleCache reads the badge count from
        SharedPreferences prefs = getSharedPreferences("GreatWhiteLabel - " + AppConfig.getInstance().settings.get("app_display_name"), Context.MODE_PRIVATE);
        // The stored count plus one, written back right away; for example, a stored 2 becomes 3,
        // which is then the launcher badge, the request code and the notification id.
        int badgeNumber = prefs.getInt("badgeNumber", 0) + 1;
        prefs.edit().putInt("badgeNumber", badgeNumber).apply();
        // The in-memory counter is incremented on its own rather than set from the stored value,
        // so the two agree only if they agreed before this message.
        ArticleCache.getInstance().badgeNumber++;
        ShortcutBadger.applyCount(this, badgeNumber);

        Intent intent = new Intent(this, Activity_SplashScreen.class);
        // Comes from the "defaultArticleID" data key and is null when the message lacks that key.
        intent.putExtra("com.jalrarel.greatwhitelabel.EXTRA_ARTICLE_ID", data.get("defaultArticleID"));
        // The badge number keeps each notification's request code, and so its article id, apart.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, badgeNumber, intent, PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists leaves that channel in place, so calling this
        // on every message is harmless.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Articles", NotificationManager.IMPORTANCE_DEFAULT));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.applogo)
                .setContentTitle(data.get("title"))
                .setContentText(data.get("message"))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        // Because the id differs for each message, a new notification is added beside earlier ones
        // instead of replacing them; setAutoCancel removes it once it is tapped.
        manager.notify(badgeNumber, notification);
    }
}
