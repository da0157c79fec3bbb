// Replacement for OneSignal's SDK: a push as OneSignal hands it on.
package com.onesignal;

public class OSNotification
{
    public OSNotificationPayload payload;
    public boolean isAppInFocus;
}
