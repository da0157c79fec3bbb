/*
 * Exercises FacebookItem against the recorded native callbacks. Setup clears NativeSide and the
 * process-wide access token, launches VPlayActivity, then builds item 1 so that it registers with
 * that activity. Tests either install a token directly through logIn, as if a login had already
 * happened, or let the item start a login screen and answer it with answerLogin. That helper
 * replays the result through the activity and drains the main looper. Assertions compare
 * NativeSide.calls with exact strings, so both argument formatting and callback order matter.
 */
package net.brineza.plugins.facebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import net.brineza.helper.VPlayActivity;
import net.brineza.plugins.NativeSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookItemTest
{
    private VPlayActivity activity;
    private FacebookItem item;

    @Before
    public void setUp()
    {
        // Both recorded calls and the current token are static, and a leftover token would make
        // the new item report a login on construction, as createdWithCachedTokenReportsLogin
        // shows.
        NativeSide.reset();
        AccessToken.setCurrentAccessToken(null);
        // The activity must exist before the item, because the base constructor registers an item
        // only with a running VPlayActivity; that registration is how activity results reach the
        // item.
        activity = Robolectric.buildActivity(VPlayActivity.class).setup().get();
        item = new FacebookItem(1, "app");
    }

    private static void logIn(String... permissions)
    {
        // Grants the given permissions and declines user_friends, which is why denied lists in
        // these tests read [user_friends].
        AccessToken.setCurrentAccessToken(new AccessToken("token", "app", Arrays.asList(permissions), Arrays.asList("user_friends")));
    }

    /** Answers the login screen that was started, as the user would; returns its intent. */
    private Intent answerLogin(int resultCode, Intent result)
    {
        // Takes the login screen the item started for a result, feeds the answer back through the
        // activity, and idles so callbacks posted to the main looper are recorded before the
        // caller asserts.
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(login, resultCode, result);
        idle();
        return login;
    }

    private static Intent declined(String... permissions)
    {
        // The result extras a login screen returns when the user turns permissions down.
        return new Intent().putStringArrayListExtra(LoginManager.EXTRA_DECLINED, new ArrayList<>(Arrays.asList(permissions)));
    }

    private static Intent error(String message)
    {
        return new Intent().putExtra(LoginManager.EXTRA_ERROR, message);
    }

    private static HashMap<String, String> params(String key, String value)
    {
        HashMap<String, String> params = new HashMap<>();
        params.put(key, value);
        return params;
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> calls(String... calls)
    {
        return Arrays.asList(calls);
    }

    @Test
    public void createdWithCachedTokenReportsLogin()
    {
        // The item built in setUp had no token to report, so its construction recorded nothing.
        assertEquals(Collections.emptyList(), NativeSide.calls);

        logIn("email", "public_profile");
        new FacebookItem(2, "app");

        // Expects state 1 followed by a success carrying the granted and declined lists, each
        // sorted by NativeSide.
        assertEquals(calls("onSessionStateChanged(2, 1)", "onLoginSucceeded(2, [email, public_profile], [user_friends])"),
                NativeSide.calls);
    }

    @Test
    public void openSessionLogsInWithReadPermissions()
    {
        NativeSide.readPermissions = new String[] {"email", "public_profile"};
        item.openSession(true);
        // The user declines email, so the success moves it from the granted list to the denied
        // list.
        Intent login = answerLogin(Activity.RESULT_OK, declined("email"));

        assertEquals(calls("onSessionStateChanged(1, 4)", "onSessionStateChanged(1, 1)",
                "onLoginSucceeded(1, [public_profile], [email])"), NativeSide.calls);
        // The login screen receives exactly the read list NativeSide supplied, and it is not
        // marked as a publish login.
        assertEquals(Arrays.asList("email", "public_profile"), login.getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS));
        assertFalse(login.getBooleanExtra(LoginManager.EXTRA_PUBLISH, true));

        NativeSide.calls.clear();
        // With a token now held, a second open reports state 1 at once and starts no login screen.
        item.openSession(true);
        assertEquals(calls("onSessionStateChanged(1, 1)"), NativeSide.calls);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void openSessionCancelledFailedOrNotAllowedToAsk()
    {
        // With asking not allowed and no token, nothing is reported and no login screen is
        // started.
        item.openSession(false);
        assertEquals(Collections.emptyList(), NativeSide.calls);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        item.openSession(true);
        answerLogin(Activity.RESULT_CANCELED, null);
        item.openSession(true);
        answerLogin(Activity.RESULT_OK, error("network down"));

        // A cancel ends in state 5. An error result ends in state 3 followed by onLoginFailed with
        // the message. Neither leaves a token behind.
        assertEquals(calls("onSessionStateChanged(1, 4)", "onSessionStateChanged(1, 5)", "onSessionStateChanged(1, 4)",
                "onSessionStateChanged(1, 3)", "onLoginFailed(1, network down)"), NativeSide.calls);
        assertNull(item.getAccessToken());
    }

    @Test
    public void closeSessionDropsToken()
    {
        logIn("email");
        item.closeSession();
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void tokenAndPermissionsOrNullWithoutSession()
    {
        assertNull(item.getAccessToken());
        assertNull(item.getGrantedPermissions());
        assertNull(item.getDeniedPermissions());

        logIn("email");
        assertEquals("token", item.getAccessToken());
        assertArrayEquals(new String[] {"email"}, item.getGrantedPermissions());
        assertArrayEquals(new String[] {"user_friends"}, item.getDeniedPermissions());
    }

    @Test
    public void graphRequestsWithoutSessionAnswerNoSession()
    {
        item.getGraphRequest("me", params("fields", "id"));
        item.postGraphRequest("me/feed", params("message", "hi"));

        // Without a token, both kinds of request are reported at once with request state 2 and
        // null data; no idle is needed.
        assertEquals(calls("onGetGraphRequestFinished(1, me, 2, null)", "onPostGraphRequestFinished(1, me/feed, 2, null)"),
                NativeSide.calls);
    }

    @Test
    public void graphRequestsWithPermissionsHeldAnswerRawJson()
    {
        logIn("public_profile", "publish_actions");
        NativeSide.readPermissions = new String[] {"public_profile"};
        NativeSide.publishPermissions = new String[] {"publish_actions"};

        // Both needed permissions are already held, so no login starts; each post is expected to
        // answer with its path as the id.
        item.postGraphRequest("held/feed", params("message", "hi"));
        item.postGraphRequest("held/feed", params("place", "Berlin"));
        idle();
        // The field list has stray spaces and an unknown field, yet the expected answer holds both
        // posted fields and omits absent.
        item.getGraphRequest("held/feed", params("fields", " message, place,absent"));
        item.getGraphRequest("held/none", new HashMap<String, String>());
        // Only the two posts are recorded so far; the gets are reported only when the main looper
        // next runs.
        assertEquals(2, NativeSide.calls.size());
        idle();

        // A path with nothing posted to it is expected to finish with request state 1 and an error
        // text as data.
        assertEquals(calls("onPostGraphRequestFinished(1, held/feed, 0, {\"id\":\"held\\/feed\"})",
                "onPostGraphRequestFinished(1, held/feed, 0, {\"id\":\"held\\/feed\"})",
                "onGetGraphRequestFinished(1, held/feed, 0, {\"message\":\"hi\",\"place\":\"Berlin\"})",
                "onGetGraphRequestFinished(1, held/none, 1, Unknown path components: /held/none)"), NativeSide.calls);
    }

    @Test
    public void graphRequestsAskForMissingPermissions()
    {
        logIn("public_profile");
        NativeSide.publishPermissions = new String[] {"publish_actions"};
        // Only public_profile is held, so the post starts a publish login for the missing
        // permission. After success the request is reported with state 0, and the earlier grant is
        // kept.
        item.postGraphRequest("ask/feed", params("message", "hi"));
        Intent login = answerLogin(Activity.RESULT_OK, null);
        assertTrue(login.getBooleanExtra(LoginManager.EXTRA_PUBLISH, false));
        assertEquals(Arrays.asList("publish_actions"), login.getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS));
        assertTrue(AccessToken.getCurrentAccessToken().getPermissions().contains("public_profile"));

        NativeSide.readPermissions = new String[] {"user_likes"};
        // A get that needs user_likes starts a read login; cancelling that login is expected to
        // end the request with state 3.
        item.getGraphRequest("ask/feed", params("fields", "message"));
        login = answerLogin(Activity.RESULT_CANCELED, null);
        assertFalse(login.getBooleanExtra(LoginManager.EXTRA_PUBLISH, true));

        NativeSide.publishPermissions = new String[] {"manage_pages"};
        // A login returning an error, even with a cancel result code, is expected to end the
        // request with state 1.
        item.postGraphRequest("ask/feed", params("message", "again"));
        answerLogin(Activity.RESULT_CANCELED, error("denied by server"));

        assertEquals(calls("onPostGraphRequestFinished(1, ask/feed, 0, {\"id\":\"ask\\/feed\"})",
                "onGetGraphRequestFinished(1, ask/feed, 3, null)",
                "onPostGraphRequestFinished(1, ask/feed, 1, null)"), NativeSide.calls);
    }

    @Test
    public void fetchUserDetailsAnswersStoredUserOrError()
    {
        // Without a token, fetching details reports nothing at all.
        item.fetchUserDetails();
        idle();
        assertEquals(Collections.emptyList(), NativeSide.calls);

        logIn("public_profile");
        // With a token but no stored me object, the fetch reports an error. The test then posts a
        // me object, drops that post's callback at index 1, and fetches again.
        item.fetchUserDetails();
        idle();
        HashMap<String, String> me = params("first_name", "Ada");
        me.put("gender", "female");
        me.put("hometown", "London");
        item.postGraphRequest("me", me);
        idle();
        NativeSide.calls.remove(1);
        item.fetchUserDetails();
        idle();

        // The expected details leave out hometown, and the map's keys print in sorted order.
        assertEquals(calls("onUserDetailsError(1, Unknown path components: /me)",
                "onUserDetailsReceived(1, {first_name=Ada, gender=female})"), NativeSide.calls);
    }

    @Test
    public void keyHashIsBase64OfSignatureSha1() throws Exception
    {
        Signature signature = new Signature("0a1b2c3d");
        // Gives the app's package a single known signing signature to hash.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[] {signature};

        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(signature.toByteArray());
        // The expected value is the Base64 of the signature's SHA-1 with a trailing newline, which
        // the item's result must include.
        assertEquals(java.util.Base64.getEncoder().encodeToString(sha1) + "\n", item.getKeyHash());
    }
}
