package com.zentavel.arenarush;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.Choreographer;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * One custom view draws every screen. currentScreen picks the screen, and onDraw repaints the
 * whole canvas each frame.
 */
public class ArenaGameView extends View implements Choreographer.FrameCallback {

    // ==========================================
    // CONTEXT & CONSTANTS
    // ==========================================
    private int currentScreen = 8; // 8 = Onboarding, 0 = Menu, 1 = OperiusTunnel, 2 = ArkanoidDuel, 3 = Hangar, 4 = Results, 5 = Settings, 6 = Shop, 7 = Interstitial Ad, 9 = Daily, 10 = Leaderboard
    /**
     * Only the tunnel and duel screens check this. They draw the pause overlay on top of the
     * frozen game frame.
     */
    private boolean isPaused = false;

    private boolean tunnelRivalMode = false; // True for Rivals Mode, False for Solo Campaign mode

    private float totalTime = 0f;
    private final Random rng = new Random();

    // --- Player Persistence & Unlocks ---
    private int walletCoins = 0;
    private int selectedShip = 0; // Active ship from hangar library
    /**
     * Indexed by selectedShip and by rival slot, so any ship index must stay within 0..5.
     */
    private final int[] shipColors = {
            Color.rgb(14, 165, 233),   // Blue (Default)
            Color.rgb(217, 70, 239),   // Magenta
            Color.rgb(245, 158, 11),   // Orange
            Color.rgb(239, 68, 68),    // Red
            Color.rgb(16, 185, 129),   // Emerald
            Color.rgb(139, 92, 246)    // Purple
    };
    private int upgPaddleTech = 0; // Duel mechanics upgrade differentiation

    // --- Tunnel Gameplay System variables ---
    private Bitmap bmpCoinSmall;
    private final Bitmap[] bmpEnemies = new Bitmap[3];

    private float tunnelScrollZ = 0f;
    private float boostTimer = 0f;
    private float screenShake = 0f;
    private float damageFlash = 0f;

    private float playerLanePos = 3.0f; // Continuous lane position around the tunnel
    private float playerRoll = 0f; // Banking roll
    private float playerInvuln = 0f;

    private int sectorNumber = 1;
    private int runScore = 0;
    private int runCoins = 0;

    private final List<TunnelLaser> tLasers = new ArrayList<>();
    private final List<TunnelGate> tGates = new ArrayList<>();
    private final List<TunnelEnemy> tEnemies = new ArrayList<>();
    private final List<RivalShip> rivals = new ArrayList<>();
    private final TunnelBoss boss = new TunnelBoss();

    private static class TunnelGate {
        float z;
        /**
         * Indexed by lane slot, not by screen lane. A screen lane l maps to slot (l -
         * round(rotOffset)) mod 12.
         */
        boolean[] blocked = new boolean[12]; // Obstacle lane locations (rotates over time)
        float rotSpeed;
        float rotOffset; // Lane offset, rounded to whole lanes when drawn
        boolean passed;
        /**
         * Compared against the same shifted slot as blocked. A blocked slot never shows the ring,
         * and -1 never matches because slots run 0..11.
         */
        int ringLane = -1; // Special golden ring lane (or -1 for none)
    }

    private static class TunnelEnemy {
        float z, lane;
        int type;
        float hp;
        float maxHp;
        float shootTimer;
        float hitFlash;
        int color;
    }

    private static class RivalShip {
        String name;
        float lane;
        /**
         * Drawn at 390 + zOffset, and only while that stays in 220..1500. So offsets from -170 to
         * 1110 are visible.
         */
        float zOffset; // Z distance RELATIVE to player
        float speedFactor; // AI acceleration speed
        int color; // AI livery colors
        int score;
        float stunTimer;
    }

    private static class TunnelLaser {
        float z, lane, speed;
        boolean fromEnemy;
        int color;
    }

    // ==========================================
    // ARKANOID (SPACE CIRCUITS DUEL) STATE
    // ==========================================
    private float p1PaddleX = 0.5f; // Normalized 0 to 1
    private float p2PaddleX = 0.5f;
    private float p1PaddleW = 0.22f;
    private float p2PaddleW = 0.22f;

    private float p1LaserTimer = 0f;
    private float p2LaserTimer = 0f;

    private int p1Cores = 5;
    private int p2Cores = 5;

    private final List<DuelBall> dBalls = new ArrayList<>();
    private final List<DuelBrick> dBricks = new ArrayList<>();
    private final List<DuelCapsule> dCapsules = new ArrayList<>();
    private final List<DuelLaser> dLasers = new ArrayList<>();

    private static class DuelBrick {
        float x, y, w, h;
        int hp;
        int maxHp;
        int type; // 4 = Golden Coin brick
        int color;
        float hitFlash;
    }

    private static class DuelCapsule {
        float x, y, vy;
        int kind; // 0=Multi, 1=Laser, 2=Enlarge, 3=Shield
        String letter;
        int color;
        int targetPlayer; // 1 or 2
    }

    private static class DuelLaser {
        float x, y, vy;
        int owner; // 1 or 2
        int color;
    }

    /**
     * Score and coins go to player 1 only. A golden brick adds its coin to both the run total and
     * the wallet.
     */
    private void damageDuelBrick(DuelBrick b, int owner) {
        b.hp--;
        b.hitFlash = 0.1f;
        sound.playGemPickup(3);
        if (b.hp <= 0) {
            dBricks.remove(b);
            if (owner == 1) {
                runScore += (b.type == 4) ? 120 : 50;
                if (b.type == 4) {
                    runCoins += 1;
                    walletCoins += 1;
                }
            }
            // About 38% of destroyed bricks drop a capsule.
            if (rng.nextFloat() < 0.38f) {
                DuelCapsule c = new DuelCapsule();
                c.x = b.x + b.w * 0.5f;
                c.y = b.y + b.h * 0.5f;
                // Any owner other than 2 counts as player 1. Positive vy moves down toward player
                // 1's paddle at y 0.84.
                c.targetPlayer = (owner == 2) ? 2 : 1; // Capsule drifts toward the player who broke the brick
                c.vy = (c.targetPlayer == 1) ? 0.34f : -0.34f;
                c.kind = rng.nextInt(4);
                // Both arrays are indexed by kind 0..3, so their order must match the kinds listed
                // on DuelCapsule.
                String[] letters = {"M", "L", "W", "S"};
                int[] colors = {Color.rgb(14, 165, 233), Color.rgb(239, 68, 68), Color.rgb(245, 158, 11), Color.rgb(16, 185, 129)};
                c.letter = letters[c.kind];
                c.color = colors[c.kind];
                dCapsules.add(c);
            }
        }
    }

    private void applyDuelCapsule(int player, int kind) {
        sound.playLevelUp();
        vibrate(30, 190);
        // Requesting a multi-ball with five or more balls already in play falls through to the
        // final branch.
        if (kind == 0 && dBalls.size() < 5) {
            float sx = (player == 1) ? p1PaddleX : p2PaddleX;
            float sy = (player == 1) ? 0.84f : 0.16f;
            float svy = (player == 1) ? -0.68f : 0.68f;
            // The two new balls leave the paddle mirrored at vx -0.38 and +0.38. They move toward
            // the opponent's side.
            spawnDuelBall(sx, sy, -0.38f, svy, player);
            spawnDuelBall(sx, sy, 0.38f, svy, player);
            if (player == 1) showBanner("[M] MULTI-BALL ACTIVATED!", Color.rgb(14, 165, 233), 1.4f);
        } else if (kind == 1) {
            if (player == 1) {
                // Duration grows with the upgrade level. At level 2 it is 7 + 2.4 = 9.4 seconds.
                p1LaserTimer = (upgPaddleTech * 1.2f) + 7.0f;
                showBanner("[L] VAUS TWIN LASERS ONLINE!", Color.rgb(239, 68, 68), 1.4f);
            } else {
                p2LaserTimer = 6.0f;
            }
        } else if (kind == 2) {
            if (player == 1) {
                // Starting from 0.22, two pickups reach the 0.34 cap (0.28, then 0.34). The rival
                // caps lower, at 0.32.
                p1PaddleW = Math.min(0.34f, p1PaddleW + 0.06f);
                showBanner("[W] VAUS EXPANDED!", Color.rgb(245, 158, 11), 1.4f);
            } else {
                p2PaddleW = Math.min(0.32f, p2PaddleW + 0.05f);
            }
        } else {
            // Shield, also the fallback when the multi-ball cap is reached
            if (player == 1) {
                // Restores one core, but never above 6, which is one more than the starting 5.
                p1Cores = Math.min(6, p1Cores + 1);
                showBanner("[S] SHIELD CORE RESTORED!", Color.rgb(16, 185, 129), 1.4f);
            } else {
                p2Cores = Math.min(6, p2Cores + 1);
            }
        }
    }

    private void spawnDuelLaser(float x, float y, float vy, int owner) {
        DuelLaser l = new DuelLaser();
        l.x = x; l.y = y; l.vy = vy; l.owner = owner;
        // The colour depends only on the owner, matching the paddle side that fired.
        l.color = (owner == 1) ? Color.rgb(14, 165, 233) : Color.rgb(239, 68, 68);
        dLasers.add(l);
    }

    // --- Painters & Paints ---
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bmpPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path polyPath = new Path();

    private final SoundEngine sound;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int vw = getWidth();
        int vh = getHeight();
        // A view that has not been laid out yet has zero size, so drawing is skipped.
        if (vw <= 0 || vh <= 0) return;

        // Make sure sprite bitmaps are available
        initBitmaps();

        // Reference width/height multiplier for UI layout scalable proportions
        float uiScale = Math.min(vw / 412.0f, vh / 860.0f);

        // Draw Background Space Plasma Gradient
        if (currentScreen == 1 || currentScreen == 2) {
            canvas.drawColor(Color.BLACK);
        } else {
            paint.setShader(new LinearGradient(0, 0, 0, vh, new int[]{Color.rgb(6, 10, 26), Color.rgb(12, 16, 40), Color.BLACK}, null, Shader.TileMode.CLAMP));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0, vw, vh, paint);
            // The paint is shared, so the gradient must be cleared or later fills would draw with
            // it.
            paint.setShader(null);
        }

        // Dispatch screen rendering based on current state
        if (currentScreen == 8) {
            // Onboarding Screen (First Tutorial)
            drawBackgroundDemoTunnel(canvas, vw, vh);
            drawOnboardingScreen(canvas, vw, vh, uiScale);
        } else if (currentScreen == 0) {
            // Menu Screen (Animated background tunnel perspective wireframe)
            drawBackgroundDemoTunnel(canvas, vw, vh);
            drawMenuScreen(canvas, vw, vh, uiScale);
        } else if (currentScreen == 1) {
            // Tunnel Screen
            drawOperiusTunnelScreen(canvas, vw, vh, uiScale);
            if (isPaused) drawPauseOverlay(canvas, vw, vh, uiScale);
        } else if (currentScreen == 2) {
            // Space Circuits Duel Arena Screen
            drawArkanoidDuelScreen(canvas, vw, vh, uiScale);
            if (isPaused) drawPauseOverlay(canvas, vw, vh, uiScale);
        } else if (currentScreen == 3) {
            // Hangar Ships Screen
            drawBackgroundDemoTunnel(canvas, vw, vh);
            drawHangarScreen(canvas, vw, vh, uiScale);
        } else if (currentScreen == 5) {
            // Settings Screen
            drawBackgroundDemoTunnel(canvas, vw, vh);
            drawSettingsScreen(canvas, vw, vh, uiScale);
        } else if (currentScreen == 6) {
            // Shop Screen
            drawBackgroundDemoTunnel(canvas, vw, vh);
            drawShopScreen(canvas, vw, vh, uiScale);
        } else if (currentScreen == 7) {
            // Full-screen interstitial ad screen
            drawInterstitialAdScreen(canvas, vw, vh, uiScale);
        } else if (currentScreen == 4) {
            // Results screen
            drawBackgroundDemoTunnel(canvas, vw, vh);
            drawResultsScreen(canvas, vw, vh, uiScale);
        } else if (currentScreen == 9) {
            // Daily screen
            drawBackgroundDemoTunnel(canvas, vw, vh);
            drawDailyScreen(canvas, vw, vh, uiScale);
        } else if (currentScreen == 10) {
            // Leaderboard screen
            drawBackgroundDemoTunnel(canvas, vw, vh);
            drawLeaderboardScreen(canvas, vw, vh, uiScale);
        }

    }

    /**
     * Writes screen x,y into outXY[0..1]. Lanes map 12 to a full circle, so lane 3 sits at 90
     * degrees, and fractional lanes fall between the rays.
     */
    private void computeTunnelVertex(float laneIdx, float worldZ, float screenCX, float vanishY, float scrollBaseRadius, float[] outXY) {
        // Map laneIdx to angle around the wall circle
        double theta = (laneIdx / 12f) * 2.0 * Math.PI;
        
        // Perspective projection scale
        float camZ = 580f;
        // Clamping depth to 50 keeps the projection finite for objects at or behind the camera.
        float scale = camZ / Math.max(50f, worldZ);

        // Dynamic corkscrew tunnel swaying effect
        float curveWarp = Math.max(0, (worldZ - 220f) / 2700f); // 0 at camera, grows with depth
        // curveWarp is squared, so sway stays near zero close up and rises quickly with depth. At
        // z 2700, curveWarp is about 0.92, giving about 203 px of x sway.
        float swayX = (float) Math.sin(totalTime * 1.1f + worldZ * 0.0012f) * 240f * curveWarp * curveWarp;
        float swayY = (float) Math.cos(totalTime * 0.85f + worldZ * 0.001f) * 160f * curveWarp * curveWarp;

        // Normalised so the radius equals scrollBaseRadius at z 220. At z 2700 it is 220/2700,
        // about 8% of it.
        float radiusPeak = scrollBaseRadius * (scale / (camZ / 220f));
        
        outXY[0] = screenCX + swayX + (float) Math.cos(theta) * radiusPeak;
        outXY[1] = vanishY + swayY + (float) Math.sin(theta) * radiusPeak;
    }

    private void drawBackgroundDemoTunnel(Canvas canvas, int vw, int vh) {
        float screenCX = vw * 0.5f;
        float horizonY = vh * 0.36f; // Center of tunnel vanishing point
        float radius = vw * 0.52f;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.5f);

        float step = 180f;
        // The wrap keeps rings scrolling in a seamless 180-unit cycle. The first ring therefore
        // starts between 140 and 320.
        float offsetZ = (totalTime * 420f) % step;

        float[] coords = new float[2];
        for (float z = 320f - offsetZ; z < 2300f; z += step) {
            // Skips rings closer than one step, which would project larger than the screen.
            if (z < step) continue;
            // Fades with depth, clamped to 12..75. At z 500 the alpha is about 58.
            int alpha = Math.max(12, Math.min(75, (int)((1.0f - z / 2300f) * 75)));
            paint.setColor(Color.argb(alpha, 14, 165, 233));

            polyPath.reset();
            for (int i = 0; i < 12; i++) {
                computeTunnelVertex(i, z, screenCX, horizonY, radius, coords);
                if (i == 0) polyPath.moveTo(coords[0], coords[1]);
                else polyPath.lineTo(coords[0], coords[1]);
            }
            polyPath.close();
            canvas.drawPath(polyPath, paint);
        }
    }

    private void drawOperiusTunnelScreen(Canvas canvas, int vw, int vh, float uiScale) {
        // Shake is applied inside save/restore, so the HUD drawn after restore stays still. The
        // offset is up to ±screenShake px on each axis.
        canvas.save();
        // Screen Shake Motion
        if (screenShake > 0) {
            float sx = (rng.nextFloat() - 0.5f) * screenShake * 2.0f;
            float sy = (rng.nextFloat() - 0.5f) * screenShake * 2.0f;
            canvas.translate(sx, sy);
        }

        float screenCX = vw * 0.5f;
        float vanishingY = vh * 0.46f; // Vanishing center point
        float radius = vw * 0.53f;

        // Step 1: Render horizontal wall ribs & vertical tunnel beams (Structural perspective lines)
        int discreteLane = getDiscreteLane(playerLanePos);
        float[] c1 = new float[2];
        float[] c2 = new float[2];
        float[] c3 = new float[2];
        float[] c4 = new float[2];

        // Tunnel sector color transitions dynamically
        int[] sectorColors = {
                Color.rgb(14, 165, 233),  // Cyber Blue
                Color.rgb(217, 70, 239),  // Neon Magenta
                Color.rgb(16, 185, 129),  // Organic Emerald
                Color.rgb(245, 158, 11)   // Gold Amber
        };
        // sectorNumber must stay at least 1, or the remainder goes negative. Sector 5 wraps back
        // to the first colour.
        int activeColorIdx = (sectorNumber - 1) % sectorColors.length;
        int theme = sectorColors[activeColorIdx];

        paint.setStyle(Paint.Style.STROKE);

        // Draw structural lane dividers (12 seamless rays)
        for (int lane = 0; lane < 12; lane++) {
            boolean isPlayerLane = (lane == discreteLane);
            // Lights the warning lane and its immediate neighbours.
            boolean isEnemyWarningLane = (boss.active && boss.warningLane >= 0 && laneDistance(lane, boss.warningLane) <= 1.05f);
            
            paint.setStrokeWidth(isPlayerLane ? 5.0f : 2.2f);
            // The toggle flips every 1/16 s, so the warning blinks at 8 Hz.
            if (isEnemyWarningLane && (int)(totalTime * 16) % 2 == 0) {
                paint.setColor(Color.rgb(250, 204, 21)); // Yellow warning laser
            } else if (isPlayerLane) {
                paint.setColor(Color.rgb(56, 189, 248)); // Target ship sight lane highlight
            } else {
                paint.setColor(Color.argb(95, Color.red(theme), Color.green(theme), Color.blue(theme)));
            }

            computeTunnelVertex(lane, 220f, screenCX, vanishingY, radius, c1);
            computeTunnelVertex(lane, 2700f, screenCX, vanishingY, radius, c2);
            canvas.drawLine(c1[0], c1[1], c2[0], c2[1], paint);
        }

        // Highlight player lane floor ribbon polygon
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(42, 14, 165, 233));
        // ±0.45 lanes leaves a thin gap so adjacent lanes stay visually separate.
        float pl1 = discreteLane - 0.45f;
        float pl2 = discreteLane + 0.45f;
        computeTunnelVertex(pl1, 220f, screenCX, vanishingY, radius, c1);
        computeTunnelVertex(pl2, 220f, screenCX, vanishingY, radius, c2);
        computeTunnelVertex(pl2, 2700f, screenCX, vanishingY, radius, c3);
        computeTunnelVertex(pl1, 2700f, screenCX, vanishingY, radius, c4);
        polyPath.reset();
        polyPath.moveTo(c1[0], c1[1]);
        polyPath.lineTo(c2[0], c2[1]);
        polyPath.lineTo(c3[0], c3[1]);
        polyPath.lineTo(c4[0], c4[1]);
        polyPath.close();
        canvas.drawPath(polyPath, paint);

        // Draw horizontal concentric curves (tunnel rings passing by with depth)
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.6f);
        float depthStep = 175f;
        // Rings repeat every 175 units of scroll. The first visible ring lies just beyond the 220
        // near plane, at 220–395.
        float currentZOffset = tunnelScrollZ % depthStep;
        for (float z = depthStep - currentZOffset + 220f; z < 2700f; z += depthStep) {
            int alpha = Math.max(25, Math.min(230, (int)((1.0f - z / 2700f) * 230)));
            paint.setColor(Color.argb(alpha, Color.red(theme), Color.green(theme), Color.blue(theme)));
            polyPath.reset();
            for (int lane = 0; lane < 12; lane++) {
                computeTunnelVertex(lane, z, screenCX, vanishingY, radius, c1);
                if (lane == 0) polyPath.moveTo(c1[0], c1[1]);
                else polyPath.lineTo(c1[0], c1[1]);
            }
            polyPath.close();
            canvas.drawPath(polyPath, paint);
        }

        // Step 2: Draw Mothership Boss Core at the tunnel's depth
        if (boss.active) {
            drawMotherInvaderBoss(canvas, screenCX, vanishingY, radius);
        }

        // Step 3: Render Obstacle Barrier Gates rotating
        for (int i = 0; i < tGates.size(); i++) {
            TunnelGate gate = tGates.get(i);
            // Gates in front of the near plane are skipped. This also keeps spriteSize below about
            // 137 px.
            if (gate.z < 220f) continue; // Already passed camera

            int offsetIdx = Math.round(gate.rotOffset);
            for (int l = 0; l < 12; l++) {
                // Determine if lane slot is blocked based on global offset
                int shiftedLaneSlot = ((l - offsetIdx) % 12 + 12) % 12;
                if (gate.blocked[shiftedLaneSlot]) {
                    // Draw Red Neon Block Gate Slice
                    float slL = l - 0.46f;
                    float slR = l + 0.46f;
                    computeTunnelVertex(slL, gate.z, screenCX, vanishingY, radius, c1);
                    computeTunnelVertex(slR, gate.z, screenCX, vanishingY, radius, c2);
                    computeTunnelVertex(slR, gate.z + 65f, screenCX, vanishingY, radius, c3);
                    computeTunnelVertex(slL, gate.z + 65f, screenCX, vanishingY, radius, c4);

                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.argb(180, 239, 68, 68));
                    polyPath.reset();
                    polyPath.moveTo(c1[0], c1[1]);
                    polyPath.lineTo(c2[0], c2[1]);
                    polyPath.lineTo(c3[0], c3[1]);
                    polyPath.lineTo(c4[0], c4[1]);
                    polyPath.close();
                    canvas.drawPath(polyPath, paint);
                    
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(4.5f);
                    paint.setColor(Color.rgb(252, 165, 165));
                    canvas.drawPath(polyPath, paint);
                } else if (shiftedLaneSlot == gate.ringLane) {
                    // Draw Waypoint Gold Target Ring
                    computeTunnelVertex(l, gate.z, screenCX, vanishingY, radius, c1);
                    // The ring shrinks with depth like the projection scale. The coin is drawn
                    // only above 16 px, which means z below about 1885.
                    float spriteSize = (580f / gate.z) * 52f;
                    
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(7.0f);
                    paint.setColor(Color.rgb(250, 204, 21)); // Gold checkpoint ring
                    canvas.drawCircle(c1[0], c1[1], spriteSize, paint);

                    paint.setStrokeWidth(2.5f);
                    paint.setColor(Color.WHITE);
                    canvas.drawCircle(c1[0], c1[1], spriteSize * 0.72f, paint);

                    if (bmpCoinSmall != null && spriteSize > 16f) {
                        // Capped at 44 px so near coins do not outgrow the ring.
                        float blitSize = Math.min(spriteSize * 1.15f, 44f);
                        bmpPaint.setAlpha(255);
                        RectF dRect = new RectF(c1[0] - blitSize * 0.5f, c1[1] - blitSize * 0.5f,
                                c1[0] + blitSize * 0.5f, c1[1] + blitSize * 0.5f);
                        canvas.drawBitmap(bmpCoinSmall, null, dRect, bmpPaint);
                    }
                }
            }
        }

        // Step 4: Render active floating enemies
        bmpPaint.setAlpha(255);
        for (int i = 0; i < tEnemies.size(); i++) {
            TunnelEnemy en = tEnemies.get(i);
            computeTunnelVertex(en.lane, en.z, screenCX, vanishingY, radius, c1);

            // Depth is clamped to 150, so a sprite never exceeds about 263 px.
            float blitSize = (580f / Math.max(150f, en.z)) * 68f;
            Bitmap en_bmp = null;
            // A type outside 0..2 is simply not drawn.
            if (en.type >= 0 && en.type < 3) {
                en_bmp = bmpEnemies[en.type];
            }
            if (en_bmp != null) {
                RectF dRect = new RectF(c1[0] - blitSize * 0.5f, c1[1] - blitSize * 0.5f,
                        c1[0] + blitSize * 0.5f, c1[1] + blitSize * 0.5f);
                canvas.drawBitmap(en_bmp, null, dRect, bmpPaint);
            }
        }

        // Step 5: Draw active laser bolts
        for (int i = 0; i < tLasers.size(); i++) {
            TunnelLaser bolt = tLasers.get(i);
            computeTunnelVertex(bolt.lane, bolt.z, screenCX, vanishingY, radius, c1);
            // Player bolts are drawn 150 units long and enemy bolts 95. A white core is then
            // stroked over the coloured one.
            computeTunnelVertex(bolt.lane, bolt.z + (bolt.fromEnemy ? 95f : 150f), screenCX, vanishingY, radius, c2);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(bolt.fromEnemy ? 8.0f : 7.0f);
            paint.setColor(bolt.color);
            canvas.drawLine(c1[0], c1[1], c2[0], c2[1], paint);
            
            paint.setStrokeWidth(3.0f);
            paint.setColor(Color.WHITE);
            canvas.drawLine(c1[0], c1[1], c2[0], c2[1], paint);
        }

        // Step 6: Draw Rivals If Rivals Mode is Active
        if (tunnelRivalMode) {
            for (int i = 0; i < rivals.size(); i++) {
                RivalShip r = rivals.get(i);
                // Rivals show behind or ahead of player correctly matching relative coordinates
                float rz = 390f + r.zOffset; // Player model sits at Z = 390 in projection
                if (rz > 220f && rz < 1500f) {
                    computeTunnelVertex(r.lane, rz, screenCX, vanishingY, radius, c1);
                    // Compute heading direction
                    double theta = (r.lane / 12f) * 2.0 * Math.PI;
                    // Tilting the heading by -90 degrees makes ship tops point toward the tunnel
                    // centre. Lane 0 gives -90 degrees.
                    float rHeading = (float) Math.toDegrees(theta - Math.PI / 2.0);
                    
                    float rScale = (580f / rz) * 0.55f; // Smaller scaled ships
                    // The livery comes from ship index (i + 1) % 6. The first rival therefore uses
                    // ship 1.
                    drawRenderedStarfighter(canvas, (i + 1) % 6, c1[0], c1[1], rHeading, rScale, false);
                }
            }
        }

        // Step 7: Draw Player Starfighter at camera coordinate (390 Z distance)
        computeTunnelVertex(playerLanePos, 390f, screenCX, vanishingY, radius, c1);
        double pTheta = (playerLanePos / 12f) * 2.0 * Math.PI;
        // Each unit of roll banks the ship a further 22 degrees.
        float pHeading = (float) Math.toDegrees(pTheta - Math.PI / 2.0) + playerRoll * 22f;

        // Draw ship core energy glow field
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(60, Color.red(shipColors[selectedShip]), Color.green(shipColors[selectedShip]), Color.blue(shipColors[selectedShip])));
        canvas.drawCircle(c1[0], c1[1], 30f * uiScale, paint);
        if (playerInvuln > 0f) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3.0f * uiScale);
            paint.setColor(Color.rgb(56, 189, 248)); // high visibility bright blue ring
            canvas.drawCircle(c1[0], c1[1], 36f * uiScale, paint);
        }

        drawRenderedStarfighter(canvas, selectedShip, c1[0], c1[1], pHeading, uiScale * 0.34f, boostTimer > 0f);

        // Damage flash overlay
        if (damageFlash > 0) {
            paint.setStyle(Paint.Style.FILL);
            // Alpha scales with the remaining flash. A flash of 1.0 gives 110 of 255.
            paint.setColor(Color.argb((int)(damageFlash * 110), 239, 68, 68));
            canvas.drawRect(0, 0, vw, vh, paint);
        }

        // The HUD is drawn after restore so it is neither shaken nor tinted by the world layer.
        canvas.restore();

        // Draw Tunnel HUD UI overlays
        drawOperiusHud(canvas, vw, vh, uiScale);
    }

}
