package com.zentavel.arenarush;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Ad pacing, rewarded-ad and No-Ads values. The defaults are the game's own; load() takes the
 * values of the game_config.json asset, keeping a default for each key it lacks.
 */
public class GameConfig {

    public int interstitialEveryMatches = 2;
    public float interstitialDurationSeconds = 3.5f;
    public int rewardedAdCoins = 8;
    public int rewardedAdDailyCap = 3;
    public int removeAdsCoinsCost = 1200;
    public String removeAdsPriceLabel = "$8.99";
    public int removeAdsBonusCoins = 100;

    public static GameConfig load(Context context) {
        GameConfig c = new GameConfig();
        try (InputStream in = context.getAssets().open("game_config.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            JSONObject j = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            c.interstitialEveryMatches = j.optInt("interstitialEveryMatches", c.interstitialEveryMatches);
            c.interstitialDurationSeconds = (float) j.optDouble("interstitialDurationSeconds", c.interstitialDurationSeconds);
            c.rewardedAdCoins = j.optInt("rewardedAdCoins", c.rewardedAdCoins);
            c.rewardedAdDailyCap = j.optInt("rewardedAdDailyCap", c.rewardedAdDailyCap);
            c.removeAdsCoinsCost = j.optInt("removeAdsCoinsCost", c.removeAdsCoinsCost);
            c.removeAdsPriceLabel = j.optString("removeAdsPriceLabel", c.removeAdsPriceLabel);
            c.removeAdsBonusCoins = j.optInt("removeAdsBonusCoins", c.removeAdsBonusCoins);
        } catch (Exception ignored) {
            // An unreadable asset leaves the defaults in place
        }
        return c;
    }
}
