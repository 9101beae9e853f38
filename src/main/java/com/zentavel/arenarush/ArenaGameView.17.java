package com.zentavel.arenarush;

import android.graphics.RectF;
import android.view.Choreographer;
import android.view.View;
import android.widget.Toast;

public class ArenaGameView extends View implements Choreographer.FrameCallback {

    private int currentScreen = 8;
    private boolean isPaused = false;
    private final RectF btnPauseResume = new RectF(), btnPauseRestart = new RectF(), btnPauseAudio = new RectF(), btnPauseExit = new RectF();

    private boolean adRewardedMode = false;

    private final SoundEngine sound;
    private final RetentionEngine retention;
    private final MonetizationManager monetization;

    private int walletCoins;

    private static class TunnelEnemy {
        int type;
        float z, hp, maxHp, lane, hitFlash, shootTimer;
        int color;
    }

    private static class TunnelLaser {
        float z, speed, lane;
        boolean fromEnemy;
        int color;
    }

    private static class TunnelGate {
        float z, rotOffset, rotSpeed;
        boolean passed;
        boolean[] blocked = new boolean[12];
        int ringLane = -1;
    }

    private static class TunnelBoss {
        float hp, maxHp, hitFlash, attackTimer, warningTimer, rotOffset, z;
        boolean active;
        float[] shieldHp = new float[12];
        int warningLane = -1;
    }

    private static class RivalShip { String name; float zOffset, lane, stunTimer, speedFactor; int score, color; }

    private static class DuelBrick {
        int type, hp, maxHp, color;
        float y, w, h, hitFlash;
        float x;
    }

    private static class DuelBall {
        float x, y, vx, vy;
        int lastHitter, color;
        boolean hyperSmash;
    }

    private static class DuelLaser {
        float x, y, vy;
        int owner, color;
    }

    private static class DuelCapsule {
        int kind, targetPlayer, color;
        float y, vy;
        float x;
        String letter;
    }

    private static class RankRow { int rank, score; String username; boolean isBot, isCurrentUser; }

    // Wraps a value into [0, total), also for negative input.
    public static float wrapLane(float val, float total) { float m = val % total; return m < 0 ? m + total : m; }

    // Rounds a ring position to one of the 12 lanes.
    private int getDiscreteLane(float position) {
        // Java's % keeps the sign, so -0.6 rounds to -1 and maps to 11, while 11.6 rounds to 12
        // and maps to 0.
        int idx = Math.round(position) % 12;
        return idx < 0 ? idx + 12 : idx;
    }

    // Shortest distance between two positions around the 12-lane ring.
    private float laneDistance(float a, float b) {
        // The result stays in [0, 6]: lanes 1 and 11 give a raw gap of 10, which folds to 2.
        float diff = Math.abs(a - b) % 12f;
        return diff > 6f ? 12f - diff : diff;
    }

    private void handlePauseModalTouch(float tx, float ty) {
        if (btnPauseResume.contains(tx, ty)) { isPaused = false; sound.playDash(); }
        else if (btnPauseRestart.contains(tx, ty)) { isPaused = false; launchSelectedMode(); }
        else if (btnPauseAudio.contains(tx, ty)) { sound.setMuted(!sound.isMuted()); saveData(); if (!sound.isMuted()) sound.playGemPickup(3); }
        else if (btnPauseExit.contains(tx, ty)) { isPaused = false; saveData(); currentScreen = 0; }
    }

    private void openNoAdsPurchase() {
        monetization.showNoAdsPurchaseDialog(getContext(), walletCoins, new MonetizationManager.PurchaseCallback() {
            @Override public void onCoinsGranted(int coinsReward, boolean isNoAds) {
                walletCoins += coinsReward;
                // The purchase is reported to retention only for a no-ads grant that carries a
                // positive coin amount.
                if (isNoAds && coinsReward > 0) retention.onIapPurchase(899, "com.example.app.no_ads_forever");
                saveData(); sound.playLevelUp();
                // Screen 7 moves to 4 only outside rewarded-ad mode; in that mode the screen is
                // left unchanged.
                if (currentScreen == 7 && !adRewardedMode) currentScreen = 4;
            }
        });
    }

    private void promptStoreForCoins(int required) {
        // Shows required minus walletCoins, e.g. 500 required with 320 held asks for 180 more.
        Toast.makeText(getContext(), "Need " + (required - walletCoins) + " more AGS! Check Store Packs.", Toast.LENGTH_SHORT).show();
    }

}
