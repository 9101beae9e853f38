/*
 * Client for a game backend that keeps the player's account session, cloud wallet, save version,
 * referral data and leaderboard cache in SharedPreferences, mirrored in volatile fields. Network
 * calls are queued on one background thread, go through request/requestInternal, and deliver
 * results to an ApiCallback on the main thread through postSuccess/postError. An authenticated
 * request that gets HTTP 401 refreshes the access token once and replays itself. A local
 * "offline_google_" session counts as logged in but not online, and most server calls refuse it or
 * skip it. Sync timers and the dirty flag decide when callers should push progress.
 */
package com.zentavel.arenarush;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Each public async method returns at once and reports later through its callback, which may be
 * null; fields and prefs are updated before the callback runs.
 */
public class AgsApiClient {

    /**
     * Both methods are only ever invoked on the main looper, because every delivery goes through
     * mainHandler.
     */
    public interface ApiCallback {
        void onSuccess(JSONObject data);
        void onError(String error);
    }

    /**
     * Backing store for every persisted value; the in-memory fields are loaded from it once and
     * written back on each change.
     */
    private final SharedPreferences prefs;
    /**
     * A single worker thread, so queued network calls run one at a time in submission order and
     * never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The fields are volatile because the worker thread writes them and the UI thread reads them
     * without locking.
     */
    private volatile String serverUrl;
    private volatile String accessToken;
    private volatile String refreshToken;
    private volatile String accountEmail;
    private volatile String accountUsername;
    private volatile String accountUserId;
    private volatile int cloudCoins;
    private volatile int saveVersion;
    private volatile long lastSyncMs;
    /**
     * True while local progress has changed since the last successful cloud save; only a
     * successful syncGameProgress clears it.
     */
    private volatile boolean cloudDirty;

    /**
     * Restores the whole session from prefs, so a new instance resumes the last login, wallet and
     * sync state without any network call.
     */
    public AgsApiClient(SharedPreferences prefs) {
        this.prefs = prefs;
        this.serverUrl = prefs.getString("ags_server_url", "https://api.bluefin.example");
        this.accessToken = prefs.getString("ags_access_token", "");
        this.refreshToken = prefs.getString("ags_refresh_token", "");
        this.accountEmail = prefs.getString("ags_email", "");
        this.accountUsername = prefs.getString("ags_username", "");
        this.accountUserId = prefs.getString("ags_user_id", "");
        this.cloudCoins = prefs.getInt("ags_cloud_coins", 0);
        this.saveVersion = prefs.getInt("ags_save_version", 0);
        this.lastSyncMs = prefs.getLong("ags_last_sync_ms", 0);
        this.cloudDirty = prefs.getBoolean("ags_cloud_dirty", false);
    }

    public boolean isCloudDirty() { return cloudDirty; }
    public int getSaveVersion() { return saveVersion; }
    public long getLastSyncMs() { return lastSyncMs; }

    /**
     * Offline or logged-out sessions never auto-sync; a dirty save waits at least 10 minutes since
     * the last sync, a clean one 6 hours. Example: dirty and last sync 11 minutes ago gives true,
     * clean and 2 hours ago gives false.
     */
    public boolean shouldAutoSyncOnLaunch() {
        if (!isOnlineSession()) return false;
        long elapsed = System.currentTimeMillis() - lastSyncMs;
        if (cloudDirty) return elapsed > 10 * 60 * 1000L;
        return elapsed > 6 * 60 * 60 * 1000L;
    }

    /**
     * Flushes on stop only when online, dirty and more than 5 minutes since the last sync, so
     * rapid stop/start cycles don't each push a save.
     */
    public boolean shouldFlushOnStop() {
        return isOnlineSession() && cloudDirty && (System.currentTimeMillis() - lastSyncMs) > 5 * 60 * 1000L;
    }

    /**
     * Stores the snapshot locally only; nothing here sends it, and a null snapshot leaves both the
     * stored copy and the dirty flag unchanged.
     */
    public void savePendingSnapshot(JSONObject snapshot, boolean markDirty) {
        if (snapshot == null) return;
        SharedPreferences.Editor edit = prefs.edit().putString("ags_pending_snapshot", snapshot.toString());
        if (markDirty) {
            cloudDirty = true;
            edit.putBoolean("ags_cloud_dirty", true);
        }
        // apply() writes asynchronously, but the in-memory flag is already set, so later checks
        // see the change at once.
        edit.apply();
    }

    /**
     * Needs both a non-empty token and a non-empty email; a session saved without an email counts
     * as logged out.
     */
    public boolean isLoggedIn() {
        return accessToken != null && !accessToken.isEmpty() && accountEmail != null && !accountEmail.isEmpty();
    }

    public SharedPreferences getPrefs() { return prefs; }
    public String getServerUrl() { return serverUrl; }

    /**
     * Null and non-http(s) values are ignored and keep the old URL, so a bad entry never replaces
     * a working one.
     */
    public void setServerUrl(String url) {
        if (url == null) return;
        // Trailing slashes are removed because every request path starts with "/"; a value ending
        // in "//" loses both, so joining never yields a double slash.
        String trimmed = url.trim().replaceAll("/+$", "");
        String lower = trimmed.toLowerCase(Locale.US);
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            serverUrl = trimmed;
            prefs.edit().putString("ags_server_url", serverUrl).apply();
        }
    }

    public String getEmail() { return accountEmail; }
    public String getUsername() { return accountUsername; }
    public String getUserId() { return accountUserId; }
    public int getCloudCoins() { return cloudCoins; }

    // Thread-safe posting for network callbacks
    public void postToMain(Runnable r) {
        if (r != null) mainHandler.post(r);
    }

    // Distinguish Google offline from real email/backend session
    public boolean isOnlineSession() {
        // Offline sessions are told apart only by the token prefix written in
        // saveOfflineGoogleSession.
        return isLoggedIn() && !accessToken.startsWith("offline_google_");
    }

    // Cached referral stats and bonuses
    public int getReferrerBonus() { return prefs.getInt("ags_ref_inviter_bonus", 100); }
    public int getRefereeBonus() { return prefs.getInt("ags_ref_claimer_bonus", 50); }
    public int getReferralsCount() { return prefs.getInt("ags_referrals_count", 0); }
    public boolean isReferralClaimed() { return prefs.getBoolean("ags_ref_claimed", false); }

    // Your personal invite referral code, generated locally when not cached yet
    public String getReferralCode() {
        String cached = prefs.getString("ags_referral_code", "");
        if (!cached.isEmpty()) return cached;
        if (!isLoggedIn()) return "";

        // Reproducible code: up to 6 chars of the email prefix + base-36 suffix of SHA-256(userId:email)
        String generated = generateReferralCode(accountEmail, accountUserId);
        prefs.edit().putString("ags_referral_code", generated).apply();
        return generated;
    }

    /**
     * Builds the code from letters and digits of the email's local part (kept to 3–6 characters)
     * followed by a four-character base-36 suffix from the hash, so the same account always gets
     * the same code.
     */
    private static String generateReferralCode(String email, String userId) {
        try {
            // Takes the text before the first "@"; with no "@" the whole email is used, and
            // "PLAYER" only when email is null.
            String localPart = (email != null && email.contains("@")) ? email.split("@")[0] : (email != null ? email : "PLAYER");
            StringBuilder builder = new StringBuilder();
            for (char c : localPart.toUpperCase().toCharArray()) {
                if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                    builder.append(c);
                }
            }
            String filtered = builder.toString();
            if (filtered.length() > 6) {
                filtered = filtered.substring(0, 6);
            }
            // Short prefixes are padded with X: email "a@x" gives "A", then "AXX"; an email
            // starting with "@" gives "" and then "XXX".
            while (filtered.length() < 3) {
                filtered += 'X';
            }

            String seed = (userId == null ? "" : userId) + ":" + (email == null ? "" : email.toLowerCase());
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(seed.getBytes(StandardCharsets.UTF_8));
            // Reads the first four hash bytes as a big-endian int and masks it to an unsigned
            // value, so the remainder below is never negative.
            ByteBuffer buffer = ByteBuffer.wrap(hash, 0, 4);
            long value = buffer.getInt() & 0xFFFFFFFFL;
            // 1,679,616 is 36^4, so the remainder always fits in at most four base-36 digits.
            value %= 1_679_616L;
            String base36Suffix = Long.toString(value, 36).toUpperCase();
            // Left-pads with zeros to exactly four digits: value 35 becomes "Z", then "000Z".
            while (base36Suffix.length() < 4) {
                base36Suffix = "0" + base36Suffix;
            }

            String code = filtered + base36Suffix;
            if (code.length() > 12) {
                code = code.substring(0, 12);
            }
            return code;
        } catch (Throwable ignored) {
            return "AGSINVITE";
        }
    }

    // Query backend for current referral stats and update shared preferences cache
    public void fetchReferralInfo(ApiCallback cb) {
        if (!isOnlineSession()) return;
        executor.execute(() -> {
            try {
                JSONObject json = request("GET", "/users/me/referral", null, true);
                // Caches every referral field from the response, using the same defaults as the
                // getters when a key is missing; the referralCode fallback is evaluated on this
                // worker thread and may itself write the locally generated code.
                prefs.edit()
                        .putString("ags_referral_code", json.optString("referralCode", getReferralCode()))
                        .putInt("ags_referrals_count", json.optInt("referralsCount", 0))
                        .putBoolean("ags_ref_claimed", json.optBoolean("alreadyClaimed", false))
                        .putInt("ags_ref_inviter_bonus", json.optInt("referrerBonusCoins", 100))
                        .putInt("ags_ref_claimer_bonus", json.optInt("refereeBonusCoins", 50))
                        .apply();
                postSuccess(cb, json);
            } catch (Exception e) {
                postError(cb, e.getMessage());
            }
        });
    }

    // Redeem code in backend and update status
    public void claimReferralCode(String rawCode, String gameSlug, ApiCallback cb) {
        if (!isOnlineSession()) {
            postError(cb, "Connect online to redeem invite codes");
            return;
        }
        // Normalises input by upper-casing and dropping every non-alphanumeric run: " ab-12 cd "
        // becomes "AB12CD"; anything shorter than four characters is rejected before any network
        // call.
        String clean = rawCode == null ? "" : rawCode.trim().toUpperCase().replaceAll("[^A-Z0-9]+", "");
        if (clean.length() < 4) {
            postError(cb, "Enter a valid invite code");
            return;
        }
        String myCode = getReferralCode();
        // Only a match against this device's known code is caught here; an empty own code skips
        // the check.
        if (!myCode.isEmpty() && clean.equalsIgnoreCase(myCode)) {
            postError(cb, "You cannot invite yourself!");
            return;
        }

        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("code", clean);
                if (gameSlug != null && !gameSlug.isEmpty()) {
                    body.put("gameSlug", gameSlug);
                }
                JSONObject resp = request("POST", "/users/me/referral/claim", body, true);
                // The claimed flag is set only after a 2xx response, since request throws on any
                // other status.
                prefs.edit().putBoolean("ags_ref_claimed", true).apply();
                postSuccess(cb, resp);
            } catch (Exception e) {
                postError(cb, e.getMessage());
            }
        });
    }

    /**
     * The dialog text is read from the cache immediately, while the prefetch finishes later, so
     * updated counts show up on the next opening.
     */
    public void showInviteAndProfileDialog(Context ctx, String gameSlug, String gameTitle, ApiCallback onClaimedCb) {
        // Opportunistic prefetch
        fetchReferralInfo(null);

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setTitle("Invite Friends & Web Profile");

        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 24, 48, 12);

        TextView infoText = new TextView(ctx);
        infoText.setText("YOUR INVITE CODE: " + getReferralCode() + "\nShare to earn +" + getReferrerBonus() + " AGS per friend (friend gets +" + getRefereeBonus() + " AGS).\nFriends invited: " + getReferralsCount());
        infoText.setTextColor(Color.rgb(110, 231, 183));
        infoText.setPadding(0, 0, 0, 20);
        layout.addView(infoText);

        EditText codeIn = new EditText(ctx);
        codeIn.setHint(isReferralClaimed() ? "Friend invite already redeemed ✓" : "Enter friend's invite code");
        // Once a claim is recorded the input is disabled, so the claim button does nothing useful.
        codeIn.setEnabled(!isReferralClaimed());
        codeIn.setTextColor(Color.WHITE);
        codeIn.setHintTextColor(Color.GRAY);
        codeIn.setSingleLine(true);
        layout.addView(codeIn);

        builder.setView(layout);
        builder.setPositiveButton("CLAIM CODE", (dialog, which) -> {
            // Re-checked at click time because a claim may have been recorded while the dialog was
            // open.
            if (isReferralClaimed()) return;
            String enteredCode = codeIn.getText().toString().trim().toUpperCase();
            // Toasts are shown directly because claimReferralCode delivers both outcomes on the
            // main thread.
            claimReferralCode(enteredCode, gameSlug, new ApiCallback() {
                @Override
                public void onSuccess(JSONObject data) {
                    // Falls back to the cached referee bonus when the server response omits the
                    // awarded amount.
                    int awarded = data.optInt("coinsAwarded", getRefereeBonus());
                    Toast.makeText(ctx, "+" + awarded + " AGS claimed from @" + data.optString("referrerUsername", "friend"), Toast.LENGTH_LONG).show();
                    if (onClaimedCb != null) onClaimedCb.onSuccess(data);
                }
                @Override
                public void onError(String error) {
                    Toast.makeText(ctx, error != null ? error : "Invite failed", Toast.LENGTH_LONG).show();
                    if (onClaimedCb != null) onClaimedCb.onError(error);
                }
            });
        });

        builder.setNeutralButton("SHARE INVITE", (dialog, which) -> {
            try {
                String code = getReferralCode();
                String shareMsg = "Join me in " + gameTitle + " (Bluefin Interactive)! Use my invite code " + code + " to get +" + getRefereeBonus() + " bonus AGS! " + getWebProfileUrl();
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, gameTitle + " — Invite " + code);
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
                Intent shareIntent = Intent.createChooser(sendIntent, "Share Invite Code");
                // NEW_TASK lets the chooser start even when ctx is not an Activity; any launch
                // failure is swallowed so the dialog click never crashes.
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(shareIntent);
            } catch (Throwable ignored) {}
        });

        builder.setNegativeButton("WEB PROFILE", (dialog, which) -> {
            try {
                String profileUrl = getWebProfileUrl();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(profileUrl));
                // Same NEW_TASK rule as the share button; a failure to find a browser is silently
                // ignored.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            } catch (Throwable ignored) {}
        });

        builder.show();
    }

    /**
     * Clears identity, tokens, wallet and referral caches, but keeps the server URL, last sync
     * time, dirty flag, pending snapshot and cached bonus amounts, so unsynced local progress
     * outlives the session.
     */
    public void signOut() {
        accessToken = "";
        refreshToken = "";
        accountEmail = "";
        accountUsername = "";
        accountUserId = "";
        cloudCoins = 0;
        saveVersion = 0;
        prefs.edit()
                .remove("ags_access_token")
                .remove("ags_refresh_token")
                .remove("ags_email")
                .remove("ags_username")
                .remove("ags_user_id")
                .remove("ags_referral_code")
                .remove("ags_referrals_count")
                .remove("ags_ref_claimed")
                .remove("ags_cloud_coins")
                .remove("ags_save_version")
                .apply();
    }

    /**
     * Only starts a registration; no session is stored here, because tokens arrive later through
     * verifyOtp.
     */
    public void requestRegister(String email, String username, ApiCallback cb) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                // A null email or username throws inside the task and is reported through onError,
                // not thrown to the caller.
                body.put("email", email.trim());
                body.put("username", username.trim());
                JSONObject json = request("POST", "/auth/register", body, false);
                postSuccess(cb, json);
            } catch (Exception e) {
                postError(cb, e.getMessage());
            }
        });
    }

    /**
     * Like register, this only asks the server to begin a login; the session is created by
     * verifyOtp.
     */
    public void requestLogin(String email, ApiCallback cb) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("email", email.trim());
                JSONObject json = request("POST", "/auth/login", body, false);
                postSuccess(cb, json);
            } catch (Exception e) {
                postError(cb, e.getMessage());
            }
        });
    }

    /**
     * saveAuthSession runs on the worker before the callback, so by onSuccess the fields and prefs
     * already hold the new session.
     */
    public void verifyOtp(String email, String code, ApiCallback cb) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("email", email.trim());
                body.put("code", code.trim());
                body.put("clientType", "ANDROID");
                JSONObject json = request("POST", "/auth/verify", body, false);
                // The trimmed email is the fallback for a response without a user email, so
                // isLoggedIn can still pass.
                saveAuthSession(json, email.trim());
                postSuccess(cb, json);
            } catch (Exception e) {
                postError(cb, e.getMessage());
            }
        });
    }

    /**
     * The fallback email is "", so if the server's user object has no email the stored session
     * fails isLoggedIn.
     */
    public void loginWithGoogleIdToken(String idToken, ApiCallback cb) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("idToken", idToken);
                body.put("clientType", "ANDROID");
                JSONObject json = request("POST", "/auth/google", body, false);
                saveAuthSession(json, "");
                postSuccess(cb, json);
            } catch (Exception e) {
                postError(cb, e.getMessage());
            }
        });
    }

    /**
     * Runs synchronously on the caller's thread with no network call, and returns a response
     * shaped like the server's login reply plus "offline": true.
     */
    public JSONObject saveOfflineGoogleSession(String rawEmail, String rawUsername, String rawUserId) {
        String email = rawEmail != null ? rawEmail.trim() : "";
        // Username defaults to the email's local part, then "Pilot"; user id defaults to
        // "google_local". Example: email "pilot@x" with no name or id gives username "pilot" and
        // token "offline_google_google_local".
        String username = rawUsername != null && !rawUsername.trim().isEmpty() ? rawUsername.trim() : (email.contains("@") ? email.split("@")[0] : "Pilot");
        String userId = rawUserId != null && !rawUserId.trim().isEmpty() ? rawUserId.trim() : "google_local";

        // The "offline_google_" prefix is what makes isOnlineSession false for this session.
        accessToken = "offline_google_" + userId;
        // An empty refresh token makes refreshAccessToken return false, so a 401 is never retried
        // for this session.
        refreshToken = "";
        accountEmail = email;
        accountUsername = username;
        accountUserId = userId;

        prefs.edit()
                .putString("ags_access_token", accessToken)
                .putString("ags_refresh_token", refreshToken)
                .putString("ags_email", accountEmail)
                .putString("ags_username", accountUsername)
                .putString("ags_user_id", accountUserId)
                .apply();

        JSONObject offlineResponse = new JSONObject();
        try {
            JSONObject u = new JSONObject();
            u.put("id", accountUserId);
            u.put("email", accountEmail);
            u.put("username", accountUsername);
            offlineResponse.put("user", u);
            offlineResponse.put("offline", true);
        } catch (Exception ignored) {}
        return offlineResponse;
    }

    /**
     * Nothing is stored when the response lacks either user or tokens, yet the caller still
     * reports success.
     */
    private void saveAuthSession(JSONObject resp, String emailFallback) {
        JSONObject user = resp.optJSONObject("user");
        JSONObject tokens = resp.optJSONObject("tokens");
        if (user == null || tokens == null) return;
        accessToken = tokens.optString("accessToken", "");
        refreshToken = tokens.optString("refreshToken", "");
        accountEmail = user.optString("email", emailFallback);
        accountUsername = user.optString("username", "Pilot");
        accountUserId = user.optString("id", "");
        prefs.edit()
                .putString("ags_access_token", accessToken)
                .putString("ags_refresh_token", refreshToken)
                .putString("ags_email", accountEmail)
                .putString("ags_username", accountUsername)
                .putString("ags_user_id", accountUserId)
                .apply();

        // Makes a second, blocking request on the worker thread to load the wallet; its failure is
        // ignored and leaves cloudCoins at its old value.
        try {
            JSONObject progress = request("GET", "/games/arena-rush/progress", null, true);
            cloudCoins = progress.optInt("gameCoins", 0);
            prefs.edit().putInt("ags_cloud_coins", cloudCoins).apply();
            // Writes the balance into the caller's response object, so the login callback sees
            // cloudCoins without a separate fetch.
            resp.put("cloudCoins", cloudCoins);
        } catch (Exception ignored) {}
    }

    /**
     * Points to the dashboard for an online session and to the sign-in page otherwise, including
     * for offline sessions.
     */
    public String getWebProfileUrl() {
        String site = "https://bluefin.example";
        if (site.endsWith("/")) site = site.substring(0, site.length() - 1);
        return site + (isOnlineSession() ? "/dashboard" : "/auth");
    }

    /**
     * Pushes the caller's snapshot, not the stored pending one; offline sessions get an error
     * callback and keep their dirty flag.
     */
    public void syncGameProgress(String gameSlug, JSONObject snapshot, ApiCallback cb) {
        if (!isOnlineSession()) {
            postError(cb, "Offline mode — saved locally");
            return;
        }
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                // Summary fields are copied out of the snapshot, with the local key "highScore"
                // sent as "bestScore", while the full snapshot goes in saveData.
                body.put("unlockedStage", snapshot.optInt("unlockedStage", 1));
                body.put("bestScore", snapshot.optInt("highScore", 0));
                // baseVersion is sent only after a version is known, so the first upload from a
                // fresh or signed-out install has none.
                if (saveVersion > 0) {
                    body.put("baseVersion", saveVersion);
                }
                body.put("saveData", snapshot);
                JSONObject json = request("PUT", "/games/" + gameSlug + "/progress", body, true);
                cloudCoins = json.optInt("gameCoins", cloudCoins);
                // Keeps the previous values when the response omits them; the new version becomes
                // the base for the next upload.
                saveVersion = json.optInt("saveVersion", saveVersion);
                // Updating lastSyncMs and clearing dirty resets the timers used by
                // shouldAutoSyncOnLaunch and shouldFlushOnStop.
                lastSyncMs = System.currentTimeMillis();
                cloudDirty = false;
                prefs.edit()
                        .putInt("ags_cloud_coins", cloudCoins)
                        .putInt("ags_save_version", saveVersion)
                        .putLong("ags_last_sync_ms", lastSyncMs)
                        .putBoolean("ags_cloud_dirty", false)
                        .apply();
                postSuccess(cb, json);
            } catch (Exception e) {
                postError(cb, e.getMessage());
            }
        });
    }

    /**
     * Refreshes only the coin balance, leaving the save version and dirty flag untouched.
     */
    public void syncWallet(ApiCallback cb) {
        if (!isOnlineSession()) {
            postError(cb, "Connect online to sync wallet");
            return;
        }
        executor.execute(() -> {
            try {
                JSONObject progress = request("GET", "/games/arena-rush/progress", null, true);
                cloudCoins = progress.optInt("gameCoins", cloudCoins);
                prefs.edit().putInt("ags_cloud_coins", cloudCoins).apply();
                postSuccess(cb, progress);
            } catch (Exception e) {
                postError(cb, e.getMessage());
            }
        });
    }

    /**
     * Returns silently when offline, with no callback. A match is recorded in two steps: start
     * returns an id and token, and submit must echo both.
     */
    public void submitMatchScore(int score, int durationMs, int kills, int sector, ApiCallback cb) {
        if (!isOnlineSession()) return;
        executor.execute(() -> {
            try {
                JSONObject startBody = new JSONObject();
                startBody.put("mode", "SOLO");
                JSONObject start = request("POST", "/matches/arena-rush/start", startBody, true);
                String matchId = start.optString("matchId", "");
                String token = start.optString("matchToken", "");
                // The error is reported and the task stops here without a submit.
                if (matchId.isEmpty() || token.isEmpty()) {
                    postError(cb, "Invalid match start response");
                    return;
                }
                JSONObject submitBody = new JSONObject();
                submitBody.put("matchId", matchId);
                submitBody.put("matchToken", token);
                submitBody.put("score", Math.max(0, score));
                // Score is floored at 0 and duration at 5000 ms: a 3200 ms run is sent as 5000.
                submitBody.put("durationMs", Math.max(5000, durationMs));
                // The key is generated once, before the request, so the replay after a token
                // refresh reuses the same body and key.
                submitBody.put("idempotencyKey", "and-" + UUID.randomUUID().toString());
                JSONObject stats = new JSONObject();
                stats.put("kills", kills);
                stats.put("sector", sector);
                submitBody.put("stats", stats);
                JSONObject result = request("POST", "/matches/arena-rush/submit", submitBody, true);
                // A failed balance refresh does not fail the submit; the result then carries the
                // previous cloudCoins.
                try {
                    JSONObject progress = request("GET", "/games/arena-rush/progress", null, true);
                    cloudCoins = progress.optInt("gameCoins", cloudCoins);
                    prefs.edit().putInt("ags_cloud_coins", cloudCoins).apply();
                } catch (Exception ignored) {}
                result.put("cloudCoins", cloudCoins);
                postSuccess(cb, result);
            } catch (Exception e) {
                postError(cb, e.getMessage());
            }
        });
    }

    public void claimRewardedAd(ApiCallback cb) {
        if (!isOnlineSession()) {
            postError(cb, "Connect online to claim server reward");
            return;
        }
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("provider", "ADMOB");
                // A fresh random reference per call, so each claim is a separate reward request.
                body.put("providerRef", "and-ad-" + UUID.randomUUID().toString());
                JSONObject result = request("POST", "/rewards/arena-rush/ads", body, true);
                // As in submitMatchScore, the reward stands even if the follow-up balance fetch
                // fails.
                try {
                    JSONObject progress = request("GET", "/games/arena-rush/progress", null, true);
                    cloudCoins = progress.optInt("gameCoins", cloudCoins);
                    prefs.edit().putInt("ags_cloud_coins", cloudCoins).apply();
                } catch (Exception ignored) {}
                result.put("cloudCoins", cloudCoins);
                postSuccess(cb, result);
            } catch (Exception e) {
                postError(cb, e.getMessage());
            }
        });
    }

    /**
     * Cache keys are written under the upper-cased period in fetchChampionSpotlight, so callers
     * must pass the same casing, for example "DAILY", to match them; a missing timestamp of 0
     * always reads as stale.
     */
    public boolean shouldAutoRefreshSpotlight(String period) {
        long last = prefs.getLong("lb_spot_ts_" + period, 0);
        return (System.currentTimeMillis() - last) > (6 * 60 * 60 * 1000L);
    }

    public long getSpotlightLastUpdatedMs(String period) {
        return prefs.getLong("lb_spot_ts_" + period, 0);
    }

    /**
     * Returns null when nothing is cached, the text is not a JSON object, or parsing fails.
     */
    public JSONObject getCachedSpotlight(String period) {
        try {
            String cached = prefs.getString("lb_spot_json_" + period, "");
            if (cached != null && cached.startsWith("{")) {
                return new JSONObject(cached);
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Runs whatever the session state is; the request is sent without a token, and identity is
     * passed only as query parameters.
     */
    public void fetchChampionSpotlight(String period, int localScore, boolean force, ApiCallback cb) {
        // A null or empty period becomes "DAILY"; the upper-cased value is used for both the query
        // and the cache keys.
        String p = (period != null && !period.isEmpty()) ? period.toUpperCase(Locale.US) : "DAILY";
        executor.execute(() -> {
            try {
                StringBuilder pathBuilder = new StringBuilder("/leaderboards/arena-rush/spotlight?period=").append(p);
                pathBuilder.append("&localScore=").append(Math.max(0, localScore));
                // The user id is added only for an online session, and Guest is used as the name
                // otherwise, so an offline login is never reported as the account.
                if (accountUserId != null && !accountUserId.isEmpty() && isOnlineSession()) {
                    pathBuilder.append("&userId=").append(Uri.encode(accountUserId));
                }
                String qName = (isOnlineSession() && accountUsername != null && !accountUsername.isEmpty()) ? accountUsername : "Guest";
                pathBuilder.append("&username=").append(Uri.encode(qName));
                // force adds refresh=1 to the query; the local timestamp is overwritten on every
                // success whether or not forced.
                if (force) pathBuilder.append("&refresh=1");

                JSONObject json = request("GET", pathBuilder.toString(), null, false);
                
                prefs.edit()
                     .putString("lb_spot_json_" + p, json.toString())
                     .putLong("lb_spot_ts_" + p, System.currentTimeMillis())
                     .apply();
                
                postSuccess(cb, json);
            } catch (Exception e) {
                postError(cb, e.getMessage());
            }
        });
    }

    /**
     * Requires an online session because the request carries the bearer token.
     */
    public void updateChampionMessage(String period, String message, ApiCallback cb) {
        if (!isOnlineSession()) {
            postError(cb, "Sign in online to edit your Champion message");
            return;
        }
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("period", period != null ? period : "DAILY");
                body.put("message", message != null ? message.trim() : "");
                JSONObject json = request("POST", "/leaderboards/arena-rush/champion-message", body, true);
                postSuccess(cb, json);
            } catch (Exception e) {
                postError(cb, e.getMessage());
            }
        });
    }

    /**
     * Sent without authentication, so reports work in any session state; missing period and reason
     * default to "DAILY" and "inappropriate".
     */
    public void reportChampionMessage(String period, String reason, ApiCallback cb) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("period", period != null ? period : "DAILY");
                body.put("reason", reason != null ? reason : "inappropriate");
                JSONObject json = request("POST", "/leaderboards/arena-rush/report-message", body, false);
                postSuccess(cb, json);
            } catch (Exception e) {
                postError(cb, e.getMessage());
            }
        });
    }

    /**
     * The bearer header is attached only for an online session, so offline tokens are never sent;
     * path is appended to serverUrl as given.
     */
    public void postTelemetry(String path, JSONObject body, ApiCallback cb) {
        executor.execute(() -> {
            try {
                JSONObject json = request("POST", path, body, isOnlineSession());
                postSuccess(cb, json);
            } catch (Exception e) {
                postError(cb, e.getMessage());
            }
        });
    }

    /**
     * Prefers a top-level "spendable" value, then "totals.total", else the fallback. Example:
     * {"totals":{"total":40}} with fallback 0 gives 40.
     */
    private int parseSpendable(JSONObject root, int fallback) {
        if (root == null) return fallback;
        if (root.has("spendable")) return root.optInt("spendable", fallback);
        JSONObject totals = root.optJSONObject("totals");
        if (totals != null && totals.has("total")) return totals.optInt("total", fallback);
        return fallback;
    }

    /** Refresh the access token using the stored refresh token. Returns true on success. */
    private synchronized boolean refreshAccessToken() {
        String currentRefresh = refreshToken;
        if (currentRefresh == null || currentRefresh.isEmpty()) return false;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(serverUrl + "/auth/refresh");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            JSONObject body = new JSONObject();
            body.put("refreshToken", currentRefresh);
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = conn.getOutputStream()) { os.write(payload); }
            int code = conn.getResponseCode();
            // Any non-2xx status, missing access token or exception returns false, and the caller
            // then reports the original 401.
            if (code < 200 || code >= 300) return false;
            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
            }
            JSONObject resp = new JSONObject(sb.toString());
            String newAt = resp.optString("accessToken", "");
            String newRt = resp.optString("refreshToken", "");
            if (newAt.isEmpty()) return false;
            accessToken = newAt;
            // The old refresh token is kept when the server does not rotate it.
            if (!newRt.isEmpty()) refreshToken = newRt;
            prefs.edit()
                    .putString("ags_access_token", accessToken)
                    .putString("ags_refresh_token", refreshToken)
                    .apply();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * All API calls enter here with one refresh-and-retry allowed.
     */
    private JSONObject request(String method, String path, JSONObject body, boolean auth) throws Exception {
        return requestInternal(method, path, body, auth, true);
    }

    /**
     * Blocking; it must run on the worker thread, never on the main thread.
     */
    private JSONObject requestInternal(String method, String path, JSONObject body, boolean auth, boolean allowRetry) throws Exception {
        URL url = new URL(serverUrl + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            conn.setRequestProperty("Content-Type", "application/json");
            // The token is read once into a local, so a concurrent refresh or sign-out cannot
            // change it partway through the header setup.
            final String token = accessToken;
            if (auth && token != null && !token.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (body != null) {
                conn.setDoOutput(true);
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(payload);
                }
            }

            int code = conn.getResponseCode();
            // On a 401 for an authenticated call, a successful refresh replays the same method,
            // path and body once; allowRetry=false on the replay stops a second 401 from looping.
            if (code == 401 && auth && allowRetry && refreshAccessToken()) {
                conn.disconnect();
                return requestInternal(method, path, body, true, false);
            }
            // Error bodies come from getErrorStream, which can be null; the null check then leaves
            // the text empty.
            InputStream stream = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
            StringBuilder sb = new StringBuilder();
            if (stream != null) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                }
            }
            String text = sb.toString().trim();
            // A body that isn't a JSON object, or is empty, becomes an empty object instead of a
            // parse error.
            JSONObject json = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
            if (code < 200 || code >= 300) {
                JSONObject err = json.optJSONObject("error");
                // The error message is taken from error.message, then top-level message, then
                // "HTTP <code>": an empty 500 body throws "HTTP 500".
                String message = err != null ? err.optString("message", "") : "";
                if (message.isEmpty()) message = json.optString("message", "HTTP " + code);
                throw new Exception(message);
            }
            return json;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * A null callback is skipped, so fire-and-forget calls such as fetchReferralInfo(null) are
     * allowed.
     */
    private void postSuccess(ApiCallback cb, JSONObject data) {
        if (cb != null) mainHandler.post(() -> cb.onSuccess(data));
    }

    private void postError(ApiCallback cb, String error) {
        // A null message, such as from an exception without one, is replaced with "Network error"
        // so onError never receives null.
        if (cb != null) mainHandler.post(() -> cb.onError(error != null ? error : "Network error"));
    }
}
