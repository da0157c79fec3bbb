// Replacement for OneSignal's SDK, whose push server can't be had here: it does on this device what
// OneSignalItem asks. This device's tags and settings are kept in the app's preferences.
package com.onesignal;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneSignal
{
    public enum OSInFocusDisplayOption
    {
        None,
        InAppAlert,
        Notification
    }

    public enum LOG_LEVEL
    {
        NONE,
        FATAL,
        ERROR,
        WARN,
        INFO,
        DEBUG,
        VERBOSE
    }

    public interface NotificationOpenedHandler
    {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface NotificationReceivedHandler
    {
        void notificationReceived(OSNotification notification);
    }

    public interface GetTagsHandler
    {
        void tagsAvailable(JSONObject tags);
    }

    public interface IdsAvailableHandler
    {
        void idsAvailable(String userId, String registrationId);
    }

    public interface PostNotificationResponseHandler
    {
        void onSuccess(JSONObject response);

        void onFailure(JSONObject response);
    }

    private static final String TAG = "OneSignal";
    private static final String PREF_TAGS = "tags";
    private static final String PREF_SOUND = "sound";
    private static final String PREF_VIBRATE = "vibrate";
    private static final String PREF_SUBSCRIBED = "subscribed";
    private static final int REQUEST_LOCATION = 2;
    /** Logcat's priority for each LOG_LEVEL. */
    private static final int[] LOG_PRIORITIES = {Log.ASSERT, Log.ASSERT, Log.ERROR, Log.WARN, Log.INFO, Log.DEBUG, Log.VERBOSE};

    private static Context s_context = null;
    private static NotificationOpenedHandler s_openedHandler = null;
    private static NotificationReceivedHandler s_receivedHandler = null;
    private static OSInFocusDisplayOption s_inFocusDisplayOption = OSInFocusDisplayOption.InAppAlert;
    private static LOG_LEVEL s_logcatLevel = LOG_LEVEL.WARN;
    private static String s_playerId = null;
    private static String s_registrationId = null;
    private static int s_lastNotificationId = 0;
    /**
     * Held only in memory, so notifications shown before the process restarted are never cancelled
     * here.
     */
    private static final Set<Integer> s_shownNotificationIds = new HashSet<>();

    public static void init(Context context, String googleProjectNumber, String oneSignalAppId,
                            NotificationOpenedHandler openedHandler, NotificationReceivedHandler receivedHandler)
    {
        s_context = context;
        // Both handlers are kept but never called here, so opening or receiving a push reaches no
        // handler; OneSignal calls them for each push.
        s_openedHandler = openedHandler;
        s_receivedHandler = receivedHandler;
        // Both ids are random and held only in memory, so each new process gets a new player;
        // OneSignal's server assigns the player id, and the id lasts across restarts.
        if (s_playerId == null)
        {
            s_playerId = UUID.randomUUID().toString();
            s_registrationId = UUID.randomUUID().toString();
        }
        log(LOG_LEVEL.DEBUG, "init(" + googleProjectNumber + ", " + oneSignalAppId + "): player " + s_playerId);
    }

    public static void setInFocusDisplaying(OSInFocusDisplayOption displayOption)
    {
        // Stored but never read here: a push that arrives in focus is shown like any other and
        // never as an in-app alert, unlike OneSignal.
        s_inFocusDisplayOption = displayOption;
        log(LOG_LEVEL.DEBUG, "setInFocusDisplaying(" + displayOption + ")");
    }

    /**
     * Only the logcat level takes effect: this replacement shows no log dialogs.
     */
    public static void setLogLevel(LOG_LEVEL logCatLevel, LOG_LEVEL visualLevel)
    {
        s_logcatLevel = logCatLevel;
        log(LOG_LEVEL.DEBUG, "setLogLevel(" + logCatLevel + ", " + visualLevel + ")");
    }

    public static void sendTag(String key, String value)
    {
        try
        {
            sendTags(new JSONObject().put(key, value));
        }
        catch (JSONException e)
        {
            log(LOG_LEVEL.ERROR, "sendTag: " + e.getMessage());
        }
    }

    public static void sendTags(String jsonString)
    {
        try
        {
            sendTags(new JSONObject(jsonString));
        }
        catch (JSONException e)
        {
            log(LOG_LEVEL.ERROR, "sendTags: " + e.getMessage());
        }
    }

    public static void sendTags(JSONObject keyValues)
    {
        log(LOG_LEVEL.DEBUG, "sendTags(" + keyValues + ")");
        JSONObject tags = loadTags();
        try
        {
            for (Iterator<String> keys = keyValues.keys(); keys.hasNext(); )
            {
                String key = keys.next();
                tags.put(key, keyValues.get(key));
            }
        }
        catch (JSONException e)
        {
            log(LOG_LEVEL.ERROR, "sendTags: " + e.getMessage());
        }
        saveTags(tags);
    }

    public static void deleteTag(String key)
    {
        log(LOG_LEVEL.DEBUG, "deleteTag(" + key + ")");
        JSONObject tags = loadTags();
        tags.remove(key);
        saveTags(tags);
    }

    public static void deleteTags(String jsonArrayString)
    {
        log(LOG_LEVEL.DEBUG, "deleteTags(" + jsonArrayString + ")");
        JSONObject tags = loadTags();
        try
        {
            JSONArray keys = new JSONArray(jsonArrayString);
            for (int i = 0; i < keys.length(); ++i)
                tags.remove(keys.getString(i));
        }
        catch (JSONException e)
        {
            log(LOG_LEVEL.ERROR, "deleteTags: " + e.getMessage());
        }
        saveTags(tags);
    }

    public static void getTags(GetTagsHandler handler)
    {
        log(LOG_LEVEL.DEBUG, "getTags()");
        // A user with no tags gets null, as updateChannels expects.
        JSONObject tags = loadTags();
        // Answers at once on the caller's thread; OneSignal answers later, once its server
        // replies.
        handler.tagsAvailable(tags.length() > 0 ? tags : null);
    }

    public static void idsAvailable(IdsAvailableHandler handler)
    {
        log(LOG_LEVEL.DEBUG, "idsAvailable()");
        handler.idsAvailable(s_playerId, s_registrationId);
    }

    public static void enableSound(boolean enable)
    {
        log(LOG_LEVEL.DEBUG, "enableSound(" + enable + ")");
        preferences(s_context).edit().putBoolean(PREF_SOUND, enable).apply();
    }

    public static void enableVibrate(boolean enable)
    {
        log(LOG_LEVEL.DEBUG, "enableVibrate(" + enable + ")");
        preferences(s_context).edit().putBoolean(PREF_VIBRATE, enable).apply();
    }

    public static void setSubscription(boolean enable)
    {
        log(LOG_LEVEL.DEBUG, "setSubscription(" + enable + ")");
        // Kept only as the preference that postNotification reads; OneSignal also updates the
        // player on its server.
        preferences(s_context).edit().putBoolean(PREF_SUBSCRIBED, enable).apply();
    }

    /**
     * Counts the include_player_ids that are this device while it is subscribed: the push goes to
     * those recipients.
     */
    public static void postNotification(String json, PostNotificationResponseHandler handler)
    {
        log(LOG_LEVEL.DEBUG, "postNotification(" + json + ")");
        try
        {
            JSONObject notification;
            try
            {
                notification = new JSONObject(json);
            }
            catch (JSONException e)
            {
                handler.onFailure(new JSONObject().put("errors", new JSONArray().put(e.getMessage())));
                return;
            }

            int recipients = 0;
            JSONArray playerIds = notification.optJSONArray("include_player_ids");
            if (playerIds != null && preferences(s_context).getBoolean(PREF_SUBSCRIBED, true))
                for (int i = 0; i < playerIds.length(); ++i)
                    if (s_playerId.equals(playerIds.optString(i)))
                        recipients++;

            if (recipients == 0)
                handler.onFailure(new JSONObject().put("errors",
                        new JSONArray().put("All included players are not subscribed")));
            else
                handler.onSuccess(new JSONObject().put("id", UUID.randomUUID().toString()).put("recipients", recipients));
        }
        catch (JSONException e)
        {
            log(LOG_LEVEL.ERROR, "postNotification: " + e.getMessage());
        }
    }

    /**
     * Asks the user for the location permission through the activity given to init.
     */
    public static void promptLocation()
    {
        log(LOG_LEVEL.DEBUG, "promptLocation()");
        String permission = Manifest.permission.ACCESS_FINE_LOCATION;
        // With a context that is not an activity, nothing is asked; a grant is never used to track
        // location here, unlike OneSignal.
        if (s_context instanceof Activity
                && ContextCompat.checkSelfPermission(s_context, permission) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions((Activity) s_context, new String[] {permission}, REQUEST_LOCATION);
    }

    /**
     * Cancels the notifications that this replacement showed, and no others.
     */
    public static void clearOneSignalNotifications()
    {
        log(LOG_LEVEL.DEBUG, "clearOneSignalNotifications()");
        NotificationManager manager = (NotificationManager) s_context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int id : s_shownNotificationIds)
            manager.cancel(id);
        s_shownNotificationIds.clear();
    }

    /**
     * Shows a push as a notification titled with the app's label, its body as the text, sound and
     * vibration as enabled, then the extender applied.
     */
    static void displayNotification(Context context, String body, NotificationCompat.Extender extender)
    {
        ApplicationInfo info = context.getApplicationInfo();
        SharedPreferences preferences = preferences(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(info.icon)
                .setContentTitle(info.loadLabel(context.getPackageManager()))
                .setContentText(body)
                .setAutoCancel(true)
                .setDefaults((preferences.getBoolean(PREF_SOUND, true) ? Notification.DEFAULT_SOUND : 0)
                        | (preferences.getBoolean(PREF_VIBRATE, true) ? Notification.DEFAULT_VIBRATE : 0));
        if (extender != null)
            builder.extend(extender);

        int id = ++s_lastNotificationId;
        s_shownNotificationIds.add(id);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
        log(LOG_LEVEL.DEBUG, "displayed notification " + id + ": " + body);
    }

    private static SharedPreferences preferences(Context context)
    {
        return context.getApplicationContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    private static JSONObject loadTags()
    {
        try
        {
            return new JSONObject(preferences(s_context).getString(PREF_TAGS, "{}"));
        }
        catch (JSONException e)
        {
            return new JSONObject();
        }
    }

    private static void saveTags(JSONObject tags)
    {
        preferences(s_context).edit().putString(PREF_TAGS, tags.toString()).apply();
    }

    private static void log(LOG_LEVEL level, String message)
    {
        if (level == LOG_LEVEL.NONE || level.ordinal() > s_logcatLevel.ordinal())
            return;
        Log.println(LOG_PRIORITIES[level.ordinal()], TAG, message);
    }
}
