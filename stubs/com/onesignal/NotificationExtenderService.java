// Replacement for OneSignal's SDK: the service that OneSignal starts for each push, declared in
// the app's manifest with the action com.onesignal.NotificationExtender. The intent that starts it
// carries the push: its body and its additional data (a JSON object as a string).
package com.onesignal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NotificationExtenderService extends Service
{
    public static final String EXTRA_BODY = "body";
    public static final String EXTRA_ADDITIONAL_DATA = "additionalData";

    public static class OverrideSettings
    {
        public NotificationCompat.Extender extender;
    }

    private OSNotificationPayload m_payload = null;

    /**
     * Returns true when it has displayed the push itself; else the push is shown as it comes.
     */
    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult notification);

    protected void displayNotification(OverrideSettings overrideSettings)
    {
        OneSignal.displayNotification(this, m_payload.body, (overrideSettings == null) ? null : overrideSettings.extender);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        m_payload = new OSNotificationPayload();
        m_payload.body = intent.getStringExtra(EXTRA_BODY);
        String additionalData = intent.getStringExtra(EXTRA_ADDITIONAL_DATA);
        try
        {
            m_payload.additionalData = (additionalData == null) ? null : new JSONObject(additionalData);
        }
        catch (JSONException e)
        {
            m_payload.additionalData = null;
        }

        OSNotificationReceivedResult result = new OSNotificationReceivedResult();
        result.payload = m_payload;
        if (!onNotificationProcessing(result))
            displayNotification(null);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
