/*
 * Posts and cancels notifications through the NotificationManager fetched once in the constructor.
 * The posting methods build each notification with the inner ResultNotificationBuilder. That
 * builder puts the title and detail into the custom layout notification_test_result and sets it as
 * the content view. The caller's id then names the notification for later cancel calls, and
 * posting again under the same id replaces the earlier one.
 */
package com.galsazo.anxinsao.base;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.galsazo.anxinsao.R;

/**
 * A utility class for notification use
 *
 */
public class NotificationHelper {
    /**
     * Used to build RemoteViews and by the inner builder's no-argument constructor.
     */
    private Context context;
    private NotificationManager notificationManager;

    public NotificationHelper(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Cancel all notifications currently posted
     */
    public void cancelAll() {
        notificationManager.cancelAll();
    }

    /**
     * Post a new notification
     *
     * @param notification
     */
    public void postNotification(int notiId, Notification notification) {
        notificationManager.notify(notiId, notification);
    }

    /**
     * Post a notification with ticker text
     *
     * @param id
     * @param title
     * @param content
     * @param ticker
     * @param intent
     */
    public void postNotificationWithTicker(int id, String title, String content, String ticker, PendingIntent intent) {
        // Identical to postNotification with four arguments except for the ticker. Both set
        // auto-cancel, so tapping the notification dismisses it, and request only the default
        // lights, not the default sound or vibration.
        notificationManager.notify(id, new ResultNotificationBuilder(context, title, content)
                .setTicker(ticker)
                .setContentIntent(intent)
                .setSmallIcon(R.mipmap.app_icon)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setAutoCancel(true)
                .build());
    }

    /**
     * Post a notification with specified title, content and intent
     *
     * @param id
     * @param title
     * @param content
     * @param intent
     */
    public void postNotification(int id, String title, String content, PendingIntent intent) {
        notificationManager.notify(id, new ResultNotificationBuilder(context, title, content)
                .setContentIntent(intent)
                .setSmallIcon(R.mipmap.app_icon)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setAutoCancel(true)
                .build());
    }

    /**
     * Cancel the given notifications, or all of them when no id is given
     */
    public void cancelNotifications(int... id) {
        // With no arguments this cancels everything, just like cancelAll; otherwise each listed id
        // is cancelled in turn.
        if (id.length == 0) {
            notificationManager.cancelAll();
        } else {
            for (int notiId : id)
                notificationManager.cancel(notiId);
        }
    }

    /**
     * Create a new builder instance
     */
    public ResultNotificationBuilder createBuilder() {
        // The builder comes back with the layout set but both texts empty, until setTitleText and
        // setDetailText are called.
        return new ResultNotificationBuilder(context);
    }

    /**
     * A wrapper NotificationCompat.Builder to use RemoteViews
     */
    public class ResultNotificationBuilder extends NotificationCompat.Builder {
        /**
         * The same object handed to setContent. The setters below write their text into it.
         */
        RemoteViews remoteViews;

        /**
         * As a non-static inner class, this can only be created through a NotificationHelper
         * instance, whose context it uses.
         */
        public ResultNotificationBuilder() {
            super(NotificationHelper.this.context);
            remoteViews = new RemoteViews(NotificationHelper.this.context.getPackageName(), R.layout.notification_test_result);
            setContent(remoteViews);
        }

        public ResultNotificationBuilder(Context context) {
            super(context);
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_test_result);
            setContent(remoteViews);
        }

        public ResultNotificationBuilder(Context context, String title, String detail) {
            super(context);
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_test_result);
            remoteViews.setTextViewText(R.id.notification_test_result_title, title);
            remoteViews.setTextViewText(R.id.notification_test_result_content, detail);
            setContent(remoteViews);
        }

        public ResultNotificationBuilder setTitleText(String text) {
            remoteViews.setTextViewText(R.id.notification_test_result_title, text);
            return this;
        }

        public ResultNotificationBuilder setDetailText(String text) {
            remoteViews.setTextViewText(R.id.notification_test_result_content, text);
            return this;
        }

        /**
         * Replaces the layout. Later setTitleText and setDetailText calls write to the same two
         * view ids in the new views.
         */
        public ResultNotificationBuilder setRemoteViews(RemoteViews views) {
            remoteViews = views;
            setContent(remoteViews);
            return this;
        }

        /**
         * Returns the stored object itself, so edits made through it change the builder's views.
         */
        public RemoteViews getRemoteViews() {
            return remoteViews;
        }
    }
}
