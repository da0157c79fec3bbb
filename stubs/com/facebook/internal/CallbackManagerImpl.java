// Stand-in for Facebook's SDK: one callback for each request code; the last registered answers.
package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;

import java.util.HashMap;
import java.util.Map;

public final class CallbackManagerImpl implements CallbackManager
{
    public interface Callback
    {
        void onActivityResult(int resultCode, Intent data);
    }

    private final Map<Integer, Callback> m_callbacks = new HashMap<>();

    public void registerCallback(int requestCode, Callback callback)
    {
        m_callbacks.put(requestCode, callback);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Unlike Facebook's SDK, there are no static callbacks to fall back on here.
        Callback callback = m_callbacks.get(requestCode);
        if (callback == null)
            return false;
        callback.onActivityResult(resultCode, data);
        return true;
    }
}
