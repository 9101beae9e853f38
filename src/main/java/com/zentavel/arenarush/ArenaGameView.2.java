package com.zentavel.arenarush;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Choreographer;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONObject;

public class ArenaGameView extends View implements Choreographer.FrameCallback {
    private final SharedPreferences prefs;
    private final Vibrator vibrator;
    private final SoundEngine sound;
    private final AgsApiClient api;
    private final MonetizationManager monetization;
    private int currentScreen = 8;
    private boolean isPaused = false;
    private boolean onboardingDone = false;
    private int selectedMode = 0;
    private boolean running = false;
    private long lastFrameNanos = 0;
    private int walletCoins = 0;
    private int bestTunnelScore = 0;
    private int bestSector;
    private int duelWins = 0;
    private boolean hapticsEnabled = true;
    private int steerSensLevel = 1;
    private int selectedSector = 1;
    private boolean lbLoading = false;
    private String lbPeriod = "DAILY";
    private final java.util.List<RankRow> lbTop10 = new java.util.ArrayList<>();
    private int lbMyRank = 0;
    private int lbMyScore = 0;
    private boolean lbMyInTop10 = false;
    private int lbPointsToTop10 = 100;
    private int lbTotalPlayers = 10;
    private String lbChampName = "Nova_Ace";
    private int lbChampScore = 4850;
    private String lbChampMsg = "Beat my score to claim the Crown today!";
    private boolean lbChampCanEdit = false;
    private boolean lbChampIsBot = true;
    private boolean lbFromServer = false;
    private String potdName = "Nova_Ace", potdMsg = "Beat my score to claim the Crown today!";
    private int potdScore = 4850;
    private int selectedShip = 0;
    private final boolean[] unlockedShips = new boolean[6];
    private int upgLaserPower = 0;
    private int upgShieldCap = 0;
    private int upgEmpCap = 0;
    private int upgPaddleTech = 0;
    private int upgCoinMagnet = 0;
    private int spareShieldStock = 0;
    private String bannerText = "";
    private float bannerTimer = 0f;
    private int bannerColor = Color.WHITE;
    /**
     * One leaderboard line, filled either from the server or from simulated bot data.
     */
    private static class RankRow {
        int rank;
        String username;
        int score;
        boolean isCurrentUser;
        boolean isBot;
    }

    /**
     * Merges a cloud payload into local state by taking the larger of each value, so a sync never
     * lowers progress, coins, upgrades or unlocks. Ship bits are only ever set, never cleared. The
     * result is saved without queueing another cloud sync, so applying a response does not trigger
     * a new upload.
     */
    private void applyCloudProgress(JSONObject p) {
        if (p == null) return;

        JSONObject saveData = p.optJSONObject("saveData");
        int cloudCoins = p.optInt("gameCoins", walletCoins);
        // Either flag name counts as having removed ads.
        boolean cloudNoAds = p.optBoolean("noAdsForever", false) || p.optBoolean("adsRemoved", false);

        if (saveData != null) {
            bestSector = Math.max(bestSector, saveData.optInt("unlockedStage", bestSector));
            // Keeps the selected sector within 1..bestSector. If bestSector is below 1, the lower
            // bound of 1 wins.
            selectedSector = Math.max(1, Math.min(bestSector, selectedSector));
            bestTunnelScore = Math.max(bestTunnelScore, saveData.optInt("highScore", bestTunnelScore));
            duelWins = Math.max(duelWins, saveData.optInt("duelWins", duelWins));

            int localCoins = saveData.optInt("localCoins", cloudCoins);
            walletCoins = Math.max(walletCoins, Math.max(cloudCoins, localCoins));

            // Bit i unlocks ship i. The default of 1 unlocks only ship 0.
            int mask = saveData.optInt("unlockedSkinsMask", 1);
            for (int i = 0; i < unlockedShips.length; i++) {
                if ((mask & (1 << i)) != 0) unlockedShips[i] = true;
            }
            int skin = saveData.optInt("selectedSkin", selectedShip);
            // A cloud skin choice is taken only if it is in range and unlocked after the merge
            // above.
            if (skin >= 0 && skin < unlockedShips.length && unlockedShips[skin]) {
                selectedShip = skin;
            }

            upgLaserPower = Math.max(upgLaserPower, saveData.optInt("upgLaserPower", upgLaserPower));
            upgShieldCap = Math.max(upgShieldCap, saveData.optInt("upgShieldCap", upgShieldCap));
            upgEmpCap = Math.max(upgEmpCap, saveData.optInt("upgEmpCap", upgEmpCap));
            upgPaddleTech = Math.max(upgPaddleTech, saveData.optInt("upgPaddleTech", upgPaddleTech));
            upgCoinMagnet = Math.max(upgCoinMagnet, saveData.optInt("upgCoinMagnet", upgCoinMagnet));
            spareShieldStock = Math.max(spareShieldStock, saveData.optInt("spareShieldStock", spareShieldStock));

            cloudNoAds = cloudNoAds || saveData.optBoolean("adsRemoved", false) || saveData.optBoolean("noAdsForever", false);
        } else {
            walletCoins = Math.max(walletCoins, cloudCoins);
        }

        if (cloudNoAds && monetization != null) {
            monetization.unlockNoAds();
        }

        saveDataInternal(false);
    }

    public void syncCloudProgress(boolean force, boolean showToast) {
        if (!api.isOnlineSession()) {
            if (showToast) Toast.makeText(getContext(), "Connect online to sync cloud save", Toast.LENGTH_SHORT).show();
            return;
        }

        // Without force, a sync runs only when the client reports a launch or stop sync is due.
        if (!force && !api.shouldAutoSyncOnLaunch() && !api.shouldFlushOnStop()) {
            return;
        }

        // The snapshot is stored as pending before the request, so it survives if the sync fails.
        JSONObject progress = buildProgressSnapshot();
        api.savePendingSnapshot(progress, false);
        api.syncGameProgress("arena-rush", progress, new AgsApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject response) {
                applyCloudProgress(response);
                if (showToast) {
                    sound.playLevelUp();
                    Toast.makeText(getContext(), "Cloud synced: " + walletCoins + " AGS · Sector " + bestSector, Toast.LENGTH_SHORT).show();
                }
            }
            @Override public void onError(String msg) {
                if (showToast) Toast.makeText(getContext(), "Sync error: " + msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void openLeaderboard() {
        sound.playDash();
        currentScreen = 10;
        loadSpotlight(lbPeriod, false, false);
    }

    private void loadSpotlight(String period, boolean forceRefresh, boolean showToast) {
        lbPeriod = period;

        // Cached or simulated data is shown first so the screen has content before any network
        // reply arrives.
        org.json.JSONObject cached = api.getCachedSpotlight(period);
        if (cached != null) {
            applySpotlightJson(cached, period);
        } else {
            buildLocalSimulatedSpotlight(period);
        }
        if (!forceRefresh && !api.shouldAutoRefreshSpotlight(period)) {
            return;
        }

        lbLoading = true;
        api.fetchChampionSpotlight(period, bestTunnelScore, forceRefresh, new AgsApiClient.ApiCallback() {
            @Override public void onSuccess(org.json.JSONObject response) {
                lbLoading = false;
                // DAILY replies are passed on even after the tab has changed so the
                // player-of-the-day stays current. applySpotlightJson then stops before touching
                // the list.
                if (period.equals(lbPeriod) || "DAILY".equals(period)) {
                    applySpotlightJson(response, period);
                }
                if (showToast) {
                    sound.playGemPickup(4);
                    Toast.makeText(getContext(), "Rankings refreshed!", Toast.LENGTH_SHORT).show();
                }
            }
            @Override public void onError(String msg) {
                lbLoading = false;
                // On error, an existing list is kept. Simulated rows are built only if nothing is
                // shown.
                if (lbTop10.isEmpty()) {
                    buildLocalSimulatedSpotlight(period);
                }
                if (showToast) {
                    Toast.makeText(getContext(), "Offline preview shown (server unreachable)", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void applySpotlightJson(org.json.JSONObject spotlight, String period) {
        if (spotlight == null) return;

        org.json.JSONObject champion = spotlight.optJSONObject("champion");
        org.json.JSONObject champions = spotlight.optJSONObject("champions");
        // The daily champion comes from "champions.daily" when present. Otherwise the top-level
        // champion is used, but only for a DAILY request.
        org.json.JSONObject daily = champions != null ? champions.optJSONObject("daily") : (("DAILY".equals(period)) ? champion : null);
        if (daily != null) {
            potdName = daily.optString("username", potdName);
            potdScore = daily.optInt("score", potdScore);
            potdMsg = daily.optString("message", potdMsg);
        }

        // The player-of-the-day fields above are updated for any period. The list and champion
        // fields change only if this period is still the one on screen, so a late reply for
        // another tab is ignored.
        if (!period.equals(lbPeriod)) return;

        boolean onlineSession = api.isOnlineSession();
        lbFromServer = true;
        if (champion != null) {
            lbChampName = champion.optString("username", "Nova_Ace");
            lbChampScore = champion.optInt("score", 4850);
            lbChampMsg = champion.optString("message", "Beat my score to claim the Crown today!");
            // Edit rights and the current-user flag from the server count only in an online
            // session.
            lbChampCanEdit = onlineSession && champion.optBoolean("canEdit", false);
            lbChampIsBot = champion.optBoolean("isBot", false);
        }

        lbTop10.clear();
        org.json.JSONArray top10 = spotlight.optJSONArray("top10");
        if (top10 != null) {
            for (int i = 0; i < Math.min(10, top10.length()); i++) {
                org.json.JSONObject item = top10.optJSONObject(i);
                if (item == null) continue;
                RankRow row = new RankRow();
                row.rank = item.optInt("rank", i + 1);
                row.username = item.optString("username", "Pilot");
                row.score = item.optInt("score", 0);
                row.isCurrentUser = onlineSession && item.optBoolean("isCurrentUser", false);
                row.isBot = item.optBoolean("isBot", false);
                lbTop10.add(row);
            }
        }

        // A reply with no usable rows falls back to the simulated board rather than showing an
        // empty list.
        if (lbTop10.isEmpty()) {
            buildLocalSimulatedSpotlight(period);
            return;
        }

        // The total is never smaller than the number of rows shown.
        lbTotalPlayers = Math.max(lbTop10.size(), spotlight.optInt("totalPlayers", lbTop10.size()));
        if (onlineSession) {
            org.json.JSONObject myRank = spotlight.optJSONObject("myRank");
            if (myRank != null) {
                lbMyRank = myRank.optInt("rank", lbTotalPlayers + 1);
                lbMyScore = myRank.optInt("score", bestTunnelScore);
                // When the server omits "inTop10", it is derived from the rank.
                lbMyInTop10 = myRank.optBoolean("inTop10", lbMyRank <= 10);
                lbPointsToTop10 = myRank.optInt("pointsToTop10", 0);
            } else {
                computeLocalMyRank();
            }
        } else {
            lbMyRank = 0;
            lbMyScore = 0;
            lbMyInTop10 = false;
            lbPointsToTop10 = 0;
            lbChampCanEdit = false;
        }
    }

        private void buildLocalSimulatedSpotlight(String period) {
        String[] botNames = {"Nova_Ace", "Kofi_Blaze", "Valkyrie99", "Mateo_Pro", "Sora_Zen", "Nadia_Star", "Darius_X", "Chloe_M", "Tarek_88", "Lina_Pulse"};
        int[] botScores;
        if ("DAILY".equals(period))
            botScores = new int[]{4850, 4120, 3690, 3140, 2720, 2310, 1980, 1640, 1320, 980};
        else if ("MONTHLY".equals(period))
            botScores = new int[]{14800, 12950, 11200, 9650, 8400, 7200, 6150, 5200, 4350, 3600};
        else
            botScores = new int[]{32500, 28800, 25200, 21800, 18600, 15900, 13400, 11200, 9400, 7800};

        // The rotation offset is the same all day for a given period, so bot names keep their
        // places until the day key or period changes.
        int seed = Math.abs((RetentionEngine.localDayKey(0) + period).hashCode()) % botNames.length;
        boolean onlineSession = api.isOnlineSession();
        String myName = onlineSession ? api.getUsername() : "";

        java.util.List<RankRow> all = new java.util.ArrayList<>();
        for (int i = 0; i < 10; i++) {
            RankRow row = new RankRow();
            row.username = botNames[(seed + i) % botNames.length];
            row.score = botScores[i];
            row.isBot = true;
            row.isCurrentUser = false;
            all.add(row);
        }
        if (onlineSession && bestTunnelScore > 0) {
            RankRow me = new RankRow();
            me.username = myName;
            me.score = bestTunnelScore;
            me.isBot = false;
            me.isCurrentUser = true;
            int idx = all.size();
            // The player goes in front of the first bot whose score is less than or equal to
            // theirs, so a tie ranks the player higher. For example, a daily best of 3500 goes in
            // at index 3, ahead of 3140, and becomes rank 4.
            for (int i = 0; i < all.size(); i++) {
                if (bestTunnelScore >= all.get(i).score) { idx = i; break; }
            }
            all.add(idx, me);
        }

        lbFromServer = false;
        lbTop10.clear();
        // With the player inserted there are 11 rows, so the lowest bot is dropped here and the
        // total becomes 11.
        for (int i = 0; i < Math.min(10, all.size()); i++) {
            RankRow row = all.get(i);
            row.rank = i + 1;
            lbTop10.add(row);
        }
        lbTotalPlayers = Math.max(10, all.size());

        // This is always present because the list holds at least the ten bot rows.
        RankRow champ = lbTop10.get(0);
        lbChampName = champ.username;
        lbChampScore = champ.score;
        // A saved quote is shown only while the online player holds #1.
        String saved = prefs.getString("local_champ_msg_" + period, "");
        lbChampCanEdit = onlineSession && champ.isCurrentUser;
        lbChampIsBot = champ.isBot;
        lbChampMsg = (onlineSession && champ.isCurrentUser && !saved.isEmpty())
            ? saved
            : (lbChampCanEdit ? "Reigning #1 Champion! Tap Edit to set your quote!"
               : "Beat my score to claim the Crown today!");

        if ("DAILY".equals(period)) {
            potdName = lbChampName;
            potdScore = lbChampScore;
            potdMsg = lbChampMsg;
        }

        if (onlineSession) {
            computeLocalMyRank();
        } else {
            lbMyRank = 0;
            lbMyScore = 0;
            lbMyInTop10 = false;
            lbPointsToTop10 = 0;
        }
    }

    private void computeLocalMyRank() {
        lbMyScore = bestTunnelScore;
        lbMyInTop10 = false;
        // 900 is used as the cutoff only when the list is empty.
        int lastTop10Score = lbTop10.isEmpty() ? 900 : lbTop10.get(lbTop10.size() - 1).score;

        for (int i = 0; i < lbTop10.size(); i++) {
            if (lbTop10.get(i).isCurrentUser) {
                lbMyRank = lbTop10.get(i).rank;
                lbMyInTop10 = true;
                lbPointsToTop10 = 0;
                return;
            }
        }

        // Only strictly higher scores push the rank down, so a tie with a listed row shares that
        // row's rank.
        int insertRank = 1;
        for (RankRow r : lbTop10)
            if (r.score > bestTunnelScore) insertRank++;

        if (insertRank <= 10 && bestTunnelScore > 0) {
            lbMyRank = insertRank;
            lbMyInTop10 = true;
            lbPointsToTop10 = 0;
        } else {
            // When the player is outside the top ten, the rank is estimated as one place per 120
            // points of gap. For example, with a last score of 980 and a best of 500, the gap is
            // 480, giving rank 15 and 481 points to the top ten. A best of 0 always lands here.
            int gap = Math.max(1, lastTop10Score - bestTunnelScore);
            lbMyRank = Math.max(11, 11 + gap / 120);
            lbPointsToTop10 = Math.max(1, lastTop10Score - bestTunnelScore + 1);
            lbTotalPlayers = Math.max(lbTotalPlayers, lbMyRank);
        }
    }

    private void openEditChampionMessageDialog() {
        final Context ctx = getContext();
        AlertDialog.Builder b = new AlertDialog.Builder(ctx, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        b.setTitle("Champion Slogan (" + lbPeriod + ")");

        android.widget.LinearLayout box = new android.widget.LinearLayout(ctx);
        box.setOrientation(android.widget.LinearLayout.VERTICAL);
        box.setPadding(48, 24, 48, 12);

        TextView warn = new TextView(ctx);
        warn.setText("Displayed to all Operius DX pilots while you hold #1!\nMax 60 characters · No links or URLs.");
        warn.setTextColor(Color.rgb(253, 224, 71));
        warn.setPadding(0, 0, 0, 18);
        box.addView(warn);

        final EditText et = new EditText(ctx);
        et.setHint("e.g. Unstoppable Sector 30+ ace!");
        et.setText(lbChampIsBot ? "" : lbChampMsg);
        et.setTextColor(Color.WHITE);
        et.setHintTextColor(Color.GRAY);
        et.setSingleLine(true);
        box.addView(et);

        b.setView(box);
        b.setPositiveButton("PUBLISH", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                // Text is trimmed before the 1..60 length check, so spaces alone count as empty.
                String txt = et.getText().toString().trim();
                if (txt.isEmpty() || txt.length() > 60) {
                    Toast.makeText(ctx, "Enter 1 to 60 characters.", Toast.LENGTH_SHORT).show();
                    return;
                }
                String lower = txt.toLowerCase(Locale.US);
                // This is a plain substring test, so any text containing one of these fragments is
                // rejected, not just real links.
                if (lower.contains("http") || lower.contains("www.") || lower.contains(".com") || lower.contains(".fr") || lower.contains(".net") || lower.contains(".io")) {
                    Toast.makeText(ctx, "Links/URLs are not allowed in Champion slogans.", Toast.LENGTH_LONG).show();
                    return;
                }
                // The quote is stored locally before any upload, so it is kept even if publishing
                // fails.
                prefs.edit().putString("local_champ_msg_" + lbPeriod, txt).apply();
                lbChampMsg = txt;
                if ("DAILY".equals(lbPeriod)) potdMsg = txt;
                if (api.isOnlineSession()) {
                    api.updateChampionMessage(lbPeriod, txt, new AgsApiClient.ApiCallback() {
                        @Override public void onSuccess(org.json.JSONObject response) {
                            sound.playLevelUp();
                            Toast.makeText(ctx, "Champion message published live!", Toast.LENGTH_SHORT).show();
                            // After publishing, a forced refresh pulls the server's copy of the
                            // board.
                            loadSpotlight(lbPeriod, true, false);
                        }
                        @Override public void onError(String msg) {
                            Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    sound.playLevelUp();
                    Toast.makeText(ctx, "Saved locally! Sign in online to broadcast globally.", Toast.LENGTH_LONG).show();
                }
            }
        });
        b.setNegativeButton("CANCEL", null);
        b.show();
    }

    private static String truncateText(String s, int max) {
        if (s == null) return "";
        if (s.length() <= max) return s;
        // The result is at most max characters including the ellipsis when max is 2 or more. For
        // example, ("Valkyrie99", 6) gives "Valky…".
        return s.substring(0, Math.max(1, max - 1)) + "…";
    }

        private void saveData() { saveDataInternal(true); }

    /**
     * Writes every persisted field in one editor. When queueCloudSync is true, the snapshot is
     * also queued for upload. The snapshot step is skipped when there is no API client.
     */
    private void saveDataInternal(boolean queueCloudSync) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("wallet_coins", walletCoins);
        ed.putInt("best_tunnel_score", bestTunnelScore);
        ed.putInt("best_sector", bestSector);
        ed.putInt("selected_sector", selectedSector);
        ed.putInt("duel_wins", duelWins);
        ed.putInt("selected_ship", selectedShip);
        ed.putInt("selected_mode", selectedMode);
        ed.putBoolean("sound_muted", sound.isMuted());
        ed.putBoolean("music_muted", sound.isMusicMuted());
        ed.putBoolean("haptics_enabled", hapticsEnabled);
        ed.putInt("steer_sens", steerSensLevel);
        for (int i = 0; i < unlockedShips.length; i++)
            ed.putBoolean("ship_unl_" + i, unlockedShips[i]);
        ed.putInt("upg_laser", upgLaserPower);
        ed.putInt("upg_shield", upgShieldCap);
        ed.putInt("upg_emp", upgEmpCap);
        ed.putInt("upg_paddle", upgPaddleTech);
        ed.putInt("upg_coin", upgCoinMagnet);
        ed.putInt("spare_shield_stock", spareShieldStock);
        ed.putBoolean("onboarding_done", onboardingDone);
        ed.apply();

        if (api != null) {
            api.savePendingSnapshot(buildProgressSnapshot(), queueCloudSync);
        }
    }

    public void resume() {
        sound.startMusic();
        sound.setMusicPaused(false);
        // The guard stops a second frame callback from being posted when resume is called twice.
        if (!running) {
            running = true;
            // Resetting the frame time keeps the first frame after a resume from counting the
            // whole paused span as elapsed time.
            lastFrameNanos = System.nanoTime();
            Choreographer.getInstance().postFrameCallback(this);
        }
    }
    public void pause() {
        sound.setMusicPaused(true);
        running = false;
        Choreographer.getInstance().removeFrameCallback(this);
        // Screens 1 and 2 come back paused rather than resuming play at once.
        if (currentScreen == 1 || currentScreen == 2) isPaused = true;
        saveData();
        // Only pushed to the cloud on stop when the client asks for it. saveData has already
        // queued the snapshot.
        if (api != null && api.shouldFlushOnStop()) {
            syncCloudProgress(false, false);
        }
    }
    public void stopAudio() { sound.stopMusic(); }
    public boolean handleBackPressed() {
        // During play, back toggles pause instead of leaving the screen.
        if (currentScreen == 1 || currentScreen == 2) {
            isPaused = !isPaused;
            return true;
        }

        // These screens return to screen 0 and save. Returning false lets the system handle back
        // everywhere else.
        if (currentScreen == 3 || currentScreen == 6 || currentScreen == 5 || currentScreen == 9 || currentScreen == 4 || currentScreen == 10) {
            currentScreen = 0;
            saveData();
            return true;
        }

        return false;
    }

    private void vibrate(int ms, int amp) {
        if (!hapticsEnabled || vibrator == null || !vibrator.hasVibrator()) return;
        try {
            // VibrationEffect exists only on API 26 and later. Older devices use the duration-only
            // call, which ignores amp.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(ms, amp));
            } else {
                vibrator.vibrate(ms);
            }
        } catch (Throwable ignored) {}
    }

    private void showBanner(String text, int color, float dur) {
        bannerText = text;
        bannerColor = color;
        bannerTimer = dur;
    }

}
