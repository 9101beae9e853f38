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
import android.view.Choreographer;
import android.view.View;

public class ArenaGameView extends View implements Choreographer.FrameCallback {

    private Bitmap bmpBrandLogo;
    private Bitmap bmpCoinLarge;
    private Bitmap bmpGameLogo;
    private final Bitmap[] bmpShipsShowcase = new Bitmap[6];
    private final RectF btnOnboardSkip = new RectF();
    private final RectF btnOnboardNext = new RectF();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bmpPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float splashTimer = 0f;
    private boolean onboardingSplashMode = true;
    private int onboardingStep = 0;

    /**
     * Draws either the boot splash or the current onboarding panel. It also positions
     * btnOnboardSkip and btnOnboardNext for hit testing. s scales every fixed length.
     */
    private void drawOnboardingScreen(Canvas canvas, int W, int H, float s) {
        // Each inset takes the larger of a scaled fixed value and a share of height. For example,
        // with s = 1 and H = 2000, headerY = max(40, 96) = 96.
        float headerY = Math.max(40 * s, H * 0.048f);
        float footerY = Math.max(28 * s, H * 0.036f);
        float hPadX = 20 * s;

        // Matte full screen background
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(232, 4, 7, 18));
        canvas.drawRect(0, 0, W, H, paint);

        if (onboardingSplashMode) {
            // High-Fidelity Boot Splash View
            btnOnboardSkip.set(0, 0, 0, 0);
            btnOnboardNext.set(0, 0, 0, 0);

            float midX = W * 0.5f;
            float midY = H * 0.41f;

            // Pulsing neon glow behind the logo
            float glowRadius = 135f * s * (1.0f + 0.07f * (float) Math.sin(splashTimer * 5.0f));
            paint.setShader(new RadialGradient(
                    midX, midY, glowRadius,
                    Color.argb(115, 56, 189, 248), Color.argb(0, 37, 99, 235),
                    Shader.TileMode.CLAMP
            ));
            canvas.drawCircle(midX, midY, glowRadius, paint);
            // The Paint is shared by every draw call, so the shader must be cleared, or later
            // fills would reuse this gradient.
            paint.setShader(null);

            // High Detail Asset scaling in
            float scaleIn = Math.min(1.0f, splashTimer / 0.45f);
            float assetSize = 112f * s * (0.78f + 0.22f * scaleIn);

            if (bmpBrandLogo != null) {
                bmpPaint.setAlpha((int) (scaleIn * 255));
                RectF logoRect = new RectF(midX - assetSize * 0.5f, midY - assetSize * 0.5f, midX + assetSize * 0.5f, midY + assetSize * 0.5f);
                canvas.drawBitmap(bmpBrandLogo, null, logoRect, bmpPaint);
                // bmpPaint is shared, so alpha goes back to opaque before any other bitmap is
                // drawn with it.
                bmpPaint.setAlpha(255);
            }

            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(13f * s);
            textPaint.setColor(Color.rgb(56, 189, 248));
            canvas.drawText("VELTRA WORKS LABS", midX, midY + assetSize * 0.5f + 34f * s, textPaint);

            textPaint.setTextSize(11f * s);
            textPaint.setColor(Color.rgb(148, 163, 184));
            canvas.drawText("PRESENTS", midX, midY + assetSize * 0.5f + 56f * s, textPaint);

            textPaint.setTextSize(34f * s);
            textPaint.setColor(Color.WHITE);
            canvas.drawText("OPERIUS DX", midX, midY + assetSize * 0.5f + 98f * s, textPaint);

            // Boot Progress Bar
            float barW = Math.min(260f * s, W * 0.68f);
            float barY = H - footerY - 68f * s;
            RectF progressBase = new RectF(midX - barW * 0.5f, barY, midX + barW * 0.5f, barY + 7f * s);
            paint.setColor(Color.argb(140, 30, 41, 59));
            canvas.drawRoundRect(progressBase, 4f * s, 4f * s, paint);

            // The bar fills over 2.0 timer units, so it is half full at 1.0. The min keeps it from
            // running past the track.
            float progFill = Math.min(1.0f, splashTimer / 2.0f);
            RectF progressFill = new RectF(progressBase.left, progressBase.top, progressBase.left + barW * progFill, progressBase.bottom);
            paint.setShader(new LinearGradient(progressFill.left, progressFill.top, progressFill.right, progressFill.bottom,
                    Color.rgb(56, 189, 248), Color.rgb(37, 99, 235), Shader.TileMode.CLAMP));
            canvas.drawRoundRect(progressFill, 4f * s, 4f * s, paint);
            paint.setShader(null);

            textPaint.setTextSize(11f * s);
            textPaint.setColor(Color.rgb(148, 163, 184));
            canvas.drawText("INITIALIZING 120HZ VECTOR ENGINE...", midX, barY + 26f * s, textPaint);

            // Returning here keeps the panel layout, its buttons and step text from drawing over
            // the splash.
            return;
        }

        // ---------------------------------------------------------------------
        // Main Onboarding Panels Layout
        // ---------------------------------------------------------------------
        float topH = 44f * s;

        // Top Nav Header
        if (bmpBrandLogo != null) {
            bmpPaint.setAlpha(255);
            RectF navIconRect = new RectF(hPadX, headerY + 4f * s, hPadX + 36f * s, headerY + 40f * s);
            canvas.drawBitmap(bmpBrandLogo, null, navIconRect, bmpPaint);
        }

        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(16f * s);
        textPaint.setColor(Color.WHITE);
        canvas.drawText("VELTRA ", hPadX + 46f * s, headerY + 28f * s, textPaint);
        // The measured width includes the trailing space, so the accent word starts after a gap.
        float wNavStat = textPaint.measureText("VELTRA ");
        textPaint.setColor(Color.rgb(56, 189, 248));
        canvas.drawText("WORKS", hPadX + 46f * s + wNavStat, headerY + 28f * s, textPaint);

        // Top-Right Skip Button
        btnOnboardSkip.set(W - hPadX - 88f * s, headerY + 4f * s, W - hPadX, headerY + topH - 4f * s);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(180, 30, 41, 59));
        canvas.drawRoundRect(btnOnboardSkip, 12f * s, 12f * s, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.2f * s);
        paint.setColor(Color.rgb(71, 85, 105));
        canvas.drawRoundRect(btnOnboardSkip, 12f * s, 12f * s, paint);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12f * s);
        textPaint.setColor(Color.rgb(203, 213, 225));
        canvas.drawText("SKIP", btnOnboardSkip.centerX(), btnOnboardSkip.centerY() + 4.5f * s, textPaint);

        // Illustration Card Container
        float cardYTop = headerY + topH + 26f * s;
        // The card stops above the space kept for the next button (58*s) and the step dots (46*s).
        float cardYBot = H - footerY - 58f * s - 46f * s;
        RectF cardTutorial = new RectF(hPadX, cardYTop, W - hPadX, cardYBot);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(235, 13, 20, 40));
        canvas.drawRoundRect(cardTutorial, 24f * s, 24f * s, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f * s);
        paint.setColor(Color.rgb(37, 99, 235));
        canvas.drawRoundRect(cardTutorial, 24f * s, 24f * s, paint);

        // Draw Centered High-Fidelity Tutorial Drawables
        float cpX = cardTutorial.centerX();
        float cpY = cardTutorial.top + cardTutorial.height() * 0.31f;

        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new RadialGradient(
                cpX, cpY, 90f * s,
                Color.argb(95, 56, 189, 248), Color.argb(0, 13, 20, 40),
                Shader.TileMode.CLAMP
        ));
        canvas.drawCircle(cpX, cpY, 90f * s, paint);
        paint.setShader(null);

        // If step 0 has neither logo, the chain falls through to the coin branch. Step 1 without
        // its ship bitmap falls through the same way.
        if (onboardingStep == 0 && (bmpGameLogo != null || bmpBrandLogo != null)) {
            Bitmap activeLogo = bmpGameLogo != null ? bmpGameLogo : bmpBrandLogo;
            float szLogo = 112f * s;
            // save/restore limits the circular clip to the logo alone. Without it, the ring and
            // all text below would be clipped too.
            canvas.save();
            Path clipPathPath = new Path();
            clipPathPath.addCircle(cpX, cpY, szLogo * 0.5f, Path.Direction.CW);
            canvas.clipPath(clipPathPath);

            bmpPaint.setAlpha(255);
            RectF logoTutRect = new RectF(cpX - szLogo * 0.5f, cpY - szLogo * 0.5f, cpX + szLogo * 0.5f, cpY + szLogo * 0.5f);
            canvas.drawBitmap(activeLogo, null, logoTutRect, bmpPaint);
            canvas.restore();

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.4f * s);
            paint.setColor(Color.rgb(56, 189, 248));
            // The ring is drawn after restore so the stroke is not cut in half by the clip.
            canvas.drawCircle(cpX, cpY, szLogo * 0.5f, paint);
        } else if (onboardingStep == 1 && bmpShipsShowcase[0] != null) {
            bmpPaint.setAlpha(255);
            float szShowcase = 128f * s;
            RectF showcaseRect = new RectF(cpX - szShowcase * 0.5f, cpY - szShowcase * 0.5f, cpX + szShowcase * 0.5f, cpY + szShowcase * 0.5f);
            canvas.drawBitmap(bmpShipsShowcase[0], null, showcaseRect, bmpPaint);
        } else if (bmpCoinLarge != null) {
            bmpPaint.setAlpha(255);
            float szCoin = 102f * s;
            RectF coinRect = new RectF(cpX - szCoin * 0.5f, cpY - szCoin * 0.5f, cpX + szCoin * 0.5f, cpY + szCoin * 0.5f);
            canvas.drawBitmap(bmpCoinLarge, null, coinRect, bmpPaint);
        }

        // These arrays are indexed directly by onboardingStep, so it must stay within 0..2 or
        // drawing throws. A fourth step needs an entry in all three arrays, plus matching changes
        // to the dot loop and the last-step label.
        String[] pHead = {"STEP 1 / 3  ·  VWL ECOSYSTEM", "STEP 2 / 3  ·  4 GAME MODES", "STEP 3 / 3  ·  FLEET & REWARDS"};
        String[] pTitle = {"ONE PILOT ACCOUNT", "360° POLAR & CYBER DUEL", "UPGRADE YOUR FLEET"};
        String[][] pPoints = {
                {"Sync VWL Coins across Web & Mobile", "Connect Email anytime in Settings", "Compete on global Studio Leaderboards"},
                {"Sweep anywhere to steer 360° smoothly", "Battle 3 AI Rivals or 2-Player Local Duel", "Pause & resume runs whenever you want"},
                {"Collect golden rings & Boss bounties", "Unlock 6 Starfighters in the Hangar", "Boost Plasma, Shields, EMP & Scavenger"}
        };

        float strYHang = cardTutorial.top + cardTutorial.height() * 0.56f;
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12f * s);
        textPaint.setColor(Color.rgb(56, 189, 248));
        canvas.drawText(pHead[onboardingStep], cpX, strYHang, textPaint);

        textPaint.setTextSize(23f * s);
        textPaint.setColor(Color.WHITE);
        canvas.drawText(pTitle[onboardingStep], cpX, strYHang + 34f * s, textPaint);

        textPaint.setTextSize(13.5f * s);
        textPaint.setColor(Color.rgb(203, 213, 225));
        // Every pPoints row must hold at least three strings, because the count is fixed here.
        for (int iX = 0; iX < 3; iX++) {
            canvas.drawText("•  " + pPoints[onboardingStep][iX], cpX, strYHang + (70f + iX * 26f) * s, textPaint);
        }

        // Step indicator dots above the next button
        float dotsYOffset = H - footerY - 58f * s - 22f * s;
        // The dot row spans 54*s in total (22 for the active dot, two 8s, and two 8 gaps), so
        // starting 28*s left of cpX roughly centres it.
        float dotsStartX = cpX - 28f * s;
        paint.setStyle(Paint.Style.FILL);
        for (int k = 0; k < 3; k++) {
            boolean activeDot = (k == onboardingStep);
            paint.setColor(activeDot ? Color.rgb(56, 189, 248) : Color.rgb(71, 85, 105));
            float dotW = activeDot ? 22f * s : 8f * s;
            RectF dotShapeRect = new RectF(dotsStartX, dotsYOffset - 4f * s, dotsStartX + dotW, dotsYOffset + 4f * s);
            canvas.drawRoundRect(dotShapeRect, 4f * s, 4f * s, paint);
            dotsStartX += dotW + 8f * s;
        }

        // Next Controls Button
        float btnTop = H - footerY - 58f * s;
        btnOnboardNext.set(hPadX, btnTop, W - hPadX, H - footerY);

        // Step 2 is treated as the last panel, so its button gets the launch label.
        String nextBtnTxt = onboardingStep < 2 ? "NEXT STEP  ▶" : "LAUNCH COCKPIT  ▶";
        drawPrimaryGradientButton(canvas, btnOnboardNext, nextBtnTxt, Color.rgb(14, 165, 233), Color.rgb(37, 99, 235), s);
    }

    // Settings row with a title, a description and an on/off toggle switch
    private void drawSettingToggleRow(Canvas canvas, RectF bounds, String title, String desc, boolean enabled, float s) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(230, 18, 25, 48));
        canvas.drawRoundRect(bounds, 16f * s, 16f * s, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f * s);
        paint.setColor(enabled ? Color.rgb(16, 185, 129) : Color.rgb(71, 85, 105));
        canvas.drawRoundRect(bounds, 16f * s, 16f * s, paint);

        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(16f * s);
        textPaint.setColor(Color.WHITE);
        canvas.drawText(title, bounds.left + 18f * s, bounds.top + 22f * s, textPaint);

        textPaint.setTextSize(11.5f * s);
        textPaint.setColor(Color.rgb(148, 163, 184));
        canvas.drawText(desc, bounds.left + 18f * s, bounds.top + 39f * s, textPaint);

        // The track is 56*s by 32*s with 16*s corner radius. Placing the thumb 16*s in from either
        // end centres it in the rounded cap.
        RectF knob = new RectF(bounds.right - 72f * s, bounds.centerY() - 16f * s, bounds.right - 16f * s, bounds.centerY() + 16f * s);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(enabled ? Color.rgb(16, 185, 129) : Color.rgb(51, 65, 85));
        canvas.drawRoundRect(knob, 16f * s, 16f * s, paint);

        paint.setColor(Color.WHITE);
        canvas.drawCircle(enabled ? (knob.right - 16f * s) : (knob.left + 16f * s), knob.centerY(), 12f * s, paint);
    }

    /**
     * Title is left-aligned and the value right-aligned on one baseline. accentColor is shared by
     * the border and the value text.
     */
    private void drawSettingValueRow(Canvas canvas, RectF bounds, String title, String value, int accentColor, float s) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(230, 18, 25, 48));
        canvas.drawRoundRect(bounds, 16f * s, 16f * s, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f * s);
        paint.setColor(accentColor);
        canvas.drawRoundRect(bounds, 16f * s, 16f * s, paint);

        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(16f * s);
        textPaint.setColor(Color.WHITE);
        canvas.drawText(title, bounds.left + 18f * s, bounds.centerY() + 6f * s, textPaint);

        // Right alignment anchors the value to the row's inner right edge whatever its length.
        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setTextSize(15f * s);
        textPaint.setColor(accentColor);
        canvas.drawText(value, bounds.right - 18f * s, bounds.centerY() + 6f * s, textPaint);
    }
}
