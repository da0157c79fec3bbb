package net.brineza.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Set;

import net.brineza.helper.VPlayActivity;

import org.qtproject.qt5.android.QtNative;

public class Utils
{
    private static final String PREFERENCES_NAME = "net.brineza.plugins";

    /**
     * The activity Qt runs in, or null when there is none.
     */
    public static Activity getQtActivity()
    {
        return QtNative.activity();
    }

    /**
     * The activity Qt runs in when it is a VPlayActivity, else null.
     */
    public static VPlayActivity getVPlayActivity()
    {
        Activity activity = getQtActivity();
        return (activity instanceof VPlayActivity) ? (VPlayActivity) activity : null;
    }

    /**
     * One preferences file for all plugins, the same from any context of the app.
     */
    public static SharedPreferences getSharedPreferences(Context context)
    {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Joins the set with the separator. A null set gives null, which a preference editor stores as
     * no value.
     */
    public static String join(Set<String> set, String separator)
    {
        return (set == null) ? null : TextUtils.join(separator, set);
    }
}
