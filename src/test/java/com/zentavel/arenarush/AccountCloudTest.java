/*
 * Drives the launched game with Robolectric through its buttons and dialogs to check account
 * features: email registration and login, Google sign-in through the browser redirect, cloud save
 * merging and invite codes. Each test starts the backend or marks it away, launches to the menu
 * and asserts on the API client's session fields, the wallet and the toast text. Network replies
 * are awaited before any assert that depends on them.
 */
package com.zentavel.arenarush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Jobs 15 to 18: email and Google sign-in, cloud sync and invites, against the backend stand-in. */
public class AccountCloudTest extends GameTestBase {

    /**
     * The AgsApiClient held in the game's api field.
     */
    private AgsApiClient api() {
        return (AgsApiClient) get("api");
    }

    /**
     * Depth-first search of the view tree for the first Button whose text matches exactly; null if
     * there is none.
     */
    private static Button findButton(View v, String text) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(text)) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = findButton(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    /** Presses the dialog's Google button and answers Google's page with the redirect it would send. */
    private Uri googleRedirect(String email, boolean rightState, boolean rightNonce) {
        tap("btnProfilePill");
        findButton(dialog().getWindow().getDecorView(), "Sign in with Google").performClick();
        // Robolectric records the started activity instead of opening a browser; its VIEW intent
        // carries the authorization URL with the state and nonce just stored.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri auth = browser.getData();
        assertEquals("accounts.google.com", auth.getHost());
        assertEquals("id_token", auth.getQueryParameter("response_type"));
        int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
        // The payload holds the page's real nonce, or a different one when rightNonce is false,
        // plus fixed name and sub claims.
        String payload = "{\"email\":\"" + email + "\",\"name\":\"Gina\",\"sub\":\"g-42\",\"nonce\":\""
                + (rightNonce ? auth.getQueryParameter("nonce") : "replayed") + "\"}";
        // Header and payload are unpadded base64url as in a real token; the last part is plain
        // text, and only the payload is read.
        String token = Base64.encodeToString("{}".getBytes(StandardCharsets.UTF_8), flags) + "."
                + Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8), flags) + ".sig";
        // The reply goes in the fragment, as Google sends it, and echoes the real state or a
        // forged one.
        return Uri.parse(auth.getQueryParameter("redirect_uri") + "#id_token=" + token
                + "&state=" + (rightState ? auth.getQueryParameter("state") : "forged"));
    }

    @Test
    public void registerByEmailCodeSyncAndSignOut() throws Exception {
        startBackend();
        launchToMenu();
        emailSignIn("ace@example.com", "AcePilot", true);
        assertTrue(api().isOnlineSession());
        assertEquals("AcePilot", api().getUsername());
        assertEquals("Connected as @AcePilot!", toast());

        tap("btnDockSettings");
        set("walletCoins", 777);
        // The manual sync uploads the 777 coins set just before, so the cloud wallet reads 777 and
        // a save version exists.
        tap("btnAccountSync");
        awaitNetwork();
        assertTrue(api().getSaveVersion() >= 1);
        assertEquals(777, api().getCloudCoins());

        tap("btnAccountSignOut");
        // Signing out clears the cached cloud wallet and save version along with the login.
        assertFalse(api().isLoggedIn());
        assertEquals("the next account starts from its own wallet", 0, api().getCloudCoins());
        assertEquals("and from its own save", 0, api().getSaveVersion());
        tap("btnBackMenu");

        // An empty username is enough once the email has an account.
        emailSignIn("ace@example.com", "", true);
        assertTrue("logging in again needs no username", api().isOnlineSession());
    }

    @Test
    public void wrongCodeUnknownEmailAndOfflineServerGiveTheAppsErrors() throws Exception {
        startBackend();
        launchToMenu();
        // Three failures in turn: a refused code, an email with no account and a stopped server;
        // none of them leaves a login behind.
        emailSignIn("ace@example.com", "AcePilot", false);
        assertEquals("Verification failed: Invalid or expired code", toast());
        assertFalse(api().isLoggedIn());
        press(DialogInterface.BUTTON_NEGATIVE);

        emailSignIn("nobody@example.com", "", true);
        assertEquals("Error: No account found for nobody@example.com", toast());
        press(DialogInterface.BUTTON_NEGATIVE);

        // With the server down only the toast's prefix is checked, since the error text depends on
        // the failed connection.
        backend.stop();
        emailSignIn("ace@example.com", "AcePilot", true);
        assertTrue(toast().startsWith("Error: "));
        assertFalse(api().isLoggedIn());
    }

    @Test
    public void googleSignInOnlineThroughTheBackend() throws Exception {
        startBackend();
        launchToMenu();
        Uri redirect = googleRedirect("gina@example.com", true, true);
        // Delivers the redirect to the running activity as the browser would, through onNewIntent.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, redirect));
        awaitNetwork();
        assertTrue(api().isOnlineSession());
        assertEquals("gina@example.com", api().getEmail());
        assertEquals("Connected with Google as @Gina!", toast());
    }

    @Test
    public void googleSignInOfflineWhenTheBackendIsAwayAndForgedStateOrNonceRefused() {
        backendAway();
        launchToMenu();
        // A forged state is refused before the token is read.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, googleRedirect("gina@example.com", false, true)));
        awaitNetwork();
        assertEquals("Google Sign-In failed: Sign-in state did not match", toast());
        assertFalse(api().isLoggedIn());
        // A replayed nonce fails even with the right state.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, googleRedirect("gina@example.com", true, false)));
        awaitNetwork();
        assertEquals("Google Sign-In failed: Sign-in nonce did not match", toast());
        assertFalse(api().isLoggedIn());

        Uri denied = googleRedirect("gina@example.com", true, true);
        // Replaces the fragment's token with error=access_denied but keeps the state, so the error
        // branch answers.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(denied.toString().replaceFirst("#.*&state=", "#error=access_denied&state="))));
        awaitNetwork();
        assertEquals("Google Sign-In failed: access_denied", toast());
        // An https URI is not the app's redirect scheme; the toast stays the previous one, which
        // shows the intent was ignored.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/oauth2redirect#id_token=x")));
        assertEquals("not a Google redirect: ignored", "Google Sign-In failed: access_denied", toast());

        // A valid reply with the backend away ends in an offline session made from the token's
        // email.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, googleRedirect("gina@example.com", true, true)));
        awaitNetwork();
        assertTrue(api().isLoggedIn());
        assertFalse("an offline Google session", api().isOnlineSession());
        assertEquals("gina@example.com", api().getEmail());
        assertFalse("the nonce is used once", prefs().contains("google_oauth_nonce"));
    }

    @Test
    public void cloudSyncMergesAnOlderSaveUpwardKeepsCoinsSpentAndTakesTheAdReward() throws Exception {
        startBackend();
        launchToMenu();
        emailSignIn("ace@example.com", "AcePilot", true);
        int olderSave = api().getSaveVersion();
        // Sector 6 reaches the cloud; then this device goes back to an older local save
        set("walletCoins", 40);
        set("bestSector", 6);
        call("syncCloudProgress", new Class<?>[]{boolean.class, boolean.class}, true, false);
        awaitNetwork();
        // Destroying the activity and rewinding prefs to an older save version, sector 2, 900
        // coins and no last sync makes the next launch sync against a cloud save that is ahead.
        controller.pause().stop().destroy();
        prefs().edit().putLong("ags_last_sync_ms", 0L).putInt("ags_save_version", olderSave)
                .putInt("best_sector", 2).putInt("wallet_coins", 900).commit();

        launchToMenu();
        awaitNetwork();
        assertTrue("synced at launch", api().getLastSyncMs() > 0);
        // The merge keeps the higher sector from the cloud and the local coin count.
        assertEquals("the cloud's sector 6 is kept", 6, get("bestSector"));
        assertEquals("the local 900 coins are kept", 900, wallet());

        int version = api().getSaveVersion();
        prefs().edit().putLong("ags_last_sync_ms", System.currentTimeMillis() - 6 * 60 * 1000L).commit();
        controller.pause().stop().destroy();
        launchToMenu();
        awaitNetwork();
        tap("btnDockHangar");
        // Buying the first hangar upgrade spends coins, which the next sync must carry.
        tap("upgRects", 0);
        int spent = wallet();
        assertTrue(spent < 900);
        // Pausing alone triggers a sync, seen in the raised save version.
        controller.pause();
        awaitNetwork();
        assertTrue("synced on stop", api().getSaveVersion() > version);
        controller.stop().destroy();
        launchToMenu();
        // Neither a relaunch nor a manual sync brings back the coins that were spent.
        assertEquals("coins spent stay spent across a stop and start", spent, wallet());
        tap("btnDockSettings");
        tap("btnAccountSync");
        awaitNetwork();
        assertEquals("and across SYNC", spent, wallet());
        tap("btnBackMenu");

        int cloudCoins = api().getCloudCoins();
        tap("btnDockShop");
        tap("btnShopRewardedAd");
        // Idles 3.6 seconds on the simulated ad screen before pressing its continue button.
        idle(3.6f);
        tap("btnAdContinue");
        awaitNetwork();
        // 8 is GameConfig's default rewardedAdCoins; the cloud wallet shows that the server added
        // it.
        assertEquals("the server's reward", cloudCoins + 8, api().getCloudCoins());
    }

    @Test
    public void inviteDialogClaimsAFriendsCodeSharesAndOpensTheProfile() throws Exception {
        startBackend();
        launchToMenu();
        emailSignIn("friend@example.com", "Friendly", true);
        String friendCode = api().getReferralCode();
        tap("btnDockSettings");
        tap("btnAccountSignOut");
        tap("btnBackMenu");
        emailSignIn("newbie@example.com", "Newbie", true);
        int coins = wallet();
        String ownCode = api().getReferralCode();
        // The new account's code starts with its username in capitals.
        assertTrue("the account card shows Newbie's own code", ownCode.startsWith("NEWBIE"));

        tap("btnDockSettings");
        tap("btnAccountInvite");
        awaitNetwork();
        // Entering one's own code is refused with a toast.
        dialogFields().get(0).setText(api().getReferralCode());
        press(DialogInterface.BUTTON_POSITIVE);
        awaitNetwork();
        assertEquals("You cannot invite yourself!", toast());

        tap("btnAccountInvite");
        awaitNetwork();
        EditText code = dialogFields().get(0);
        code.setText(friendCode);
        // The friend's code pays 50 coins into the wallet.
        press(DialogInterface.BUTTON_POSITIVE);
        awaitNetwork();
        assertEquals("+50 AGS claimed from @Friendly", toast());
        assertEquals(coins + 50, wallet());

        tap("btnAccountInvite");
        // The neutral button shares through a chooser whose text holds the player's own code, not
        // the claimed one.
        press(DialogInterface.BUTTON_NEUTRAL);
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        String shared = ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared.contains(ownCode) && !shared.contains(friendCode));
        tap("btnAccountInvite");
        // The negative button opens a web page whose URL ends in /dashboard.
        press(DialogInterface.BUTTON_NEGATIVE);
        Intent profile = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(profile.getData());
        assertTrue(profile.getData().toString().endsWith("/dashboard"));
    }
}
