package net.brineza.plugins.facebook;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.Utility;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.brineza.plugins.AbstractPluginItem;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookItem extends AbstractPluginItem
{
    /// The session is valid
    private static final int SESSION_OPENED                 = 1;
    /// Trying to start session
    private static final int SESSION_OPENING                = 4;
    /// Session was closed
    private static final int SESSION_CLOSED                 = 2;
    /// A session error occured
    private static final int SESSION_FAILED                 = 3;
    /// The permissions were denied
    private static final int SESSION_PERMISSION_DENIED      = 5;
    /// No session aquired
    private static final int SESSION_NULL                   = 0;

    /// Operation was successful
    private static final int RESULT_OK                      = 0;
    /// Operation errored
    private static final int RESULT_ERROR                   = 1;
    /// Session is not opened
    private static final int RESULT_NOSESSION               = 2;
    /// Operation errored because of denied permission
    private static final int RESULT_PERMISSIONDENIED        = 3;

    /// Signal that we need to do a POST graph request
    private static final int TYPE_POST  = 1;
    /// Signal that we need to do a GET graph request
    private static final int TYPE_GET   = 0;

    /**
     * Shared by every login in this class; onPluginActivityResult forwards activity results here,
     * and without that forwarding no registered login callback would ever fire.
     */
    private CallbackManager   m_callbackManager;

    /**
     *  Creates a new FacebookItem instance, initializing the Facebook SDK and performing auto login, if already
     *  a access token is in cache.
     *
     * @param nativeRef a reference to the native Qt backend
     * @param appID Id of the facebook application.
     */
    public FacebookItem(long nativeRef, String appID)
    {
        // Just save the native reference
        super(nativeRef);
        // Must exist before openSession or graphRequest register callbacks on it.
        m_callbackManager = CallbackManager.Factory.create();

        // Set the app ID which will be used for all Facebook features
        FacebookSdk.setApplicationId(appID);
        // The cached-token check runs in the init callback, after the SDK has initialized, so auto
        // login happens asynchronously rather than before the constructor returns.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext(), new FacebookSdk.InitializeCallback() {
            @Override
            public void onInitialized() {
                // Perform auto login,  if we already had a session
                if (AccessToken.getCurrentAccessToken() != null)
                {
                    log("Found cached access token: " + AccessToken.getCurrentAccessToken().toString());
                    // Same order as a fresh login: OPENED is signalled first, then the permission
                    // lists.
                    onSessionStateChanged(m_nativeRef, SESSION_OPENED);
                    onLoginSucceeded(m_nativeRef, getGrantedPermissions(), getDeniedPermissions());
                }
            }
        });

        // Setup analytics
        AppEventsLogger.activateApp(getActivity().getApplication());
    }
    /**
     * Opens a new session. It is usually wise to call this in front of any alternative actions as calling fetchUserDetails(),
     * getting access token or creating requests.
     *
     * @param bCache This toggles whether a new session is opened (which pops up a new dialogue) or if the user is not present,
     *               that the already present cached data or session is loaded
     */
    public void openSession(boolean bCache)
    {
        log("openSession("+bCache+")");

        // If there is already a session opened, signal it
        if (AccessToken.getCurrentAccessToken() != null)
        {
            onSessionStateChanged(m_nativeRef, SESSION_OPENED);
            return;
        }
        // Not allow any dialogs to pop up, we're good for now.
        if (!bCache)
        {
            return;
        }

        // Start trying to open the session
        onSessionStateChanged(m_nativeRef, SESSION_OPENING);

        // Register a callback (logger) to catch successes, errors, and cancels
        LoginManager.getInstance().registerCallback(m_callbackManager, new FacebookCallback<LoginResult>()
                {
                    @Override
                    public void onSuccess(LoginResult loginResult)
                    {
                        log("Session opened");
                        onSessionStateChanged(m_nativeRef, SESSION_OPENED);
                        onLoginSucceeded(m_nativeRef, getGrantedPermissions(), getDeniedPermissions());
                    }

                    @Override
                    public void onCancel()
                    {
                        log("Session canceled");
                        // Cancelling is reported as PERMISSION_DENIED, and onLoginFailed is not
                        // called.
                        onSessionStateChanged(m_nativeRef, SESSION_PERMISSION_DENIED);
                    }

                    @Override
                    public void onError(FacebookException exception)
                    {
                        onSessionStateChanged(m_nativeRef, SESSION_FAILED);
                        onLoginFailed(m_nativeRef, exception.getMessage());
                    }
                }
        );

        // The callback above is registered before this runnable starts the login, so the result is
        // caught. The login is started on the UI thread.
        getActivity().runOnUiThread( new Runnable() {
            @Override
            public void run() {
                List<String> readPermissions = Arrays.asList(getReadPermissions(m_nativeRef));
                log("Request READ perms: " + readPermissions);

                // Request the new session. The user will be asked to login here, if his credentials are wrong
                // This internally calls the registered callback.
                LoginManager.getInstance().logInWithReadPermissions(getActivity(), readPermissions);
            }
        });

    }
    /**
     * Closes the session
     */
    public void closeSession()
    {
        log("Closing session...");
        // No session state change is sent to the native side from here.
        LoginManager.getInstance().logOut();
    }
    /**
     * Performs a Graph request of type GET. It uses the native readpermissions QStringList that is provided
     *  by the backend for checking and requesting additional permissions.
     *
     * @param request The path of the API request or the ID
     * @param params The parameters for the request
     */
    public void getGraphRequest(String request, HashMap<String, String> params)
    {
        graphRequest(TYPE_GET, request, params);
    }
    /**
     * Performs a Graph request of type POST. It uses the native publishpermissions QStringList that is provided
     * by the backedn for checking and requesting additional permissions.
     *
     * @param request The path of the API request or the ID
     * @param params The parameters for the request
     */
    public void postGraphRequest(String request, HashMap<String, String> params)
    {
        graphRequest(TYPE_POST, request, params);
    }
    /**
     * This essentially performs a GET request for first_name,last_name,id,locale,picture,timezone,gender,is_verified.
     * Some informations like locale might be null, if the user didn't set them.
     */
    public void fetchUserDetails()
    {
        // Get the current access token
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // If we got one, start the graph request
        if (accessToken != null)
        {
            log("Fetch user details...");
            GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback()
            {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response)
                    {
                        // Check if we got an error
                        FacebookRequestError error = response.getError();
                        // On error the method returns before parsing, and only onUserDetailsError
                        // is called.
                        if (error != null)
                        {
                            log("Error while doing fetchUser data: " + error.getErrorMessage());
                            onUserDetailsError(m_nativeRef, error.getErrorMessage());
                            return;
                        }

                        // Else if we got a succeeded response, parse the data
                        Map<String, Object> outMap = new HashMap<String, Object>();

                        // Get an iterator over the key value store of the JSON and insert objects
                        // For every key, we may be able to grab a String object from it
                        // We just ignore the ones that are not cast able
                        Iterator<String> iter = object.keys();
                        // Keys whose value getString rejects are logged and left out, so the map
                        // can hold fewer keys than the response.
                        while(iter.hasNext())
                        {
                            String key = iter.next();
                            try
                            {
                                outMap.put(key, object.getString(key));
                            }
                            catch(JSONException e)
                            {
                                // Value for this key was not a string.. Skip it
                                log("Warning, unknown object for key: " + key);
                            }
                        }
                        log("Received user details: " + object.toString());
                        onUserDetailsReceived(m_nativeRef, outMap);
                    }
            });

            // Make a bundle containing the informations we want
            Bundle parameters = new Bundle();
            // Selects the fields returned for the current user by newMeRequest.
            parameters.putString("fields", "first_name, last_name,id, locale, picture, timezone, gender, is_verified");
            request.setParameters(parameters);
            // Execute the GraphRequest request
            // The results will be returned to the callback once it is received.
            request.executeAsync();
        }
    }
    /**
     * Returns the access token if the user is logged in, or null if the user is not logged in
     * @return the users accesstoken
     */
    public String getAccessToken()
    {
        String accessToken = null;
        // Only do so, if we got a valid session with the new API
        AccessToken facebookAccessToken = AccessToken.getCurrentAccessToken();
        // Returns null when there is no token or its token string is null.
        if (facebookAccessToken != null && facebookAccessToken.getToken() != null)
        {
			log("Returing access token...");
            accessToken = facebookAccessToken.getToken();
        }
        else
        {
            log("Warning, no open session");
        }
        return accessToken;
    }
    /**
     * Returns all the granted permissions the user allowed the app to request, or returns null on errors
     * @return The users permissions
     */
    public String[] getGrantedPermissions()
    {
        // Null means no session; a session with no permissions yields an empty array.
        String[] grantedPermissions = null;
        // Only do so, if we got a valid session with the new API
        AccessToken facebookAccessToken = AccessToken.getCurrentAccessToken();
        if (facebookAccessToken != null && facebookAccessToken.getToken() != null)
        {
			log("Returning granted permissions...");
            Set<String> tempPermissions = facebookAccessToken.getPermissions();
            // Convert the set to a String array
            grantedPermissions = new String[tempPermissions.size()];
            // The array is sized exactly, so toArray fills and returns that same array.
            grantedPermissions = tempPermissions.toArray(grantedPermissions);
        }
        else
        {
            log("Warning, no open session");
        }
        return grantedPermissions;
    }
    /**
     * Returns all denied permissions that the user declined to allow the app to request, or returns null on errors
     * @return The users denied permissions
     */
    public String[] getDeniedPermissions()
    {
        // Null means no session; a session with no declined permissions yields an empty array.
        String[] deniedPermissions = null;
        // Only do so, if we got a valid session with the new API
        AccessToken facebookAccessToken = AccessToken.getCurrentAccessToken();
        if (facebookAccessToken != null && facebookAccessToken.getToken() != null)
        {
			log("Returning denied permissions...");
            Set<String> tempPermissions = facebookAccessToken.getDeclinedPermissions();
            // Convert the set to a String array
            deniedPermissions = new String[tempPermissions.size()];
            deniedPermissions = tempPermissions.toArray(deniedPermissions);
        }
        else
        {
            log("Warning, no open session");
        }
        return deniedPermissions;
    }
    /**
     * Start the new API graph request implementing re-reauthorization for missing permissions in case of need.
     * This is a backend method protected from the caller by the publics get and post wrapper.
     *
     * @param type The type of the request. Only POST and GET are supported here
     * @param path the path to call the graph api at
     * @param params The parameters to manipulate the request with
     */
    private void graphRequest(final int type, final String path, final HashMap<String, String> params)
    {
        final AccessToken facebookAccessToken = AccessToken.getCurrentAccessToken();

        // Without a token no login is attempted; the caller just gets RESULT_NOSESSION with null
        // data.
        if (facebookAccessToken == null)
        {
            log("No active session, open one first");
            if (type == TYPE_GET)
                onGetGraphRequestFinished(m_nativeRef, path, RESULT_NOSESSION, null);
            else
                onPostGraphRequestFinished(m_nativeRef, path, RESULT_NOSESSION, null);
            return;
        }

        // Grab the required permissions and check if the session already has all of them
        final List<String> permissions = new ArrayList<String>(Arrays.asList((type == TYPE_GET) ? getReadPermissions(m_nativeRef) : getPublishPermissions(m_nativeRef)));
        log("Trying to start graph request '" + path + "' with permissions " + permissions);

        // If any required permission is missing, the request waits for a reauthorization login and
        // runs only in its onSuccess. Cancel or error report the failure with null data instead.
        if (!Utility.isSubset(permissions, facebookAccessToken.getPermissions()))
        {
            log("Reauthorize session with new permissions: " + permissions.toString() + " available perms: " + facebookAccessToken.getPermissions().toString());
            // Register a new callback handler for getting response informations
            LoginManager.getInstance().registerCallback(m_callbackManager, new FacebookCallback<LoginResult>()
                {
                    @Override
                    public void onSuccess(LoginResult loginResult)
                    {
                        log("Reauth succeeded");
                        // Rebuild the graph request
                        performGraphRequest(type, path, params);
                    }

                    @Override
                    public void onCancel()
                    {
                        log("Reauth canceled");
                        log("Current session perms: " + AccessToken.getCurrentAccessToken().getPermissions().toString());
                        if (type == TYPE_GET)
                            onGetGraphRequestFinished(m_nativeRef, path, RESULT_PERMISSIONDENIED, null);
                        else
                            onPostGraphRequestFinished(m_nativeRef, path, RESULT_PERMISSIONDENIED, null);
                    }

                    @Override
                    public void onError(FacebookException exception)
                    {
                        log("Reauth errored: " + exception.getMessage());
                        if (type == TYPE_GET)
                            onGetGraphRequestFinished(m_nativeRef, path, RESULT_ERROR, null);
                        else
                            onPostGraphRequestFinished(m_nativeRef, path, RESULT_ERROR, null);
                    }
                }
            );

            // Request new permissions asynchronously
            getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // GET asks for read permissions, anything else for publish
                            // permissions.
                            if (type == TYPE_GET)
                            {
                                log("Request READ perms: " + permissions);
                                LoginManager.getInstance().logInWithReadPermissions(getActivity(), permissions);
                            }
                            else
                            {
                                log("Request PUBLISH perms: " + permissions);
                                LoginManager.getInstance().logInWithPublishPermissions(getActivity(), permissions);
                            }
                        }
                    }
            );
        }
        else
        {
            log("Valid session with all permissions...");
            // We are good to go, from a permissions perspective, just execute the graph request
            performGraphRequest(type, path, params);
        }
    }
    /**
     * Executes the actual graph request once all permissions are present
     * See #graphRequest
     */
    private void performGraphRequest(final int type, final String graphPath, final HashMap<String, String> graphParams)
    {
        final AccessToken facebookAccessToken = AccessToken.getCurrentAccessToken();

        // graphParams must not be null; it is dereferenced here and in the loop below.
        log("Start graph request: " + graphPath + " with params: " + graphParams.toString());
        // Parse the parameters from a HashMap
        Bundle map = new Bundle();
        Set<Map.Entry<String, String>> entries = graphParams.entrySet();
        for (Map.Entry<String, String> entry : entries)
        {
            // Every parameter is sent as a string value.
            map.putString(entry.getKey(), entry.getValue());
        }

        log("Bundle is: " + map.toString());
        // Create the object and attach the parameters
        GraphRequest.Callback callback =  new GraphRequest.Callback()
        {
            @Override
            public void onCompleted(GraphResponse response)
            {
                FacebookRequestError error = response.getError();
                // On success data carries the raw response body; on error the same slot carries
                // the error message.
                if (error == null)
                {
                    String data = response.getRawResponse();
                    log("Got data: " + data);
                    if (type == TYPE_GET)
                        onGetGraphRequestFinished(m_nativeRef, graphPath, RESULT_OK, data);
                    else
                        onPostGraphRequestFinished(m_nativeRef, graphPath, RESULT_OK, data);
                }
                else
                {
                    log("Error while requesting data: " + error.getErrorMessage());
                    if (type == TYPE_GET)
                        onGetGraphRequestFinished(m_nativeRef, graphPath, RESULT_ERROR, error.getErrorMessage());
                    else
                        onPostGraphRequestFinished(m_nativeRef, graphPath, RESULT_ERROR, error.getErrorMessage());
                }

            }
          };


        log("Start request...");
        // Any type other than TYPE_GET is sent as POST.
        GraphRequest request = new GraphRequest(facebookAccessToken, graphPath, map, (type == TYPE_GET) ? HttpMethod.GET : HttpMethod.POST, callback);

        // Start the request
        request.executeAsync();
    }
    /**
     * Returns the app specific key hash.
     *
     * @return The package specific keyhash. Register this at your facebook app!
     */
    @SuppressLint("PackageManagerGetSignatures")
    public String getKeyHash()
    {
        String keyHash = null;
        try
        {
            // Get package details and signatures
            String packageName = getActivity().getApplicationContext().getPackageName();
            // Any exception here or in the loop is only printed; the method then returns null or
            // the hash already computed.
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
            // Go through the details
            for (Signature signature : info.signatures)
            {
                // Create a hashed version
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Keep the hash of the last signature
                keyHash = new String(Base64.encode(md.digest(), Base64.DEFAULT));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return keyHash;
    }
    /**
     * Pass the on activity result event over to the callbackmanager used for the authorisation process
     */
    @Override
    public void onPluginActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Pass result to facebook callback manager
        m_callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Permission lists are read from the native side on each call, not cached here.
     */
    public static native String[] getReadPermissions(long nativeRef);
    public static native String[] getPublishPermissions(long nativeRef);

    /**
     * state is one of the SESSION_* values.
     */
    public static native void onSessionStateChanged(long nativeRef, int state);
    public static native void onUserDetailsReceived(long nativeRef, Map<String, Object> details);
    public static native void onUserDetailsError(long nativeRef, String errorMessage);
    /**
     * Either array is null when no token is current.
     */
    public static native void onLoginSucceeded(long nativeRef, String[] grantedPermissions, String[] deniedPermissions);
    public static native void onLoginFailed(long nativeRef, String errorMessage);
    /**
     * requestState is one of the RESULT_* values; data is null for NOSESSION, PERMISSIONDENIED and
     * reauthorization errors.
     */
    public static native void onGetGraphRequestFinished(long nativeRef, String request, int requestState, String data);
    public static native void onPostGraphRequestFinished(long nativeRef, String request, int requestState, String data);
}
