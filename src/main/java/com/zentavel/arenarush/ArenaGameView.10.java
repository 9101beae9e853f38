package com.zentavel.arenarush;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.Choreographer;
import android.view.View;

/**
 * Drawing helpers set style, color and text size on every call because the two paints are shared
 * across all of them.
 */
public class ArenaGameView extends View implements Choreographer.FrameCallback {
    private int walletCoins;
    private boolean hapticsEnabled = true;
    private int steerSensLevel = 1;

    // Per-ship ratings (speed, power, shield) on a 0..5 scale
    private final int[][] shipStats = {
        {2, 2, 2}, {5, 3, 2}, {2, 5, 4}, {4, 4, 3}, {4, 3, 4}, {5, 5, 5}
    };
    private final int[] shipColors = {
        Color.rgb(14, 165, 233), Color.rgb(217, 70, 239), Color.rgb(245, 158, 11),
        Color.rgb(239, 68, 68), Color.rgb(16, 185, 129), Color.rgb(139, 92, 246)
    };

    /**
     * Hit-area rectangles are overwritten whenever the settings screen is drawn, so they always
     * match the last drawn layout.
     */
    private final RectF btnToggleSound = new RectF();
    private final RectF btnToggleMusic = new RectF();
    private final RectF btnToggleHaptics = new RectF();
    private final RectF btnCycleSens = new RectF();
    private final RectF btnAccountConnect = new RectF();
    private final RectF btnAccountSync = new RectF();
    private final RectF btnAccountInvite = new RectF();
    private final RectF btnAccountSignOut = new RectF();
    private final RectF btnBackMenu = new RectF();
    private final RectF btnReplayIntro = new RectF();
    private final RectF btnSetNotif = new RectF();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final SoundEngine sound;
    private final AgsApiClient api;
    private final RetentionEngine retention;

    private void drawSmallArrowBtn(Canvas c, RectF r, String sym, float s) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(200, 30, 41, 59));
        c.drawRoundRect(r, 12 * s, 12 * s, paint);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(20 * s);
        textPaint.setColor(Color.WHITE);
        // The baseline sits 7 scale units below center so the glyphs look vertically centered in
        // the button.
        c.drawText(sym, r.centerX(), r.centerY() + 7 * s, textPaint);
    }

    private void drawPrimaryGradientButton(Canvas c, RectF r, String label, int a, int b, float s) {
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(r.left, r.top, r.right, r.bottom,
                a, b, Shader.TileMode.CLAMP));
        c.drawRoundRect(r, 18 * s, 18 * s, paint);
        // The paint is shared, so the gradient is cleared before later fills that expect a flat
        // color.
        paint.setShader(null);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f * s);
        paint.setColor(Color.argb(180, 255, 255, 255));
        c.drawRoundRect(r, 18 * s, 18 * s, paint);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(19 * s);
        textPaint.setColor(Color.WHITE);
        c.drawText(label, r.centerX(), r.centerY() + 7 * s, textPaint);
    }

    private void drawDockTab(Canvas c, RectF r, String label, int col, float s) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(230, 15, 23, 42));
        c.drawRoundRect(r, 14 * s, 14 * s, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f * s);
        paint.setColor(col);
        c.drawRoundRect(r, 14 * s, 14 * s, paint);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(13 * s);
        textPaint.setColor(Color.WHITE);
        c.drawText(label, r.centerX(), r.centerY() + 5 * s, textPaint);
    }

    private void drawShipStatBars(Canvas c, float x, float y, float w, int id, float s) {
        String[] names = {"SPEED", "POWER", "SHIELD"};
        // Ids wrap over the six ship rows, so id 7 shows ship 1's ratings and color.
        int shipIndex = id % 6;
        int[] stats = shipStats[shipIndex];
        float segW = w / 3;

        textPaint.setTextSize(10 * s);
        for (int i = 0; i < 3; i++) {
            float lx = x + i * segW + 4 * s;
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setColor(Color.rgb(148, 163, 184));
            c.drawText(names[i], lx, y + 10 * s, textPaint);

            // Five pips per stat, filled up to the ship's rating
            for (int d = 0; d < 5; d++) {
                float bx = lx + d * 16 * s;
                RectF r = new RectF(bx, y + 16 * s, bx + 12 * s, y + 23 * s);
                paint.setStyle(Paint.Style.FILL);
                // A pip is lit while its index is below the rating, so a rating of 3 lights pips 0
                // to 2 and 5 lights all of them.
                paint.setColor(d < stats[i] ? shipColors[shipIndex] : Color.rgb(30, 41, 59));
                c.drawRoundRect(r, 3 * s, 3 * s, paint);
            }
        }
    }

    private void drawSettingsScreen(Canvas g, int w, int h, float s) {
        // Insets take the larger of a scaled minimum and a share of the height; at h = 2400, s = 3
        // the top is max(120, 115.2) = 120.
        float safeTop = Math.max(40f * s, h * 0.048f);
        float safeBottom = Math.max(26f * s, h * 0.032f);
        float margin = 16f * s;

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(24 * s);
        textPaint.setColor(Color.WHITE);
        g.drawText("SETTINGS & ACCOUNT", w * 0.5f, safeTop + 26 * s, textPaint);

        float cardHeight = 48 * s;
        float rowGap = 6 * s;
        float y = safeTop + 38 * s;
        btnToggleSound.set(margin, y, w - margin, y + cardHeight);
        drawSettingToggleRow(g, btnToggleSound, "SFX AUDIO & LASERS", sound.isMuted() ? "Muted" : "Arcade SFX Active", !sound.isMuted(), s);

        y += cardHeight + rowGap;
        btnToggleMusic.set(margin, y, w - margin, y + cardHeight);
        drawSettingToggleRow(g, btnToggleMusic, "RETROWAVE MUSIC BGM", sound.isMusicMuted() ? "Muted" : "Synthwave Track On", !sound.isMusicMuted(), s);

        y += cardHeight + rowGap;
        btnToggleHaptics.set(margin, y, w - margin, y + cardHeight);
        drawSettingToggleRow(g, btnToggleHaptics, "HAPTIC VIBRATIONS", hapticsEnabled ? "Feedback Enabled" : "Disabled", hapticsEnabled, s);

        y += cardHeight + rowGap;
        btnCycleSens.set(margin, y, w - margin, y + cardHeight);
        // Any level other than 0 or 1 shows the top label.
        String sensLabel = (steerSensLevel == 0) ? "NORMAL" : (steerSensLevel == 1) ? "FAST (DEFAULT)" : "PRO TURBO";
        drawSettingValueRow(g, btnCycleSens, "360° ROTATION SPEED", sensLabel, Color.rgb(56, 189, 248), s);

        y += cardHeight + rowGap;
        btnSetNotif.set(margin, y, w - margin, y + cardHeight);
        int[] ph = retention.getPreferredHours();
        // Fewer than three hours, or none, falls back to a fixed preview instead of indexing past
        // the array.
        String hoursPreview = (ph != null && ph.length >= 3) ? (ph[0] + "h/" + ph[1] + "h/" + ph[2] + "h") : "9h/13h/20h";
        drawSettingValueRow(g, btnSetNotif, "SMART ALERTS (" + hoursPreview + ")", retention.notifFrequencyLabel(), Color.rgb(168, 85, 247), s);

        y += cardHeight + 12 * s;
        float footerHeight = 54 * s;
        float footerTop = h - safeBottom - footerHeight;
        // Account card fills the space above the footer, clamped to 175..210 dp
        float accountHeight = Math.min(210 * s, Math.max(175 * s, footerTop - 12 * s - y));
        RectF accountRect = new RectF(margin, y, w - margin, y + accountHeight);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(235, 15, 23, 42));
        g.drawRoundRect(accountRect, 20 * s, 20 * s, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * s);
        paint.setColor(api.isLoggedIn() ? Color.rgb(16, 185, 129) : Color.rgb(250, 204, 21));
        g.drawRoundRect(accountRect, 20 * s, 20 * s, paint);

        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(16 * s);
        textPaint.setColor(Color.WHITE);
        g.drawText("AGS CLOUD ACCOUNT (SAVE TOKENS)", accountRect.left + 18 * s, accountRect.top + 32 * s, textPaint);

        if (api.isLoggedIn()) {
            textPaint.setTextSize(14 * s);
            textPaint.setColor(Color.rgb(16, 185, 129));
            g.drawText("CONNECTED: @" + api.getUsername() + " (" + api.getEmail() + ")", accountRect.left + 18 * s, accountRect.top + 62 * s, textPaint);
            textPaint.setColor(Color.rgb(250, 204, 21));
            g.drawText("GAME COINS: " + walletCoins + " · INVITE: " + api.getReferralCode(), accountRect.left + 18 * s, accountRect.top + 88 * s, textPaint);

            float syncButtonHeight = 54 * s;
            float syncGap = 10 * s;
            // Three equal buttons share the card width minus 18-scale padding on each side and two
            // gaps; for width 328 at s = 1 that is (328 - 36 - 20) / 3 ≈ 90.67 each.
            float syncButtonWidth = (accountRect.width() - 36 * s - syncGap * 2) / 3f;
            float syncTop = accountRect.top + 114 * s;
            float syncBottom = syncTop + syncButtonHeight;
            btnAccountSync.set(accountRect.left + 18 * s, syncTop, accountRect.left + 18 * s + syncButtonWidth, syncBottom);
            btnAccountInvite.set(btnAccountSync.right + syncGap, syncTop, btnAccountSync.right + syncGap + syncButtonWidth, syncBottom);
            // The sign-out button ends exactly at the right padding rather than adding another
            // width, so rounding cannot leave it short of or past the edge.
            btnAccountSignOut.set(btnAccountInvite.right + syncGap, syncTop, accountRect.right - 18 * s, syncBottom);
            // An empty rect contains no point, so collapsing the connect button keeps a stale hit
            // area from the signed-out layout from matching taps.
            btnAccountConnect.set(0, 0, 0, 0);
            drawPrimaryGradientButton(g, btnAccountSync, "SYNC", Color.rgb(14, 165, 233), Color.rgb(37, 99, 235), s);
            drawPrimaryGradientButton(g, btnAccountInvite, "INVITE / WEB", Color.rgb(5, 150, 105), Color.rgb(16, 185, 129), s);
            drawPrimaryGradientButton(g, btnAccountSignOut, "SIGN OUT", Color.rgb(239, 68, 68), Color.rgb(185, 28, 28), s);
        } else {
            textPaint.setTextSize(13 * s);
            textPaint.setColor(Color.rgb(148, 163, 184));
            g.drawText("Sign in with Google or Email to save progress & invite", accountRect.left + 18 * s, accountRect.top + 62 * s, textPaint);
            g.drawText("friends for +" + api.getReferrerBonus() + " bonus tokens.", accountRect.left + 18 * s, accountRect.top + 82 * s, textPaint);
            btnAccountConnect.set(accountRect.left + 18 * s, accountRect.top + 114 * s, accountRect.right - 18 * s, accountRect.top + 174 * s);
            // The signed-in buttons are collapsed here for the same reason, so only the connect
            // button has a live area.
            btnAccountSync.set(0, 0, 0, 0);
            btnAccountInvite.set(0, 0, 0, 0);
            btnAccountSignOut.set(0, 0, 0, 0);
            drawPrimaryGradientButton(g, btnAccountConnect, "CONNECT WITH EMAIL", Color.rgb(14, 165, 233), Color.rgb(124, 58, 237), s);
        }

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(11 * s);
        textPaint.setColor(Color.rgb(100, 116, 139));
        g.drawText("Example Labs Cloud", w * 0.5f, accountRect.bottom - 14 * s, textPaint);

        // The intro button takes 42% of the row after margins and the 12-scale gap, and the back
        // button takes the rest; at w = 360, s = 1 that is 0.42 × 316 ≈ 132.7.
        float backWidth = 0.42f * (w - margin * 2 - 12 * s);
        btnReplayIntro.set(margin, footerTop, margin + backWidth, footerTop + footerHeight);
        drawPrimaryGradientButton(g, btnReplayIntro, "STUDIO INTRO", Color.rgb(14, 165, 233), Color.rgb(37, 99, 235), s);
        btnBackMenu.set(btnReplayIntro.right + 12 * s, footerTop, w - margin, footerTop + footerHeight);
        drawPrimaryGradientButton(g, btnBackMenu, "BACK TO HOME", Color.rgb(51, 65, 85), Color.rgb(30, 41, 59), s);
    }
}
