package com.zentavel.arenarush;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.Choreographer;
import android.view.View;

/**
 * View that paints the arena's full-screen menus onto one canvas. Each draw method rewrites its
 * buttons' RectF bounds every frame, so the stored bounds always match the last layout drawn.
 */
public class ArenaGameView extends View implements Choreographer.FrameCallback {

    // Game variables
    private int runScore = 0;

    // Single Player Ad Simulator Parameters
    private float adCountdown = 3.5f;
    private boolean adRewardedMode = false;
    private int adRewardModeType = 0; // 1: 2x bonus, 2: 2x daily, other: flat coin reward
    /**
     * While true, the results screen leaves out the 2x coins button and zeroes its bounds.
     */
    private boolean resultsDoubleClaimed = false;

    /**
     * Not final, and the interstitial subtitle reads it on every draw, so it must be set before
     * that screen is painted.
     */
    private GameConfig gameConfig;
    private final RetentionEngine retention;
    private final MonetizationManager monetization;

    private int walletCoins;

    private int runCoins = 0;
    private boolean victoryAchieved = false;
    private String resultHeadline = "";
    private String resultSubtitle = "";

    // Bitmaps
    private Bitmap bmpCoinLarge;

    /**
     * Only slot 4 is read here, for the ad panel showcase; a null slot just skips the picture.
     */
    private final Bitmap[] bmpShipsShowcase = new Bitmap[6];

    // Paints
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bmpPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // Clickable button bounds
    private final RectF btnRetry = new RectF();
    /**
     * Shared by the results and daily screens, so its bounds come from whichever of them drew
     * last.
     */
    private final RectF btnBackMenu = new RectF();

    private final RectF btnAdContinue = new RectF();
    private final RectF btnAdRemoveAds = new RectF();

    private final RectF btnResultsDouble = new RectF();

    private final RectF btnDailyClaim1x = new RectF();
    private final RectF btnDailyClaim2x = new RectF();
    private final RectF[] btnDailyQuests = new RectF[]{
            new RectF(), new RectF(), new RectF()
    };

    /**
     * Paints the simulated ad overlay. The skip or claim label and the remove-ads button depend on
     * adCountdown, adRewardedMode, adRewardModeType and the ads-removed flag.
     */
    private void drawInterstitialAdScreen(Canvas canvas, int w, int h, float tScale) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(8, 11, 22));
        canvas.drawRect(0, 0, w, h, paint);

        // Top safe band for the header and skip button
        float adSafeTop = Math.max(44f * tScale, h * 0.055f);
        float adPad = 20f * tScale;

        // Ad network header
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(12f * tScale);
        textPaint.setColor(Color.rgb(245, 158, 11));
        String adBrand = adRewardedMode
                ? "GOOGLE ADMOB · REWARDED AD"
                : "GOOGLE ADMOB · SPONSORED INTERSTITIAL";
        canvas.drawText(adBrand, adPad, adSafeTop + 18f * tScale, textPaint);

        // Ad simulation countdown / skip button (right aligned, in notch-safe band)
        int secRem = (int) Math.ceil(adCountdown);
        // The button is 150*tScale wide and 34*tScale tall, right-aligned inside the same band as
        // the header.
        btnAdContinue.set(w - adPad - 150f * tScale, adSafeTop, w - adPad, adSafeTop + 34f * tScale);
        // The ceiling keeps any leftover fraction as a full second, so 0.2 shows "SKIP IN 1s". The
        // button only turns green once adCountdown is 0 or below.
        paint.setColor(secRem > 0 ? Color.rgb(51, 65, 85) : Color.rgb(16, 185, 129));
        canvas.drawRoundRect(btnAdContinue, 10f * tScale, 10f * tScale, paint);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12f * tScale);
        textPaint.setColor(Color.WHITE);
        // Type 1 and type 2 get their own labels; any other value falls back to the flat
        // REWARDED_AD_COINS reward.
        String rewardClaimLabel = adRewardModeType == 1 ? "CLAIM 2X BONUS"
                : adRewardModeType == 2 ? "CLAIM 2X DAILY" : "CLAIM +" + MonetizationManager.REWARDED_AD_COINS + " AGS";
        String skipLabel = secRem > 0
                ? "SKIP IN " + secRem + "s"
                : (!adRewardedMode ? "CONTINUE ✕" : rewardClaimLabel + " ✕");
        canvas.drawText(skipLabel, btnAdContinue.centerX(), btnAdContinue.centerY() + 4f * tScale, textPaint);

        // Simulated ad creative panel
        RectF adVideoSim = new RectF(adPad, h * 0.22f, w - adPad, h * 0.68f);
        paint.setShader(new LinearGradient(adVideoSim.left, adVideoSim.top, adVideoSim.right, adVideoSim.bottom,
                Color.rgb(22, 30, 62), Color.rgb(15, 23, 42), Shader.TileMode.CLAMP));
        canvas.drawRoundRect(adVideoSim, 24f * tScale, 24f * tScale, paint);
        // The paint is shared, so the gradient must be cleared here or the border and later fills
        // would draw with it.
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f * tScale);
        paint.setColor(Color.rgb(250, 204, 21));
        canvas.drawRoundRect(adVideoSim, 24f * tScale, 24f * tScale, paint);

        if (bmpShipsShowcase[4] != null) {
            float showSize = 130f * tScale;
            bmpPaint.setAlpha(255);
            canvas.drawBitmap(bmpShipsShowcase[4], null, new RectF(w * 0.5f - showSize * 0.5f, adVideoSim.top + 32f * tScale, w * 0.5f + showSize * 0.5f, adVideoSim.top + 32f * tScale + showSize), bmpPaint);
        }

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(22f * tScale);
        textPaint.setColor(Color.WHITE);
        canvas.drawText("BRIGHTWAVE PLAY AD NETWORK", w * 0.5f, adVideoSim.centerY() + 34f * tScale, textPaint);

        textPaint.setTextSize(13f * tScale);
        textPaint.setColor(Color.rgb(148, 163, 184));
        String adUnit = adRewardedMode
                ? "ca-app-pub-0000000000000000/1111111111"
                : "ca-app-pub-0000000000000000/2222222222";
        canvas.drawText("Unit: " + adUnit, w * 0.5f, adVideoSim.centerY() + 62f * tScale, textPaint);
        textPaint.setColor(Color.rgb(56, 189, 248));
        String adSubtitle = adRewardedMode
                ? "Optional Rewarded Video · Watch to claim your AGS bonus"
                : "Shown every " + gameConfig.interstitialEveryMatches + " completed matches · Upgrade No-Ads to skip";
        canvas.drawText(adSubtitle, w * 0.5f, adVideoSim.centerY() + 88f * tScale, textPaint);

        // Remove-ads upgrade button
        if (!monetization.areAdsRemoved()) {
            btnAdRemoveAds.set(adPad, h * 0.76f, w - adPad, h * 0.76f + 56f * tScale);
            drawPrimaryGradientButton(canvas, btnAdRemoveAds, "REMOVE ALL ADS FOREVER (" + gameConfig.removeAdsPriceLabel + ")", Color.rgb(124, 58, 237), Color.rgb(245, 158, 11), tScale);
        } else {
            // An empty rect contains no point, so once ads are removed a tap cannot land on the
            // hidden button.
            btnAdRemoveAds.set(0, 0, 0, 0);
        }
    }

    private void drawResultsScreen(Canvas canvas, int w, int h, float tScale) {
        // Takes the larger of a fixed inset and 5.5% of the height. At h=2400 with tScale 2, that
        // is max(96, 132) = 132.
        float resTop = Math.max(48f * tScale, h * 0.055f);
        float resBottom = Math.max(30f * tScale, h * 0.036f);
        float resSide = 20f * tScale;

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(26f * tScale);
        textPaint.setColor(victoryAchieved ? Color.rgb(16, 185, 129) : Color.rgb(239, 68, 68));
        canvas.drawText(resultHeadline, w * 0.5f, resTop + 56f * tScale, textPaint);

        textPaint.setTextSize(13.5f * tScale);
        textPaint.setColor(Color.rgb(203, 213, 225));
        canvas.drawText(resultSubtitle, w * 0.5f, resTop + 88f * tScale, textPaint);

        // Score summary
        textPaint.setTextSize(23f * tScale);
        textPaint.setColor(Color.rgb(56, 189, 248));
        canvas.drawText("SCORE: " + runScore, w * 0.5f, resTop + 152f * tScale, textPaint);

        if (bmpCoinLarge != null) {
            float coinSize = 72f * tScale;
            bmpPaint.setAlpha(255);
            canvas.drawBitmap(bmpCoinLarge, null, new RectF(w * 0.5f - coinSize * 0.5f, resTop + 184f * tScale, w * 0.5f + coinSize * 0.5f, resTop + 184f * tScale + coinSize), bmpPaint);
        }

        textPaint.setTextSize(resSide);
        textPaint.setColor(Color.rgb(250, 204, 21));
        canvas.drawText("+" + runCoins + " AGS COINS BANKED", w * 0.5f, resTop + 286f * tScale, textPaint);

        textPaint.setTextSize(12f * tScale);
        textPaint.setColor(Color.rgb(148, 163, 184));
        canvas.drawText("Total Wallet: " + walletCoins + " AGS", w * 0.5f, resTop + 312f * tScale, textPaint);

        // Sub-Button row stack anchored above safe bottom inset
        float mainBtnH = 56f * tScale;
        // The buttons stack upward from the bottom inset. Menu is 56*tScale tall and Retry is
        // 54*tScale, with a 12*tScale gap between them. At tScale 1 and h=800, resBottom is
        // max(30, 28.8) = 30, so menuY = 714 and retryY = 648.
        float retryY = h - resBottom - mainBtnH - 12f * tScale - 54f * tScale;
        float menuY = h - resBottom - mainBtnH;

        // The offer needs a win, coins to double, no earlier claim, and an available rewarded ad.
        // Otherwise its bounds are zeroed so it takes no taps.
        if (victoryAchieved && runCoins > 0 && !resultsDoubleClaimed && monetization.canWatchRewardedAd()) {
            // Sits 12*tScale above Retry and is 50*tScale tall. In the example above, dblY = 586.
            float dblY = retryY - 12f * tScale - 50f * tScale;
            btnResultsDouble.set(resSide, dblY, w - resSide, dblY + 50f * tScale);
            drawPrimaryGradientButton(canvas, btnResultsDouble, "2X COINS (WATCH AD): +" + runCoins + " AGS", Color.rgb(245, 158, 11), Color.rgb(217, 119, 6), tScale);
        } else {
            btnResultsDouble.set(0, 0, 0, 0);
        }

        btnRetry.set(resSide, retryY, w - resSide, retryY + 54f * tScale);
        drawPrimaryGradientButton(canvas, btnRetry, "PLAY AGAIN", Color.rgb(16, 185, 129), Color.rgb(14, 165, 233), tScale);

        btnBackMenu.set(resSide, menuY, w - resSide, menuY + mainBtnH);
        drawPrimaryGradientButton(canvas, btnBackMenu, "MAIN MENU", Color.rgb(51, 65, 85), Color.rgb(30, 41, 59), tScale);
    }

    /**
     * Paints the streak calendar, the claim row, three mission cards and a footer button.
     * STREAK_REWARDS needs at least 7 entries, and the QUEST_ arrays need at least 3.
     */
    private void drawDailyScreen(Canvas canvas, int w, int h, float tScale) {
        float dailyTop = Math.max(40f * tScale, h * 0.048f);
        float dailyBottom = Math.max(26f * tScale, h * 0.032f);
        float dailySide = 16f * tScale;

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(22f * tScale);
        textPaint.setColor(Color.rgb(250, 204, 21));
        canvas.drawText("DAILY STREAK & MISSIONS", w * 0.5f, dailyTop + 26f * tScale, textPaint);

        textPaint.setTextSize(12f * tScale);
        textPaint.setColor(Color.rgb(148, 163, 184));
        canvas.drawText("Current Streak: " + retention.getCurrentStreak() + " Days  ·  Best: " + retention.getBestStreak() + " Days", w * 0.5f, dailyTop + 48f * tScale, textPaint);

        // Streak calendar band
        RectF calRect = new RectF(dailySide, dailyTop + 62f * tScale, w - dailySide, dailyTop + 210f * tScale);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(235, 15, 23, 42));
        canvas.drawRoundRect(calRect, 18f * tScale, 18f * tScale, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f * tScale);
        paint.setColor(retention.isDailyRewardAvailable() ? Color.rgb(250, 204, 21) : Color.rgb(56, 189, 248));
        canvas.drawRoundRect(calRect, 18f * tScale, 18f * tScale, paint);

        int nextIdx = retention.getNextStreakRewardDayIndex();
        boolean isAvailableToday = retention.isDailyRewardAvailable();
        // Seven day boxes in one row
        float boxGap = 6f * tScale;
        // Seven boxes share the width after a 12*tScale inset on each side and six gaps. At width
        // 360 and tScale 1, boxW = (360 - 24 - 36) / 7 ≈ 42.9.
        float boxW = (calRect.width() - 24f * tScale - boxGap * 6f) / 7f;
        for (int day = 0; day < 7; day++) {
            float bx = calRect.left + 12f * tScale + day * (boxW + boxGap);
            float by = calRect.top + 14f * tScale;
            RectF dayRect = new RectF(bx, by, bx + boxW, by + 64f * tScale);

            // Days before nextIdx show as claimed. When today's reward is already taken, nextIdx
            // is drawn as claimed too, not as active.
            boolean isClaimed = (day < nextIdx) || (!isAvailableToday && day == nextIdx);
            boolean isActiveToday = isAvailableToday && day == nextIdx;

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(isActiveToday ? Color.rgb(245, 158, 11) : (isClaimed ? Color.rgb(16, 185, 129) : Color.rgb(30, 41, 59)));
            canvas.drawRoundRect(dayRect, 8f * tScale, 8f * tScale, paint);

            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(9.5f * tScale);
            textPaint.setColor(isActiveToday || isClaimed ? Color.BLACK : Color.rgb(148, 163, 184));
            canvas.drawText("D" + (day + 1), dayRect.centerX(), dayRect.top + 20f * tScale, textPaint);

            textPaint.setTextSize(11f * tScale);
            textPaint.setColor(isActiveToday || isClaimed ? Color.BLACK : Color.WHITE);
            canvas.drawText("+" + RetentionEngine.STREAK_REWARDS[day], dayRect.centerX(), dayRect.top + 44f * tScale, textPaint);
        }

        // Claim row
        float yClaimBtn = calRect.top + 90f * tScale;
        if (isAvailableToday) {
            int baseRew = retention.getDailyRewardCoins();
            // Subtracts 34*tScale: 12*tScale of inset on each side plus the 10*tScale gap between
            // the two buttons.
            float subBtnW = (calRect.width() - 34f * tScale) * 0.5f;
            btnDailyClaim1x.set(calRect.left + 12f * tScale, yClaimBtn, calRect.left + 12f * tScale + subBtnW, yClaimBtn + 44f * tScale);
            btnDailyClaim2x.set(btnDailyClaim1x.right + 10f * tScale, yClaimBtn, calRect.right - 12f * tScale, yClaimBtn + 44f * tScale);

            drawPrimaryGradientButton(canvas, btnDailyClaim1x, "CLAIM +" + baseRew + " AGS", Color.rgb(16, 185, 129), Color.rgb(5, 150, 105), tScale);
            drawPrimaryGradientButton(canvas, btnDailyClaim2x, "2X AD (+" + (baseRew * 2) + ")", Color.rgb(245, 158, 11), Color.rgb(217, 119, 6), tScale);
        } else {
            // Both claim rects are emptied so taps on the message text hit neither button.
            btnDailyClaim1x.set(0, 0, 0, 0);
            btnDailyClaim2x.set(0, 0, 0, 0);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(13f * tScale);
            textPaint.setColor(Color.rgb(16, 185, 129));
            canvas.drawText("TODAY'S STREAK CLAIMED · COME BACK TOMORROW!", calRect.centerX(), yClaimBtn + 26f * tScale, textPaint);
        }

        // Daily missions: three cards below the calendar
        float missionTopY = calRect.bottom + 18f * tScale;
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(14f * tScale);
        textPaint.setColor(Color.WHITE);
        canvas.drawText("DAILY MISSIONS", dailySide, missionTopY, textPaint);

        float mBoxGap = 10f * tScale;
        float mBoxTop = missionTopY + mBoxGap;
        float mBoxH = 74f * tScale;

        for (int m = 0; m < 3; m++) {
            float mY = mBoxTop + m * (mBoxH + mBoxGap);
            RectF mRect = new RectF(dailySide, mY, w - dailySide, mY + mBoxH);
            boolean ready = retention.isQuestReadyToClaim(m);
            boolean claimed = retention.isQuestClaimed(m);
            int prog = retention.getQuestProgress(m);
            int target = RetentionEngine.QUEST_TARGETS[m];
            int rew = RetentionEngine.QUEST_REWARDS[m];

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(235, 15, 23, 42));
            canvas.drawRoundRect(mRect, 14f * tScale, 14f * tScale, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.6f * tScale);
            paint.setColor(claimed ? Color.rgb(16, 185, 129) : (ready ? Color.rgb(250, 204, 21) : Color.rgb(51, 65, 85)));
            canvas.drawRoundRect(mRect, 14f * tScale, 14f * tScale, paint);

            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTextSize(13f * tScale);
            textPaint.setColor(Color.WHITE);
            canvas.drawText(RetentionEngine.QUEST_TITLES[m], mRect.left + 14f * tScale, mY + 24f * tScale, textPaint);

            // Progress Bar
            float pW = mRect.width() - (24f * tScale + 102f * tScale);
            // max(1, target) avoids dividing by zero. The min cap keeps the fill at full width
            // when progress passes the target: 7/5 = 1.4 fills the bar exactly.
            float rawP = (float) prog / Math.max(1, target);
            float fillW = pW * Math.min(1f, rawP);
            RectF pBg = new RectF(mRect.left + 14f * tScale, mY + 36f * tScale, mRect.left + 14f * tScale + pW, mY + 46f * tScale);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(30, 41, 59));
            canvas.drawRoundRect(pBg, 5f * tScale, 5f * tScale, paint);

            paint.setColor(claimed || ready ? Color.rgb(16, 185, 129) : Color.rgb(56, 189, 248));
            canvas.drawRoundRect(new RectF(pBg.left, pBg.top, pBg.left + fillW, pBg.bottom), 5f * tScale, 5f * tScale, paint);

            textPaint.setTextSize(10.5f * tScale);
            textPaint.setColor(Color.rgb(148, 163, 184));
            canvas.drawText(prog + " / " + target + "  ·  Reward +" + rew + " AGS", mRect.left + 14f * tScale, mY + 62f * tScale, textPaint);

            // Claim button box
            RectF clBtn = new RectF(mRect.right - 100f * tScale, mY + 16f * tScale, mRect.right - 12f * tScale, mRect.bottom - 16f * tScale);
            // Set for every mission, whatever its state, so each slot's bounds follow the card's
            // current position.
            btnDailyQuests[m].set(clBtn);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(claimed ? Color.rgb(30, 41, 59) : (ready ? Color.rgb(245, 158, 11) : Color.rgb(30, 58, 138)));
            canvas.drawRoundRect(clBtn, 10f * tScale, 10f * tScale, paint);

            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(11.5f * tScale);
            textPaint.setColor(claimed ? Color.rgb(16, 185, 129) : (ready ? Color.BLACK : Color.WHITE));
            String claimTxt = claimed ? "DONE ✓" : (ready ? "CLAIM" : "+" + rew);
            canvas.drawText(claimTxt, btnDailyQuests[m].centerX(), btnDailyQuests[m].centerY() + 4f * tScale, textPaint);
        }

        // Return footer button anchored above bottom safe inset
        float footerBtnH = 54f * tScale;
        // Overwrites the bounds the results screen may have stored in btnBackMenu.
        btnBackMenu.set(dailySide, h - dailyBottom - footerBtnH, w - dailySide, h - dailyBottom);
        drawPrimaryGradientButton(canvas, btnBackMenu, "BACK TO HOME", Color.rgb(51, 65, 85), Color.rgb(30, 41, 59), tScale);
    }

}
