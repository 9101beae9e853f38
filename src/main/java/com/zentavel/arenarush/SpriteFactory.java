/*
 * Draws each sprite procedurally into a fresh square ARGB_8888 bitmap whose side is the requested
 * size, with nearly every coordinate given as a fraction of that size so the art scales with it.
 * Each static method builds its own Bitmap, Canvas and anti-aliased Paint, shares no state with
 * the others, and hands the finished bitmap back to the caller. Inside a method the one Paint is
 * reused for every layer, so shader, style and color are set or cleared before each draw. Later
 * layers paint over earlier ones. The starfighter and enemy methods pick colors and outline from
 * an index.
 */
package com.zentavel.arenarush;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Draws the game's sprites (powerups, enemies, the player starfighter, UI icons) procedurally onto bitmaps.
 */
public class SpriteFactory {

    /**
     * Layers go back to front: glow, body, inner ring, rim stroke, star, highlight. The size must
     * be positive, since Bitmap.createBitmap rejects zero or negative dimensions.
     */
    public static Bitmap createCoinBitmap(int size) {
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        float cx = size * 0.5f;
        float cy = size * 0.5f;
        // With size 100, r is 44 and the glow circle of r*1.1 = 48.4 just fits inside the 50-pixel
        // half-width.
        float r = size * 0.44f;

        // Outer glow
        paint.setShader(new RadialGradient(cx, cy, r * 1.12f,
                new int[]{Color.rgb(255, 230, 80), Color.rgb(245, 158, 11), Color.TRANSPARENT},
                new float[]{0.6f, 0.88f, 1f}, Shader.TileMode.CLAMP));
        // The gradient radius (r*1.12 = 49.3 at size 100) is slightly larger than the circle
        // drawn. Yellow holds to 29.6 px, orange peaks at 43.4 px, and the circle edge at 48.4 px
        // is already close to transparent.
        c.drawCircle(cx, cy, r * 1.1f, paint);

        // Coin body
        paint.setShader(new LinearGradient(0, 0, size, size,
                new int[]{Color.rgb(254, 240, 138), Color.rgb(234, 179, 8), Color.rgb(180, 83, 9),
                        Color.rgb(250, 204, 21)},
                null, Shader.TileMode.CLAMP));
        // With null positions the four body colors are spread evenly along the top-left to
        // bottom-right diagonal.
        c.drawCircle(cx, cy, r, paint);

        // Inner ring
        paint.setShader(new LinearGradient(0, size, size, 0,
                new int[]{Color.rgb(217, 119, 6), Color.rgb(251, 191, 36)},
                null, Shader.TileMode.CLAMP));
        // This gradient runs bottom-left to top-right, crossing the body's diagonal, so the inner
        // disc shades differently from the body around it.
        c.drawCircle(cx, cy, r * 0.76f, paint);

        // Rim highlight
        paint.setShader(null);
        // The shader is cleared first because a set shader would override the plain rim color.
        // Style goes back to FILL right after, so the star and highlight are filled.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size * 0.04f);
        paint.setColor(Color.rgb(254, 249, 195));
        c.drawCircle(cx, cy, r * 0.76f, paint);
        paint.setStyle(Paint.Style.FILL);

        // Star emblem
        paint.setColor(Color.rgb(254, 249, 195));
        Path star = new Path();
        // The star has eight vertices that alternate between the outer and inner radius, stepping
        // by pi/4. It starts at -pi/2, so i=0 is the top tip (cx, cy - outer), i=1 is an inner
        // notch at -pi/4, and the four tips end up pointing up, right, down and left.
        int points = 4;
        float outer = r * 0.44f;
        float inner = r * 0.20f;
        for (int i = 0; i < points * 2; i++) {
            double angle = (Math.PI * i) / points - Math.PI / 2;
            float rad = (i % 2 == 0) ? outer : inner;
            float x = (float) Math.cos(angle) * rad + cx;
            float y = (float) Math.sin(angle) * rad + cy;
            if (i == 0) {
                star.moveTo(x, y);
            } else {
                star.lineTo(x, y);
            }
        }
        star.close();
        c.drawPath(star, paint);

        // Specular highlight
        paint.setColor(Color.argb(150, 255, 255, 255));
        // A half-transparent white oval in the coin's upper-left, from cx-0.65r to cx+0.15r across
        // and cy-0.75r to cy-0.3r down.
        c.drawOval(new RectF(cx - r * 0.65f, cy - r * 0.75f, cx + r * 0.15f, cy - r * 0.3f), paint);

        return bmp;
    }

    /**
     * A six-vertex shield with points at top and bottom, filled with a vertical gradient and then
     * outlined. Half the 0.06s stroke falls outside the path, and the extreme vertices at 0.08s
     * and 0.92s leave room for it.
     */
    public static Bitmap createShieldBitmap(int size) {
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        float s = size;
        float cx = s * 0.5f;

        Path shield = new Path();
        shield.moveTo(cx, s * 0.08f);
        shield.lineTo(s * 0.88f, s * 0.24f);
        shield.lineTo(s * 0.80f, s * 0.64f);
        shield.lineTo(cx, s * 0.92f);
        shield.lineTo(s * 0.20f, s * 0.64f);
        shield.lineTo(s * 0.12f, s * 0.24f);
        shield.close();

        paint.setShader(new LinearGradient(0, 0, 0, s,
                Color.rgb(56, 189, 248), Color.rgb(16, 185, 129), Shader.TileMode.CLAMP));
        c.drawPath(shield, paint);

        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(s * 0.06f);
        paint.setColor(Color.rgb(224, 242, 254));
        c.drawPath(shield, paint);

        return bmp;
    }

    /**
     * A six-vertex zigzag running from the top-right at (0.58s, 0.06s) to the bottom tip at
     * (0.36s, 0.94s), filled with a vertical gradient and outlined in white.
     */
    public static Bitmap createBoltBitmap(int size) {
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        float s = size;
        Path bolt = new Path();
        bolt.moveTo(s * 0.58f, s * 0.06f);
        bolt.lineTo(s * 0.20f, s * 0.54f);
        bolt.lineTo(s * 0.48f, s * 0.54f);
        bolt.lineTo(s * 0.36f, s * 0.94f);
        bolt.lineTo(s * 0.82f, s * 0.42f);
        bolt.lineTo(s * 0.52f, s * 0.42f);
        bolt.close();

        paint.setShader(new LinearGradient(0, 0, 0, s,
                Color.rgb(254, 240, 138), Color.rgb(249, 115, 22), Shader.TileMode.CLAMP));
        c.drawPath(bolt, paint);

        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(s * 0.04f);
        paint.setColor(Color.WHITE);
        c.drawPath(bolt, paint);

        return bmp;
    }

    public static Bitmap createTrophyBitmap(int size) {
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        float s = size;
        // One diagonal shader is set once and shared by cup, stem and base, so the three read as a
        // single shaded piece.
        paint.setShader(new LinearGradient(0, 0, s, s,
                Color.rgb(254, 240, 138), Color.rgb(217, 119, 6), Shader.TileMode.CLAMP));

        RectF cup = new RectF(s * 0.24f, s * 0.14f, s * 0.76f, s * 0.56f);
        c.drawRoundRect(cup, s * 0.12f, s * 0.12f, paint);
        // The stem spans 0.54s–0.78s, overlapping the cup bottom (0.56s) and the base top (0.76s),
        // so no gap shows between the parts.
        c.drawRect(s * 0.44f, s * 0.54f, s * 0.56f, s * 0.78f, paint);
        RectF base = new RectF(s * 0.28f, s * 0.76f, s * 0.72f, s * 0.88f);
        c.drawRoundRect(base, s * 0.05f, s * 0.05f, paint);

        return bmp;
    }

    /**
     * Layers are engine glows, side cans, optional wing pods, hull fill and outline, then cockpit,
     * so the hull covers the inner parts of the cans and glows. The index must be non-negative,
     * because the remainder used for the palette row would otherwise be negative.
     */
    public static Bitmap createStarfighterBitmap(int index, int size) {
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float s = size;
        float cx = s * 0.5f;

        // Per row, [0] starts the hull gradient and ends the canopy gradient, [1] ends the hull
        // gradient, and [2] colors the engine glow rim and the hull outline.
        int[][] palette = {
                {Color.rgb(14, 165, 233), Color.rgb(2, 132, 199), Color.rgb(56, 189, 248)},
                {Color.rgb(217, 70, 239), Color.rgb(147, 51, 234), Color.rgb(244, 114, 182)},
                {Color.rgb(245, 158, 11), Color.rgb(180, 83, 9), Color.rgb(253, 224, 71)},
                {Color.rgb(239, 68, 68), Color.rgb(153, 27, 27), Color.rgb(251, 146, 60)},
                {Color.rgb(16, 185, 129), Color.rgb(4, 120, 87), Color.rgb(110, 231, 183)},
                {Color.rgb(139, 92, 246), Color.rgb(67, 56, 202), Color.rgb(56, 189, 248)}
        };
        // The palette wraps but the hull switch and the wing-pod test use the raw index. Index 7,
        // for example, takes row 1's colors with the default hull and wing pods.
        int[] p = palette[index % palette.length];

        // Engine glow
        paint.setShader(new RadialGradient(cx - s * 0.14f, s * 0.82f, s * 0.14f,
                Color.WHITE, p[2], Shader.TileMode.CLAMP));
        // Each glow is centered at cx±0.14s, 0.82s with radius 0.14s, which equals the oval's
        // half-height. CLAMP fills past that radius with p[2].
        c.drawOval(new RectF(cx - s * 0.22f, s * 0.66f, cx - s * 0.06f, s * 0.94f), paint);
        paint.setShader(new RadialGradient(cx + s * 0.14f, s * 0.82f, s * 0.14f,
                Color.WHITE, p[2], Shader.TileMode.CLAMP));
        c.drawOval(new RectF(cx + s * 0.06f, s * 0.66f, cx + s * 0.22f, s * 0.94f), paint);
        paint.setShader(null);

        // Thruster cans
        paint.setColor(Color.rgb(203, 213, 225));
        // The corner radius is a fixed 6 pixels and is not scaled with size.
        c.drawRoundRect(new RectF(cx - s * 0.36f, s * 0.22f, cx - s * 0.30f, s * 0.56f), 6, 6, paint);
        c.drawRoundRect(new RectF(cx + s * 0.30f, s * 0.22f, cx + s * 0.36f, s * 0.56f), 6, 6, paint);

        // Wing pods for higher tiers
        if (index >= 2) {
            c.drawRoundRect(new RectF(cx - s * 0.46f, s * 0.34f, cx - s * 0.41f, s * 0.62f), 6, 6, paint);
            c.drawRoundRect(new RectF(cx + s * 0.41f, s * 0.34f, cx + s * 0.46f, s * 0.62f), 6, 6, paint);
        }

        // Hull variants
        Path hull = new Path();
        // Case 0 and case 2 have six vertices and case 1 has eight. Every other index uses the
        // eight-vertex default, with the widest span at 0.06s–0.94s.
        switch (index) {
            case 0:
                hull.moveTo(cx, s * 0.10f);
                hull.lineTo(s * 0.90f, s * 0.68f);
                hull.lineTo(s * 0.62f, s * 0.74f);
                hull.lineTo(cx, s * 0.64f);
                hull.lineTo(s * 0.38f, s * 0.74f);
                hull.lineTo(s * 0.10f, s * 0.68f);
                break;
            case 1:
                hull.moveTo(cx, s * 0.08f);
                hull.lineTo(s * 0.66f, s * 0.44f);
                hull.lineTo(s * 0.92f, s * 0.28f);
                hull.lineTo(s * 0.76f, s * 0.76f);
                hull.lineTo(cx, s * 0.66f);
                hull.lineTo(s * 0.24f, s * 0.76f);
                hull.lineTo(s * 0.08f, s * 0.28f);
                hull.lineTo(s * 0.34f, s * 0.44f);
                break;
            case 2:
                hull.moveTo(cx - s * 0.12f, s * 0.12f);
                hull.lineTo(cx + s * 0.12f, s * 0.12f);
                hull.lineTo(s * 0.92f, s * 0.52f);
                hull.lineTo(s * 0.84f, s * 0.78f);
                hull.lineTo(s * 0.16f, s * 0.78f);
                hull.lineTo(s * 0.08f, s * 0.52f);
                break;
            default:
                hull.moveTo(cx, s * 0.06f);
                hull.lineTo(s * 0.94f, s * 0.54f);
                hull.lineTo(s * 0.78f, s * 0.82f);
                hull.lineTo(s * 0.58f, s * 0.68f);
                hull.lineTo(cx, s * 0.78f);
                hull.lineTo(s * 0.42f, s * 0.68f);
                hull.lineTo(s * 0.22f, s * 0.82f);
                hull.lineTo(s * 0.06f, s * 0.54f);
                break;
        }
        hull.close();

        paint.setStyle(Paint.Style.FILL);
        // The hull gradient runs diagonally from (0, 0.10s) to (s, 0.80s), from p[0] to p[1].
        paint.setShader(new LinearGradient(0, s * 0.10f, s, s * 0.80f,
                p[0], p[1], Shader.TileMode.CLAMP));
        c.drawPath(hull, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(s * 0.032f);
        paint.setColor(p[2]);
        c.drawPath(hull, paint);

        // Cockpit
        Path cockpit = new Path();
        // The cockpit nose at 0.05s sits above every hull tip (0.06s–0.12s), so it always stands
        // out at the front.
        cockpit.moveTo(cx, s * 0.05f);
        cockpit.lineTo(cx + s * 0.17f, s * 0.52f);
        cockpit.lineTo(cx + s * 0.12f, s * 0.78f);
        cockpit.lineTo(cx - s * 0.12f, s * 0.78f);
        cockpit.lineTo(cx - s * 0.17f, s * 0.52f);
        cockpit.close();
        paint.setStyle(Paint.Style.FILL);
        // Dark-light-dark across the cockpit width gives it a rounded look.
        paint.setShader(new LinearGradient(cx - s * 0.17f, 0, cx + s * 0.17f, 0,
                new int[]{Color.rgb(30, 41, 59), Color.rgb(100, 116, 139), Color.rgb(30, 41, 59)},
                null, Shader.TileMode.CLAMP));
        c.drawPath(cockpit, paint);
        paint.setShader(new LinearGradient(cx, s * 0.22f, cx, s * 0.52f,
                Color.rgb(224, 242, 254), p[0], Shader.TileMode.CLAMP));
        // The canopy oval fades from pale at 0.22s to the palette's main color at 0.52s.
        c.drawOval(new RectF(cx - s * 0.08f, s * 0.24f, cx + s * 0.08f, s * 0.54f), paint);
        paint.setShader(null);
        paint.setColor(Color.WHITE);
        // A small white glint set left of center on the canopy.
        c.drawOval(new RectF(cx - s * 0.035f, s * 0.27f, cx + s * 0.015f, s * 0.38f), paint);

        return bmp;
    }

    public static Bitmap createGearBitmap(int size) {
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        float s = size;
        float cx = s * 0.5f;
        float cy = s * 0.5f;

        // The teeth use this flat color because no shader has been set yet.
        paint.setColor(Color.rgb(148, 163, 184));
        for (int i = 0; i < 8; i++) {
            // Each tooth is the same rectangle rotated by 45°·i about the center. Restoring after
            // each draw makes the next rotation start again from the unrotated canvas rather than
            // pile up.
            c.save();
            c.rotate(45f * i, cx, cy);
            // A tooth reaches from 0.22s to 0.44s from center. The body circle of radius 0.31s
            // drawn next covers each tooth's inner part.
            c.drawRoundRect(new RectF(cx - s * 0.10f, s * 0.06f, cx + s * 0.10f, s * 0.28f), 4, 4, paint);
            c.restore();
        }

        paint.setShader(new LinearGradient(0, 0, s, s,
                Color.rgb(226, 232, 240), Color.rgb(100, 116, 139), Shader.TileMode.CLAMP));
        c.drawCircle(cx, cy, s * 0.31f, paint);
        paint.setShader(null);
        paint.setColor(Color.rgb(15, 23, 42));
        // Dark hub with radius 0.14s.
        c.drawCircle(cx, cy, s * 0.14f, paint);

        return bmp;
    }

    public static Bitmap createProfileBitmap(int size, boolean synced) {
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float s = size;
        float cx = s * 0.5f;

        // Synced swaps the blue gradient for a green one; nothing else changes.
        int top = synced ? Color.rgb(16, 185, 129) : Color.rgb(56, 189, 248);
        int bottom = synced ? Color.rgb(5, 150, 105) : Color.rgb(37, 99, 235);
        paint.setShader(new LinearGradient(0, 0, s, s, top, bottom, Shader.TileMode.CLAMP));
        // cx is passed as the y center as well, which is valid because the bitmap is square.
        c.drawCircle(cx, cx, s * 0.45f, paint);
        paint.setShader(null);

        paint.setColor(Color.WHITE);
        c.drawCircle(cx, s * 0.36f, s * 0.16f, paint);
        // Starting at 180° and sweeping 180° clockwise with useCenter draws the upper half of the
        // oval. That makes a half-disc whose lowest point is its center at 0.75s, inside the 0.95s
        // circle edge.
        c.drawArc(new RectF(s * 0.22f, s * 0.54f, s * 0.78f, s * 0.96f), 180, 180, true, paint);

        return bmp;
    }

    public static Bitmap createEnemyBitmap(int index, int size) {
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float s = size;
        float cx = s * 0.5f;

        // Index 0 gives an oval with a dot, 1 gives a four-vertex dart, and any other value,
        // negative included, gives a hexagon.
        if (index == 0) {
            paint.setShader(new RadialGradient(cx, cx, s * 0.45f,
                    Color.rgb(56, 189, 248), Color.rgb(15, 23, 42), Shader.TileMode.CLAMP));
            c.drawOval(new RectF(s * 0.08f, s * 0.30f, s * 0.92f, s * 0.72f), paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(s * 0.045f);
            paint.setColor(Color.rgb(0, 240, 255));
            c.drawOval(new RectF(s * 0.08f, s * 0.30f, s * 0.92f, s * 0.72f), paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(255, 0, 128));
            // The dot's center y is cx*0.92 = 0.46s. At size 100 its top edge is at 28, just above
            // the oval's top at 30.
            c.drawCircle(cx, cx * 0.92f, s * 0.18f, paint);
        } else if (index == 1) {
            Path meteor = new Path();
            // The tip points down at (cx, 0.92s), and the rear notch at (cx, 0.38s) cuts between
            // the two back corners.
            meteor.moveTo(cx, s * 0.92f);
            meteor.lineTo(s * 0.90f, s * 0.20f);
            meteor.lineTo(cx, s * 0.38f);
            meteor.lineTo(s * 0.10f, s * 0.20f);
            meteor.close();
            paint.setShader(new LinearGradient(0, 0, s, s,
                    Color.rgb(255, 23, 68), Color.rgb(136, 19, 55), Shader.TileMode.CLAMP));
            c.drawPath(meteor, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(s * 0.04f);
            paint.setColor(Color.rgb(255, 138, 128));
            c.drawPath(meteor, paint);
        } else {
            Path crystal = new Path();
            for (int i = 0; i < 6; i++) {
                // Vertices are 60° apart starting at angle 0, so the hexagon has points at left
                // and right and flat top and bottom edges. At size 100, vertex 0 is (94, 50) and
                // vertex 1 is about (72, 88).
                double angle = Math.PI * i / 3;
                float x = (float) Math.cos(angle) * s * 0.44f + cx;
                float y = (float) Math.sin(angle) * s * 0.44f + cx;
                if (i == 0) {
                    crystal.moveTo(x, y);
                } else {
                    crystal.lineTo(x, y);
                }
            }
            crystal.close();
            paint.setShader(new RadialGradient(cx, cx, s * 0.45f,
                    Color.rgb(250, 204, 21), Color.rgb(161, 98, 7), Shader.TileMode.CLAMP));
            c.drawPath(crystal, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(s * 0.05f);
            paint.setColor(Color.WHITE);
            c.drawPath(crystal, paint);
        }

        return bmp;
    }
}
