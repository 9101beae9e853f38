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
 * This is a custom View driven by Choreographer frame callbacks. The drawing methods shown here
 * also position the touch rects they paint, so layout and hit areas always match.
 */
public class ArenaGameView extends View implements Choreographer.FrameCallback {

    private final MonetizationManager monetization;
    private GameConfig gameConfig;

    private int walletCoins;

    // Upgrade levels
    private int upgLaserPower = 0;    // Max Level 8
    private int upgShieldCap = 0;     // Max Level 5
    private int upgEmpCap = 0;        // Max Level 6
    private int upgPaddleTech = 0;    // Max Level 5
    private int upgCoinMagnet = 0;    // Max Level 6
    private int spareShieldStock = 0; // Max Level 2 (Shop Consumable)

    private final RectF btnBackMenu = new RectF();

    private final RectF btnOpenStoreFromHangar = new RectF();
    /**
     * The upgrade rects are laid out only while the hangar screen draws, and stay all-zero until
     * then. Index i here lines up with names, desc, costs, levels and maxes in drawHangarScreen,
     * so all six arrays must keep the same order.
     */
    private final RectF[] upgRects = {new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF btnShopNoAds = new RectF();
    private final RectF[] btnShopPacks = {new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF btnShopRewardedAd = new RectF();
    private final RectF btnShopStarter = new RectF();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bmpPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bmpCoinMed;

    private void drawHangarScreen(Canvas canvas, int width, int height, float density) {
        // The top margin is the larger of 40dp and 4.8% of the height. On a 2000px-tall screen at
        // density 3 that gives max(120, 96) = 120px.
        float topY = Math.max(40 * density, height * 0.048f);
        float bottomMargin = Math.max(26 * density, height * 0.032f);
        float hMargin = 16 * density;

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(23 * density);
        textPaint.setColor(Color.rgb(14, 165, 233)); // Sky Cyan
        canvas.drawText("FLEET ARMORY HANGAR", width * 0.5f, topY + 24 * density, textPaint);

        // Wallet coins display
        float coinRowY = topY + 36 * density;
        if (bmpCoinMed != null) {
            bmpPaint.setAlpha(255);
            // The coin icon is drawn only once the bitmap is loaded. The balance text is drawn
            // either way, so the row still reads correctly without it.
            canvas.drawBitmap(bmpCoinMed, null, new RectF(hMargin, coinRowY + 4 * density, hMargin + 26 * density, coinRowY + 30 * density), bmpPaint);
        }
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(17 * density);
        textPaint.setColor(Color.rgb(250, 204, 21)); // Gold
        canvas.drawText(walletCoins + " AGS", hMargin + 32 * density, coinRowY + 23 * density, textPaint);

        // Shortcut button to the store
        btnOpenStoreFromHangar.set(width - hMargin - 150 * density, coinRowY + 2 * density, width - hMargin, coinRowY + 32 * density);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(16, 185, 129)); // Emerald Green
        canvas.drawRoundRect(btnOpenStoreFromHangar, 10 * density, 10 * density, paint);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(11.5f * density);
        textPaint.setColor(Color.WHITE);
        canvas.drawText("+ BUY AGS PACKS", btnOpenStoreFromHangar.centerX(), btnOpenStoreFromHangar.centerY() + 4 * density, textPaint);

        String[] names = {
            "Twin Plasma Core [Lv." + upgLaserPower + "/8]",
            "Aegis Shield Matrix [Lv." + upgShieldCap + "/5]",
            "EMP Overcharge [Lv." + upgEmpCap + "/6]",
            "Vaus Hyper-Paddle [Lv." + upgPaddleTech + "/5]",
            "AGS Scavenger Core [Lv." + upgCoinMagnet + "/6]",
            "Spare Shield Booster [" + spareShieldStock + "/2]"
        };

        String[] desc = {
            "+18% Laser Power (Twin Beams at Lv.2+)",
            "+1 Max Shield Capacity in 3D Tunnel",
            "Faster EMP Charge & +25% Boss Shockwave",
            "+8% Duel Paddle Width & Laser Duration",
            "+25% Bonus AGS from Bosses & Rings",
            "Consumable · +1 Shield on next Tunnel launch"
        };

        int[] costs = new int[6];
        int[] levels = new int[6];
        int[] maxes = new int[6];
        // Upgrade prices rise linearly with the next level. For example, laser level 3 costs (3 +
        // 1) * 60 = 240 AGS and shield level 0 costs 120 AGS.
        costs[0] = (upgLaserPower + 1) * 60;
        costs[1] = (upgShieldCap + 1) * 120;
        costs[2] = (upgEmpCap + 1) * 85;
        costs[3] = (upgPaddleTech + 1) * 95;
        costs[4] = (upgCoinMagnet + 1) * 150;
        // Unlike the other entries, the spare shield's price does not grow with stock.
        costs[5] = 30; // Spare Shield costs a flat 30 AGS
        
        levels[0] = upgLaserPower;
        levels[1] = upgShieldCap;
        levels[2] = upgEmpCap;
        levels[3] = upgPaddleTech;
        levels[4] = upgCoinMagnet;
        levels[5] = spareShieldStock;
        
        maxes[0] = 8;
        maxes[1] = 5;
        maxes[2] = 6;
        maxes[3] = 5;
        maxes[4] = 6;
        // These caps must agree with the "/8", "/5", "/6" and "/2" written into names above, or
        // the label and the MAX check will disagree.
        maxes[5] = 2;

        float startY = coinRowY + 44 * density;
        float backBtnH = 54 * density;
        // The back button is pinned to the bottom margin, and the list height is worked out
        // backwards from this position.
        float backBtnY = height - bottomMargin - backBtnH;
        float gapSpace = 12 * density;
        // The list never gets shorter than 360dp, so each row is at least 60dp tall (360 / 6). On
        // a short screen the rows then run past backBtnY and overlap the back button instead of
        // shrinking further.
        float listAreaHeight = Math.max(360 * density, backBtnY - gapSpace - startY);
        float itemH = listAreaHeight / 6f;
        float rowMargin = 8 * density;

        for (int i = 0; i < 6; i++) {
            float bY = startY + i * itemH;
            upgRects[i].set(hMargin, bY, width - hMargin, bY + itemH - rowMargin);
            
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(230, 15, 23, 42));
            canvas.drawRoundRect(upgRects[i], 14 * density, 14 * density, paint);
            
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.6f * density);
            paint.setColor(i == 5 ? Color.rgb(16, 185, 129) : Color.rgb(14, 165, 233));
            canvas.drawRoundRect(upgRects[i], 14 * density, 14 * density, paint);
            
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTextSize(14.5f * density);
            textPaint.setColor(Color.WHITE);
            // Baselines are fractions of the row height without the 8dp rowMargin. This puts the
            // title at 42% and the description at 74% of the visible card.
            canvas.drawText(names[i], hMargin + 14 * density, bY + (itemH - 8 * density) * 0.42f, textPaint);
            
            textPaint.setTextSize(10.5f * density);
            textPaint.setColor(Color.rgb(148, 163, 184));
            canvas.drawText(desc[i], hMargin + 14 * density, bY + (itemH - 8 * density) * 0.74f, textPaint);
            
            textPaint.setTextAlign(Paint.Align.RIGHT);
            textPaint.setTextSize(14.5f * density);
            // At or above the cap the price is replaced by MAX. For the spare shield this means a
            // stock of 2 shows MAX even though it is a consumable.
            if (levels[i] >= maxes[i]) {
                textPaint.setColor(Color.rgb(16, 185, 129));
                canvas.drawText("MAX", width - hMargin - 14 * density, upgRects[i].centerY() + 5 * density, textPaint);
            } else {
                // The price is gold when the wallet covers it and red when it does not. The colour
                // is only a hint and does not block anything here.
                textPaint.setColor(walletCoins >= costs[i] ? Color.rgb(250, 204, 21) : Color.rgb(239, 68, 68));
                canvas.drawText(costs[i] + " AGS", width - hMargin - 14 * density, upgRects[i].centerY() + 5 * density, textPaint);
            }
        }
        
        btnBackMenu.set(hMargin, backBtnY, width - hMargin, backBtnY + backBtnH);
        drawPrimaryGradientButton(canvas, btnBackMenu, "BACK TO HOME", Color.rgb(16, 185, 129), Color.rgb(14, 165, 233), density);
    }

    private void drawShopScreen(Canvas canvas, int width, int height, float density) {
        float topY = Math.max(40 * density, height * 0.048f);
        float bottomMargin = Math.max(26 * density, height * 0.032f);
        float hMargin = 16 * density;

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(23 * density);
        textPaint.setColor(Color.rgb(250, 204, 21)); // Gold
        canvas.drawText("AGS STORE & VIP PASS", width * 0.5f, topY + 24 * density, textPaint);

        textPaint.setTextSize(14 * density);
        textPaint.setColor(Color.WHITE);
        canvas.drawText("WALLET: " + walletCoins + " AGS  ·  $1 USD ≈ 100 AGS", width * 0.5f, topY + 48 * density, textPaint);

        // Starter bundle card at the top
        float starterY = topY + 58 * density;
        btnShopStarter.set(hMargin, starterY, width - hMargin, starterY + 54 * density);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(btnShopStarter.left, starterY, btnShopStarter.right, starterY + 54 * density,
                Color.rgb(180, 83, 9), Color.rgb(120, 53, 15), Shader.TileMode.CLAMP));
        canvas.drawRoundRect(btnShopStarter, 14 * density, 14 * density, paint);
        // The paint is shared, so the gradient has to be cleared here. Otherwise the stroke below
        // and every later fill would still draw with the shader.
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setColor(Color.rgb(250, 204, 21)); // Gold borders
        canvas.drawRoundRect(btnShopStarter, 14 * density, 14 * density, paint);

        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(14.5f * density);
        textPaint.setColor(Color.WHITE);
        canvas.drawText("STARTER PILOT BUNDLE: +" + MonetizationManager.STARTER_BUNDLE.agcAmount + " AGS", hMargin + 14 * density, starterY + 23 * density, textPaint);
        textPaint.setTextSize(10.5f * density);
        textPaint.setColor(Color.rgb(254, 240, 138)); // Gold Soft
        canvas.drawText("6x Value Launch Pack · Instant Fleet & Laser Boost", hMargin + 14 * density, starterY + 42 * density, textPaint);
        
        RectF btnPriceStarter = new RectF(btnShopStarter.right - 84 * density, starterY + 11 * density, btnShopStarter.right - 12 * density, starterY + 43 * density);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(250, 204, 21));
        canvas.drawRoundRect(btnPriceStarter, 10 * density, 10 * density, paint);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(13 * density);
        textPaint.setColor(Color.BLACK);
        canvas.drawText(MonetizationManager.STARTER_BUNDLE.priceLabel, btnPriceStarter.centerX(), btnPriceStarter.centerY() + 4.5f * density, textPaint);

        // Premium Removal Ads button
        float noadsY = starterY + 62 * density;
        btnShopNoAds.set(hMargin, noadsY, width - hMargin, noadsY + 78 * density);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(btnShopNoAds.left, noadsY, btnShopNoAds.right, noadsY + 78 * density,
                monetization.areAdsRemoved() ? Color.rgb(6, 78, 59) : Color.rgb(88, 28, 135), 
                monetization.areAdsRemoved() ? Color.rgb(15, 23, 42) : Color.rgb(30, 41, 88), Shader.TileMode.CLAMP));
        canvas.drawRoundRect(btnShopNoAds, 18 * density, 18 * density, paint);
        // Same reason: this clears the gradient before the shared paint draws the border and the
        // price pill.
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setColor(monetization.areAdsRemoved() ? Color.rgb(16, 185, 129) : Color.rgb(250, 204, 21));
        canvas.drawRoundRect(btnShopNoAds, 18 * density, 18 * density, paint);

        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(15.5f * density);
        textPaint.setColor(Color.WHITE);
        canvas.drawText("NO ADS FOREVER + " + gameConfig.removeAdsBonusCoins + " AGS", hMargin + 16 * density, noadsY + 28 * density, textPaint);
        textPaint.setTextSize(11 * density);
        textPaint.setColor(Color.rgb(203, 213, 225));
        canvas.drawText("Zero Home Banners & Zero Post-Match Ads", hMargin + 16 * density, noadsY + 49 * density, textPaint);
        textPaint.setColor(Color.rgb(250, 204, 21));
        canvas.drawText("Permanent VIP Account Pass", hMargin + 16 * density, noadsY + 66 * density, textPaint);

        RectF btnPriceNoAds = new RectF(btnShopNoAds.right - 96 * density, noadsY + 19 * density, btnShopNoAds.right - 14 * density, noadsY + 59 * density);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(monetization.areAdsRemoved() ? Color.rgb(16, 185, 129) : Color.rgb(245, 158, 11));
        canvas.drawRoundRect(btnPriceNoAds, 12 * density, 12 * density, paint);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * density);
        textPaint.setColor(Color.BLACK);
        // Once ads are removed, the price pill shows ACTIVE ✓ in place of the configured price
        // label, and the whole card switches to the green palette.
        String priceLab = monetization.areAdsRemoved() ? "ACTIVE ✓" : gameConfig.removeAdsPriceLabel;
        canvas.drawText(priceLab, btnPriceNoAds.centerX(), btnPriceNoAds.centerY() + 5f * density, textPaint);

        // 2x2 Coin Packages Grid
        float packsStartY = noadsY + 78 * density + 10 * density;
        float backBtnH = 54 * density;
        float backBtnY = height - bottomMargin - backBtnH;
        float rewardedH = 60 * density;
        // The rewarded row is anchored 12dp above the back button, and the pack grid is sized from
        // whatever space is left above it.
        float rewardedY = backBtnY - 12 * density - rewardedH;
        // The pack grid is at least 220dp tall, which makes each card (220 - 10) / 2 = 105dp. If
        // space is tighter the grid pushes into the rewarded-ad row rather than shrinking.
        float gridHeight = Math.max(220 * density, rewardedY - 14 * density - packsStartY);
        float cardWidth = (width - 2 * hMargin - 10 * density) * 0.5f;
        float cardHeight = (gridHeight - 10 * density) * 0.5f;
        float gap = 10 * density;

        for (int i = 0; i < 4; i++) {
            // Packs fill row by row: indices 0 and 1 are on top, 2 and 3 below. Index 2 gets the
            // gold border and badge. COIN_PACKS must hold at least four entries.
            int col = i % 2;
            int row = i / 2;
            float bX = hMargin + col * (cardWidth + gap);
            float bY = packsStartY + row * (cardHeight + gap);
            MonetizationManager.CoinPack pack = MonetizationManager.COIN_PACKS[i];
            btnShopPacks[i].set(bX, bY, bX + cardWidth, bY + cardHeight);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(235, 15, 23, 42));
            canvas.drawRoundRect(btnShopPacks[i], 16 * density, 16 * density, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.8f * density);
            paint.setColor(i == 2 ? Color.rgb(250, 204, 21) : Color.rgb(56, 189, 248));
            canvas.drawRoundRect(btnShopPacks[i], 16 * density, 16 * density, paint);

            // Draw Tag Banners inside grid cards
            if (!pack.badge.isEmpty()) {
                RectF badgeBar = new RectF(bX + 10 * density, bY + 8 * density, bX + cardWidth - 10 * density, bY + 24 * density);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(i == 2 ? Color.rgb(245, 158, 11) : Color.rgb(16, 185, 129));
                canvas.drawRoundRect(badgeBar, 6 * density, 6 * density, paint);
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTextSize(9.5f * density);
                textPaint.setColor(Color.BLACK);
                canvas.drawText(pack.badge, badgeBar.centerX(), badgeBar.centerY() + 3.5f * density, textPaint);
            }

            // Pack coin art
            float packIconSize = Math.min(26 * density, cardHeight * 0.175f);
            float iconCenterY = bY + (pack.badge.isEmpty() ? 39 : 47) * density;
            CoinArtRenderer.drawPackArt(canvas, btnShopPacks[i].centerX(), iconCenterY, packIconSize, i);

            // Coins quantity and labels
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(17.5f * density);
            textPaint.setColor(Color.rgb(250, 204, 21));
            canvas.drawText("+" + pack.agcAmount + " AGS", btnShopPacks[i].centerX(), bY + cardHeight * 0.67f, textPaint);
            textPaint.setTextSize(10.5f * density);
            textPaint.setColor(Color.rgb(148, 163, 184));
            canvas.drawText(pack.title, btnShopPacks[i].centerX(), bY + cardHeight * 0.79f, textPaint);

            // Pricing Buttons in card
            RectF btnPricePack = new RectF(bX + 18 * density, bY + cardHeight - 32 * density, bX + cardWidth - 18 * density, bY + cardHeight - 8 * density);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(14, 165, 233));
            canvas.drawRoundRect(btnPricePack, 10 * density, 10 * density, paint);
            textPaint.setTextSize(13 * density);
            textPaint.setColor(Color.WHITE);
            canvas.drawText(pack.priceLabel, btnPricePack.centerX(), btnPricePack.centerY() + 4.5f * density, textPaint);
        }

        // Interactive Rewarded Ad Row
        btnShopRewardedAd.set(hMargin, rewardedY, width - hMargin, rewardedY + rewardedH);
        // Availability is read once so that the border, the text colour and the WATCH/LIMIT label
        // all reflect the same answer within one frame.
        boolean adAvailable = monetization.canWatchRewardedAd();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(230, 18, 25, 48));
        canvas.drawRoundRect(btnShopRewardedAd, 14 * density, 14 * density, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f * density);
        paint.setColor(adAvailable ? Color.rgb(16, 185, 129) : Color.rgb(71, 85, 105));
        canvas.drawRoundRect(btnShopRewardedAd, 14 * density, 14 * density, paint);

        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(14 * density);
        textPaint.setColor(adAvailable ? Color.WHITE : Color.rgb(148, 163, 184));
        canvas.drawText("WATCH SPONSORED VIDEO (+" + gameConfig.rewardedAdCoins + " AGS)", hMargin + 14 * density, rewardedY + 26 * density, textPaint);
        
        // Rewarded Cap daily counter
        textPaint.setTextSize(11 * density);
        textPaint.setColor(Color.rgb(148, 163, 184));
        canvas.drawText("Daily Bonus Limit: " + monetization.getRemainingRewardedToday() + " / " + MonetizationManager.REWARDED_AD_DAILY_CAP + " left today", hMargin + 14 * density, rewardedY + 45 * density, textPaint);

        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setTextSize(13 * density);
        textPaint.setColor(adAvailable ? Color.rgb(16, 185, 129) : Color.rgb(100, 116, 139));
        canvas.drawText(adAvailable ? "▶ WATCH" : "LIMIT REACHED", width - hMargin - 14 * density, btnShopRewardedAd.centerY() + 5f * density, textPaint);

        // Both screens share btnBackMenu. Each draw moves it to its own bottom position, so it
        // matches whichever screen was drawn last.
        btnBackMenu.set(hMargin, backBtnY, width - hMargin, backBtnY + backBtnH);
        drawPrimaryGradientButton(canvas, btnBackMenu, "BACK TO HOME", Color.rgb(51, 65, 85), Color.rgb(30, 41, 59), density);
    }

}
