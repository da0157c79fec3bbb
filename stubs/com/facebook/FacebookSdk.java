// Stand-in for Facebook's SDK (a sign-in service and a server that can't be had here): only the
// members that FacebookItem calls.
package com.facebook;

import android.content.Context;

public final class FacebookSdk
{
    public interface InitializeCallback
    {
        void onInitialized();
    }

    private static String s_applicationId = null;

    public static void setApplicationId(String applicationId)
    {
        s_applicationId = applicationId;
    }

    public static String getApplicationId()
    {
        return s_applicationId;
    }

    public static void sdkInitialize(Context context, InitializeCallback callback)
    {
        if (callback != null)
            callback.onInitialized();
    }
}
