/*
 * Drives NotificationManagerItem through the application's alarm and notification services. The
 * schedule helper sets an alarm for an id, and fireNextAlarm delivers it. Tests then inspect
 * posted notifications, launched intents, the ids kept in the shared plugin preferences, and
 * native callbacks. Whether the activity is resumed when an alarm fires decides between a posted
 * notification and a direct onNotificationClicked, so tests move the controller through the
 * lifecycle first.
 */
package net.brineza.plugins.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;
import java.util.Collections;

import net.brineza.helper.VPlayActivity;
import net.brineza.plugins.NativeSide;
import net.brineza.plugins.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationManagerItemTest
{
    private Application app;
    private ActivityController<VPlayActivity> controller;
    private NotificationManagerItem item;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp()
    {
        NativeSide.reset();
        app = RuntimeEnvironment.getApplication();
        // The controller is kept so tests can pause or resume the activity, which changes what a
        // fired alarm does.
        controller = Robolectric.buildActivity(VPlayActivity.class).setup();
        item = new NotificationManagerItem(7);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void schedule(String id, long timestamp)
    {
        NotificationManagerItem.Params p = new NotificationManagerItem.Params();
        p.id = id;
        p.message = "Message " + id;
        p.number = 3;
        p.timestamp = timestamp;
        item.scheduleNotification(p);
    }

    private void fireNextAlarm() throws Exception
    {
        // Takes the earliest alarm off the shadow's schedule and sends its PendingIntent; idling
        // then runs whatever that delivery posted.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String trackedIds()
    {
        // Ids with a pending alarm, read from the preferences file shared by all plugins; an empty
        // string when none is stored.
        return Utils.getSharedPreferences(app).getString("alarm_ids", "");
    }

    @Test
    public void alarmFiredWhilePausedPostsNotification() throws Exception
    {
        schedule("a", 123456789L);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Expects a wall-clock alarm at exactly the given timestamp, with the id tracked as
        // pending.
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(123456789L, alarm.getTriggerAtMs());
        assertEquals("a", trackedIds());

        controller.pause();
        fireNextAlarm();

        // Notifications are looked up by the hashCode of their string id.
        Notification posted = notifications.getNotification("a".hashCode());
        assertEquals("QtWS 2019", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Message a", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(3, posted.number);
        // Once fired, the id is no longer tracked, and a notification posted while paused reports
        // nothing to native.
        assertEquals("", trackedIds());
        assertEquals(Collections.emptyList(), NativeSide.calls);
    }

    @Test
    public void alarmFiredInFrontCallsNativeInstead() throws Exception
    {
        // Cycles back to resumed, so the activity counts as visible when the alarm fires.
        controller.pause().stop().start().resume();
        schedule("a", 1000);
        fireNextAlarm();

        // Nothing is posted; instead the click is reported straight to native with item 7's ref.
        assertEquals(0, notifications.size());
        assertEquals(Arrays.asList("onNotificationClicked(7, a)"), NativeSide.calls);
    }

    @Test
    public void clickBringsAppUpWithIdAndReportsIt() throws Exception
    {
        schedule("a", 1000);
        controller.pause();
        fireNextAlarm();

        // Tapping the posted notification is expected to start VPlayActivity with the id as an
        // extra and to report the click.
        notifications.getNotification("a".hashCode()).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(VPlayActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("a", launch.getStringExtra("notification_id"));
        assertEquals(Arrays.asList("onNotificationClicked(7, a)"), NativeSide.calls);
    }

    @Test
    public void appStartedFromClickReportsIdWhenItemIsCreated()
    {
        // A fresh activity is launched carrying the id extra; item 8, built afterwards, is
        // expected to report that id on creation.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .putExtra("notification_id", "b");
        Robolectric.buildActivity(VPlayActivity.class, launch).setup();
        new NotificationManagerItem(8);

        assertEquals(Arrays.asList("onNotificationClicked(8, b)"), NativeSide.calls);
    }

    @Test
    public void cancelRemovesOnlyThatNotificationAndAlarm() throws Exception
    {
        controller.pause();
        schedule("a", 1000);
        schedule("c", 1500);
        // The alarm for a fires at 1000 and then c's at 1500, so both are posted. Rescheduling a
        // then gives it both a shown notification and a pending alarm.
        fireNextAlarm();
        fireNextAlarm();
        schedule("a", 2000);
        schedule("b", 3000);

        // Cancelling a must drop both its notification and its new alarm, while c's notification
        // and b's alarm stay.
        item.cancelNotification("a");

        assertNull(notifications.getNotification("a".hashCode()));
        assertEquals(1, notifications.size());
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(3000, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals("b", trackedIds());

        // Clears the remaining notification, alarm and tracked id.
        item.cancelAllNotifications();

        assertEquals(0, notifications.size());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals("", trackedIds());
    }
}
