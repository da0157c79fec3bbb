/*
 * Bridges the OneSignal push SDK to a native counterpart identified by the reference given to the
 * constructor. The constructor initializes OneSignal with this object as both the opened and the
 * received handler and picks the in-focus display mode, which notificationReceived later consults
 * to decide whether to report a push itself. Wrapper methods forward calls to OneSignal, and the
 * ones with results answer asynchronously through the static native callbacks. The nested
 * NotificationExtender is a separate service that rewrites pushes whose body names a string
 * resource, so the shown text comes from the app's localized resources.
 */
package net.brineza.plugins.onesignal;

import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OSNotificationReceivedResult;
import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.List;

import net.brineza.plugins.AbstractPluginItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneSignalItem extends AbstractPluginItem implements OneSignal.NotificationOpenedHandler,
                                                                 OneSignal.NotificationReceivedHandler
{

//--------------------------------------------------------------------------------------------------
//
//  NESTED TYPES
//
//--------------------------------------------------------------------------------------------------

    public static class NotificationExtender extends NotificationExtenderService
    {
        protected final String LOG_TAG = getClass().getSimpleName();

        /**
         * Returns the key unchanged with no context, null when the app package has no string
         * resource of that name, and the resource text otherwise; e.g. key level_done finds
         * R.string.level_done.
         */
        private static String getLocalizedString(Context c, String key) {
            String r = null;

            if (c == null)
                return key;

            String pkg = c.getPackageName();

            int id = c.getResources().getIdentifier(key, "string", pkg);
            if (id != 0)
                r = c.getString(id);

            return r;
        }

        @Override
        protected boolean onNotificationProcessing(OSNotificationReceivedResult notification) {
            // Returning true tells OneSignal this service displayed the notification itself;
            // false, for bodies that are empty, not JSON or lack loc-key, lets OneSignal show the
            // push as sent.
            boolean r = false;
            OSNotificationPayload payload = notification.payload;

            if (payload.body != null && payload.body.length() > 0){
                try {
                    // The whole body must be a JSON object, e.g.
                    // {"loc-key":"level_done","loc-args":["3"]}; any parse or type error lands in
                    // the empty catch and leaves r false.
                    JSONObject data = new JSONObject(payload.body);

                    if (data.has("loc-key")) {
                        final String message = data.getString("loc-key");
                        // loc-args is optional; without it params stays empty and the resource
                        // text is used unformatted.
                        final JSONArray params_array = data.has("loc-args") ? data.getJSONArray("loc-args") : null;
                        final List<String> params = new ArrayList<>();

                        if (params_array != null) {
                            for (int i = 0; i < params_array.length(); ++i)
                                params.add(params_array.getString(i));
                        }

                        NotificationExtenderService.OverrideSettings overrideSettings = new NotificationExtenderService.OverrideSettings();
                        // The extender runs when OneSignal builds the notification, reading the
                        // key and arguments already captured in these final locals.
                        overrideSettings.extender = new NotificationCompat.Extender() {
                            @Override
                            public NotificationCompat.Builder extend(NotificationCompat.Builder builder) {
                                if (message != null && message.length() > 0) {

                                    // A key with no matching resource gives null, and the builder
                                    // is returned untouched, so OneSignal's own text stays.
                                    String localized_message = getLocalizedString(getApplicationContext(), message);

                                    if (localized_message != null) {
                                        // Arguments fill the resource's format specifiers in
                                        // order. For example, "Level %1$s done" with loc-args
                                        // ["3"] gives "Level 3 done". A resource with more
                                        // specifiers than arguments keeps its unformatted text.
                                        if (params.size() > 0) {
                                            try {
                                                localized_message = String.format(localized_message, params.toArray());
                                            }
                                            catch (IllegalFormatException e) {}
                                        }

                                        // Ticker, content line and expanded big-text style all get
                                        // the same localized text.
                                        builder.setTicker(localized_message);
                                        builder.setContentText(localized_message);
                                        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(localized_message));
                                    }
                                }
                                return builder;
                            }
                        };

                        // displayNotification applies the extender; r becomes true only along this
                        // path.
                        displayNotification(overrideSettings);
                        r = true;
                    }
                }
                catch (JSONException e) {}
            }

            return r;
        }

    }

//--------------------------------------------------------------------------------------------------
//
//  MANAGEMENT
//
//--------------------------------------------------------------------------------------------------

    public OneSignalItem(long nativeRef, String googleProjectNumber, String oneSignalAppId, boolean showNotification, boolean showInAppAlert)
    {
        super(nativeRef);

        log("Init Java OneSignal item...");

        // Registers this object as both the opened and the received handler, so OneSignal calls
        // the two overrides below.
        OneSignal.init(getActivity(), googleProjectNumber, oneSignalAppId, this, this);

        // InAppAlert takes precedence when both flags are set; with neither, pushes arriving in
        // focus show nothing and only notificationReceived reports them.
        if (showInAppAlert)
            m_displayOption = OneSignal.OSInFocusDisplayOption.InAppAlert;
        else if (showNotification)
            m_displayOption = OneSignal.OSInFocusDisplayOption.Notification;
        else
            m_displayOption = OneSignal.OSInFocusDisplayOption.None;

        OneSignal.setInFocusDisplaying(m_displayOption);
    }

    public static void updateLogLevel(int logLevel)
    {
        // Only the logcat level follows the argument; OneSignal's visual level, shown on screen,
        // stays fixed at NONE.
        OneSignal.setLogLevel(getLogLevel(logLevel), OneSignal.LOG_LEVEL.NONE);
    }

//--------------------------------------------------------------------------------------------------
//
//  ONESIGNAL WRAPPERS
//
//--------------------------------------------------------------------------------------------------

    public void clearNotifications()
    {
        OneSignal.clearOneSignalNotifications();
    }

    public void sendTag(String key, String value)
    {
        OneSignal.sendTag(key, value);
    }

    public void sendTags(String tags)
    {
        OneSignal.sendTags(tags);
    }

    public void getTags()
    {
        OneSignal.getTags(new OneSignal.GetTagsHandler() {
            @Override
            public void tagsAvailable(JSONObject tags) {
                // OneSignal hands null when the user has no tags or the fetch fails.
                tagsReceived(m_nativeRef, tags != null ? tags.toString() : "{}");
            }
        });
    }

    public void deleteTag(String tag)
    {
        OneSignal.deleteTag(tag);
    }

    public void deleteTags(String tags)
    {
        OneSignal.deleteTags(tags);
    }

    /**
     * Replaces every existing tag with one tag per channel, each valued 1: current tag names are
     * deleted, then e.g. channels {"news","sports"} are sent as {"news":1,"sports":1}; tags not
     * named as channels are removed too, and a repeated channel yields one key.
     */
    public void updateChannels(final String[] channels)
    {
        OneSignal.getTags(new OneSignal.GetTagsHandler() {
            @Override
            public void tagsAvailable(JSONObject tags) {

                // names() lists the current keys as a JSONArray whose toString is the JSON array
                // text deleteTags receives; the check skips deletion when the fetch returned null
                // or no tags.
                if (tags != null && tags.length() > 0)
                    OneSignal.deleteTags(tags.names().toString());

                JSONObject newTags = new JSONObject();

                for (String c : channels) {
                    try {
                        newTags.put(c,1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                OneSignal.sendTags(newTags);
            }
        });
    }

    /**
     * Asks OneSignal for the player and registration ids and passes them on through the static
     * native method of the same name, told apart by its leading long parameter.
     */
    public void idsAvailable()
    {
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {
                OneSignalItem.idsAvailable(m_nativeRef, userId, registrationId);
            }
        });
    }

    public void enableSound(boolean enable)
    {
        OneSignal.enableSound(enable);
    }

    public void enableVibrate(boolean enable)
    {
        OneSignal.enableVibrate(enable);
    }

    public void setSubscription(boolean enable)
    {
        OneSignal.setSubscription(enable);
    }

    public void postNotification(String json)
    {
        // Success and failure both reach the native side through postNotificationSent,
        // distinguished by the boolean, with the response JSON as text.
        OneSignal.postNotification(json, new OneSignal.PostNotificationResponseHandler()
        {
            @Override
            public void onSuccess(JSONObject response)
            {
                postNotificationSent(m_nativeRef, true, response.toString());
            }

            @Override
            public void onFailure(JSONObject response)
            {
                postNotificationSent(m_nativeRef, false, response.toString());
            }
        });
    }

    // Call this when the app wants to prompt the user to share their location.
    public void promptLocation()
    {
        OneSignal.promptLocation();
    }

//--------------------------------------------------------------------------------------------------
//
//  NOTIFICATION HANDLING
//
//--------------------------------------------------------------------------------------------------

    @Override
    public void notificationOpened(OSNotificationOpenResult openResult) {
        // Opens are always forwarded, with additionalData serialized to JSON text, or null when
        // the push had none.
        OSNotification notification = openResult.notification;
        String message = notification.payload.body;
        String additionalData = notification.payload.additionalData == null ? null : notification.payload.additionalData.toString();
        boolean isAppInFocus = notification.isAppInFocus;

        pushNotificationReceived(m_nativeRef, message, additionalData, isAppInFocus);
    }

    @Override
    public void notificationReceived(OSNotification notification) {
        String message = notification.payload.body;
        String additionalData = notification.payload.additionalData == null ? null : notification.payload.additionalData.toString();
        boolean isAppInFocus = notification.isAppInFocus;
        // Forwarded only in focus with display option None: no alert or notification is shown
        // then, so nothing can be opened and this is the only report of the push; in the other
        // cases notificationOpened reports it once the user acts on it.
        boolean nothingShownInFocus = (m_displayOption == OneSignal.OSInFocusDisplayOption.None);

        if (isAppInFocus && nothingShownInFocus)
            pushNotificationReceived(m_nativeRef, message, additionalData, isAppInFocus);
    }

//--------------------------------------------------------------------------------------------------
//
//  NATIVE INTERFACE
//
//--------------------------------------------------------------------------------------------------

    public static native void idsAvailable(long nativeRef, String playerId, String registrationId);
    /**
     * Each callback takes the reference from the constructor so the native side can find the
     * matching object.
     */
    public static native void postNotificationSent(long nativeRef, boolean success, String response);
    public static native void pushNotificationReceived(long nativeRef, String message, String additionalData, boolean isActive);
    public static native void tagsReceived(long nativeRef, String tags);

//--------------------------------------------------------------------------------------------------
//
//  HELPERS
//
//--------------------------------------------------------------------------------------------------

    private static OneSignal.LOG_LEVEL getLogLevel(int logLevel) {
        // Maps 0 to 6 to increasing verbosity, NONE through VERBOSE; out-of-range values clamp, so
        // -2 gives NONE and 9 gives VERBOSE.
        OneSignal.LOG_LEVEL logCat = OneSignal.LOG_LEVEL.NONE;

        switch (logLevel) {
            case 0:
                logCat = OneSignal.LOG_LEVEL.NONE;
                break;
            case 1:
                logCat = OneSignal.LOG_LEVEL.FATAL;
                break;
            case 2:
                logCat = OneSignal.LOG_LEVEL.ERROR;
                break;
            case 3:
                logCat = OneSignal.LOG_LEVEL.WARN;
                break;
            case 4:
                logCat = OneSignal.LOG_LEVEL.INFO;
                break;
            case 5:
                logCat = OneSignal.LOG_LEVEL.DEBUG;
                break;
            case 6:
                logCat = OneSignal.LOG_LEVEL.VERBOSE;
                break;
            default:
                logCat = logLevel < 0 ?  OneSignal.LOG_LEVEL.NONE : OneSignal.LOG_LEVEL.VERBOSE;
                break;
        }

        return logCat;
    }

//--------------------------------------------------------------------------------------------------
//
//  VARIABLES
//
//--------------------------------------------------------------------------------------------------

    private OneSignal.OSInFocusDisplayOption m_displayOption;
}
