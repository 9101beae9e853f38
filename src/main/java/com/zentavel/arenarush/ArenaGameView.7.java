package com.zentavel.arenarush;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Choreographer;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * All drawing helpers share the paint, bmpPaint and textPaint fields, and each one sets style,
 * colour and size before it draws.
 */
public class ArenaGameView extends View implements Choreographer.FrameCallback {

    private Bitmap bmpBolt;
    private Bitmap bmpCoinMed;
    private Bitmap bmpShield;
    private int walletCoins;
    private boolean tunnelRivalMode = false;
    private boolean arkanoidTwoPlayer = false;
    private float totalTime = 0f;
    private final Random rng = new Random();
    private int selectedShip = 0;
    private final int[] shipColors = {Color.rgb(14, 165, 233), Color.rgb(217, 70, 239), Color.rgb(245, 158, 11),
            Color.rgb(239, 68, 68), Color.rgb(16, 185, 129), Color.rgb(139, 92, 246)};
    /**
     * Slots correspond by index to shipColors. A null slot draws no sprite.
     */
    private final Bitmap[] bmpShipsInGame = new Bitmap[6];
    private int playerShields = 4;
    private int playerMaxShields = 4;
    private float empCharge = 0f;
    private int leftBtnPointerId = -1;
    private int rightBtnPointerId = -1;
    private int sectorNumber = 1;
    private float sectorProgress = 0f;
    private int runScore = 0;
    private final List<RivalShip> rivals = new ArrayList<>();
    private final TunnelBoss boss = new TunnelBoss();
    private String bannerText = "";
    private float bannerTimer = 0f;
    private int bannerColor = -1;
    private float p1PaddleX = 0.5f;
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
    private float controlDeckTopY = 1800f;
    private final RectF btnSteerLeft = new RectF();
    private final RectF btnSteerRight = new RectF();
    private final RectF btnEmpBlast = new RectF();
    private final RectF btnPauseRun = new RectF();
    private final RectF btnExitRun = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bmpPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // --- Tunnel rival and duel structures ---
    private static class RivalShip {
        int color;
        float lane;
        String name;
        int score;
        float speedFactor;
        float stunTimer;
        float zOffset;
    }

    private static class DuelBrick {
        float x, y, w, h;
        int hp, maxHp, color, type;
        float hitFlash;
    }

    private static class DuelBall {
        float x, y, vx, vy;
        int color, lastHitter;
        boolean hyperSmash;
    }

    private static class DuelLaser {
        float x, y, vy;
        int color, owner;
    }

    private static class DuelCapsule {
        float x, y, vy;
        int kind, targetPlayer;
        int color;
        String letter;
    }

    private void drawMotherInvaderBoss(Canvas canvas, float cx, float cy, float scale) {
        float[] ring1 = new float[2];
        float[] ring2 = new float[2];
        // Rounding snaps the shield ring to whole segment steps, so plates jump from slot to slot
        // instead of sliding.
        int rotStep = Math.round(boss.rotOffset);

        for (int i = 0; i < 12; i++) {
            // Java's % keeps the sign of the dividend, so a negative i - rotStep would give a
            // negative index; adding 12 and taking % again keeps the slot in 0..11. Example: i =
            // 0, rotStep = 3 gives -3, then 9.
            int slot = ((i - rotStep) % 12 + 12) % 12;
            if (boss.shieldHp[slot] <= 0) continue;
            // Each plate covers 0.42 of a segment on either side of its vertex, 0.84 in total,
            // leaving a 0.16 gap between neighbouring plates.
            float perimeterSpan = 0.42f;
            computeTunnelVertex(i - perimeterSpan, boss.z, cx, cy, scale, ring1);
            computeTunnelVertex(i + perimeterSpan, boss.z, cx, cy, scale, ring2);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(11f);
            paint.setColor(boss.hitFlash > 0 ? Color.WHITE : Color.rgb(168, 85, 247));
            canvas.drawLine(ring1[0], ring1[1], ring2[0], ring2[1], paint);
        }

        // The body radius shrinks in inverse proportion to depth: 165 at z = 580 and 82.5 at z =
        // 1160.
        float bodyR = 580f / boss.z * 165f;
        // The sway is up to ±90 horizontally and ±60 vertically, and the z term shifts its phase
        // as the boss changes depth.
        float bx = cx + (float) Math.sin(totalTime * 1.1f + boss.z * 0.0012f) * 90f;
        float by = cy + (float) Math.cos(totalTime * 0.85f + boss.z * 0.001f) * 60f;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(boss.hitFlash > 0 ? Color.WHITE : Color.rgb(239, 68, 68));
        canvas.drawCircle(bx, by, bodyR * 0.55f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6f);
        paint.setColor(Color.rgb(250, 204, 21));
        canvas.drawCircle(bx, by, bodyR * 0.78f, paint);
    }

    private void drawRenderedStarfighter(Canvas canvas, int shipIdx, float x, float y, float angle, float scaleMult, boolean isThrusting) {
        canvas.save();
        canvas.translate(x, y);
        // Flames are drawn at local +y, so the nose faces local -y. The extra 90° turns that nose
        // onto +x, which makes angle 0 point right.
        canvas.rotate(angle + 90f);
        canvas.scale(scaleMult, scaleMult);

        // Out-of-range indices and unloaded bitmaps both skip the sprite, so only the flames are
        // drawn.
        Bitmap chosen = (shipIdx >= 0 && shipIdx < 6) ? bmpShipsInGame[shipIdx] : null;
        if (chosen != null) {
            bmpPaint.setAlpha(255);
            // The bitmap is centred on the origin so that rotation and scale pivot on the ship's
            // middle.
            float w = chosen.getWidth() * 0.5f;
            float h = chosen.getHeight() * 0.5f;
            canvas.drawBitmap(chosen, -w, -h, bmpPaint);
        }

        if (isThrusting) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(250, 204, 21));
            // A fresh random flicker each frame puts the flame centres between 68.8 and 78.4 below
            // the origin.
            float flicker = 42f + (rng.nextFloat() * 24f);
            canvas.drawCircle(-22f, flicker * 0.4f + 52f, 12f, paint);
            canvas.drawCircle(22f, flicker * 0.4f + 52f, 12f, paint);
        }

        // This restore pairs with the save above so the translate, rotate and scale do not leak
        // into later drawing.
        canvas.restore();
    }

    private void drawOperiusHud(Canvas canvas, int width, int height, float scale) {
        float topY = 38f * scale;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(15, 23, 42));
        canvas.drawRect(0f, 0f, width, 6f * scale, paint);
        paint.setColor(boss.active ? Color.rgb(239, 68, 68) : Color.rgb(14, 165, 233));
        // Dividing by a float floor of 1 avoids a zero max and forces float division. The result
        // is clamped to 0..1. Examples: hp 30 of 120 fills a quarter of the width, and 50% sector
        // progress fills half.
        float fillWidth = width * Math.max(0f, Math.min(1.0f, boss.active ? (boss.hp / Math.max(1f, boss.maxHp)) : (sectorProgress / 100f)));
        canvas.drawRect(0f, 0f, fillWidth, 6f * scale, paint);
        float hearthStartX = 14f * scale;
        for (int h = 0; h < playerMaxShields; h++) {
            float hx = hearthStartX + h * 24f * scale;
            if (bmpShield != null) {
                // Shields still held are drawn opaque and lost ones faint. All icons are skipped
                // if the shield bitmap is missing.
                bmpPaint.setAlpha(h < playerShields ? 255 : 55);
                canvas.drawBitmap(bmpShield, null, new RectF(hx, topY, hx + 22f * scale, topY + 22f * scale), bmpPaint);
            }
        }
        // bmpPaint is shared, and the loop can leave its alpha at 55.
        bmpPaint.setAlpha(255);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(13f * scale);
        textPaint.setColor(Color.WHITE);
        // Sectors past 30 are marked with an infinity sign.
        String sector = "SECTOR " + sectorNumber + (sectorNumber > 30 ? " \u221e" : "");
        String hud = boss.active ? (sector + " [BOSS]") : (sector + " \u00b7 " + Math.round(sectorProgress) + "%");
        // The baseline sits at twice topY, which is 76 × scale.
        canvas.drawText(hud, hearthStartX, topY + topY, textPaint);
        float btnTop = topY + 48f * scale;
        float btnBot = topY + 82f * scale;
        // These rects are reassigned on every draw, so they hold the layout of the last frame
        // drawn and stay empty until the first one.
        btnPauseRun.set(hearthStartX, btnTop, hearthStartX + 42f * scale, btnBot);
        btnExitRun.set(hearthStartX + 50f * scale, btnTop, hearthStartX + 92f * scale, btnBot);
        drawHudPauseAndExit(canvas, btnPauseRun, btnExitRun, scale);
        float rightX = width - hearthStartX;
        if (bmpCoinMed != null) {
            bmpPaint.setAlpha(255);
            canvas.drawBitmap(bmpCoinMed, null, new RectF(rightX - 28f * scale, topY, rightX, topY + 28f * scale), bmpPaint);
        }
        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setTextSize(17f * scale);
        textPaint.setColor(Color.rgb(250, 204, 21));
        canvas.drawText(walletCoins + " AGS", rightX - 34f * scale, topY + 20f * scale, textPaint);
        textPaint.setTextSize(15f * scale);
        textPaint.setColor(Color.WHITE);
        canvas.drawText("SCORE " + runScore, rightX, topY + 46f * scale, textPaint);
        if (tunnelRivalMode) {
            int liveRank = 1;
            for (RivalShip r : rivals) {
                // A rival more than 20 ahead in zOffset pushes the player down one place. With two
                // such rivals the display reads #3 / 4.
                if (r.zOffset > 20f) liveRank++;
            }
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(15f * scale);
            textPaint.setColor(liveRank == 1 ? Color.rgb(16, 185, 129) : Color.rgb(250, 204, 21));
            canvas.drawText("RACE POS: #" + liveRank + " / 4", width * 0.5f, topY + 72f * scale, textPaint);
        }
        if (bannerTimer > 0f) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(17f * scale);
            textPaint.setColor(bannerColor);
            canvas.drawText(bannerText, width * 0.5f, topY + 106f * scale, textPaint);
        }

        // Bottom control deck: steer buttons, orbit pad and EMP button
        float deckBot = height - 32f * scale;
        float deckTop = deckBot - 74f * scale;
        // The deck's top edge, minus a 10 × scale margin, is stored here. It holds 1800 until the
        // HUD has been drawn once.
        controlDeckTopY = deckTop - 10f * scale;
        btnSteerLeft.set(hearthStartX, deckTop, hearthStartX + 68f * scale, deckBot);
        drawFlightButton(canvas, btnSteerLeft, "\u25C0", leftBtnPointerId != -1, Color.rgb(56, 189, 248), scale);
        btnSteerRight.set(hearthStartX + 78f * scale, deckTop, hearthStartX + 146f * scale, deckBot);
        drawFlightButton(canvas, btnSteerRight, "\u25B6", rightBtnPointerId != -1, Color.rgb(56, 189, 248), scale);
        // The pad fills the space between the right steer button plus a 10 × scale gap and the EMP
        // button, which is 76 wide plus a 10 gap.
        RectF orbitPad = new RectF(hearthStartX + 156f * scale, deckTop, rightX - 86f * scale, deckBot);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(170, 15, 23, 42));
        // The corner radius reuses hearthStartX, which is 14 × scale.
        canvas.drawRoundRect(orbitPad, hearthStartX, hearthStartX, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f * scale);
        paint.setColor(Color.argb(120, 56, 189, 248));
        canvas.drawRoundRect(orbitPad, hearthStartX, hearthStartX, paint);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(11f * scale);
        textPaint.setColor(Color.rgb(148, 163, 184));
        float pad = 4f * scale;
        canvas.drawText("ORBIT 360\u00b0", orbitPad.centerX(), orbitPad.centerY() + pad, textPaint);
        // The EMP button extends 4 × scale beyond the deck at both top and bottom.
        btnEmpBlast.set(rightX - 76f * scale, deckTop - pad, rightX, deckBot + pad);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(empCharge >= 100f ? Color.rgb(245, 158, 11) : Color.rgb(15, 23, 42));
        float empRadius = 16f * scale;
        canvas.drawRoundRect(btnEmpBlast, empRadius, empRadius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.5f * scale);
        paint.setColor(Color.rgb(250, 204, 21));
        canvas.drawRoundRect(btnEmpBlast, empRadius, empRadius, paint);
        // The bolt icon needs both a full charge and a loaded bitmap. Otherwise the percentage
        // text is shown, even at 100%.
        if (bmpBolt != null && empCharge >= 100f) {
            bmpPaint.setAlpha(255);
            float boltHalf = 18f * scale;
            canvas.drawBitmap(bmpBolt, null, new RectF(btnEmpBlast.centerX() - boltHalf, btnEmpBlast.centerY() - boltHalf,
                    btnEmpBlast.centerX() + boltHalf, btnEmpBlast.centerY() + boltHalf), bmpPaint);
        } else {
            // The text size equals hearthStartX, which is 14 × scale.
            textPaint.setTextSize(hearthStartX);
            textPaint.setColor(Color.WHITE);
            canvas.drawText(Math.round(empCharge) + "%", btnEmpBlast.centerX(), btnEmpBlast.centerY() + 5f * scale, textPaint);
        }
    }

    private void drawFlightButton(Canvas canvas, RectF rect, String label, boolean pressed, int accent, float scale) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(pressed ? accent : Color.argb(200, 15, 23, 42));
        float radius = 14f * scale;
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f * scale);
        paint.setColor(accent);
        canvas.drawRoundRect(rect, radius, radius, paint);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(22f * scale);
        textPaint.setColor(pressed ? Color.BLACK : Color.WHITE);
        canvas.drawText(label, rect.centerX(), rect.centerY() + 8f * scale, textPaint);
    }

    /**
     * Every duel object stores x and y as fractions 0..1 of the playfield, which are mapped here
     * into the inset field rectangle.
     */
    private void drawArkanoidDuelScreen(Canvas canvas, int width, int height, float scale) {
        float topY = 44f * scale;
        float fieldL = width * 0.04f;
        float fieldR = width * 0.96f;
        float fieldTop = topY + 30f * scale;
        float fieldBot = height - 46f * scale;
        float fieldW = fieldR - fieldL;
        float fieldH = fieldBot - fieldTop;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f);
        paint.setColor(0x280EA5E9);
        // Both grid loops start at 1 so the border lines are left to the frame rect drawn below.
        for (int gx = 1; gx < 8; gx++) {
            float xPos = fieldL + (gx * fieldW / 8f);
            canvas.drawLine(xPos, fieldTop, xPos, fieldBot, paint);
        }
        for (int gy = 1; gy < 12; gy++) {
            float yPos = fieldTop + (gy * fieldH / 12f);
            canvas.drawLine(fieldL, yPos, fieldR, yPos, paint);
        }

        paint.setStrokeWidth(3f * scale);
        paint.setColor(Color.rgb(14, 165, 233));
        canvas.drawRect(fieldL, fieldTop, fieldR, fieldBot, paint);

        paint.setStyle(Paint.Style.FILL);
        // The rival's cores run along the top and the player's along the bottom, matching the
        // paddle rows at 12% and 88% of the field height.
        for (int i = 0; i < p2Cores; i++) {
            paint.setColor(Color.rgb(217, 70, 239));
            float barWidth = fieldW / 6.5f;
            float xPos = fieldL + 10f * scale + i * (barWidth + 8f * scale);
            canvas.drawRoundRect(new RectF(xPos, fieldTop + 8f * scale, xPos + barWidth, fieldTop + 16f * scale), 4f * scale, 4f * scale, paint);
        }
        for (int i = 0; i < p1Cores; i++) {
            paint.setColor(Color.rgb(16, 185, 129));
            float barWidth = fieldW / 6.5f;
            float xPos = fieldL + 10f * scale + i * (barWidth + 8f * scale);
            canvas.drawRoundRect(new RectF(xPos, fieldBot - 16f * scale, xPos + barWidth, fieldBot - 8f * scale), 4f * scale, 4f * scale, paint);
        }

        for (DuelBrick b : dBricks) {
            float sx = fieldL + b.x * fieldW;
            float sy = fieldTop + b.y * fieldH;
            RectF brect = new RectF(sx, sy, fieldL + (b.x + b.w) * fieldW, fieldTop + (b.y + b.h) * fieldH);
            paint.setStyle(Paint.Style.FILL);
            // The fill is the brick colour at alpha 165 with a fully opaque outline. Both turn
            // white while hitFlash is positive.
            paint.setColor(b.hitFlash > 0 ? Color.WHITE : Color.argb(165, Color.red(b.color), Color.green(b.color), Color.blue(b.color)));
            canvas.drawRoundRect(brect, 5f * scale, 5f * scale, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f * scale);
            paint.setColor(b.hitFlash > 0 ? Color.WHITE : b.color);
            canvas.drawRoundRect(brect, 5f * scale, 5f * scale, paint);
        }

        for (DuelCapsule c : dCapsules) {
            float cx = fieldL + c.x * fieldW;
            float cy = fieldTop + c.y * fieldH;
            RectF crect = new RectF(cx - 18f * scale, cy - 11f * scale, cx + 18f * scale, cy + 11f * scale);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(c.color);
            canvas.drawRoundRect(crect, 10f * scale, 10f * scale, paint);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(13f * scale);
            textPaint.setColor(Color.BLACK);
            canvas.drawText(c.letter, cx, cy + 4.5f * scale, textPaint);
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3.5f * scale);
        for (DuelLaser l : dLasers) {
            paint.setColor(l.color);
            float lx = fieldL + l.x * fieldW;
            float ly = fieldTop + l.y * fieldH;
            canvas.drawLine(lx, ly - 10f * scale, lx, ly + 10f * scale, paint);
        }

        // The paddle width is a fraction of the field width, and drawVausShip takes half of it.
        float aiWidth = p2PaddleW * fieldW;
        float aiX = fieldL + p2PaddleX * fieldW;
        float aiY = fieldTop + 0.12f * fieldH;
        drawVausShip(canvas, aiX, aiY, aiWidth * 0.5f, Color.rgb(217, 70, 239), p2LaserTimer > 0f, true, scale);

        float playerWidth = p1PaddleW * fieldW;
        float playerX = fieldL + p1PaddleX * fieldW;
        float playerY = fieldTop + 0.88f * fieldH;
        // selectedShip indexes shipColors directly, so it must stay within 0..5.
        drawVausShip(canvas, playerX, playerY, playerWidth * 0.5f, shipColors[selectedShip], p1LaserTimer > 0f, false, scale);

        paint.setStyle(Paint.Style.FILL);
        for (DuelBall b : dBalls) {
            float bx = fieldL + b.x * fieldW;
            float by = fieldTop + b.y * fieldH;
            paint.setColor(b.color);
            // Hyper-smash balls are drawn at radius 11 instead of 8.5.
            canvas.drawCircle(bx, by, b.hyperSmash ? 11f * scale : 8.5f * scale, paint);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(bx, by, 4f * scale, paint);
        }

        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(13f * scale);
        textPaint.setColor(Color.rgb(217, 70, 239));
        // The same p2Cores counter is shown in both modes; only the label changes.
        String rival = arkanoidTwoPlayer ? "P2 CORES: " : "AI CORES: ";
        canvas.drawText(rival + p2Cores, fieldL, topY + 12f * scale, textPaint);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setColor(Color.rgb(16, 185, 129));
        canvas.drawText("YOUR CORES: " + p1Cores + " \u00b7 " + walletCoins + " AGS", fieldR, fieldBot + 20f * scale, textPaint);

        float btnSize = 38f * scale;
        float btnTop = topY - 8f * scale;
        float btnBot = btnTop + 28f * scale;
        // Exit is anchored to the field's right edge, with pause to its left after an 8 × scale
        // gap. Each button is 38 wide and 28 tall.
        btnExitRun.set(fieldR - btnSize, btnTop, fieldR, btnBot);
        btnPauseRun.set(btnExitRun.left - 8f * scale - btnSize, btnTop, btnExitRun.left - 8f * scale, btnBot);
        drawHudPauseAndExit(canvas, btnPauseRun, btnExitRun, scale);

        if (bannerTimer > 0f) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(17f * scale);
            textPaint.setColor(bannerColor);
            // In the duel the banner sits at 34% of the height rather than under the tunnel HUD.
            canvas.drawText(bannerText, width * 0.5f, height * 0.34f, textPaint);
        }
    }
}
