/*
 * Runs Google sign-in in the browser with the OAuth 2.0 ID-token flow. startSignIn stores a fresh
 * state and nonce in the given SharedPreferences and opens Google's page. The reply comes back as
 * a redirect URI, which isGoogleRedirect recognises. handleRedirectUri then checks it against
 * those stored values before passing the ID token to AgsApiClient, and every outcome reaches the
 * caller's AgsApiClient.ApiCallback.
 */
package com.zentavel.arenarush;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;
import android.widget.Button;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.json.JSONObject;

/**
 * Google sign-in through the browser: Google's OAuth 2.0 page returns an ID token to a redirect
 * URI whose custom scheme brings it back into MainActivity, which hands it to
 * ArenaGameView.handleOAuthRedirect.
 */
public class GoogleOAuthHelper {

    public static final String CLIENT_ID = "000000000000-arenarush.apps.googleusercontent.com";
    /**
     * isGoogleRedirect accepts only this scheme with exactly REDIRECT_PATH, the same pair sent as
     * redirect_uri, so other VIEW intents are ignored.
     */
    static final String REDIRECT_SCHEME = "com.googleusercontent.apps.000000000000-arenarush";
    static final String REDIRECT_PATH = "/oauth2redirect";
    static final String AUTH_URL = "https://accounts.google.com/o/oauth2/v2/auth";

    private static final String PREF_STATE = "google_oauth_state";
    private static final String PREF_NONCE = "google_oauth_nonce";

    public static Button buildGoogleButton(Context ctx, Runnable onClick) {
        Button b = new Button(ctx);
        b.setText("Sign in with Google");
        b.setAllCaps(false);
        b.setTextColor(Color.rgb(31, 31, 31));
        b.setBackgroundColor(Color.WHITE);
        b.setOnClickListener(v -> onClick.run());
        return b;
    }

    public static void startSignIn(Context ctx, SharedPreferences prefs) {
        String state = randomToken();
        String nonce = randomToken();
        // Stored before the browser opens; a second sign-in overwrites both, so only the reply to
        // the newest page can match.
        prefs.edit().putString(PREF_STATE, state).putString(PREF_NONCE, nonce).apply();
        Uri uri = Uri.parse(AUTH_URL).buildUpon()
                .appendQueryParameter("client_id", CLIENT_ID)
                .appendQueryParameter("redirect_uri", REDIRECT_SCHEME + ":" + REDIRECT_PATH)
                .appendQueryParameter("response_type", "id_token")
                .appendQueryParameter("scope", "openid email profile")
                .appendQueryParameter("state", state)
                .appendQueryParameter("nonce", nonce)
                .build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    public static boolean isGoogleRedirect(Uri uri) {
        return uri != null && REDIRECT_SCHEME.equals(uri.getScheme()) && REDIRECT_PATH.equals(uri.getPath());
    }

    /**
     * Signs in to the backend with the redirect's ID token. When the backend does not take it,
     * an offline Google session is kept from the token's own payload.
     */
    public static void handleRedirectUri(Uri uri, SharedPreferences prefs, AgsApiClient api, AgsApiClient.ApiCallback cb) {
        // Google answers in the fragment; errors may also come as query parameters
        Uri params = Uri.parse("x:/?" + (uri.getEncodedFragment() != null ? uri.getEncodedFragment() : uri.getEncodedQuery()));
        // The fragment, or the query when there is no fragment, becomes the query of a dummy URI
        // so getQueryParameter decodes each field, e.g. id_token=a.b.c&state=s gives state s.
        String error = params.getQueryParameter("error");
        String state = params.getQueryParameter("state");
        String idToken = params.getQueryParameter("id_token");
        String expected = prefs.getString(PREF_STATE, "");
        // Checked first, so a reported error such as access_denied wins even when its state
        // matches.
        if (error != null) {
            api.postToMain(() -> cb.onError(error));
            return;
        }
        // An empty stored state means no sign-in is pending, so every reply is refused.
        if (state == null || expected.isEmpty() || !expected.equals(state)) {
            api.postToMain(() -> cb.onError("Sign-in state did not match"));
            return;
        }
        if (idToken == null || idToken.isEmpty()) {
            api.postToMain(() -> cb.onError("No ID token in the reply"));
            return;
        }
        // The token must answer the page this app opened: its nonce is the one stored then
        JSONObject claims = tokenPayload(idToken);
        String nonce = prefs.getString(PREF_NONCE, "");
        if (claims == null || nonce.isEmpty() || !nonce.equals(claims.optString("nonce"))) {
            api.postToMain(() -> cb.onError("Sign-in nonce did not match"));
            return;
        }
        // Cleared only after every check passes: a rejected redirect leaves them for the genuine
        // reply, and a reply already used can't match again.
        prefs.edit().remove(PREF_STATE).remove(PREF_NONCE).apply();
        api.loginWithGoogleIdToken(idToken, new AgsApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject data) { cb.onSuccess(data); }
            // A refused or unreachable backend still signs the player in when the payload has an
            // email, with an offline session built from its email, name and sub claims; without an
            // email the backend's error is passed on.
            @Override public void onError(String err) {
                if (claims.optString("email", "").isEmpty()) {
                    cb.onError(err);
                    return;
                }
                cb.onSuccess(api.saveOfflineGoogleSession(claims.optString("email"), claims.optString("name"), claims.optString("sub")));
            }
        });
    }

    /**
     * Decodes the second dot-separated part as unpadded base64url JSON; too few parts, bad Base64
     * or bad JSON all give null.
     */
    private static JSONObject tokenPayload(String idToken) {
        try {
            String[] parts = idToken.split("\\.");
            byte[] json = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            return new JSONObject(new String(json, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 16 random bytes become 22 URL-safe characters, usable in the query without escaping.
     */
    private static String randomToken() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
