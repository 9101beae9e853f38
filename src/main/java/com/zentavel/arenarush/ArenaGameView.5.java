package com.zentavel.arenarush;

import android.graphics.Color;
import android.view.Choreographer;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import org.json.JSONObject;

/**
 * One view hosts the tunnel run and the duel. Duel coordinates are fractions of the field, with y
 * growing downward, player 1 at the bottom and the rival at the top.
 */
public class ArenaGameView extends View implements Choreographer.FrameCallback {

    // --- Persistent Progress ---
    private int bestSector;
    private int duelWins;
    private int walletCoins;

    // --- App State Screens ---
    private int currentScreen = 8; // 2: Arkanoid Duel, 4: Results, 7: Interstitial Video Ad
    private boolean isPaused = false;

    // Match mode flags
    private boolean tunnelRivalMode = false; // false: Solo Tunnel Run, true: race against the rival ships
    private boolean arkanoidTwoPlayer = false; // false: 1v1 vs AI, true: 2-Player Shared Local
    private long runStartTimeMs = 0L;
    private final Random rng = new Random();

    // --- Monetization & API Engine ---
    private GameConfig gameConfig;
    private final MonetizationManager monetization;
    private final AgsApiClient api;
    private final SoundEngine sound;
    private final RetentionEngine retention;

    // --- Interstitial Video Ad Simulation State ---
    private float adCountdown = 3.5f;
    private boolean adRewardedMode = false;
    private boolean adRewardGranted = false;
    private boolean resultsDoubleClaimed = false;

    // --- Sector Selection ---
    private int selectedSector = 1;

    // --- Backend Real-time Leaderboard State ---
    private String lbPeriod = "DAILY";
    private boolean lbFromServer = false;

    // --- Customization State ---
    private int selectedShip = 0;
    private int upgEmpCap = 0;
    private int upgPaddleTech = 0;
    private int upgCoinMagnet = 0;

    // --- Gameplay Cycle & Engine Timers ---
    private float boostTimer = 0f;
    private float screenShake = 0f;
    private float damageFlash = 0f;

    // --- Vertical Tunnel State ---
    private int playerShields = 4;
    private int playerMaxShields = 4;
    private float playerInvuln = 0f;
    private float fireTimer = 0f;
    private float empCharge = 0f;

    // --- Run Metrics ---
    private int sectorNumber = 1;
    private float sectorProgress = 0f;
    private int runScore = 0;
    private int runCoins = 0;
    private int runKills = 0;
    private int ringStreak = 0;

    // Match results persistence
    private boolean victoryAchieved = false;
    private String resultHeadline = "";
    private String resultSubtitle = "";

    // --- Entity tracking lists ---
    private final List<TunnelLaser> tLasers = new ArrayList<>();
    private final List<TunnelGate> tGates = new ArrayList<>();
    private final List<TunnelEnemy> tEnemies = new ArrayList<>();
    private final List<RivalShip> rivals = new ArrayList<>();
    private final TunnelBoss boss = new TunnelBoss();

    // --- ARKANOID DUEL (Screen 2) State ---
    private float p1PaddleX = 0.5f;
    private float p2PaddleX = 0.5f;
    private float p1PaddleW = 0.22f;
    private float p2PaddleW = 0.22f;
    private float p1LaserTimer = 0f;
    private float p2LaserTimer = 0f;
    private float p1StunTimer = 0f;
    private float p2StunTimer = 0f;
    private int p1Cores = 5;
    private int p2Cores = 5;
    private float p1SwipeVel = 0f;
    private float p2SwipeVel = 0f;
    private final List<DuelBall> dBalls = new ArrayList<>();
    private final List<DuelBrick> dBricks = new ArrayList<>();
    private final List<DuelCapsule> dCapsules = new ArrayList<>();
    private final List<DuelLaser> dLasers = new ArrayList<>();

    // --- TUNNEL CYBER ENTITIES ---
    private static class TunnelEnemy {
        float z;
        float lane;
        int type;
        float hp, maxHp;
        float hitFlash;
        float shootTimer = 0f;
        int color;
    }

    private static class TunnelBoss {
        boolean active;
        float z;
        float hp, maxHp;
        float[] shieldHp = new float[12];
        float attackTimer = 0f;
        float rotOffset = 0f;
        int warningLane = -1;
        float warningTimer = 0f;
        float hitFlash = 0f;
    }

    private static class RivalShip {
        int color;
        float lane;
        String name;
        int score;
        float speedFactor;
        float stunTimer;
        float zOffset;
    }

    // --- ARKANOID DUEL entities ---
    private static class DuelBall {
        float x, y, vx, vy;
        int lastHitter;
        int color;
        boolean hyperSmash = false;
    }

    private static class DuelCapsule {
        float x, y, vy;
        int kind;
        int color;
        int targetPlayer; // 1 or 2
        String letter;
    }

    private void onSectorBossDefeated() {
        boss.active = false;
        screenShake = 30f;
        sound.playLevelUp();
        vibrate(150, 255);

        // Worked example: sector 3, upgCoinMagnet 5, ship 4 gives 6 + 6 + 2 + 3 = 17 AGS.
        int bonusGem = 6 + sectorNumber * 2 + (upgCoinMagnet / 2) + (selectedShip == 4 ? 3 : 0);
        runCoins += bonusGem;
        walletCoins += bonusGem;
        runScore += sectorNumber * 1500;

        if (tunnelRivalMode) {
            // A rival counts as ahead only when its zOffset exceeds 20. With three rivals the rank
            // runs from 1 to 4, and ranks 1 and 2 both count as a victory.
            int playerRank = 1;
            for (RivalShip rs : rivals) {
                if (rs.zOffset > 20f) playerRank++;
            }

            if (playerRank == 1) {
                int champBonus = 10 + (selectedShip == 4 ? 3 : 0);
                walletCoins += champBonus;
                runCoins += champBonus;
                victoryAchieved = true;
                resultHeadline = "1ST PLACE CHAMPION!";
                resultSubtitle = "Outran all 3 AI Pilots & crushed the Sector Boss! (+" + champBonus + " AGS)";
            } else {
                victoryAchieved = playerRank <= 2;
                resultHeadline = "FINISHED #" + playerRank + " IN SQUADRON GP";
                resultSubtitle = "Boss destroyed! Upgrade Armory to claim #1!";
            }
            finishRunAndSyncCloud();
        } else {
            sectorNumber++;
            // selectedSector follows a new record only, so replaying an older sector leaves it
            // alone.
            if (sectorNumber > bestSector) {
                bestSector = sectorNumber;
                selectedSector = sectorNumber;
            }
            sectorProgress = 0f;

            // Each boss kill in solo mode restores one shield, never above the maximum.
            if (playerShields < playerMaxShields) playerShields++;

            // The ∞ mark is shown only past sector 30.
            String title = (sectorNumber > 30) ? " ∞" : "";
            showBanner("BOSS DESTROYED! +" + bonusGem + " AGS -> SECTOR " + sectorNumber + title, Color.rgb(250, 204, 21), 3.2f);
            saveData();
            
            if (api != null && api.shouldFlushOnStop()) {
                syncCloudProgress(false, false);
            }
        }
    }

    // --- Combat Actions ---
    private void triggerTunnelEmp() {
        // The EMP needs a full 100 charge and spends all of it.
        if (empCharge < 100f) return;
        empCharge = 0f;
        playerInvuln = 1.8f + (upgEmpCap * 0.25f);
        screenShake = 22f;
        sound.playExplosion(true);
        vibrate(80, 250);

        tLasers.clear();
        tGates.clear();

        float dmg = 150f + (upgEmpCap * 32f);
        for (TunnelEnemy e : tEnemies) {
            // Enemy hp can drop below zero here. This method removes no enemy.
            e.hp -= dmg;
            e.hitFlash = 0.2f;
        }
        if (boss.active) {
            for (int s = 0; s < 12; s++) {
                // Example with upgEmpCap 2: each of the 12 shield segments loses 95, floored at 0,
                // and the boss loses 214 hp.
                boss.shieldHp[s] = Math.max(0, boss.shieldHp[s] - (65f + upgEmpCap * 15f));
            }
            boss.hp -= dmg;
            // In rival mode a defeat here ends the run, but the rival stun and banner below still
            // run afterwards.
            if (boss.hp <= 0) onSectorBossDefeated();
        }
        for (RivalShip rs : rivals) {
            rs.stunTimer = 2.5f + (upgEmpCap * 0.35f);
        }
        showBanner("EMP SHOCKWAVE UNLEASHED!", Color.rgb(14, 165, 233), 1.8f);
    }

    private void damagePlayerInTunnel() {
        // The 1.4 s invulnerability after a hit absorbs repeated contacts, and the EMP grants its
        // own longer window.
        if (playerInvuln > 0) return;
        playerShields--;
        playerInvuln = 1.4f;
        ringStreak = 0;
        boostTimer = 0f;
        screenShake = 26f;
        damageFlash = 1f;
        sound.playExplosion(true);
        vibrate(95, 255);
        showBanner("SHIELD HIT! [" + playerShields + "/" + playerMaxShields + " REMAINING]", Color.rgb(239, 68, 68), 1.6f);

        // Zero shields end the run. The banner above has already shown the last count.
        if (playerShields <= 0) {
            victoryAchieved = false;
            resultHeadline = "STARFIGHTER DESTROYED";
            resultSubtitle = "Reached Sector " + sectorNumber + " · Eliminated " + runKills + " Invaders";
            finishRunAndSyncCloud();
        }
    }

    private void finishRunAndSyncCloud() {
        // Resetting these flags makes every finished match open the results unpaused and with the
        // double reward unclaimed.
        isPaused = false; // Reset paused state on match end
        resultsDoubleClaimed = false;
        retention.addQuestProgress(2, 1);
        // The run length is floored at 5 seconds here and at 5000 ms below. Both fall back to that
        // floor if runStartTimeMs was never set.
        int elapsedSec = (int) Math.max(5, (System.currentTimeMillis() - runStartTimeMs) / 1000L);
        retention.onMatchFinished(sectorNumber, victoryAchieved, runScore, elapsedSec);
        saveData();
        // A locally built spotlight is used only when no server leaderboard has been loaded.
        if (!lbFromServer) {
            buildLocalSimulatedSpotlight("DAILY");
        }

        // Show an interstitial ad or go straight to the results screen
        boolean showInterstitial = monetization.recordCompletedMatchShouldShowAd();
        if (showInterstitial) {
            adRewardedMode = false;
            adRewardGranted = false;
            // The interstitial length comes from the config. Screen 7 shows the ad, and screen 4
            // shows the results directly.
            adCountdown = gameConfig.interstitialDurationSeconds;
            currentScreen = 7;
        } else {
            currentScreen = 4;
        }

        if (api.isOnlineSession()) {
            int dur = (int) Math.max(5000, System.currentTimeMillis() - runStartTimeMs);
            // This callback runs after the result screen has been chosen, so it must not change
            // currentScreen.
            api.submitMatchScore(runScore, dur, runKills, sectorNumber, new AgsApiClient.ApiCallback() {
                @Override
                public void onSuccess(JSONObject r) {
                    int cloudCoins = api.getCloudCoins();
                    // Cloud coins can only raise the local wallet, never lower it. Errors are
                    // ignored and the local values stand.
                    if (cloudCoins > walletCoins) {
                        walletCoins = cloudCoins;
                    }
                    saveData();
                    loadSpotlight(lbPeriod, true, false);
                }
                @Override
                public void onError(String msg) {}
            });
        }
    }

    // --- Individual Laser Engine objects (Duel) ---
    private static class DuelLaser {
        float x, y, vy;
        int owner;
        int color;
    }

    // --- Arkanoid 1v1 Bricks Matrix definitions ---
    private static class DuelBrick {
        float x, y, w, h;
        int type; // 4: gold, 3: red, 2 and 0 use the row color
        int hp, maxHp;
        int color;
        float hitFlash = 0f;
    }

    /**
     * This resets all duel state so that nothing carries over from an earlier duel or a tunnel
     * run.
     */
    private void startArkanoidDuel(boolean isTwoPlayer) {
        arkanoidTwoPlayer = isTwoPlayer;
        isPaused = false;
        dBalls.clear();
        dBricks.clear();
        dCapsules.clear();
        dLasers.clear();
        p1PaddleX = 0.5f;
        p2PaddleX = 0.5f;
        // Example: upgPaddleTech 3 gives 0.19 + 0.048 = 0.238. The rival paddle is always 0.22.
        p1PaddleW = 0.19f + (upgPaddleTech * 0.016f);
        p2PaddleW = 0.22f;
        fireTimer = 0f;
        p1LaserTimer = 0f;
        p2LaserTimer = 0f;
        p1StunTimer = 0f;
        p2StunTimer = 0f;
        p1Cores = 5;
        p2Cores = 5;
        runScore = 0;
        runCoins = 0;
        runStartTimeMs = System.currentTimeMillis();

        // Arrange Brick Wall Layout, centered horizontally
        int columns = 7;
        int rows = 4;
        // Seven columns span 0.826, so the wall starts at 0.087. With the 0.004 inset, bricks run
        // from 0.091 to 0.909 and stay symmetric.
        float centerStartX = (1.0f - columns * 0.118f) * 0.5f;
        
        int[] patternColors = {
                Color.rgb(217, 70, 239), Color.rgb(245, 158, 11), Color.rgb(14, 165, 233), Color.rgb(16, 185, 129)
        };

        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                DuelBrick b = new DuelBrick();
                b.x = c * 0.118f + centerStartX + 0.004f;
                // The rows sit at y 0.42 to 0.546, midway between the paddles.
                b.y = 0.42f + r * 0.042000003f;
                b.w = 0.11f;
                b.h = 0.032f;
                
                int type = 0;
                // Gold and red bricks form a mirrored pattern in rows 1 and 2, with a single
                // type-2 brick at the center of row 2.
                if (((r == 1 && (c == 2 || c == 4)) || (r == 2 && (c == 1 || c == 5)))) type = 4;
                else if (r == 1 && (c == 1 || c == 5)) type = 3;
                else if (r == 2 && c == 3) type = 2;

                b.type = type;
                b.maxHp = (r == 0 || r == 3) ? 1 : 2; // Top/Bottom rows are weaker
                b.hp = b.maxHp;
                // patternColors is indexed by row, so rows must not exceed its four entries.
                b.color = (type == 4) ? Color.rgb(250, 204, 21) : (type == 3) ? Color.rgb(239, 68, 68) : patternColors[r];
                dBricks.add(b);
            }
        }

        // Spawn Initial Ball
        spawnDuelBall(0.5f, 0.72f, 0.35f, -0.62f, 1);

        showBanner(isTwoPlayer ? "2-PLAYER LOCAL CYBER DUEL!" : "1v1 CYBER DUEL VS AI BOT!", Color.rgb(14, 165, 233), 2.2f);
        sound.playDash();
        vibrate(30, 180);
        currentScreen = 2;
    }

    private void spawnDuelBall(float x, float y, float vx, float vy, int hitter) {
        DuelBall b = new DuelBall();
        b.x = x;
        b.y = y;
        b.vx = vx;
        b.vy = vy;
        b.lastHitter = hitter;
        // Blue marks player 1 and magenta marks player 2. A smash turns the ball gold later on.
        b.color = (hitter == 1) ? Color.rgb(14, 165, 233) : Color.rgb(217, 70, 239);
        dBalls.add(b);
    }

    private void updateArkanoidDuel(float dt) {
        if (p1StunTimer > 0f) p1StunTimer -= dt;
        if (p2StunTimer > 0f) p2StunTimer -= dt;

        // Decay swipe velocity
        p1SwipeVel = (float) (p1SwipeVel * 0.9f);
        p2SwipeVel = (float) (p2SwipeVel * 0.9f);

        // AI Paddle Movement tracker
        if (!arkanoidTwoPlayer && p2StunTimer <= 0f) {
            // Track the highest ball moving up towards the AI side
            DuelBall targetB = null;
            float minY = 99f;
            for (DuelBall b : dBalls) {
                if (b.vy < 0 && b.y < minY) {
                    minY = b.y;
                    targetB = b;
                }
            }
            float targetX = (targetB != null) ? targetB.x : 0.5f;
            float diff = targetX - p2PaddleX;
            // A 0.015 dead zone stops jitter. The speed is capped at 0.78 field widths per second.
            if (Math.abs(diff) > 0.015f) {
                p2PaddleX += Math.signum(diff) * Math.min(Math.abs(diff), dt * 0.78f);
            }
            // With the 0.22 width, the AI paddle center stays within [0.14, 0.86].
            p2PaddleX = Math.max(p2PaddleW * 0.5f + 0.03f, Math.min(1f - p2PaddleW * 0.5f - 0.03f, p2PaddleX));
        }

        // 1. Laser power-up timers and auto fire
        if (p1LaserTimer > 0) {
            p1LaserTimer -= dt;
            // fireTimer is shared with the tunnel mode and is reset when a duel starts. Player 1
            // fires a pair of lasers every 0.28 s.
            fireTimer += dt;
            if (fireTimer >= 0.28f) {
                fireTimer = 0f;
                sound.playLaser(2);
                spawnDuelLaser(p1PaddleX - p1PaddleW * 0.35f, 0.86f, -1.1f, 1);
                spawnDuelLaser(p1PaddleX + p1PaddleW * 0.35f, 0.86f, -1.1f, 1);
            }
        }
        if (p2LaserTimer > 0) {
            p2LaserTimer -= dt;
            // The chance per frame scales with dt, which gives about 3.5 shots per second. It
            // fires in two-player mode as well.
            if (rng.nextFloat() < 3.5f * dt) {
                spawnDuelLaser(p2PaddleX, 0.14f, 1.1f, 2);
            }
        }

        // 2. Advance individual laser projectiles
        Iterator<DuelLaser> lit = dLasers.iterator();
        while (lit.hasNext()) {
            DuelLaser l = lit.next();
            l.y += l.vy * dt;

            // Brick Hit checks
            boolean kill = false;
            // A laser hits at most one brick, the first in list order, and then it is consumed.
            for (int i = 0; i < dBricks.size(); i++) {
                DuelBrick b = dBricks.get(i);
                if (l.x >= b.x && l.x <= b.x + b.w && l.y >= b.y && l.y <= b.y + b.h) {
                    damageDuelBrick(b, l.owner);
                    kill = true;
                    break;
                }
            }

            // Opponent Paddle Stun Hit checks
            if (!kill && l.owner == 1 && l.y <= 0.12f) {
                if (Math.abs(l.x - p2PaddleX) <= p2PaddleW * 0.5f) {
                    p2StunTimer = 0.9f; // Stun rival paddle for 0.9 seconds
                    kill = true;
                    showBanner("RIVAL SHIP STUNNED!", Color.rgb(14, 165, 233), 1.0f);
                }
            } else if (!kill && l.owner == 2 && l.y >= 0.88f) {
                if (Math.abs(l.x - p1PaddleX) <= p1PaddleW * 0.5f) {
                    p1StunTimer = 0.9f; // Stun player paddle
                    kill = true;
                }
            }

            if (kill || l.y < 0.04f || l.y > 0.96f) {
                lit.remove();
            }
        }

        // 3. Advance falling capsules
        Iterator<DuelCapsule> cit = dCapsules.iterator();
        while (cit.hasNext()) {
            DuelCapsule c = cit.next();
            c.y += c.vy * dt;

            // Pickup checks
            if (c.targetPlayer == 1 && c.y >= 0.86f && c.y <= 0.92f) {
                if (Math.abs(c.x - p1PaddleX) <= p1PaddleW * 0.58f) {
                    applyDuelCapsule(1, c.kind);
                    cit.remove();
                }
            } else if (c.targetPlayer == 2 && c.y <= 0.14f && c.y >= 0.08f) {
                if (Math.abs(c.x - p2PaddleX) <= p2PaddleW * 0.58f) {
                    applyDuelCapsule(2, c.kind);
                    cit.remove();
                }
            } else if (c.y < 0.02f || c.y > 0.98f) {
                cit.remove(); // wasted capsule
            }
        }

        // 4. Update core balls physics
        Iterator<DuelBall> bit = dBalls.iterator();
        while (bit.hasNext()) {
            DuelBall b = bit.next();
            b.x += b.vx * dt;
            b.y += b.vy * dt;

            // Walls bounce
            if (b.x < 0.04f) {
                b.x = 0.04f; b.vx = Math.abs(b.vx);
                sound.playGemPickup(1);
            } else if (b.x > 0.96f) {
                b.x = 0.96f; b.vx = -Math.abs(b.vx);
                sound.playGemPickup(1);
            }

            // Bottom Player Paddle collision
            if (b.vy > 0 && b.y >= 0.865f && b.y <= 0.905f) {
                if (Math.abs(b.x - p1PaddleX) <= p1PaddleW * 0.56f) {
                    float relHit = (b.x - p1PaddleX) / (p1PaddleW * 0.5f);
                    boolean smash = Math.abs(p1SwipeVel) > 0.45f;
                    float spd = smash ? 1.05f : 0.78f;
                    b.vx = (float) Math.sin(relHit * 1.05f) * spd;
                    b.vy = -(float) Math.cos(relHit * 1.05f) * spd;
                    b.hyperSmash = smash;
                    b.lastHitter = 1;
                    b.color = smash ? Color.rgb(250, 204, 21) : Color.rgb(14, 165, 233);
                    sound.playLaser(smash ? 4 : 2);
                    vibrate(smash ? 30 : 14, smash ? 210 : 130);
                    if (smash) showBanner("HYPER SMASH SHOT!", Color.rgb(250, 204, 21), 0.9f);
                }
            }

            // Top Rival Paddle collision
            if (b.vy < 0 && b.y <= 0.135f && b.y >= 0.095f) {
                if (Math.abs(b.x - p2PaddleX) <= p2PaddleW * 0.56f) {
                    float rh = (b.x - p2PaddleX) / (p2PaddleW * 0.5f);
                    b.vx = (float) Math.sin(rh * 1.02f) * 0.76f;
                    // Rival returns always go downward at a fixed 0.76, with no smash.
                    b.vy = (float) Math.cos(rh * 1.02f) * 0.76f;
                    b.hyperSmash = false;
                    b.lastHitter = 2;
                    b.color = Color.rgb(217, 70, 239);
                    sound.playLaser(1);
                }
            }

            // Brick AABB collisions
            for (int i = dBricks.size() - 1; i >= 0; i--) {
                DuelBrick b2 = dBricks.get(i);
                if (b2.hitFlash > 0) b2.hitFlash -= dt;
                if (b.x + 0.018f >= b2.x && b.x - 0.018f <= b2.x + b2.w &&
                    b.y + 0.018f >= b2.y && b.y - 0.018f <= b2.y + b2.h) {
                    
                    // A hyper-smash ball keeps its direction and plows through. Either way, a ball
                    // damages at most one brick per frame because of the break.
                    if (!b.hyperSmash) b.vy = -b.vy;
                    damageDuelBrick(b2, b.lastHitter);
                    break;
                }
            }

            // Score Check - Top border goal
            if (b.y < 0.04f) {
                p2Cores--;
                screenShake = 24f;
                sound.playExplosion(true);
                vibrate(75, 240);
                runScore += 300;
                int coinsAwarded = arkanoidTwoPlayer ? 1 : 2;
                runCoins += coinsAwarded;
                walletCoins += coinsAwarded;
                showBanner("RIVAL CORE SHATTERED! (+" + coinsAwarded + " AGS)", Color.rgb(16, 185, 129), 1.6f);
                bit.remove();

                if (p2Cores <= 0) {
                    duelWins++;
                    // The victory bonus is 3 in two-player mode, otherwise 8, or 11 with ship 4.
                    int winBonus = arkanoidTwoPlayer ? 3 : (8 + (selectedShip == 4 ? 3 : 0));
                    walletCoins += winBonus;
                    runCoins += winBonus;
                    victoryAchieved = true;
                    resultHeadline = "CYBER DUEL VICTORY!";
                    resultSubtitle = "All 5 Rival Shield Cores shattered! +" + winBonus + " AGS Bonus!";
                    finishRunAndSyncCloud();
                    return;
                }
            } 
            // Score Check - Bottom border lose
            else if (b.y > 0.96f) {
                p1Cores--;
                screenShake = 24f;
                damageFlash = 0.8f;
                sound.playExplosion(true);
                vibrate(85, 255);
                showBanner("YOUR SHIELD CORE BREACHED!", Color.rgb(239, 68, 68), 1.6f);
                bit.remove();

                if (p1Cores <= 0) {
                    victoryAchieved = false;
                    resultHeadline = arkanoidTwoPlayer ? "PLAYER 2 WINS THE DUEL!" : "DEFEATED BY RIVAL AI";
                    resultSubtitle = "Use Smash Shots & Power-Up Capsules to break through!";
                    finishRunAndSyncCloud();
                    return;
                }
            }
        }

        // Respawn ball if all gone
        if (dBalls.isEmpty() && currentScreen == 2) {
            // The horizontal tilt falls in [-0.25, 0.25). The ball always starts upward from
            // player 1.
            float tiltVx = (rng.nextFloat() - 0.5f) * 0.5f;
            spawnDuelBall(p1PaddleX, 0.82f, tiltVx, -0.64f, 1);
        }
    }

}
