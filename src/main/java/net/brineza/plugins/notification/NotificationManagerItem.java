/*
 * Schedules local notifications through AlarmManager and routes their alarms and taps back to
 * native code. scheduleNotification builds the finished Notification up front and parks it inside
 * the alarm's broadcast intent. When the alarm fires, Receiver either posts that notification or,
 * if the app is in the foreground, hands the id straight to native code. Taps come back on the
 * same broadcast action with a different request code, and onNotificationClicked brings the app
 * forward and reports the id. Pending ids are kept as a ';'-joined string in shared preferences so
 * cancelAllNotifications can rebuild each alarm's PendingIntent, and the static receiver reaches
 * the live instance through s_instance.
 */
package net.brineza.plugins.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.brineza.helper.VPlayActivity;
import net.brineza.plugins.AbstractPluginItem;
import net.brineza.plugins.Utils;

public class NotificationManagerItem extends AbstractPluginItem
{

//--------------------------------------------------------------------------------------------------
//
//  PUBLIC
//
//--------------------------------------------------------------------------------------------------

    public static class Params
    {
        /**
         * Badge count passed to setNumber on the built notification.
         */
        public int number = 0;
        /**
         * Fire time in wall-clock epoch milliseconds, given to AlarmManager.set with RTC, which
         * does not wake a sleeping device.
         */
        public long timestamp = 0;
        /**
         * Caller-chosen key whose hashCode becomes the notification id and the seed of both
         * request codes, so it must be non-null and must not contain ';', the separator of the
         * stored id list.
         */
        public String id = null;
        public String message = null;
    }

    /**
     * Appended to the package name to form the action, e.g. package com.example.app gives
     * com.example.app.notification.BROADCAST; schedule, cancel and click intents all share this
     * action and differ only by request code and extras.
     */
    public static final String BROADCAST_ACTION = ".notification.BROADCAST";

//--------------------------------------------------------------------------------------------------
//
//  MANAGEMENT
//
//--------------------------------------------------------------------------------------------------

    public NotificationManagerItem(long nativeId)
    {
        super(nativeId);

        // Published for Receiver, which checks inForeground on it and needs its native reference
        // to report clicks.
        s_instance = this;

        inForeground = true;

        Intent launchIntent = null;
        if (Utils.getVPlayActivity() != null)
            launchIntent = Utils.getVPlayActivity().getIntent();

        // When the app was started from a tap while no VPlayActivity host was active,
        // onNotificationClicked put the id into the launch intent; reading it here delivers that
        // click once the native object exists.
        if ((launchIntent != null) && launchIntent.hasExtra(EXTRA_ID))
        {
            log("has extra = " + launchIntent.hasExtra(EXTRA_ID));
            onNotificationClicked(m_nativeRef, launchIntent.getStringExtra(EXTRA_ID));
        }
    }

    @Override
    public void onPluginStart()
    {
        inForeground = true;
    }

    @Override
    public void onPluginPause()
    {
        inForeground = false;
    }

    /**
     * Builds the notification now and stores it inside the alarm's intent, so the receiver can
     * post it later without rebuilding it; scheduling the same id again reuses both request codes,
     * so FLAG_UPDATE_CURRENT and AlarmManager's replacement of an alarm with an equal
     * PendingIntent make the new time and content replace the old.
     */
    @SuppressWarnings("deprecation")
    public void scheduleNotification(Params p)
    {
        VPlayActivity activity = Utils.getVPlayActivity();

        // init
        AlarmManager alarmManager = getAlarmManager(activity);

        // Tap target: a broadcast tagged REQUEST_CODE_NOTIFICATION, so Receiver routes it to
        // onNotificationClicked instead of posting anything.
        PendingIntent onClickPendingIntent = getPendingIntent(activity,
                getBroadcastIntent()
                        .putExtra(EXTRA_ID, p.id)
                        .putExtra(EXTRA_REQUEST_CODE, REQUEST_CODE_NOTIFICATION),
                requestCodeNotification(p.id));

        // Title comes from the app label and the icon from the app icon; auto-cancel removes the
        // notification once tapped.
        Notification notification = new NotificationCompat.Builder(activity)
                .setContentText(p.message)
                .setContentTitle(activity.getApplicationInfo().loadLabel(activity.getPackageManager()))
                .setSmallIcon(activity.getApplicationInfo().icon)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(onClickPendingIntent)
                .setNumber(p.number)
                .build();


        // create pending intent
        PendingIntent pendingIntent = getPendingIntent(activity,
                getBroadcastIntent()
                        .putExtra(EXTRA_ID, p.id)
                        .putExtra(EXTRA_NOTIFICATION, notification)
                        .putExtra(EXTRA_REQUEST_CODE, REQUEST_CODE_ALARM),
                requestCodeAlarm(notificationId(p.id)));

        // set alarm
        alarmManager.set(AlarmManager.RTC, p.timestamp, pendingIntent);

        // add alarm id
        addAlarmId(activity, p.id);
    }

    /**
     * Removes a shown notification and its pending alarm for one id; the cancel intent carries no
     * extras yet still matches the scheduled PendingIntent, because Android matches PendingIntents
     * on the intent's action and the request code, not on extras.
     */
    public void cancelNotification(String id)
    {
        VPlayActivity activity = Utils.getVPlayActivity();

        int notificationId = notificationId(id);

        // cancel notification
        NotificationManager notificationManager = getNotificationManager(activity);
        notificationManager.cancel(notificationId);

        // cancel alarm
        int requestCode = requestCodeAlarm(notificationId);
        getAlarmManager(activity).cancel(getPendingIntent(activity, getBroadcastIntent(), requestCode));

        // remove alarm id
        removeAlarmId(activity, id);
    }

    public void cancelAllNotifications()
    {
        VPlayActivity activity = Utils.getVPlayActivity();

        NotificationManager notificationManager = getNotificationManager(activity);
        // cancelAll clears only notifications already on screen; alarms still pending are
        // cancelled one by one below.
        notificationManager.cancelAll();

        // Each stored id regenerates its alarm request code, e.g. an id hashing to 5 gives 5<<1|0
        // = 10.
        Set<String> ids = getAlarmIds(activity);
        for (String id : ids)
        {
            getAlarmManager(activity).cancel(
                    getPendingIntent(activity, getBroadcastIntent(),
                            requestCodeAlarm(notificationId(id))));
        }

        setAlarmIds(activity, null);
    }

//--------------------------------------------------------------------------------------------------
//
//  RECEIVER
//
//--------------------------------------------------------------------------------------------------

    public static class Receiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // get request code
            int requestCode = intent.getIntExtra(EXTRA_REQUEST_CODE, REQUEST_CODE_ALARM);

            // getIntExtra falls back to REQUEST_CODE_ALARM, so a broadcast without that extra
            // takes the alarm branch.
            switch (requestCode) {
                case REQUEST_CODE_NOTIFICATION:
                    NotificationManagerItem.onNotificationClicked(context, intent);
                    break;
                case REQUEST_CODE_ALARM:
                    // In the foreground the alarm never becomes a system notification: the id
                    // leaves the stored list and is reported to native code as if tapped;
                    // otherwise postNotification shows the parcelled notification and removes the
                    // id itself.
                    if ((s_instance != null) && (s_instance.inForeground)) {
                        removeAlarmId(context, intent.getStringExtra(EXTRA_ID));
                        NotificationManagerItem.onNotificationClicked(context, intent);
                    }
                    else
                        NotificationManagerItem.postNotification(context, intent);
                    break;
                default:
                    break;
            }
        }
    }

//--------------------------------------------------------------------------------------------------
//
//  PRIVATE
//
//--------------------------------------------------------------------------------------------------

    private static void onNotificationClicked(Context context, Intent intent)
    {
        String id = intent.getStringExtra(EXTRA_ID);

        // With a VPlayActivity host, the app is started only when the activity is missing or
        // hidden, and the id goes to native code directly if an instance exists; with any other
        // host the id rides on the launch intent and the constructor reports it.
        if (Utils.getQtActivity() instanceof VPlayActivity) {
            if ((Utils.getVPlayActivity() == null) || !Utils.getVPlayActivity().isVisible())
                context.startActivity(
                        context.getPackageManager()
                                .getLaunchIntentForPackage(context.getPackageName())
                                .putExtra(EXTRA_ID, id));

            if ((Utils.getVPlayActivity() != null) && ( s_instance != null))
                NotificationManagerItem.onNotificationClicked(s_instance.m_nativeRef, id);
        }
        else {
            context.startActivity(
                    context.getPackageManager()
                            .getLaunchIntentForPackage(context.getPackageName())
                            .putExtra(EXTRA_ID, id));
        }
    }

    private static void postNotification(Context context, Intent intent)
    {
        // The alarm intent carries the Notification built at schedule time; the id is dropped from
        // the stored list even when that extra is missing.
        Notification notification = intent.getParcelableExtra(EXTRA_NOTIFICATION);
        String id = intent.getStringExtra(EXTRA_ID);

        // remove alarm id
        removeAlarmId(context, id);

        if (notification != null)
            getNotificationManager(context).notify(notificationId(id), notification);
    }

    private static int notificationId(String id)
    {
        // String.hashCode can be negative; the request code helpers shift it left, keeping the low
        // bit free for the intent kind.
        return id.hashCode();
    }

    private static int requestCodeNotification(String id)
    {
        // Low bit 1 marks the tap intent and low bit 0 the alarm, so one id yields two distinct
        // PendingIntents: a hash of 5 gives 11 here and 10 in requestCodeAlarm.
        return notificationId(id)<<1 | REQUEST_CODE_NOTIFICATION;
    }

    private static int requestCodeAlarm(int notificationId)
    {
        return notificationId<<1 | REQUEST_CODE_ALARM;
    }

    private static NotificationManager getNotificationManager(Context context)
    {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private AlarmManager getAlarmManager(Context context)
    {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private Intent getBroadcastIntent()
    {
        // Needs a live VPlayActivity to read the package name.
        return new Intent(Utils.getVPlayActivity().getApplicationContext().getPackageName() + BROADCAST_ACTION);
    }

    private PendingIntent getPendingIntent(Context context, Intent intent, int requestCode)
    {
        // FLAG_UPDATE_CURRENT keeps an existing PendingIntent with the same action and request
        // code but replaces its extras with these.
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static void addAlarmId(Context context, String id)
    {
        // Read-modify-write on the preference string; the set is a fresh copy, so a change counts
        // only once setAlarmIds stores it.
        Set<String> ids = getAlarmIds(context);
        ids.add(String.valueOf(id));

        setAlarmIds(context, ids);
    }

    private static void removeAlarmId(Context context, String id)
    {
        Set<String> ids = getAlarmIds(context);
        ids.remove(id);

        setAlarmIds(context, ids);
    }

    private static void setAlarmIds(Context context, Set<String> ids)
    {
        // commit writes the preference before returning rather than in the background.
        Utils.getSharedPreferences(context)
                .edit()
                .putString(PREF_ALARM_IDS, Utils.join(ids, PREF_ALARM_IDS_SEPARATOR))
                .commit();
    }

    private static Set<String> getAlarmIds(Context context)
    {
        String idsString = Utils.getSharedPreferences(context).getString(PREF_ALARM_IDS, "");

        // An empty or absent value yields an empty set instead of the single empty string that
        // split would return.
        if ((idsString == null) || (idsString.length() == 0))
            return new HashSet<>();
        else
            return new HashSet<>(Arrays.asList(idsString.split(PREF_ALARM_IDS_SEPARATOR)));
    }

//--------------------------------------------------------------------------------------------------
//
//  NATIVE
//
//--------------------------------------------------------------------------------------------------

    private static native void onNotificationClicked(long nativeId, String id);

//--------------------------------------------------------------------------------------------------
//
//  VARIABLES
//
//--------------------------------------------------------------------------------------------------

    private static NotificationManagerItem s_instance                 = null;

    private static final int REQUEST_CODE_ALARM                       = 0;
    private static final int REQUEST_CODE_NOTIFICATION                = 1;

    private static final String PREF_ALARM_IDS                        = "alarm_ids";
    private static final String PREF_ALARM_IDS_SEPARATOR              = ";";

    private static final String EXTRA_NOTIFICATION                    = "params";
    private static final String EXTRA_REQUEST_CODE                    = "request_code";
    private static final String EXTRA_ID                              = "notification_id";

    /**
     * True between onPluginStart and onPluginPause; Receiver reads it to choose between reporting
     * an alarm directly and posting it.
     */
    private boolean inForeground;
}
