package net.brineza.plugins;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import net.brineza.helper.VPlayActivity;

/**
 * Base of every plugin item. The Qt side creates an item with a reference to its native
 * counterpart; the item gets the activity's events through the onPlugin* methods.
 */
public abstract class AbstractPluginItem
{
    protected long m_nativeRef;

    public AbstractPluginItem(long nativeRef)
    {
        m_nativeRef = nativeRef;

        VPlayActivity activity = Utils.getVPlayActivity();
        if (activity != null)
            activity.addPluginItem(this);
    }

    protected void log(String message)
    {
        Log.d(getClass().getSimpleName(), message);
    }

    /**
     * The activity Qt runs in.
     */
    public Activity getActivity()
    {
        return Utils.getQtActivity();
    }

    public void onPluginStart()
    {
    }

    public void onPluginPause()
    {
    }

    public void onPluginActivityResult(int requestCode, int resultCode, Intent data)
    {
    }
}
