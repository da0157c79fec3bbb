// Stand-in for Qt's Java side (no registry serves it): an Activity that is QtNative's activity
// from its creation until it is destroyed.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.os.Bundle;

import org.qtproject.qt5.android.QtNative;

public class QtActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        QtNative.setActivity(this);
    }

    @Override
    protected void onDestroy()
    {
        if (QtNative.activity() == this)
            QtNative.setActivity(null);
        super.onDestroy();
    }
}
