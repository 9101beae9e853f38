/*
 * Tracks ad state and offers in-app purchases for the game: whether ads are removed, how many
 * matches have passed since the last interstitial, and how many rewarded ads were watched today,
 * all persisted in the supplied SharedPreferences. The constructor loads this state and copies
 * pacing values from GameConfig into shared static fields. Each mutator then writes the full state
 * back through saveState. The two dialog methods build purchase prompts, and their button handlers
 * report coin changes to the caller through PurchaseCallback instead of touching any wallet here.
 */
package com.zentavel.arenarush;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Monetization manager
 * - Coin pack and No Ads offers with purchase dialogs
 * - Rotating promo headlines, daily rewarded ad cap and interstitial pacing
 * - No Ads pass can be bought or unlocked with coins
 */
public class MonetizationManager {

    // ── AdMob identifiers ──
    public static final String ADMOB_APP_ID = "ca-app-pub-0000000000000000~0000000000";
    public static final String ADMOB_BANNER_UNIT_ID = "ca-app-pub-0000000000000000/0000000001";
    public static final String ADMOB_INTERSTITIAL_UNIT_ID = "ca-app-pub-0000000000000000/0000000002";
    public static final String ADMOB_REWARDED_UNIT_ID = "ca-app-pub-0000000000000000/0000000003";

    // ── Product SKUs ──
    public static final String SKU_NO_ADS = "com.zentavel.operiusdx.no_ads_forever";
    public static final String NO_ADS_PRICE = "$8.99";
    public static final int NO_ADS_BONUS_AGC = 100;

    // Ad pacing values, overwritten from GameConfig in the constructor
    public static int INTERSTITIAL_FREQUENCY_GAMES = 2;
    /**
     * These static fields are shared by every instance, so the most recently constructed manager's
     * GameConfig decides the values all instances use.
     */
    public static int REWARDED_AD_COINS = 8;
    public static int REWARDED_AD_DAILY_CAP = 3;
    public static int REMOVE_ADS_COINS_COST = 1200;

    private final GameConfig config;

    /**
     * Immutable description of one purchasable coin offer; priceLabel is the display text and
     * priceCents the same price as an integer number of cents.
     */
    public static class CoinPack {
        public final String sku;
        public final String title;
        public final String subtitle;
        public final int agcAmount;
        public final String priceLabel;
        public final String badge;
        public final int priceCents;

        public CoinPack(String sku, String title, String subtitle, int agcAmount, String priceLabel, String badge, int priceCents) {
            this.sku = sku;
            this.title = title;
            this.subtitle = subtitle;
            this.agcAmount = agcAmount;
            this.priceLabel = priceLabel;
            this.badge = badge;
            this.priceCents = priceCents;
        }
    }

    public static final CoinPack STARTER_BUNDLE = new CoinPack(
            "com.zentavel.operiusdx.starter_199",
            "STARTER PILOT KIT",
            "400 AGS + Shield Pack (75% OFF)",
            400, "$1.99", "75% OFF", 199
    );

    public static final CoinPack[] COIN_PACKS = new CoinPack[]{
            new CoinPack("com.zentavel.operiusdx.agc_90", "STARTER POUCH", "90 AGS · Ready for Armory", 90, "$0.99", "", 99),
            new CoinPack("com.zentavel.operiusdx.agc_480", "PILOT CRATE", "480 AGS (+20% Bonus)", 480, "$4.99", "POPULAR", 499),
            new CoinPack("com.zentavel.operiusdx.agc_1050", "COMMANDER VAULT", "1,050 AGS (+30% Bonus)", 1050, "$9.99", "BEST VALUE", 999),
            new CoinPack("com.zentavel.operiusdx.agc_2400", "ADMIRAL TREASURY", "2,400 AGS (+40% Bonus)", 2400, "$19.99", "PRO FLEET", 1999)
    };

    // Rotating banner headlines
    private static final String[] BANNER_HEADLINES = new String[]{
            "SPONSORED · Upgrade Twin Plasma Core in Armory",
            "GOOGLE ADMOB · Cyber Valkyrie harvests +35% AGS",
            "SPONSORED · Pilot Crate 480 AGS ($4.99) in Store",
            "GOOGLE ADMOB · Go Ad-Free Forever + 100 Bonus AGS"
    };

    private final SharedPreferences prefs;

    private boolean adsRemoved;
    private int matchesSinceAd;
    private int rewardedToday;
    private String lastRewardDay;

    public MonetizationManager(SharedPreferences prefs) {
        this(prefs, new GameConfig());
    }

    /**
     * A null config falls back to a default GameConfig, so the config field is never null for the
     * dialog methods.
     */
    public MonetizationManager(SharedPreferences prefs, GameConfig config) {
        this.prefs = prefs;
        this.config = config != null ? config : new GameConfig();
        INTERSTITIAL_FREQUENCY_GAMES = this.config.interstitialEveryMatches;
        REWARDED_AD_COINS = this.config.rewardedAdCoins;
        REWARDED_AD_DAILY_CAP = this.config.rewardedAdDailyCap;
        REMOVE_ADS_COINS_COST = this.config.removeAdsCoinsCost;
        adsRemoved = prefs.getBoolean("iap_ads_removed", false);
        // The ad helper is told the stored ads-removed flag at construction, before any ad can be
        // requested.
        AgsAdMobHelper.setAdsDisabled(adsRemoved);
        matchesSinceAd = prefs.getInt("ads_matches_counter", 0);
        String today = dayKey();
        // A missing stored day defaults to today, so a first launch keeps the stored counter
        // (default 0) rather than taking the rollover branch.
        lastRewardDay = prefs.getString("ads_reward_day", today);
        // On a new day the count is reset only in memory; it reaches storage the next time
        // saveState runs.
        if (!today.equals(lastRewardDay)) {
            rewardedToday = 0;
            lastRewardDay = today;
        } else {
            rewardedToday = prefs.getInt("ads_rewarded_today", 0);
        }
    }

    private String dayKey() {
        return RetentionEngine.localDayKey(0);
    }

    /**
     * Every field is written together in one apply, so the four preference keys stay consistent
     * with each other.
     */
    private void saveState() {
        prefs.edit()
                .putBoolean("iap_ads_removed", adsRemoved)
                .putInt("ads_matches_counter", matchesSinceAd)
                .putInt("ads_rewarded_today", rewardedToday)
                .putString("ads_reward_day", lastRewardDay)
                .apply();
    }

    public boolean areAdsRemoved() {
        return adsRemoved;
    }

    /**
     * The helper is disabled before the early return, so it is told again even when the flag was
     * already set.
     */
    public void unlockNoAds() {
        AgsAdMobHelper.setAdsDisabled(true);
        if (adsRemoved) return;
        adsRemoved = true;
        saveState();
    }

    // ── Interstitial Pacing ──
    public int getMatchesUntilNextInterstitial() {
        // 999 is returned as a large sentinel meaning no interstitial is coming.
        if (adsRemoved) return 999;
        // Example: with frequency 2 and one match counted, this returns 1; Math.max keeps it from
        // going below 0 if the counter somehow exceeds the frequency.
        return Math.max(0, INTERSTITIAL_FREQUENCY_GAMES - matchesSinceAd);
    }

    /**
     * Counts one finished match and reports whether an interstitial is due. With frequency 2, the
     * first call moves the counter to 1 and returns false; the second reaches 2, resets it to 0
     * and returns true.
     */
    public boolean recordCompletedMatchShouldShowAd() {
        if (adsRemoved) return false;
        matchesSinceAd++;
        if (matchesSinceAd >= INTERSTITIAL_FREQUENCY_GAMES) {
            matchesSinceAd = 0;
            saveState();
            return true;
        }
        saveState();
        return false;
    }

    // ── Rotating banner headline ──
    public String getRotatingBannerHeadline(float elapsedSeconds) {
        // Switch to the next headline every 10 seconds of elapsed time
        int index = (int) (elapsedSeconds / 10f) % BANNER_HEADLINES.length;
        // A negative elapsed time gives a non-positive remainder; for example, -15 seconds gives
        // (int) -1.5 = -1, and -1 % 4 = -1, so it is clamped to the first headline.
        if (index < 0) index = 0;
        return BANNER_HEADLINES[index];
    }

    // ── Rewarded Ads Caps ──
    public boolean canWatchRewardedAd() {
        // Besides answering, this rolls the daily counter over when the local day has changed,
        // which is why the two methods below call it first.
        String today = dayKey();
        if (!today.equals(lastRewardDay)) {
            lastRewardDay = today;
            rewardedToday = 0;
            saveState();
        }
        return rewardedToday < REWARDED_AD_DAILY_CAP;
    }

    public int getRemainingRewardedToday() {
        // Called only for its day-rollover side effect. Example: cap 3 with one watched today
        // leaves 2.
        canWatchRewardedAd();
        return Math.max(0, REWARDED_AD_DAILY_CAP - rewardedToday);
    }

    public void markRewardedAdWatched() {
        // The rollover runs first, so a view on a new day counts toward that day. This method does
        // not itself check the cap.
        canWatchRewardedAd();
        rewardedToday++;
        saveState();
    }

    /**
     * agcAdjustment is the signed change to the player's coins: positive for credited coins,
     * negative for coins spent. removeAds is true when the purchase activates the No Ads pass.
     */
    public interface PurchaseCallback {
        void onCoinsGranted(int agcAdjustment, boolean removeAds);
    }

    /**
     * Shows the No Ads purchase dialog with price, bonus and coin unlock option.
     */
    public void showNoAdsPurchaseDialog(Context ctx, PurchaseCallback cb) {
        // -1 stands for an unknown wallet balance, which hides the coin-unlock button and shows
        // the generic coin option text.
        showNoAdsPurchaseDialog(ctx, -1, cb);
    }

    public void showNoAdsPurchaseDialog(Context ctx, int currentWalletCoins, PurchaseCallback cb) {
        if (adsRemoved) {
            Toast.makeText(ctx, "NO ADS Forever Pass is already active!", Toast.LENGTH_SHORT).show();
            return;
        }
        // The price, bonus and coin cost shown and granted here come from the config instance, not
        // from the static constants above.
        String priceLabel = config.removeAdsPriceLabel;
        int bonusAgc = config.removeAdsBonusCoins;
        int coinsCost = config.removeAdsCoinsCost;
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setTitle("Remove All Ads Forever");

        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(44, 24, 44, 16);

        TextView desc = new TextView(ctx);
        desc.setTextColor(0xFFFFFFFF);
        desc.setTextSize(14);
        String priceDetail = "NO ADS FOREVER PASS (" + priceLabel + ")\n\n" +
                "• Removes all Home Banner & Interstitial Ads permanently\n" +
                "• Option 1: Pay " + priceLabel + " (+" + bonusAgc + " AGS VIP Bonus)\n" +
                (currentWalletCoins >= 0
                        ? "• Option 2: Unlock with " + coinsCost + " AGS Coins (Wallet: " + currentWalletCoins + " AGS)\n"
                        : "• Option 2: Unlockable with " + coinsCost + " AGS Coins\n") +
                "\nSKU: " + SKU_NO_ADS + "\n[Play Store Test Checkout Mode]";
        desc.setText(priceDetail);
        layout.addView(desc);

        builder.setView(layout);

        // Choosing this button activates the pass, clears the interstitial counter, persists the
        // change, and credits the bonus coins through the callback.
        builder.setPositiveButton("Unlock for " + priceLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                adsRemoved = true;
                matchesSinceAd = 0;
                saveState();
                Toast.makeText(ctx, "NO ADS Activated! +" + bonusAgc + " AGS credited!", Toast.LENGTH_LONG).show();
                if (cb != null) {
                    cb.onCoinsGranted(bonusAgc, true);
                }
            }
        });

        if (currentWalletCoins >= 0) {
            builder.setNeutralButton("Use " + coinsCost + " AGS", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The balance checked is the one captured when the dialog was built. Example:
                    // cost 1200 with a wallet of 900 shows "Need 300 more AGS!" and changes
                    // nothing.
                    if (currentWalletCoins < coinsCost) {
                        Toast.makeText(ctx, "Need " + (coinsCost - currentWalletCoins) + " more AGS!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    adsRemoved = true;
                    matchesSinceAd = 0;
                    saveState();
                    Toast.makeText(ctx, "NO ADS unlocked using " + coinsCost + " AGS!", Toast.LENGTH_LONG).show();
                    if (cb != null) {
                        // The cost is passed as a negative adjustment so the caller deducts it
                        // from the wallet.
                        cb.onCoinsGranted(-coinsCost, true);
                    }
                }
            });
        }

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Shows the purchase dialog for a coin pack.
     */
    public void showCoinPackPurchaseDialog(Context ctx, CoinPack pack, PurchaseCallback cb) {
        // Unlike the No Ads dialog, this one changes no manager state; the only effect of buying
        // is the callback.
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setTitle("Google Play Checkout");

        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(44, 24, 44, 16);

        TextView desc = new TextView(ctx);
        desc.setTextColor(0xFFFFFFFF);
        desc.setTextSize(14);
        desc.setText(pack.title + " — " + pack.priceLabel + "\n\n" +
                "• Instant Credit: +" + pack.agcAmount + " AGS Coins\n" +
                "• Unlock Starfighters, Lasers, Shields & Pods\n\nSKU: " + pack.sku +
                "\n[Play Store Test Checkout Mode]");
        layout.addView(desc);

        builder.setView(layout);

        builder.setPositiveButton("Buy " + pack.priceLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(ctx, "+" + pack.agcAmount + " AGS added to your Wallet!", Toast.LENGTH_LONG).show();
                if (cb != null) {
                    // removeAds is false because a coin pack only credits its agcAmount.
                    cb.onCoinsGranted(pack.agcAmount, false);
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }
}
