// Stand-in for Qt's Java side (no registry serves it): only the members this project calls.
package org.qtproject.qt5.android;

import android.app.Activity;

public class QtNative
{
    private static Activity s_activity = null;

    public static Activity activity()
    {
        return s_activity;
    }

    public static void setActivity(Activity activity)
    {
        s_activity = activity;
    }
}
