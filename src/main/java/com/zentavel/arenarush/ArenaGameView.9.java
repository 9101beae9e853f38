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

/**
 * Custom view that draws the game screens. The main menu also records each button's touch
 * rectangle while it draws, so hit-testing uses the layout of the last frame.
 */
public class ArenaGameView extends View implements Choreographer.FrameCallback {

    private final AgsApiClient api;
    private GameConfig gameConfig;
    private final MonetizationManager monetization;
    private final RetentionEngine retention;

    private float totalTime = 0f;

    // Progress & wallet
    private int bestSector;
    private int bestTunnelScore;
    private int duelWins;
    private int walletCoins;

    // Mode Selector Properties
    private int selectedMode = 0;
    /**
     * modeTitles, modeDescs and modeColors are parallel arrays indexed by selectedMode, which must
     * stay within 0..3. The menu label also hardcodes "/ 4".
     */
    private final String[] modeTitles = {
        "3D VECTOR TUNNEL", 
        "SQUADRON 4-SHIP GP", 
        "VAUS CYBER DUEL (AI)", 
        "VAUS DUEL (2 PLAYERS)"
    };
    private final String[] modeDescs = {
        "Solo Campaign · Dodge Gates & Destroy Sector Bosses", 
        "Race & Battle 3 AI Starfighters Inside the Tunnel", 
        "1v1 Arkanoid Paddle Battle vs Tactical AI Bot",
        "Face-to-Face Local 2-Player Multi-Touch Duel"
    };
    private final int[] modeColors = {Color.rgb(14, 165, 233), Color.rgb(217, 70, 239), Color.rgb(16, 185, 129), Color.rgb(245, 158, 11)};

    // Sector selector
    private int selectedSector = 1;

    // POTD
    private String potdName = "Nova_Ace";
    private int potdScore = 4850;
    private String potdMsg = "Beat my score to claim the Crown today!";

    // Shop & Economy
    private int selectedShip = 0;
    /**
     * unlockedShips, shipCosts, shipNames, shipColors and bmpShipsShowcase are parallel six-entry
     * arrays indexed by selectedShip (0..5). The page-dot loop and the "/ 6" label assume six
     * ships.
     */
    private final boolean[] unlockedShips = new boolean[6];
    /**
     * Prices are in AGS coins, the same unit shown beside walletCoins in the header.
     */
    private final int[] shipCosts = {0, 280, 550, 850, 1250, 2000}; // 0 = Free
    private final String[] shipNames = {"X-14 VANGUARD", "PHANTOM VIPER", "TITAN DREADNOUGHT", "SOLAR PHOENIX", "CYBER VALKYRIE", "OMEGA ARCHANGEL"};
    private final int[] shipColors = {
        Color.rgb(14, 165, 233),  // Blue (X-14)
        Color.rgb(217, 70, 239),  // Pink (Phantom)
        Color.rgb(245, 158, 11),  // Amber (Titan)
        Color.rgb(239, 68, 68),   // Red (Solar)
        Color.rgb(16, 185, 129),  // Green (Cyber)
        Color.rgb(139, 92, 246)   // Purple (Omega)
    };

    // Ship showcase and icon bitmaps
    private final Bitmap[] bmpShipsShowcase = new Bitmap[6];
    private Bitmap bmpProfileSynced;
    private Bitmap bmpProfileGuest;
    private Bitmap bmpGear;
    private Bitmap bmpCoinMed;
    private Bitmap bmpTrophy;
    private Bitmap bmpGameLogo; // Game logo beside the title

    // Menu touch targets
    private final RectF btnProfilePill = new RectF();
    private final RectF btnHeaderShop = new RectF();
    private final RectF btnSettingsGear = new RectF();
    private final RectF shipCardRect = new RectF();
    private final RectF btnShipPrev = new RectF();
    private final RectF btnShipNext = new RectF();
    private final RectF btnModePrev = new RectF();
    private final RectF btnModeNext = new RectF();
    private final RectF btnLaunchPrimary = new RectF();
    private final RectF btnUnlockShip = new RectF();
    private final RectF btnAdBanner = new RectF();
    private final RectF btnAdNoAds = new RectF();
    private final RectF btnDockHangar = new RectF();
    private final RectF btnDockShop = new RectF();
    private final RectF btnDockSettings = new RectF();
    private final RectF btnDockAccount = new RectF();
    private final RectF btnMenuDaily = new RectF();
    private final RectF btnHomeChampFlash = new RectF();
    private final RectF btnSectorPrev = new RectF();
    private final RectF btnSectorNext = new RectF();

    /**
     * These paints are shared and changed throughout each draw. Every block sets the style, colour
     * and shader it needs instead of relying on what an earlier block left behind.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * FILTER_BITMAP_FLAG smooths the bitmaps, which are always drawn scaled into destination
     * rectangles.
     */
    private final Paint bmpPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Lays out two stacks. Header, title, stats, champion card and daily bar run top-down. Dock,
     * ad banner, primary button, sector row and mode card run bottom-up from the dock. The ship
     * card fills the space between them. Hidden buttons get an empty rect, and RectF.contains()
     * never matches an empty rect, so they cannot be tapped.
     */
    private void drawMenuScreen(Canvas canvas, int w, int h, float density) {
        // Layout scales with density and with the screen height
        float headerTop = Math.max(38f * density, h * 0.045f);
        float dockHeight = 46f * density;
        // Example: h = 2400, density = 3 gives 2400 - max(78, 76.8) - 138 = 2184 px.
        float dockTop = h - Math.max(26f * density, h * 0.032f) - dockHeight;
        float dockGap = 8f * density;
        // Four tabs share the width left after the 16dp side margins and three 8dp gaps. Example:
        // w = 1080, density = 3 gives (1080 - 96 - 72) / 4 = 228 px per tab.
        float dockTabWidth = (w - 32f * density - 3f * dockGap) / 4f;

        // --- TOP HEADER CONFIGURATION ---
        float headerHeight = 42f * density;
        // Profile Button (Left)
        float profileW = Math.min(152f * density, w * 0.37f);
        btnProfilePill.set(16f * density, headerTop, 16f * density + profileW, headerTop + headerHeight);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(225, 18, 25, 48));
        // A 21dp corner radius is half the 42dp header height, so the pill has fully round ends.
        canvas.drawRoundRect(btnProfilePill, 21f * density, 21f * density, paint);
        
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f * density);
        // Border is green when logged in and blue for a guest, matching the avatar choice below.
        paint.setColor(api.isLoggedIn() ? Color.rgb(16, 185, 129) : Color.rgb(56, 189, 248));
        canvas.drawRoundRect(btnProfilePill, 21f * density, 21f * density, paint);

        // Profile avatar
        Bitmap pBmp = api.isLoggedIn() ? bmpProfileSynced : bmpProfileGuest;
        if (pBmp != null) {
            bmpPaint.setAlpha(255);
            canvas.drawBitmap(pBmp, null, new RectF(21f * density, headerTop + 4f * density, 55f * density, headerTop + 38f * density), bmpPaint);
        }

        // Profile text details
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(12f * density);
        textPaint.setColor(Color.WHITE);
        String statusTitle = api.isLoggedIn() ? "@" + truncateText(api.getUsername(), 11) : "GUEST PILOT";
        canvas.drawText(statusTitle, 60f * density, headerTop + 19f * density, textPaint);
        textPaint.setTextSize(9.5f * density);
        textPaint.setColor(api.isOnlineSession() ? Color.rgb(16, 185, 129) : Color.rgb(56, 189, 248));
        // Three states: online session, logged in but offline, or not logged in.
        String statusSubtitle = api.isOnlineSession() ? "CLOUD SYNCED" : (api.isLoggedIn() ? "LOCAL PROFILE" : "TAP TO CONNECT");
        canvas.drawText(statusSubtitle, 60f * density, headerTop + 33f * density, textPaint);

        // Settings / Gear Button (Right)
        btnSettingsGear.set(w - 16f * density - headerHeight, headerTop, w - 16f * density, headerTop + headerHeight);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(225, 18, 25, 48));
        // The gear is a circle inscribed in its square touch rect, with radius headerHeight / 2.
        canvas.drawCircle(btnSettingsGear.centerX(), btnSettingsGear.centerY(), headerHeight * 0.5f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f * density);
        paint.setColor(Color.rgb(148, 163, 184));
        canvas.drawCircle(btnSettingsGear.centerX(), btnSettingsGear.centerY(), headerHeight * 0.5f, paint);

        if (bmpGear != null) {
            bmpPaint.setAlpha(255);
            canvas.drawBitmap(bmpGear, null, new RectF(btnSettingsGear.left+7*density, btnSettingsGear.top+7*density, btnSettingsGear.right-7*density, btnSettingsGear.bottom-7*density), bmpPaint);
        }

        // Wallet / Shop Header (between profile and gear)
        float walletLeft = Math.max(btnProfilePill.right + 8f * density, btnSettingsGear.left - 152f * density);
        btnHeaderShop.set(walletLeft, headerTop, btnSettingsGear.left - 8f * density, headerTop + headerHeight);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(225, 30, 27, 15)); // Tint amber
        canvas.drawRoundRect(btnHeaderShop, 21f * density, 21f * density, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f * density);
        paint.setColor(Color.rgb(250, 204, 21));
        canvas.drawRoundRect(btnHeaderShop, 21f * density, 21f * density, paint);

        if (bmpCoinMed != null) {
            bmpPaint.setAlpha(255);
            canvas.drawBitmap(bmpCoinMed, null, new RectF(btnHeaderShop.left+6f*density, btnHeaderShop.centerY()-13f*density, btnHeaderShop.left+32f*density, btnHeaderShop.centerY()+13f*density), bmpPaint);
        }
        
        float walletCircleRadius = 10.5f * density;
        float walletCircleCenterX = btnHeaderShop.right - 15f * density;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(16, 185, 129));
        canvas.drawCircle(walletCircleCenterX, btnHeaderShop.centerY(), walletCircleRadius, paint);
        
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14f * density);
        textPaint.setColor(Color.WHITE);
        canvas.drawText("+", walletCircleCenterX, btnHeaderShop.centerY() + 5f * density, textPaint);

        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setTextSize(14.5f * density);
        textPaint.setColor(Color.rgb(250, 204, 21));
        // Right-aligned so the coin count grows leftward, away from the "+" circle.
        canvas.drawText(walletCoins + " AGS", walletCircleCenterX - 14f * density, btnHeaderShop.centerY() + 5f * density, textPaint);

        // --- TITLE WITH LOGO ---
        float titleTop = headerTop + headerHeight + 10f * density;
        float logoRadius = 14f * density;
        if (bmpGameLogo != null) {
            // Places the logo just left of a title assumed to be about 186dp wide, centred on the
            // screen.
            float logoX = w * 0.5f - 186f * density * 0.5f - 8f * density;
            float logoY = titleTop + 18f * density;
            // The clip is saved and restored so only the logo bitmap is cut to a circle. The ring
            // is drawn after restore, so its outer half of the stroke is not clipped away.
            canvas.save();
            Path path = new Path();
            path.addCircle(logoX, logoY, logoRadius, Path.Direction.CW);
            canvas.clipPath(path);
            bmpPaint.setAlpha(255);
            canvas.drawBitmap(bmpGameLogo, null, new RectF(logoX - logoRadius, logoY - logoRadius, logoX + logoRadius, logoY + logoRadius), bmpPaint);
            canvas.restore();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.5f * density);
            paint.setColor(Color.rgb(56, 189, 248));
            canvas.drawCircle(logoX, logoY, logoRadius, paint);
        }
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(28f * density);
        textPaint.setColor(Color.WHITE);
        // With a logo, the title is shifted right by the logo radius to balance the pair around
        // the centre.
        canvas.drawText("OPERIUS DX", (bmpGameLogo == null ? 0f : logoRadius) + w * 0.5f, titleTop + 28f * density, textPaint);

        // --- BEST STATS STRIP ---
        float statsW = Math.min(320f * density, w - 32f * density);
        RectF statsRect = new RectF((w - statsW) * 0.5f, titleTop + 34f * density, (w + statsW) * 0.5f, titleTop + 56f * density);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(185, 15, 23, 42));
        canvas.drawRoundRect(statsRect, 11f * density, 11f * density, paint);
        if (bmpTrophy != null) {
            bmpPaint.setAlpha(255);
            canvas.drawBitmap(bmpTrophy, null, new RectF(statsRect.left + 10f * density, statsRect.centerY() - 8.5f * density, statsRect.left + 27f * density, statsRect.centerY() + 8.5f * density), bmpPaint);
        }
        textPaint.setTextSize(10.8f * density);
        textPaint.setColor(Color.rgb(250, 204, 21));
        // Sectors above 30 get an "∞" suffix. The same threshold is used on the sector row and the
        // launch button.
        String statsLine = "SECTOR " + bestSector + (bestSector > 30 ? " ∞" : "") + "  ·  BEST " + bestTunnelScore + "  ·  WINS " + duelWins;
        canvas.drawText(statsLine, statsRect.centerX() + 10f * density, statsRect.centerY() + 3.8f * density, textPaint);

        // --- PLAYER OF THE DAY ---
        float champTop = statsRect.bottom + 7f * density;
        float champBottom = champTop + 44f * density;
        btnHomeChampFlash.set(16f * density, champTop, w - 16f * density, champBottom);
        // Border color pulses between amber and yellow
        float pulse = (float) Math.sin(totalTime * 3.2f) * 0.5f + 0.5f;
        int pulseColor = Color.rgb(250, (int) (34f * pulse + 188f), (int) (pulse * 55f + 21f));
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(btnHomeChampFlash.left, champTop, btnHomeChampFlash.right, champBottom, Color.rgb(34, 26, 14), Color.rgb(15, 23, 42), Shader.TileMode.CLAMP));
        canvas.drawRoundRect(btnHomeChampFlash, 13f * density, 13f * density, paint);
        // Cleared at once because paint is shared. A lingering shader would override the solid
        // colours set afterwards.
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.6f * density);
        paint.setColor(pulseColor);
        canvas.drawRoundRect(btnHomeChampFlash, 13f * density, 13f * density, paint);
        drawKingCrown(canvas, btnHomeChampFlash.left + 21f * density, btnHomeChampFlash.centerY() + 1f * density, 12.5f * density);

        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(10.8f * density);
        textPaint.setColor(Color.rgb(253, 224, 71));
        String champLine = "PLAYER OF THE DAY · " + truncateText(potdName, 11) + " · " + potdScore;
        canvas.drawText(champLine, btnHomeChampFlash.left + 40f * density, champTop + 18f * density, textPaint);
        textPaint.setTextSize(9.5f * density);
        textPaint.setColor(Color.rgb(226, 232, 240));
        canvas.drawText("\"" + truncateText(potdMsg, 34) + "\"", btnHomeChampFlash.left + 40f * density, champTop + 34f * density, textPaint);

        RectF top10Rect = new RectF(btnHomeChampFlash.right - 76f * density, champTop + 9f * density, btnHomeChampFlash.right - 8f * density, btnHomeChampFlash.bottom - 9f * density);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(top10Rect.left, top10Rect.top, top10Rect.right, top10Rect.bottom, Color.rgb(245, 158, 11), Color.rgb(180, 83, 9), Shader.TileMode.CLAMP));
        canvas.drawRoundRect(top10Rect, 9f * density, 9f * density, paint);
        paint.setShader(null);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(9.8f * density);
        textPaint.setColor(Color.WHITE);
        canvas.drawText("TOP 10 ▸", top10Rect.centerX(), top10Rect.centerY() + 3.5f * density, textPaint);

        // --- DAILY MISSIONS BAR ---
        float dailyTop = btnHomeChampFlash.bottom + 7f * density;
        float dailyBottom = dailyTop + 31f * density;
        btnMenuDaily.set(16f * density, dailyTop, w - 16f * density, dailyBottom);
        // Any unclaimed badge switches the bar, border and claim button to the highlighted colours
        // and changes "OPEN" to "CLAIM (n)".
        int unclaimedBadgeCount = retention.getUnclaimedBadgeCount();
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(btnMenuDaily.left, dailyTop, btnMenuDaily.right, dailyBottom, unclaimedBadgeCount > 0 ? Color.rgb(67, 56, 202) : Color.rgb(22, 33, 56), Color.rgb(15, 23, 42), Shader.TileMode.CLAMP));
        canvas.drawRoundRect(btnMenuDaily, 11f * density, 11f * density, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.4f * density);
        paint.setColor(unclaimedBadgeCount > 0 ? Color.rgb(250, 204, 21) : Color.rgb(56, 189, 248));
        canvas.drawRoundRect(btnMenuDaily, 11f * density, 11f * density, paint);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(11f * density);
        textPaint.setColor(Color.WHITE);
        canvas.drawText("STREAK: " + retention.getCurrentStreak() + "D  ·  DAILY MISSIONS & REWARDS", btnMenuDaily.left + 12f * density, btnMenuDaily.centerY() + 3.8f * density, textPaint);

        RectF claimRect = new RectF(btnMenuDaily.right - 84f * density, btnMenuDaily.top + 4f * density, btnMenuDaily.right - 8f * density, btnMenuDaily.bottom - 4f * density);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(unclaimedBadgeCount > 0 ? Color.rgb(245, 158, 11) : Color.rgb(30, 58, 138));
        canvas.drawRoundRect(claimRect, 8f * density, 8f * density, paint);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(9.5f * density);
        textPaint.setColor(unclaimedBadgeCount > 0 ? Color.BLACK : Color.WHITE);
        canvas.drawText(unclaimedBadgeCount > 0 ? "CLAIM (" + unclaimedBadgeCount + ")" : "OPEN", claimRect.centerX(), claimRect.centerY() + 3.3f * density, textPaint);

        // --- BOTTOM DOCK ---
        btnDockHangar.set(16f * density, dockTop, 16f * density + dockTabWidth, dockTop + dockHeight);
        btnDockShop.set(16f * density + dockTabWidth + dockGap, dockTop, 16f * density + dockTabWidth * 2f + dockGap, dockTop + dockHeight);
        btnDockSettings.set(16f * density + dockTabWidth * 2f + dockGap * 2f, dockTop, 16f * density + dockTabWidth * 3f + dockGap * 2f, dockTop + dockHeight);
        btnDockAccount.set(16f * density + dockTabWidth * 3f + dockGap * 3f, dockTop, w - 16f * density, dockTop + dockHeight);
        drawDockTab(canvas, btnDockHangar, "HANGAR", Color.rgb(168, 85, 247), density);
        drawDockTab(canvas, btnDockShop, "SHOP", Color.rgb(250, 204, 21), density);
        drawDockTab(canvas, btnDockSettings, "SETTINGS", Color.rgb(56, 189, 248), density);
        drawDockTab(canvas, btnDockAccount, api.isLoggedIn() ? "CLOUD" : "ACCOUNT", api.isLoggedIn() ? Color.rgb(16, 185, 129) : Color.rgb(217, 70, 239), density);

        // Banners / Ads slot (Right above dock)
        float bannerTopMargin = dockTop - 8f * density;
        float bannerHeight = 46f * density;
        // The banner exists only while ads are not removed. When shown, it takes space above the
        // dock and pushes everything above it upward.
        if (!monetization.areAdsRemoved()) {
            btnAdBanner.set(16f * density, bannerTopMargin - bannerHeight, w - 16f * density, bannerTopMargin);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(230, 14, 19, 34));
            canvas.drawRoundRect(btnAdBanner, 12f * density, 12f * density, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.2f * density);
            paint.setColor(Color.rgb(71, 85, 105));
            canvas.drawRoundRect(btnAdBanner, 12f * density, 12f * density, paint);

            RectF adBadgeRect = new RectF(btnAdBanner.left + 8f * density, btnAdBanner.top + 7f * density, btnAdBanner.left + 31f * density, btnAdBanner.top + 22f * density);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(245, 158, 11));
            canvas.drawRoundRect(adBadgeRect, 4f * density, 4f * density, paint);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(9f * density);
            textPaint.setColor(Color.BLACK);
            canvas.drawText("AD", adBadgeRect.centerX(), adBadgeRect.centerY() + 3f * density, textPaint);

            btnAdNoAds.set(btnAdBanner.right - 98f * density, btnAdBanner.top + 7f * density, btnAdBanner.right - 8f * density, btnAdBanner.bottom - 7f * density);
            paint.setColor(Color.rgb(37, 99, 235));
            canvas.drawRoundRect(btnAdNoAds, 8f * density, 8f * density, paint);
            textPaint.setTextSize(9.2f * density);
            textPaint.setColor(Color.WHITE);
            // gameConfig must be set before the menu draws with ads enabled.
            canvas.drawText("NO ADS " + gameConfig.removeAdsPriceLabel, btnAdNoAds.centerX(), btnAdNoAds.centerY() + 3.2f * density, textPaint);

            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTextSize(10f * density);
            textPaint.setColor(Color.rgb(226, 232, 240));
            canvas.drawText(monetization.getRotatingBannerHeadline(totalTime), adBadgeRect.right + 7f * density, btnAdBanner.top + 19f * density, textPaint);
            textPaint.setTextSize(9f * density);
            textPaint.setColor(Color.rgb(148, 163, 184));
            canvas.drawText("Google AdMob Banner · Interstitial every " + monetization.getMatchesUntilNextInterstitial() + " match(es)", btnAdBanner.left + 10f * density, btnAdBanner.bottom - 8f * density, textPaint);
            // Moves the stacking point above the banner plus an 8dp gap, so the primary button
            // sits over the banner rather than on it.
            bannerTopMargin -= bannerHeight + 8f * density;
        } else {
            btnAdBanner.set(0, 0, 0, 0);
            btnAdNoAds.set(0, 0, 0, 0);
        }

        // --- PRIMARY ACTION BUTTON ---
        float primaryBtnY = bannerTopMargin - 48f * density;
        // Exactly one of btnLaunchPrimary and btnUnlockShip has a non-empty rect, so a tap reaches
        // only the visible action.
        if (!unlockedShips[selectedShip]) {
            btnLaunchPrimary.set(0, 0, 0, 0);
            btnUnlockShip.set(16f * density, primaryBtnY, w - 16f * density, bannerTopMargin);
            drawPrimaryGradientButton(canvas, btnUnlockShip, "UNLOCK SHIP (" + shipCosts[selectedShip] + " AGS)", Color.rgb(245, 158, 11), Color.rgb(180, 83, 9), density);
        } else {
            btnUnlockShip.set(0, 0, 0, 0);
            btnLaunchPrimary.set(16f * density, primaryBtnY, w - 16f * density, bannerTopMargin);
            // Modes 0 and 1 (tunnel modes) launch the selected sector. Modes 2 and 3 are duels
            // with no sector.
            String startText = (selectedMode <= 1) ? "▶  LAUNCH SECTOR " + selectedSector + (selectedSector > 30 ? " ∞" : "") : "▶  LAUNCH CYBER DUEL";
            drawPrimaryGradientButton(canvas, btnLaunchPrimary, startText, Color.rgb(16, 185, 129), Color.rgb(14, 165, 233), density);
        }

        // --- SECTOR SELECTOR ROW ---
        float sectorRowH = 34f * density;
        float sectorRowTop = primaryBtnY - 7f * density - sectorRowH;
        RectF sectorRowRect = new RectF(16f * density, sectorRowTop, w - 16f * density, sectorRowTop + sectorRowH);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(230, 15, 23, 42));
        canvas.drawRoundRect(sectorRowRect, 12f * density, 12f * density, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f * density);
        paint.setColor(selectedSector > 30 ? Color.rgb(250, 204, 21) : Color.rgb(56, 189, 248));
        canvas.drawRoundRect(sectorRowRect, 12f * density, 12f * density, paint);

        btnSectorPrev.set(sectorRowRect.left + 6f * density, sectorRowRect.top + 4f * density, sectorRowRect.left + 44f * density, sectorRowRect.bottom - 4f * density);
        btnSectorNext.set(sectorRowRect.right - 44f * density, sectorRowRect.top + 4f * density, sectorRowRect.right - 6f * density, sectorRowRect.bottom - 4f * density);
        drawSmallArrowBtn(canvas, btnSectorPrev, "◀", density);
        drawSmallArrowBtn(canvas, btnSectorNext, "▶", density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12.2f * density);
        textPaint.setColor(selectedSector > 30 ? Color.rgb(250, 204, 21) : Color.WHITE);
        // Floored at 1 so a profile with bestSector 0 still shows "/ 1".
        int currentMaxSector = Math.max(1, bestSector);
        // While the best is 30 or less, the "(30+ ∞)" hint tells the player that endless sectors
        // start past 30.
        String sectorDisplay = "SECTOR " + selectedSector + (selectedSector > 30 ? "  ∞" : "") + "  /  " + currentMaxSector + (currentMaxSector > 30 ? " ∞" : "  (30+ ∞)");
        canvas.drawText(sectorDisplay, sectorRowRect.centerX(), sectorRowRect.centerY() + 4.2f * density, textPaint);

        // --- GAME MODE SELECTOR CARD ---
        float modeCardH = 58f * density;
        float modeCardTop = sectorRowTop - 7f * density - modeCardH;
        RectF modeCardRect = new RectF(16f * density, modeCardTop, w - 16f * density, modeCardTop + modeCardH);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(235, 18, 25, 48));
        canvas.drawRoundRect(modeCardRect, 15f * density, 15f * density, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.8f * density);
        paint.setColor(modeColors[selectedMode]);
        canvas.drawRoundRect(modeCardRect, 15f * density, 15f * density, paint);

        btnModePrev.set(modeCardRect.left + 8f * density, modeCardRect.top + 7f * density, modeCardRect.left + 48f * density, modeCardRect.bottom - 7f * density);
        btnModeNext.set(modeCardRect.right - 48f * density, modeCardRect.top + 7f * density, modeCardRect.right - 8f * density, modeCardRect.bottom - 7f * density);
        drawSmallArrowBtn(canvas, btnModePrev, "◀", density);
        drawSmallArrowBtn(canvas, btnModeNext, "▶", density);
        
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(9.5f * density);
        textPaint.setColor(modeColors[selectedMode]);
        canvas.drawText("GAME MODE " + (selectedMode + 1) + " / 4", w * 0.5f, modeCardRect.top + 15f * density, textPaint);

        textPaint.setTextSize(15f * density);
        textPaint.setColor(Color.WHITE);
        canvas.drawText(modeTitles[selectedMode], w * 0.5f, modeCardRect.top + 33f * density, textPaint);

        textPaint.setTextSize(9.5f * density);
        textPaint.setColor(Color.rgb(148, 163, 184));
        canvas.drawText(modeDescs[selectedMode], w * 0.5f, modeCardRect.top + 49f * density, textPaint);

        // --- SHIP SHOWCASE CARD ---
        float shipCardTop = btnMenuDaily.bottom + 7f * density;
        // The card stretches from the daily bar to 8dp above the mode card, but is never under
        // 155dp tall. On short screens it then overlaps the mode card, and because it is drawn
        // later it covers it.
        float shipCardBottom = Math.max(shipCardTop + 155f * density, modeCardTop - 8f * density);
        shipCardRect.set(16f * density, shipCardTop, w - 16f * density, shipCardBottom);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(0, shipCardTop, 0, shipCardBottom, Color.rgb(17, 24, 52), Color.rgb(9, 12, 26), Shader.TileMode.CLAMP));
        canvas.drawRoundRect(shipCardRect, 18f * density, 18f * density, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f * density);
        paint.setColor(shipColors[selectedShip]);
        canvas.drawRoundRect(shipCardRect, 18f * density, 18f * density, paint);

        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(10f * density);
        textPaint.setColor(Color.rgb(148, 163, 184));
        float shipHeaderY = shipCardTop + 20f * density;
        canvas.drawText("STARFIGHTER  " + (selectedShip + 1) + " / 6", shipCardRect.left + 16f * density, shipHeaderY, textPaint);
        if (!unlockedShips[selectedShip]) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            textPaint.setTextSize(10f * density);
            textPaint.setColor(Color.rgb(250, 204, 21));
            canvas.drawText("LOCKED · " + shipCosts[selectedShip] + " AGS", shipCardRect.right - 16f * density, shipHeaderY, textPaint);
        } else {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            textPaint.setTextSize(10f * density);
            textPaint.setColor(Color.rgb(16, 185, 129));
            canvas.drawText("READY IN BAY ✓", shipCardRect.right - 16f * density, shipHeaderY, textPaint);
        }

        // Showcase area between the card header and the ship name
        float shipNameTop = shipCardBottom - 98f * density;
        float showcaseTop = shipCardTop + 24f * density;
        float showcaseBottom = shipNameTop - 2f * density;
        // The 70dp floor applies only to sizing. showcaseCenterY still uses the real bounds, so a
        // cramped showcase keeps its centre.
        float showcaseH = Math.max(70f * density, showcaseBottom - showcaseTop);
        float showcaseCenterY = (showcaseTop + showcaseBottom) * 0.5f;
        // Example: w = 1080 and showcaseH = 300 give glowRadius = min(324, 150) = 150 px.
        float glowRadius = Math.min(w * 0.3f, showcaseH * 0.5f);
        int shipColor = shipColors[selectedShip];
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new RadialGradient(w * 0.5f, showcaseCenterY, glowRadius, Color.argb(85, Color.red(shipColor), Color.green(shipColor), Color.blue(shipColor)), Color.argb(0, 9, 12, 26), Shader.TileMode.CLAMP));
        canvas.drawCircle(w * 0.5f, showcaseCenterY, glowRadius, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.2f * density);
        paint.setColor(Color.argb(65, Color.red(shipColor), Color.green(shipColor), Color.blue(shipColor)));
        canvas.drawCircle(w * 0.5f, showcaseCenterY, glowRadius * 0.84f, paint);

        // Shadow under the ship
        float shipSize = Math.min(150f * density, showcaseH * 0.9f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(70, Color.red(shipColor), Color.green(shipColor), Color.blue(shipColor)));
        float shadowHalfW = 0.56f * shipSize;
        // The shadow oval spans 0.28..0.45 of shipSize below the centre, under the lower part of
        // the ship bitmap.
        canvas.drawOval(new RectF(w * 0.5f - shadowHalfW, showcaseCenterY + 0.28f * shipSize, w * 0.5f + shadowHalfW, showcaseCenterY + 0.45f * shipSize), paint);

        Bitmap shipBmp = bmpShipsShowcase[selectedShip];
        if (shipBmp != null) {
            // Gentle hover bob
            float bob = (float) Math.sin(totalTime * 2.5f) * 4f * density;
            bmpPaint.setAlpha(255);
            float shipHalf = shipSize * 0.5f;
            // The bitmap box runs from 0.54 above to 0.46 below the centre, so the ship sits
            // slightly high over its shadow. bob adds ±4dp.
            canvas.drawBitmap(shipBmp, null, new RectF(w * 0.5f - shipHalf, showcaseCenterY - 0.54f * shipSize + bob, w * 0.5f + shipHalf, showcaseCenterY + 0.46f * shipSize + bob), bmpPaint);
        }

        btnShipPrev.set(shipCardRect.left + 12f * density, showcaseCenterY - 24f * density, shipCardRect.left + 56f * density, showcaseCenterY + 24f * density);
        btnShipNext.set(shipCardRect.right - 56f * density, showcaseCenterY - 24f * density, shipCardRect.right - 12f * density, showcaseCenterY + 24f * density);
        drawSmallArrowBtn(canvas, btnShipPrev, "◀", density);
        drawSmallArrowBtn(canvas, btnShipNext, "▶", density);

        // Page dots, the selected one drawn wider
        float dotX = w * 0.5f - (60f * density + 40f * density + 12f * density) * 0.5f;
        float dotY = shipNameTop + 4f * density;
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < 6; i++) {
            boolean isSelected = i == selectedShip;
            float dotW = isSelected ? 20f * density : 8f * density;
            paint.setColor(isSelected ? shipColors[selectedShip] : Color.rgb(51, 65, 85));
            float dotR = 3f * density;
            canvas.drawRoundRect(new RectF(dotX, dotY - dotR, dotX + dotW, dotY + dotR), dotR, dotR, paint);
            dotX += dotW + 8f * density;
        }

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(17f * density);
        textPaint.setColor(Color.WHITE);
        canvas.drawText(shipNames[selectedShip], w * 0.5f, shipNameTop + 26f * density, textPaint);
        textPaint.setTextSize(10.8f * density);
        textPaint.setColor(Color.rgb(56, 189, 248));
        canvas.drawText(shipSubtitles[selectedShip], w * 0.5f, shipNameTop + 43f * density, textPaint);
        // Stat bars span the card width minus 22dp on each side.
        drawShipStatBars(canvas, shipCardRect.left + 22f * density, shipCardBottom - 36f * density, shipCardRect.width() - 44f * density, selectedShip, density);
    }

}
