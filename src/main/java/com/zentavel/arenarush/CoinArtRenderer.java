package com.zentavel.arenarush;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Draws the coin-pack pictures of the shop: a pile of coins that grows with the pack.
 */
public class CoinArtRenderer {

    private static final Paint PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Pack i is a pyramid of i + 1 rows (1, 3, 6 or 10 coins), fitted into a square of 1.6 times
     * size centred on (centerX, centerY): the card keeps that much room around its icon centre.
     */
    public static void drawPackArt(Canvas canvas, float centerX, float centerY, float size, int packIndex) {
        size *= 1.6f;
        int rows = Math.max(1, Math.min(4, packIndex + 1));
        // Neighbouring coins overlap by a fifth of their diameter
        float d = size / (rows * 0.8f + 0.2f);
        float step = d * 0.8f;
        float bottomY = centerY + size * 0.5f - d * 0.5f;
        for (int row = 0; row < rows; row++) {
            int coins = rows - row;
            float y = bottomY - row * step;
            float startX = centerX - (coins - 1) * step * 0.5f;
            for (int i = 0; i < coins; i++) {
                drawCoin(canvas, startX + i * step, y, d * 0.5f);
            }
        }
    }

    private static void drawCoin(Canvas canvas, float cx, float cy, float r) {
        PAINT.setStyle(Paint.Style.FILL);
        PAINT.setColor(Color.rgb(234, 179, 8));
        canvas.drawCircle(cx, cy, r, PAINT);
        PAINT.setColor(Color.rgb(251, 191, 36));
        canvas.drawCircle(cx, cy, r * 0.76f, PAINT);
        PAINT.setStyle(Paint.Style.STROKE);
        PAINT.setStrokeWidth(Math.max(1f, r * 0.12f));
        PAINT.setColor(Color.rgb(180, 83, 9));
        canvas.drawCircle(cx, cy, r, PAINT);
        PAINT.setStyle(Paint.Style.FILL);
        PAINT.setColor(Color.rgb(254, 240, 138));
        canvas.drawCircle(cx - r * 0.3f, cy - r * 0.3f, r * 0.2f, PAINT);
    }
}
