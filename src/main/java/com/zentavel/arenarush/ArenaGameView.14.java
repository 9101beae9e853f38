package com.zentavel.arenarush;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.Choreographer;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom view that also acts as a Choreographer frame callback. The leaderboard drawing below
 * shares its two Paint objects, so any shader or style set on them must be reset before the next
 * shape is drawn.
 */
public class ArenaGameView extends View implements Choreographer.FrameCallback {
    private static class RankRow {
        int rank;
        String username;
        int score;
        boolean isBot;
        boolean isCurrentUser;
    }

    private float totalTime = 0f;

    // Leaderboard system state
    private boolean lbLoading = false;
    /**
     * Must be exactly "DAILY", "MONTHLY" or "YEARLY". Any other value highlights no tab and makes
     * the spotlight title read "PLAYER OF THE YEAR".
     */
    private String lbPeriod = "DAILY"; // default to daily rankings
    private final List<RankRow> lbTop10 = new ArrayList<>();
    private int lbMyRank = 0;
    private int lbMyScore = 0;
    private boolean lbMyInTop10 = false;
    private int lbPointsToTop10 = 100;
    private int lbTotalPlayers = 10;
    private String lbChampName = "Nova_Ace";
    private int lbChampScore = 4850;
    private String lbChampMsg = "Beat my score to claim the Crown today!";
    private boolean lbChampCanEdit = false;
    private boolean lbChampIsBot = true;
    private boolean lbFromServer = false;

    // Leaderboard hit rects
    private final RectF btnLbBack = new RectF();
    private final RectF btnLbRefresh = new RectF();
    private final RectF btnLbEditMsg = new RectF();
    private final RectF btnLbReportMsg = new RectF();
    private final RectF btnLbSignIn = new RectF();
    private final RectF btnLbAdBanner = new RectF();
    private final RectF btnLbAdNoAds = new RectF();
    /**
     * Indexed in the same order as the periods array in drawLeaderboardScreen: DAILY, MONTHLY,
     * YEARLY.
     */
    private final RectF[] btnLbTabs = { new RectF(), new RectF(), new RectF() };

    // Reusable drawing objects
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final AgsApiClient api;
    private final MonetizationManager monetization;
    private GameConfig gameConfig;

    /**
     * Draws the leaderboard and updates every leaderboard hit rect for the touch code. Any button
     * that is not drawn this frame has its rect emptied, so a tap on a button hidden since the
     * last frame hits nothing. Sizes are in units of u. For example, with u = 3 a 78f * u button
     * is 234 px wide.
     */
    private void drawLeaderboardScreen(Canvas canvas, int w, int h, float u) {
        float cx = w / 2f;
        // Bottom margin is the larger of 24u and 3% of the height. With h = 2000 and u = 3 that is
        // max(72, 60) = 72 px.
        float bottomMargin = Math.max(24f * u, h * 0.03f);

        // Header back button
        float backW = 78f * u;
        float backH = 38f * u;
        // Keeps the header at least one button height from the top. With h = 1600 and u = 2 that
        // is max(76, 72) = 76 px.
        float backY = Math.max(backH, h * 0.045f);
        btnLbBack.set(16f * u, backY, 16f * u + backW, backY + backH);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(230, 30, 41, 59));
        canvas.drawRoundRect(btnLbBack, 11f * u, 11f * u, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.4f * u);
        paint.setColor(Color.rgb(100, 116, 139));
        canvas.drawRoundRect(btnLbBack, 11f * u, 11f * u, paint);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12.5f * u);
        textPaint.setColor(Color.WHITE);
        canvas.drawText("← BACK", btnLbBack.centerX(), btnLbBack.centerY() + 4.5f * u, textPaint);

        // Title
        textPaint.setTextSize(16.5f * u);
        textPaint.setColor(Color.WHITE);
        canvas.drawText("CHAMPIONS & TOP 10", cx, backY + backH * 0.64f, textPaint);

        // Refresh button (Pull Live Leaderboard)
        float refW = 78f * u;
        float refH = 38f * u;
        float refY = backY;
        btnLbRefresh.set(w - 16f * u - refW, refY, w - 16f * u, refY + refH);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(btnLbRefresh.left, btnLbRefresh.top, btnLbRefresh.right, btnLbRefresh.bottom,
                lbLoading ? Color.rgb(51, 65, 85) : Color.rgb(14, 165, 233),
                lbLoading ? Color.rgb(30, 41, 59) : Color.rgb(3, 105, 161), Shader.TileMode.CLAMP));
        canvas.drawRoundRect(btnLbRefresh, 11f * u, 11f * u, paint);
        // Clears the gradient, because a shader on the shared paint overrides setColor for every
        // later fill.
        paint.setShader(null);
        textPaint.setTextSize(12f * u);
        textPaint.setColor(Color.WHITE);
        canvas.drawText(lbLoading ? "..." : "↻ SYNC", btnLbRefresh.centerX(), btnLbRefresh.centerY() + 4.5f * u,
                textPaint);

        // Period tabs
        float tabY = backY + backH + 10f * u;
        float tabH = 34f * u;
        // Width minus the 16u side margins and the two 8u gaps, split three ways. With w = 1080
        // and u = 3: (1080 - 96 - 48) / 3 = 312 px.
        float tabW = (w - 32f * u - 16f * u) / 3f;
        String[] periods = { "DAILY", "MONTHLY", "YEARLY" };
        String[] labels = { "TODAY", "MONTH", "YEAR" };
        for (int i = 0; i < 3; i++) {
            float tx = 16f * u + i * (tabW + 8f * u);
            btnLbTabs[i].set(tx, tabY, tx + tabW, tabY + tabH);
            boolean sel = periods[i].equals(lbPeriod);
            paint.setStyle(Paint.Style.FILL);
            if (sel) {
                paint.setShader(new LinearGradient(btnLbTabs[i].left, btnLbTabs[i].top, btnLbTabs[i].right,
                        btnLbTabs[i].bottom, Color.rgb(245, 158, 11), Color.rgb(180, 83, 9), Shader.TileMode.CLAMP));
                canvas.drawRoundRect(btnLbTabs[i], 10f * u, 10f * u, paint);
                paint.setShader(null);
            } else {
                paint.setColor(Color.argb(230, 18, 25, 48));
                canvas.drawRoundRect(btnLbTabs[i], 10f * u, 10f * u, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.3f * u);
                paint.setColor(Color.rgb(71, 85, 105));
                canvas.drawRoundRect(btnLbTabs[i], 10f * u, 10f * u, paint);
            }
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(12.5f * u);
            textPaint.setColor(sel ? Color.WHITE : Color.rgb(186, 200, 224));
            canvas.drawText(labels[i], btnLbTabs[i].centerX(), btnLbTabs[i].centerY() + 4.5f * u, textPaint);
        }

        float spotY = tabY + tabH + 10f * u;

        // Champion plaque (with gold crown)
        RectF trophy = new RectF(16f * u, spotY, w - 16f * u, spotY + 92f * u);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(trophy.left, trophy.top, trophy.right, trophy.bottom, Color.rgb(38, 28, 14),
                Color.rgb(15, 23, 42), Shader.TileMode.CLAMP));
        canvas.drawRoundRect(trophy, 15f * u, 15f * u, paint);
        paint.setShader(null);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.8f * u);
        paint.setColor(Color.rgb(250, 204, 21));
        canvas.drawRoundRect(trophy, 15f * u, 15f * u, paint);

        // Crown icon
        drawKingCrown(canvas, trophy.left + 32f * u, trophy.top + 32f * u, 17f * u);

        String spotTitle = "DAILY".equals(lbPeriod) ? "PLAYER OF THE DAY"
                : "MONTHLY".equals(lbPeriod) ? "PLAYER OF THE MONTH" : "PLAYER OF THE YEAR";
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(11f * u);
        textPaint.setColor(Color.rgb(253, 224, 71));
        canvas.drawText(spotTitle, trophy.left + 62f * u, trophy.top + 23f * u, textPaint);

        textPaint.setTextSize(15.5f * u);
        textPaint.setColor(Color.WHITE);
        canvas.drawText(truncateText(lbChampName, 14) + "  ·  " + lbChampScore + " pts", trophy.left + 62f * u,
                trophy.top + 44f * u, textPaint);

        // Champion message box; leaves room for the edit or report button
        float msgBoxRightX = trophy.right - 46f * u;
        if (lbChampCanEdit)
            msgBoxRightX = trophy.right - 82f * u;
        else if (lbChampIsBot)
            msgBoxRightX = trophy.right - 10f * u;

        RectF msgBox = new RectF(trophy.left + 10f * u, trophy.bottom - 33f * u, msgBoxRightX, trophy.bottom - 8f * u);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(22, 31, 58));
        canvas.drawRoundRect(msgBox, 8f * u, 8f * u, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.1f * u);
        paint.setColor(Color.argb(105, 250, 204, 21));
        canvas.drawRoundRect(msgBox, 8f * u, 8f * u, paint);

        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(10.5f * u);
        textPaint.setColor(Color.rgb(254, 249, 195));
        String msgLabel = "\"" + truncateText(lbChampMsg, 42) + "\"";
        canvas.drawText(msgLabel, msgBox.left + 10f * u, msgBox.centerY() + 3.8f * u, textPaint);

        if (lbChampCanEdit) {
            btnLbEditMsg.set(msgBox.right + 6f * u, msgBox.top, trophy.right - 10f * u, msgBox.bottom);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(16, 185, 129));
            canvas.drawRoundRect(btnLbEditMsg, 8f * u, 8f * u, paint);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(10.5f * u);
            textPaint.setColor(Color.WHITE);
            canvas.drawText("✎ EDIT", btnLbEditMsg.centerX(), btnLbEditMsg.centerY() + 3.8f * u, textPaint);
            // Emptied so the report button from an earlier frame stops taking taps.
            btnLbReportMsg.setEmpty();
        } else if (!lbChampIsBot) {
            btnLbEditMsg.setEmpty();
            btnLbReportMsg.set(msgBox.right + 6f * u, msgBox.top, trophy.right - 10f * u, msgBox.bottom);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(56, 24, 34));
            canvas.drawRoundRect(btnLbReportMsg, 8f * u, 8f * u, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.2f * u);
            paint.setColor(Color.rgb(244, 63, 94));
            canvas.drawRoundRect(btnLbReportMsg, 8f * u, 8f * u, paint);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(11.5f * u);
            textPaint.setColor(Color.rgb(253, 164, 175));
            canvas.drawText("⚑", btnLbReportMsg.centerX(), btnLbReportMsg.centerY() + 4f * u, textPaint);
        } else {
            btnLbEditMsg.setEmpty();
            btnLbReportMsg.setEmpty();
        }

        float ranksY = trophy.bottom + 8f * u;

        // YOUR POSITION PANEL (With Sign In Gateway)
        RectF rankBox = new RectF(16f * u, ranksY, w - 16f * u, ranksY + 54f * u);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(235, 15, 23, 42));
        canvas.drawRoundRect(rankBox, 13f * u, 13f * u, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.6f * u);

        // Queried again for the table rows below. The rank panel and the "(YOU)" highlight both
        // follow the session state.
        if (api.isOnlineSession()) {
            btnLbSignIn.setEmpty();
            paint.setColor(lbMyInTop10 ? Color.rgb(52, 211, 153) : Color.rgb(250, 204, 21));
            canvas.drawRoundRect(rankBox, 13f * u, 13f * u, paint);
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTextSize(13f * u);
            textPaint.setColor(lbMyInTop10 ? Color.rgb(110, 231, 183) : Color.rgb(253, 224, 71));
            canvas.drawText("YOUR RANK: #" + lbMyRank + "  ·  " + truncateText(api.getUsername(), 14),
                    rankBox.left + 13f * u, rankBox.top + 23f * u, textPaint);

            String stats = lbMyInTop10 ? "You are in the Top 10 out of " + lbTotalPlayers + " pilots!"
                    : "Need +" + lbPointsToTop10 + " pts to break into the Top 10!";
            textPaint.setTextSize(10f * u);
            textPaint.setColor(Color.rgb(203, 213, 225));
            canvas.drawText(stats, rankBox.left + 13f * u, rankBox.bottom - 11f * u, textPaint);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            textPaint.setTextSize(14.5f * u);
            textPaint.setColor(Color.WHITE);
            canvas.drawText(lbMyScore + " pts", rankBox.right - 13f * u, rankBox.centerY() + 5f * u, textPaint);
        } else {
            // The whole panel is the sign-in target, not only the drawn button inside it.
            btnLbSignIn.set(rankBox);
            paint.setColor(Color.rgb(56, 189, 248));
            canvas.drawRoundRect(rankBox, 13f * u, 13f * u, paint);
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTextSize(12.2f * u);
            textPaint.setColor(Color.rgb(125, 211, 252));
            canvas.drawText("SIGN IN TO SEE YOUR POSITION", rankBox.left + 13f * u, rankBox.top + 23f * u, textPaint);
            textPaint.setTextSize(9.6f * u);
            textPaint.setColor(Color.rgb(203, 213, 225));
            canvas.drawText("Connect Google or Email to join rankings & claim #1", rankBox.left + 13f * u,
                    rankBox.bottom - 11f * u, textPaint);

            RectF signInBtn = new RectF(rankBox.right - 88f * u, rankBox.centerY() - 14f * u, rankBox.right - 10f * u,
                    rankBox.centerY() + 14f * u);
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(new LinearGradient(signInBtn.left, signInBtn.top, signInBtn.right, signInBtn.bottom,
                    Color.rgb(37, 99, 235), Color.rgb(29, 78, 216), Shader.TileMode.CLAMP));
            canvas.drawRoundRect(signInBtn, 9f * u, 9f * u, paint);
            paint.setShader(null);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(11f * u);
            textPaint.setColor(Color.WHITE);
            canvas.drawText("SIGN IN ▸", signInBtn.centerX(), signInBtn.centerY() + 4f * u, textPaint);
        }

        // ==================== TOP 10 RANK TABLE ====================
        float adH = monetization.areAdsRemoved() ? 0 : 52f * u;
        float adYGap = 18f * u;
        float listTop = rankBox.bottom + 8f * u;
        // The list is never shorter than 260u, even when that reaches past the space kept for the
        // ad. With h = 2000, u = 3 and ads shown: 2000 - 72 - 156 - 54 - 24 = 1694 px bottom edge.
        float listBottom = Math.max(listTop + 260f * u, h - bottomMargin - adH - adYGap - 8f * u);
        RectF listBox = new RectF(16f * u, listTop, w - 16f * u, listBottom);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(232, 13, 20, 40));
        canvas.drawRoundRect(listBox, 14f * u, 14f * u, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f * u);
        paint.setColor(Color.rgb(56, 189, 248));
        canvas.drawRoundRect(listBox, 14f * u, 14f * u, paint);

        // At most 10 rows are drawn. An empty list draws the box with no rows.
        int count = Math.min(10, lbTop10.size());
        float rowsTop = listBox.top + 8f * u;
        // Spacing is always one tenth of the usable height, at least 24u. Rows keep the same size
        // when fewer than 10 entries exist, and the rest of the box stays empty.
        float rowSpacing = Math.max(240f * u, listBox.height() - 16f * u) / 10f;
        // Leaves a 3.5u gap between rows, with a 20u minimum height.
        float rowH = Math.max(20f * u, rowSpacing - 3.5f * u);

        boolean online = api.isOnlineSession();

        for (int i = 0; i < count; i++) {
            RankRow r = lbTop10.get(i);
            float ry = rowsTop + i * rowSpacing;
            RectF row = new RectF(listBox.left + 9f * u, ry, listBox.right - 9f * u, ry + rowH);
            // Highlighting also needs an online session, so a leftover isCurrentUser flag is not
            // shown while signed out.
            boolean me = online && r.isCurrentUser;

            // Colour follows list position, not r.rank: gold, silver and orange for the first
            // three, blue after that.
            int rankColor = (i == 0) ? Color.rgb(250, 204, 21)
                    : (i == 1) ? Color.rgb(203, 213, 225)
                            : (i == 2) ? Color.rgb(251, 146, 60) : Color.rgb(56, 189, 248);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(me ? Color.rgb(16, 66, 56) : Color.rgb(19, 29, 58));
            canvas.drawRoundRect(row, 8f * u, 8f * u, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(me ? 1.8f * u : 1f * u);
            paint.setColor(me ? Color.rgb(52, 211, 153)
                    : Color.argb(90, Color.red(rankColor), Color.green(rankColor), Color.blue(rankColor)));
            canvas.drawRoundRect(row, 8f * u, 8f * u, paint);

            // Text is capped at 48% of the row height so it fits rows squeezed to the minimum.
            float contentTextSize = Math.min(13f * u, rowH * 0.48f);
            // Shifting the baseline down by about a third of the text size centres the glyphs
            // vertically on the row.
            float rowCenterY = row.centerY() + contentTextSize * 0.36f;
            textPaint.setTextSize(contentTextSize);
            textPaint.setTextAlign(Paint.Align.LEFT);

            // The first row is always labelled "#1" and moved right to fit the crown. Other rows
            // show r.rank.
            if (i == 0) {
                // Gold crown beside the #1 rank
                drawKingCrown(canvas, row.left + 16f * u, row.centerY() + 0.5f * u, Math.min(8f * u, rowH * 0.28f));
                textPaint.setColor(rankColor);
                canvas.drawText("#1", row.left + 30f * u, rowCenterY, textPaint);
            } else {
                textPaint.setColor(rankColor);
                canvas.drawText("#" + r.rank, row.left + 12f * u, rowCenterY, textPaint);
            }

            // Names are cut to 14 characters instead of 16 to make room for the " (YOU)" suffix.
            String nm = me ? truncateText(r.username, 14) + " (YOU)" : truncateText(r.username, 16);
            // Current user highlighted in green, others in white
            textPaint.setColor(me ? Color.rgb(110, 231, 183) : Color.WHITE);
            canvas.drawText(nm, row.left + 64f * u, rowCenterY, textPaint);

            textPaint.setTextAlign(Paint.Align.RIGHT);
            textPaint.setColor((i < 3) ? rankColor : Color.rgb(253, 224, 71));
            canvas.drawText(r.score + " pts", row.right - 12f * u, rowCenterY, textPaint);
        }

        long lastSyncMs = api.getSpotlightLastUpdatedMs(lbPeriod);
        String syncText;
        // A timestamp of zero or less counts as never synced. The age is only shown for data that
        // came from the server.
        if (lbFromServer && lastSyncMs > 0) {
            // Clamped so a sync time ahead of the device clock reads "just now" instead of a
            // negative age.
            long agoMs = Math.max(0, System.currentTimeMillis() - lastSyncMs);
            // Whole minutes, rounded down. 150000 ms gives "2m ago", and anything under 60 s gives
            // "just now".
            long minutesAgo = agoMs / (60 * 1000);
            syncText = "Synced " + (minutesAgo == 0 ? "just now" : minutesAgo + "m ago")
                    + " \u00B7 Auto-syncs 4\u00D7/day \u00B7 Tap \u21BB SYNC anytime";
        } else {
            syncText = "Auto-syncs 4\u00D7/day \u00B7 Tap \u21BB SYNC to refresh live rankings";
        }

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(9.5f * u);
        textPaint.setColor(Color.rgb(148, 163, 184));
        canvas.drawText(syncText, cx, listBox.bottom + 14f * u, textPaint);

        // AD BANNER PLACEMENT IN LEADERBOARD
        if (!monetization.areAdsRemoved()) {
            // The 46u banner sits inside the 52u kept free by adH, flush with the bottom margin.
            btnLbAdBanner.set(16f * u, h - bottomMargin - 46f * u, w - 16f * u, h - bottomMargin);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(230, 14, 19, 34));
            canvas.drawRoundRect(btnLbAdBanner, 12f * u, 12f * u, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.2f * u);
            paint.setColor(Color.rgb(71, 85, 105));
            canvas.drawRoundRect(btnLbAdBanner, 12f * u, 12f * u, paint);

            RectF adTag = new RectF(btnLbAdBanner.left + 8f * u, btnLbAdBanner.top + 7f * u,
                    btnLbAdBanner.left + 31f * u, btnLbAdBanner.top + 22f * u);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(245, 158, 11));
            canvas.drawRoundRect(adTag, 4f * u, 4f * u, paint);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(9f * u);
            textPaint.setColor(Color.BLACK);
            canvas.drawText("AD", adTag.centerX(), adTag.centerY() + 3f * u, textPaint);

            // The no-ads button is 90u wide, inset 8u from the banner's right edge.
            btnLbAdNoAds.set(btnLbAdBanner.right - 98f * u, btnLbAdBanner.top + 7f * u, btnLbAdBanner.right - 8f * u,
                    btnLbAdBanner.bottom - 7f * u);
            paint.setColor(Color.rgb(37, 99, 235));
            canvas.drawRoundRect(btnLbAdNoAds, 8f * u, 8f * u, paint);
            textPaint.setTextSize(9.2f * u);
            textPaint.setColor(Color.WHITE);
            canvas.drawText("NO ADS " + gameConfig.removeAdsPriceLabel, btnLbAdNoAds.centerX(),
                    btnLbAdNoAds.centerY() + 3.2f * u, textPaint);

            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTextSize(10f * u);
            textPaint.setColor(Color.rgb(226, 232, 240));
            // The headline is chosen from totalTime, so it changes as the game clock advances.
            canvas.drawText(monetization.getRotatingBannerHeadline(totalTime), adTag.right + 7f * u,
                    btnLbAdBanner.top + 19f * u, textPaint);
            textPaint.setTextSize(9f * u);
            textPaint.setColor(Color.rgb(148, 163, 184));
            canvas.drawText("Google AdMob Banner · Go VIP No-Ads Forever in Store",
                    btnLbAdBanner.left + 10f * u, btnLbAdBanner.bottom - 8f * u, textPaint);
        } else {
            // Both rects are cleared so taps where the banner used to be do nothing once ads are
            // removed.
            btnLbAdBanner.setEmpty();
            btnLbAdNoAds.setEmpty();
        }
    }
}
