package com.zentavel.arenarush;

import android.graphics.Color;
import android.view.Choreographer;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ArenaGameView extends View implements Choreographer.FrameCallback {

    // --- NAVIGATION / UI STATE ---
    private int currentScreen = 8; // Start at Splash
    private boolean isPaused = false;
    private float splashTimer = 0;
    private boolean onboardingSplashMode = true;
    private boolean onboardingDone = false;
    private int selectedMode = 0;
    private boolean tunnelRivalMode = false;
    private boolean running = false;
    private long lastFrameNanos = 0;
    private float totalTime = 0f;
    private long runStartTimeMs = 0L;

    // --- AD REWARD STATE ---
    private float adCountdown = 3.5f;

    // --- DATA ---
    private int bestSector;
    private int selectedSector = 1;
    private int selectedShip = 0;

    // Upgrades
    private int upgShieldCap = 0;
    private int upgEmpCap = 0;

    // Spare shields: one is spent on the next tunnel run if any are in stock.
    private int spareShieldStock = 0;
    private float boostTimer = 0f;
    private float screenShake = 0f;
    private float damageFlash = 0f;

    // --- FLIGHT & COMBAT ---
    private float playerLanePos = 3.0f;
    private float targetOrbitLane = -1f;
    private float playerRoll = 0f; // Bank angle
    private int playerShields = 4;
    private int playerMaxShields = 4;
    private float playerInvuln = 0f;
    private int weaponLevel = 1;
    private float empCharge = 0f;

    // Touch pointer ids, or -1 when unused
    private int steerPointerId = -1;
    private int leftBtnPointerId = -1;
    private int rightBtnPointerId = -1;

    // --- TUNNEL (MODE 0) STATE ---
    private int sectorNumber = 1;

    private float sectorProgress = 0f;
    private int runScore = 0;
    private int runCoins = 0;
    private int runKills = 0;
    private int ringStreak = 0;
    private int grazeCount = 0;
    private final List<TunnelLaser> tLasers = new ArrayList<>();
    private final List<TunnelGate> tGates = new ArrayList<>();
    private final List<TunnelEnemy> tEnemies = new ArrayList<>();

    // --- RIVAL MANAGEMENT ---
    private static class RivalShip {
        String name;
        int color;
        float lane;
        float zOffset;
        int score;
        float speedFactor;
        float stunTimer;
    }

    private final List<RivalShip> rivals = new ArrayList<>();

    private final TunnelBoss boss = new TunnelBoss();
    private float bannerTimer = 0f;
    private float gateSpawnTimer = 0f;

    private float enemySpawnTimer = 0f;
    private final SoundEngine sound;

    // Frame clock driven by Choreographer.
    @Override
    public void doFrame(long frameNanos) {
        if (!running) return; // stop self-rescheduling
        // Delta time in seconds, clamped to guard against hitches and zero-length frames.
        float dt = (frameNanos - lastFrameNanos) / 1_000_000_000f;
        lastFrameNanos = frameNanos;
        // The first frame after start sees lastFrameNanos at 0, so its huge gap is capped here to
        // a single 50 ms step. Long hitches are capped the same way.
        if (dt > 0.05f) dt = 0.05f;
        // A near-zero or negative gap is replaced by a nominal 8 ms step, not clamped to 1 ms, so
        // a frame never advances by almost nothing.
        if (dt < 0.001f) dt = 0.008f;

        // Drive adaptive boss music from current battle intensity
        sound.setBossIntensity(currentScreen == 1 && !isPaused && boss.active);

        // totalTime keeps running while paused. Shake, flash and banner only decay when not
        // paused.
        totalTime += dt;
        if (!isPaused) {
            // Shake falls by 30 per second, so a shake of 15 settles in 0.5 s. A flash of 1.0
            // fades in 0.4 s.
            if (screenShake > 0) screenShake = Math.max(0, screenShake - dt * 30f);
            if (damageFlash > 0) damageFlash = Math.max(0, damageFlash - dt * 2.5f);
            if (bannerTimer > 0) bannerTimer -= dt;
        }

        switch (currentScreen) {
            case 8: // SPLASH SCREEN & ONBOARDING
                if (onboardingSplashMode) {
                    splashTimer += dt;
                    // After 2 s the splash ends. Only a player who has finished onboarding returns
                    // to the menu; otherwise the screen stays at 8 with splash mode off.
                    if (splashTimer >= 2.0f) {
                        onboardingSplashMode = false;
                        if (onboardingDone) {
                            currentScreen = 0; // Return to menu
                        }
                    }
                }
                break;

            case 7: // AD REWARD COUNTDOWN
                if (adCountdown > 0) {
                    adCountdown = Math.max(0, adCountdown - dt);
                }
                break;

            case 1: // OPERIUS-9 TUNNEL RUN
                if (!isPaused) updateOperiusTunnel(dt);
                break;

            case 2: // BREAKOUT ARKANOID DUEL
                if (!isPaused) updateArkanoidDuel(dt);
                break;
        }
        // Redraw and reschedule run on every screen. The loop ends only when running is false.
        invalidate();
        Choreographer.getInstance().postFrameCallback(this);
    }

    // --- ACTUAL GAME LOGIC UPDATES ---

    private void launchSelectedMode() {
        // Progress is saved before every mode launch, so state chosen in the menu persists even if
        // the run is abandoned.
        saveData();
        if (selectedMode == 0) startOperiusTunnel(selectedSector);
        else if (selectedMode == 1) startOperiusTunnel(true, selectedSector);
        else if (selectedMode == 2) startArkanoidDuel(false);
        else startArkanoidDuel(true);
    }

    private void startOperiusTunnel(int maxSector) { startOperiusTunnel(false, maxSector); }

    private void startOperiusTunnel(boolean isRivalMode, int maxSector) {
        tunnelRivalMode = isRivalMode;
        isPaused = false;
        tLasers.clear();
        tGates.clear();
        tEnemies.clear();
        rivals.clear();
        // Clearing the boss also turns off the boss music, since doFrame derives it from
        // boss.active.
        boss.active = false;
        playerLanePos = 3f;
        targetOrbitLane = -1f;
        playerRoll = 0f;
        // Pointers held from the menu are dropped so they cannot steer or fire in the new run.
        leftBtnPointerId = -1;
        rightBtnPointerId = -1;
        steerPointerId = -1;
        // Base hull shields depend on the selected ship.
        int hullBase = selectedShip == 0 ? 2 : selectedShip == 2 ? 4 : selectedShip == 5 ? 5 : 3;
        // Spend one spare shield on this run if any are in stock.
        boolean usedSpare = spareShieldStock > 0;
        if (usedSpare) spareShieldStock--;
        // Ship 2 with upgShieldCap 1 and a spare gives 4 + 1 + 1 = 6. Max shields start equal to
        // this.
        playerShields = hullBase + upgShieldCap + (usedSpare ? 1 : 0);
        playerMaxShields = playerShields;
        playerInvuln = 1.6f; // launch invulnerability
        // Ship 5 starts at weapon level 3, ship 2 at 2, and all others at 1.
        weaponLevel = 1 + (selectedShip == 5 ? 2 : selectedShip == 2 ? 1 : 0);
        boostTimer = 0f;
        // Ship 3 starts with a higher EMP charge; otherwise it scales with the EMP upgrade.
        empCharge = selectedShip == 3 ? 70f : upgEmpCap * 6f + 35f;
        // The start sector is bestSector clamped to 1..maxSector. With bestSector 12 and maxSector
        // 8 the run starts at 8; with bestSector 0 it starts at 1.
        sectorNumber = Math.max(1, Math.min(Math.max(1, bestSector), maxSector));
        sectorProgress = 0f;
        runScore = 0;
        runCoins = 0;
        runKills = 0;
        ringStreak = 0;
        grazeCount = 0;

        gateSpawnTimer = 0.6f;
        enemySpawnTimer = 0.4f;
        runStartTimeMs = System.currentTimeMillis();

        // Sectors past 30 carry an infinity mark.
        String sectorLabel = "SECTOR " + sectorNumber + (sectorNumber > 30 ? " ∞" : "");

        if (isRivalMode) {
            // Spawn 3 rivals on staggered lanes and distances
            String[] rivalNames = {"APEX-AI", "VORTEX-AI", "NOVA-AI"};
            int[] rivalColors = {Color.rgb(255,0,128), Color.rgb(255,214,0), Color.rgb(0,255,102)}; // Neon colors
            for (int i = 0; i < 3; i++) {
                RivalShip r = new RivalShip();
                r.name = rivalNames[i];
                r.color = rivalColors[i];
                // Rivals take lanes 6, 9 and 0, wrapping at 12. They start 80, 140 and 200 ahead,
                // at speeds 0.99, 1.02 and 1.05.
                r.lane = (3f + (i+1)*3f) % 12f;
                r.zOffset = 80f + i * 60f;
                r.speedFactor = 0.99f + (i * 0.03f);
                r.score = 0;
                rivals.add(r);
            }
            showBanner("SQUADRON GP · " + sectorLabel + "!", Color.rgb(14,165,233), 2.5f);
        } else {
            showBanner(usedSpare ? "SPARE SHIELD DEPLOYED! " + sectorLabel : sectorLabel + ": LAUNCH INTO MOTHERSHIP", Color.rgb(14,165,233), 2.5f);
        }
        if (usedSpare) saveData(); // only persist when a spare was actually used

        sound.playDash();
        vibrate(30, 180);
        currentScreen = 1;
    }

}
