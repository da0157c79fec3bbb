/*
 * Every callback goes through record, which appends one formatted string to the shared calls list
 * and echoes it to standard output. Tests then compare the list with exact strings such as
 * "onSessionStateChanged(1, 4)". The list and both permission arrays are static and shared by
 * every test in the process, so each test class calls reset in its setup. Each nested class
 * implements the static native methods of one item class. Facebook's two getters return whatever
 * arrays a test last assigned.
 */
package net.brineza.plugins;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.brineza.plugins.facebook.FacebookItem;
import net.brineza.plugins.notification.NotificationManagerItem;
import net.brineza.plugins.onesignal.OneSignalItem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Qt C++ side of the plugins, which creates the items and takes their native
 * callbacks: Robolectric shadows of the items' native methods (robolectric.properties names them).
 * It records and prints every callback with its arguments, in order, and answers the Facebook
 * permission lists with those its caller sets.
 */
public class NativeSide
{
    /**
     * Grows for the length of a test until reset; tests also clear it or remove single entries
     * directly.
     */
    public static final List<String> calls = new ArrayList<>();
    /**
     * Returned unchanged for any native ref, so a test must set it before the item asks for
     * permissions.
     */
    public static String[] readPermissions = {};
    public static String[] publishPermissions = {};

    public static void reset()
    {
        calls.clear();
        // Fresh empty arrays rather than null, so after reset the getters never hand the item a
        // null list.
        readPermissions = new String[] {};
        publishPermissions = new String[] {};
    }

    private static void record(String name, long nativeRef, Object... arguments)
    {
        // Builds name(ref, args...). For example, record("tagsReceived", 3, "{}") yields
        // "tagsReceived(3, {})".
        StringBuilder call = new StringBuilder(name).append('(').append(nativeRef);
        for (Object argument : arguments)
        {
            // Arrays print by content instead of by identity. Maps are copied into a TreeMap so
            // entries print in key order, making the string independent of hash ordering, e.g.
            // {first_name=Ada, gender=female}.
            if (argument instanceof Object[])
                argument = Arrays.toString((Object[]) argument);
            else if (argument instanceof Map)
                argument = new TreeMap<>((Map<?, ?>) argument);
            // A null argument prints as null, which the tests expect for missing graph data or
            // additional data.
            call.append(", ").append(argument);
        }
        calls.add(call.append(')').toString());
        System.out.println("native " + call);
    }

    @Implements(NotificationManagerItem.class)
    public static class Notifications
    {
        @Implementation
        protected static void onNotificationClicked(long nativeId, String id)
        {
            record("onNotificationClicked", nativeId, id);
        }
    }

    @Implements(FacebookItem.class)
    public static class Facebook
    {
        @Implementation
        protected static String[] getReadPermissions(long nativeRef)
        {
            return readPermissions;
        }

        @Implementation
        protected static String[] getPublishPermissions(long nativeRef)
        {
            return publishPermissions;
        }

        @Implementation
        protected static void onSessionStateChanged(long nativeRef, int state)
        {
            record("onSessionStateChanged", nativeRef, state);
        }

        @Implementation
        protected static void onUserDetailsReceived(long nativeRef, Map<String, Object> details)
        {
            record("onUserDetailsReceived", nativeRef, details);
        }

        @Implementation
        protected static void onUserDetailsError(long nativeRef, String errorMessage)
        {
            record("onUserDetailsError", nativeRef, errorMessage);
        }

        @Implementation
        protected static void onLoginSucceeded(long nativeRef, String[] grantedPermissions, String[] deniedPermissions)
        {
            // Both lists are sorted so the recorded string does not depend on the order in which
            // the item collects permissions.
            record("onLoginSucceeded", nativeRef, sorted(grantedPermissions), sorted(deniedPermissions));
        }

        @Implementation
        protected static void onLoginFailed(long nativeRef, String errorMessage)
        {
            record("onLoginFailed", nativeRef, errorMessage);
        }

        @Implementation
        protected static void onGetGraphRequestFinished(long nativeRef, String request, int requestState, String data)
        {
            record("onGetGraphRequestFinished", nativeRef, request, requestState, data);
        }

        @Implementation
        protected static void onPostGraphRequestFinished(long nativeRef, String request, int requestState, String data)
        {
            record("onPostGraphRequestFinished", nativeRef, request, requestState, data);
        }

        private static String[] sorted(String[] permissions)
        {
            // Sorts a clone so the caller's array keeps its order; null passes through and prints
            // as null.
            if (permissions != null)
                Arrays.sort(permissions = permissions.clone());
            return permissions;
        }
    }

    @Implements(OneSignalItem.class)
    public static class OneSignal
    {
        @Implementation
        protected static void idsAvailable(long nativeRef, String playerId, String registrationId)
        {
            record("idsAvailable", nativeRef, playerId, registrationId);
        }

        @Implementation
        protected static void postNotificationSent(long nativeRef, boolean success, String response)
        {
            record("postNotificationSent", nativeRef, success, response);
        }

        @Implementation
        protected static void pushNotificationReceived(long nativeRef, String message, String additionalData, boolean isActive)
        {
            record("pushNotificationReceived", nativeRef, message, additionalData, isActive);
        }

        @Implementation
        protected static void tagsReceived(long nativeRef, String tags)
        {
            record("tagsReceived", nativeRef, tags);
        }
    }
}
