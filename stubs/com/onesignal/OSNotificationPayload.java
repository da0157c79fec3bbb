// Replacement for OneSignal's SDK: a push as OneSignal hands it on.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload
{
    public String body;
    public JSONObject additionalData;
}
