package net.brineza.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import net.brineza.helper.VPlayActivity;
import net.brineza.plugins.facebook.FacebookItem;
import net.brineza.plugins.notification.NotificationManagerItem;
import net.brineza.plugins.onesignal.OneSignalItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (mvn -q test -Dtest=Example): launches VPlayActivity under Robolectric and does what
 * the Qt side does, no more: creates the three items with a native ref and makes one call on each.
 * NativeSide prints the callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
    @Test
    public void run()
    {
        Robolectric.buildActivity(VPlayActivity.class).setup();

        NotificationManagerItem notifications = new NotificationManagerItem(1);
        NotificationManagerItem.Params params = new NotificationManagerItem.Params();
        params.id = "welcome";
        params.message = "Welcome to the summit";
        params.timestamp = System.currentTimeMillis() + 60000;
        notifications.scheduleNotification(params);
        System.out.println("notification 'welcome' scheduled for " + params.timestamp);

        NativeSide.readPermissions = new String[] {"public_profile", "email"};
        FacebookItem facebook = new FacebookItem(2, "example-app-id");
        facebook.openSession(true);

        OneSignalItem oneSignal = new OneSignalItem(3, "123456789", "example-app-id", false, true);
        oneSignal.idsAvailable();

        shadowOf(Looper.getMainLooper()).idle();
    }
}
