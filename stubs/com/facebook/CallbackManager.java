// Stand-in for Facebook's SDK: takes the activity results that answer its screens.
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager
{
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory
    {
        public static CallbackManager create()
        {
            return new CallbackManagerImpl();
        }
    }
}
