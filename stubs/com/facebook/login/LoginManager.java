// Stand-in for Facebook's SDK: Facebook's login is a sign-in service that can't be had here. A
// login starts a login screen for result from the given activity, the requested permissions in
// its intent; whoever answers it hands the result back through the activity's onActivityResult
// to the CallbackManager. An error message in the result means onError; else RESULT_OK makes the
// new current token and RESULT_CANCELED means onCancel.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class LoginManager
{
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    public static final int REQUEST_CODE = 0x4c31;

    /** In the login intent: the requested permissions, and whether they are publish permissions. */
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_PUBLISH = "publish";
    /** In the result: the permissions the user declined, or the error that stopped the login. */
    public static final String EXTRA_DECLINED = "declined";
    public static final String EXTRA_ERROR = "error";

    private static LoginManager s_instance = null;

    private Set<String> m_requested = new HashSet<>();

    public static synchronized LoginManager getInstance()
    {
        if (s_instance == null)
            s_instance = new LoginManager();
        return s_instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback)
    {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, new CallbackManagerImpl.Callback()
        {
            @Override
            public void onActivityResult(int resultCode, Intent data)
            {
                onLoginResult(resultCode, data, callback);
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions)
    {
        logIn(activity, permissions, false);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions)
    {
        logIn(activity, permissions, true);
    }

    public void logOut()
    {
        AccessToken.setCurrentAccessToken(null);
    }

    private void logIn(Activity activity, Collection<String> permissions, boolean publish)
    {
        m_requested = new HashSet<>(permissions);
        activity.startActivityForResult(new Intent(ACTION_LOGIN)
                .putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions))
                .putExtra(EXTRA_PUBLISH, publish), REQUEST_CODE);
    }

    private void onLoginResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback)
    {
        String error = (data == null) ? null : data.getStringExtra(EXTRA_ERROR);
        if (error != null)
        {
            callback.onError(new FacebookException(error));
            return;
        }
        if (resultCode != Activity.RESULT_OK)
        {
            callback.onCancel();
            return;
        }

        List<String> declinedNow = (data == null) ? null : data.getStringArrayListExtra(EXTRA_DECLINED);
        Set<String> granted = new HashSet<>(m_requested);
        Set<String> declined = new HashSet<>();
        AccessToken previous = AccessToken.getCurrentAccessToken();
        if (previous != null)
        {
            granted.addAll(previous.getPermissions());
            declined.addAll(previous.getDeclinedPermissions());
        }
        if (declinedNow != null)
        {
            granted.removeAll(declinedNow);
            declined.addAll(declinedNow);
        }
        declined.removeAll(granted);

        AccessToken token = new AccessToken(UUID.randomUUID().toString(), FacebookSdk.getApplicationId(), granted, declined);
        AccessToken.setCurrentAccessToken(token);
        callback.onSuccess(new LoginResult(token));
    }
}
