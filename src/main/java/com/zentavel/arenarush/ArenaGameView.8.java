package com.zentavel.arenarush;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Choreographer;
import android.view.View;

public class ArenaGameView extends View implements Choreographer.FrameCallback {

    /**
     * Shared by every draw method and never reset between them, so each step sets style, colour
     * and stroke width itself before drawing.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SoundEngine sound;

    private int walletCoins;

    private int runScore = 0;

    /**
     * These rects are refilled each time drawPauseOverlay runs, so they hold the last drawn layout
     * and stay empty until the overlay is first drawn.
     */
    private final RectF btnPauseResume = new RectF();
    private final RectF btnPauseRestart = new RectF();
    private final RectF btnPauseAudio = new RectF();
    private final RectF btnPauseExit = new RectF();

    private void drawHudPauseAndExit(Canvas canvas, RectF pauseRect, RectF exitRect, float scale) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(215, 30, 41, 59));
        float cr = 8f * scale;
        canvas.drawRoundRect(pauseRect, cr, cr, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f * scale);
        paint.setColor(Color.rgb(56, 189, 248));
        canvas.drawRoundRect(pauseRect, cr, cr, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        float lw = 3.5f * scale;
        float gap = 3.5f * scale;
        // Each bar spans 44% of the button height; a 40px button gives hm = 8.8 and bars 17.6px
        // tall.
        float hm = pauseRect.height() * 0.44f * 0.5f;
        // The two bars sit gap away from the centre on either side, so the glyph is 2 * (gap + lw)
        // = 14 * scale wide.
        canvas.drawRoundRect(new RectF(pauseRect.centerX() - gap - lw, pauseRect.centerY() - hm, pauseRect.centerX() - gap, pauseRect.centerY() + hm), 1.5f * scale, 1.5f * scale, paint);
        canvas.drawRoundRect(new RectF(pauseRect.centerX() + gap, pauseRect.centerY() - hm, pauseRect.centerX() + gap + lw, pauseRect.centerY() + hm), 1.5f * scale, 1.5f * scale, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(215, 45, 22, 32));
        canvas.drawRoundRect(exitRect, cr, cr, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f * scale);
        paint.setColor(Color.rgb(239, 68, 68));
        canvas.drawRoundRect(exitRect, cr, cr, paint);
        paint.setStrokeWidth(2.4f * scale);
        paint.setColor(Color.rgb(252, 165, 165));
        // Using the shorter side keeps the cross square inside a non-square rect.
        float rr = Math.min(exitRect.width(), exitRect.height()) * 0.22f;
        canvas.drawLine(exitRect.centerX() - rr, exitRect.centerY() - rr, exitRect.centerX() + rr, exitRect.centerY() + rr, paint);
        canvas.drawLine(exitRect.centerX() + rr, exitRect.centerY() - rr, exitRect.centerX() - rr, exitRect.centerY() + rr, paint);
    }

    private void drawPauseOverlay(Canvas canvas, int w, int h, float scale) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(210, 6, 9, 20));
        canvas.drawRect(0, 0, w, h, paint);
        // This keeps a 24 * scale margin on each side on narrow screens; w = 360 and scale = 2
        // give min(264, 680) = 264.
        float cardW = Math.min(w - 48f * scale, 340f * scale);
        float cardH = 340f * scale;
        float cx = (w - cardW) * 0.5f;
        float cy = (h - cardH) * 0.5f;
        RectF card = new RectF(cx, cy, cx + cardW, cy + cardH);
        paint.setColor(Color.argb(245, 15, 23, 42));
        float cr = 22f * scale;
        canvas.drawRoundRect(card, cr, cr, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f * scale);
        paint.setColor(Color.rgb(56, 189, 248));
        canvas.drawRoundRect(card, cr, cr, paint);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(24f * scale);
        textPaint.setColor(Color.WHITE);
        canvas.drawText("MISSION PAUSED", card.centerX(), cy + 44f * scale, textPaint);
        textPaint.setTextSize(12f * scale);
        textPaint.setColor(Color.rgb(148, 163, 184));
        canvas.drawText("Game state frozen · Score " + runScore + " · " + walletCoins + " AGS", card.centerX(), cy + 68f * scale, textPaint);
        float bw = cardW - 40f * scale;
        float bh = 48f * scale;
        float bx = cx + 20f * scale;
        // Four 48-high buttons with three 12 gaps, starting at 90, end at 318, leaving 22 * scale
        // below them inside the 340 card.
        float y = cy + 90f * scale;
        btnPauseResume.set(bx, y, bx + bw, y + bh);
        drawPrimaryGradientButton(canvas, btnPauseResume, "▶  RESUME", Color.rgb(16, 185, 129), Color.rgb(14, 165, 233), scale);
        y += bh + 12f * scale;
        btnPauseRestart.set(bx, y, bx + bw, y + bh);
        drawPrimaryGradientButton(canvas, btnPauseRestart, "↻  RESTART MISSION", Color.rgb(59, 130, 246), Color.rgb(37, 99, 235), scale);
        y += bh + 12f * scale;
        btnPauseAudio.set(bx, y, bx + bw, y + bh);
        // The label is read from the sound engine on every draw, so it follows mute changes
        // without extra state.
        drawPrimaryGradientButton(canvas, btnPauseAudio, sound.isMuted() ? "AUDIO: MUTED (TAP)" : "AUDIO: SYNTH ON", Color.rgb(71, 85, 105), Color.rgb(51, 65, 85), scale);
        y += bh + 12f * scale;
        btnPauseExit.set(bx, y, bx + bw, y + bh);
        drawPrimaryGradientButton(canvas, btnPauseExit, "✕  EXIT TO MAIN MENU", Color.rgb(220, 38, 38), Color.rgb(153, 27, 27), scale);
    }

    private void drawVausShip(Canvas canvas, float cx, float paddleY, float halfW, int neon, boolean ability, boolean laserDown, float scale) {
        // Using halfH as the corner radius rounds the hull ends fully.
        float halfH = 8f * scale;
        RectF hull = new RectF(cx - halfW, paddleY - halfH, cx + halfW, paddleY + halfH);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(15, 23, 42));
        canvas.drawRoundRect(hull, halfH, halfH, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.5f * scale);
        paint.setColor(neon);
        canvas.drawRoundRect(hull, halfH, halfH, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, paddleY, 4f * scale, paint);
        if (ability) {
            // Twin laser emitters, pointing down or up depending on laserDown
            paint.setColor(Color.rgb(239, 68, 68));
            float thickness = 2.5f * scale;
            float laserLen = 14f * scale;
            float y2 = laserDown ? (paddleY + laserLen) : (paddleY - laserLen);
            float lx0 = halfW * 0.65f;
            // min/max keeps top above bottom whether the emitters point up or down.
            canvas.drawRect(cx - lx0 - thickness, Math.min(paddleY, y2), cx - lx0 + thickness, Math.max(paddleY, y2), paint);
            canvas.drawRect(cx + lx0 - thickness, Math.min(paddleY, y2), cx + lx0 + thickness, Math.max(paddleY, y2), paint);
        }
    }

}
