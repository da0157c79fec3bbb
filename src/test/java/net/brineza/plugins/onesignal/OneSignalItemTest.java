/*
 * Checks OneSignalItem's handling of pushes, tags, ids, sent notifications and settings. Results
 * are read from NativeSide and from the application's notification service. The two boolean
 * constructor arguments decide whether a push received in focus is passed to native. The push
 * helper builds notification objects by hand. The deliver helper sends a raw body to the item's
 * extender service through the intent action the manifest declares for it.
 */
package net.brineza.plugins.onesignal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.brineza.helper.VPlayActivity;
import net.brineza.plugins.NativeSide;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OneSignalItemTest
{
    private Application app;
    private VPlayActivity activity;
    private OneSignalItem item;

    @Before
    public void setUp()
    {
        NativeSide.reset();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(VPlayActivity.class).setup().get();
        item = new OneSignalItem(3, "123", "app-id", true, false);
    }

    private static OSNotification push(String body, JSONObject additionalData, boolean isAppInFocus)
    {
        OSNotification notification = new OSNotification();
        notification.payload = new OSNotificationPayload();
        notification.payload.body = body;
        notification.payload.additionalData = additionalData;
        notification.isAppInFocus = isAppInFocus;
        return notification;
    }

    /** Delivers a push as OneSignal does: through the service that the manifest declares for it. */
    private void deliver(String body)
    {
        Intent intent = new Intent("com.onesignal.NotificationExtender").setPackage(app.getPackageName())
                .putExtra(NotificationExtenderService.EXTRA_BODY, body);
        // Checks that the manifest maps the action to NotificationExtender, so a missing entry
        // fails here rather than going unnoticed.
        assertEquals(OneSignalItem.NotificationExtender.class.getName(),
                app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        // Creates the service with the intent and runs one start command, which is where the push
        // is shown.
        Robolectric.buildService(OneSignalItem.NotificationExtender.class, intent).create().startCommand(0, 1);
    }

    private List<Notification> shown()
    {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private String playerId()
    {
        item.idsAvailable();
        // The idsAvailable call is removed so callers see only their own calls. Splitting
        // "idsAvailable(3, P, R)" on ", " gives the player id P at index 1.
        String call = NativeSide.calls.remove(NativeSide.calls.size() - 1);
        return call.split(", ")[1];
    }

    @Test
    public void pushInFocusReachesNativeOnlyWhenNothingIsShown()
    {
        // Items 3 and 4, whose first flag is true, report nothing, and item 5 reports nothing for
        // a push out of focus. Only item 5, with both flags false, passes on a push received in
        // focus, with true as the last argument.
        item.notificationReceived(push("shown by OneSignal", null, true));
        new OneSignalItem(4, "123", "app-id", true, true).notificationReceived(push("in-app alert", null, true));
        OneSignalItem none = new OneSignalItem(5, "123", "app-id", false, false);
        none.notificationReceived(push("not in focus", null, false));
        none.notificationReceived(push("in focus", null, true));

        assertEquals(Arrays.asList("pushNotificationReceived(5, in focus, null, true)"), NativeSide.calls);
    }

    @Test
    public void openedPushReachesNative() throws Exception
    {
        OSNotificationOpenResult opened = new OSNotificationOpenResult();
        opened.notification = push("hello", new JSONObject().put("level", 3), false);
        // An opened push is forwarded whatever its focus state, with additional data as JSON text
        // or null.
        item.notificationOpened(opened);
        opened.notification = push("plain", null, true);
        item.notificationOpened(opened);

        assertEquals(Arrays.asList("pushNotificationReceived(3, hello, {\"level\":3}, false)",
                "pushNotificationReceived(3, plain, null, true)"), NativeSide.calls);
    }

    @Test
    public void logLevelLetsDebugLinesThroughFromFive()
    {
        // At levels -1 and 4 the item's sendTag line stays out of the OneSignal log tag; at 5 and
        // 7 it appears.
        int[] levels = {-1, 4, 5, 7};
        boolean[] logged = {false, false, true, true};
        for (int i = 0; i < levels.length; ++i)
        {
            OneSignalItem.updateLogLevel(levels[i]);
            // The log is cleared after the level change so that only the sendTag output is
            // checked.
            ShadowLog.clear();
            item.sendTag("level", "" + levels[i]);
            assertEquals("level " + levels[i], logged[i], !ShadowLog.getLogsForTag("OneSignal").isEmpty());
        }
    }

    @Test
    public void tagsAreSentDeletedAndReported()
    {
        // The first getTags sees no tags. After a, b and c are sent and a and c are deleted, only
        // b remains; deleteTags takes a JSON array of keys.
        item.getTags();
        item.sendTag("a", "1");
        item.sendTags("{\"b\":\"2\",\"c\":\"3\"}");
        item.deleteTag("a");
        item.deleteTags("[\"c\"]");
        item.getTags();

        assertEquals(Arrays.asList("tagsReceived(3, {})", "tagsReceived(3, {\"b\":\"2\"})"), NativeSide.calls);
    }

    @Test
    public void channelsReplaceAllTags()
    {
        item.sendTags("{\"old\":\"x\",\"news\":\"0\"}");
        // Channels replace every tag, including ones not named. Each channel's value becomes the
        // number 1 rather than a string.
        item.updateChannels(new String[] {"news", "sport"});
        item.getTags();

        assertEquals(Arrays.asList("tagsReceived(3, {\"news\":1,\"sport\":1})"), NativeSide.calls);
    }

    @Test
    public void idsAvailableGivesThisDevicesIds()
    {
        item.idsAvailable();
        item.idsAvailable();

        // Both ids are 36-character strings of lowercase hex and dashes, and a repeated call
        // yields the same pair.
        assertTrue(NativeSide.calls.get(0).matches("idsAvailable\\(3, [-0-9a-f]{36}, [-0-9a-f]{36}\\)"));
        assertEquals(NativeSide.calls.get(0), NativeSide.calls.get(1));
    }

    @Test
    public void postNotificationReachesThisDeviceWhileSubscribed() throws Exception
    {
        // Addressed to this device's player and one unknown id; only this device counts, so
        // recipients is 1.
        String json = new JSONObject().put("contents", new JSONObject().put("en", "hi"))
                .put("include_player_ids", new org.json.JSONArray().put(playerId()).put("someone-else")).toString();
        item.postNotification(json);
        // Malformed JSON is expected to fail with an errors array.
        item.postNotification("{not json");
        item.setSubscription(false);
        // After unsubscribing, the same request fails because none of the included players is
        // subscribed.
        item.postNotification(json);

        assertTrue(NativeSide.calls.get(0).matches("postNotificationSent\\(3, true, \\{\"id\":\"[-0-9a-f]{36}\",\"recipients\":1\\}\\)"));
        assertTrue(NativeSide.calls.get(1).startsWith("postNotificationSent(3, false, {\"errors\":[\""));
        assertEquals("postNotificationSent(3, false, {\"errors\":[\"All included players are not subscribed\"]})",
                NativeSide.calls.get(2));
    }

    @Test
    public void soundVibrateLocationAndClearing()
    {
        // With sound off and vibrate on, the shown notification's defaults hold only the vibrate
        // flag.
        item.enableSound(false);
        item.enableVibrate(true);
        deliver("plain");
        assertEquals(Notification.DEFAULT_VIBRATE, shown().get(0).defaults);

        // Prompting for location is expected to request the fine location permission from the
        // activity.
        item.promptLocation();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // A notification posted outside the item under id -5 must survive clearNotifications,
        // while the delivered one is removed.
        Notification other = new Notification.Builder(app).setContentText("other").build();
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).notify(-5, other);
        item.clearNotifications();
        assertEquals(Collections.singletonList(other), shown());
    }

    @Test
    public void extenderShowsLocalizedPushes()
    {
        // A loc-key with arguments is resolved to a formatted string. An unknown key, a body
        // without loc-key and a non-JSON body are each shown as their raw text. All four share one
        // title.
        deliver("{\"loc-key\":\"level_done\",\"loc-args\":[\"3\"]}");
        deliver("{\"loc-key\":\"no_such_string\"}");
        deliver("{\"alert\":\"no key\"}");
        deliver("not json");

        List<String> texts = new ArrayList<>();
        for (Notification notification : shown())
        {
            assertEquals("QtWS 2019", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            texts.add(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        assertEquals(Arrays.asList("Level 3 done", "{\"loc-key\":\"no_such_string\"}", "{\"alert\":\"no key\"}", "not json"),
                texts);
    }
}
