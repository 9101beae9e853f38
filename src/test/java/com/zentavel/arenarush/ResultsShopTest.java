/*
 * Drives the results screen, the ad screen, the hangar and the shop by tapping named buttons and
 * answering dialogs, then checks the screen shown, the wallet and the counters kept in
 * preferences. Ad screens accept continue only after their countdown, so the tests idle 3.6 s
 * before tapping it. Matches are won through winDuel, and whether an interstitial appears depends
 * on how many matches the test has already finished.
 */
package com.zentavel.arenarush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import org.junit.Test;

/** Jobs 8 to 11: results, the interstitial, the hangar and the shop. */
public class ResultsShopTest extends GameTestBase {

    /** Wins a duel against the AI from the menu. */
    private void winDuel() {
        set("selectedMode", 2);
        // With selectedMode at 2 the primary launch opens a duel, which is the screen the retry
        // check expects.
        tap("btnLaunchPrimary");
        scoreWinningGoal();
    }

    @Test
    public void resultsOfferPlayAgainMenuAndDoubleCoinsThroughARewardedAd() {
        launchToMenu();
        winDuel();
        assertEquals(RESULTS, screen());
        int runCoins = (Integer) get("runCoins");
        int coins = wallet();
        // Doubling goes through a rewarded ad. The run's coins were already credited once, so the
        // wallet rises by runCoins again while the shown runCoins doubles.
        tap("btnResultsDouble");
        assertEquals(AD, screen());
        tap("btnAdContinue");
        assertEquals("continue waits for the countdown", AD, screen());
        idle(3.6f);
        tap("btnAdContinue");
        assertEquals(RESULTS, screen());
        assertEquals(coins + runCoins, wallet());
        assertEquals(runCoins * 2, get("runCoins"));
        draw();
        assertTrue("the offer is gone once claimed", rect("btnResultsDouble").isEmpty());

        tap("btnBackMenu");
        assertEquals(MENU, screen());
        tap("btnDockShop");
        controller.get().onBackPressed();
        winDuel();
        // This is the test's second match, so an interstitial comes up first and has to run down
        // before the results' retry button can be reached.
        idle(3.6f);
        tap("btnAdContinue");
        tap("btnRetry");
        assertEquals(DUEL, screen());
    }

    @Test
    public void everySecondMatchShowsAnInterstitialThatCanRemoveAds() {
        launchToMenu();
        winDuel();
        assertEquals(RESULTS, screen());
        tap("btnBackMenu");
        winDuel();
        // The second match brings the first interstitial. It is not the rewarded kind, and
        // watching it to the end adds one to ret_interstitials.
        assertEquals(AD, screen());
        assertFalse((Boolean) get("adRewardedMode"));
        idle(3.6f);
        tap("btnAdContinue");
        assertEquals(RESULTS, screen());
        assertEquals(1, prefs().getInt("ret_interstitials", 0));

        tap("btnBackMenu");
        winDuel();
        tap("btnBackMenu");
        winDuel();
        assertEquals(AD, screen());
        int coins = wallet();
        // Buying ad removal with the positive button on the interstitial also credits 100 coins
        // and goes on to the results.
        tap("btnAdRemoveAds");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(((MonetizationManager) get("monetization")).areAdsRemoved());
        assertEquals(coins + 100, wallet());
        assertEquals(RESULTS, screen());
        tap("btnBackMenu");
        // Matches five and six would bring the next interstitial, so going straight to the results
        // shows that ads are off.
        winDuel();
        tap("btnBackMenu");
        winDuel();
        assertEquals("no more interstitials", RESULTS, screen());
    }

    @Test
    public void hangarUpgradesCostMoreEachLevelStopAtTheCapAndPromptTheStore() {
        // Worked costs: the wallet goes from 200 to 140 to 20, so the first two laser levels cost
        // 60 and 120. A third would cost 180, and 180 - 20 is the 160 in the toast. The shield is
        // preset to its cap of 5.
        prefs().edit().putInt("wallet_coins", 200).putInt("upg_shield", 5).commit();
        launchToMenu();
        tap("btnDockHangar");
        assertEquals(HANGAR, screen());
        tap("upgRects", 0);
        assertEquals(1, get("upgLaserPower"));
        assertEquals(140, wallet());
        tap("upgRects", 0);
        assertEquals(2, get("upgLaserPower"));
        assertEquals(20, wallet());
        tap("upgRects", 1);
        assertEquals("at its cap the shield stays", 5, get("upgShieldCap"));
        assertEquals(20, wallet());
        tap("upgRects", 0);
        assertEquals("Need 160 more AGS! Check Store Packs.", toast());
        tap("btnOpenStoreFromHangar");
        assertEquals(SHOP, screen());
    }

    @Test
    public void shopSellsPacksTheStarterKitAndNoAdsForMoneyOrCoins() {
        launchToMenu();
        tap("btnDockShop");
        assertEquals(SHOP, screen());
        int coins = wallet();
        // Pack 1 adds 480 coins and the starter kit 400 more. Together the two purchases add 699 +
        // 199 cents to ret_spent_cents.
        tap("btnShopPacks", 1);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(coins + 480, wallet());
        tap("btnShopStarter");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(coins + 880, wallet());
        assertEquals(499 + 199, prefs().getLong("ret_spent_cents", 0));

        tap("btnShopNoAds");
        // The neutral button pays in coins. The price is 1200 (see the last check), so being 270
        // short means the wallet held 930 = coins + 880, which puts the starting wallet at 50.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Need 270 more AGS!", toast());
        assertFalse(((MonetizationManager) get("monetization")).areAdsRemoved());
        // Pack 2 adds 1050 coins, enough to cover the 1200.
        tap("btnShopPacks", 2);
        press(DialogInterface.BUTTON_POSITIVE);
        tap("btnShopNoAds");
        press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(((MonetizationManager) get("monetization")).areAdsRemoved());
        assertEquals(coins + 880 + 1050 - 1200, wallet());
    }

    @Test
    public void rewardedVideosPayUntilTheDailyCap() {
        launchToMenu();
        tap("btnDockShop");
        int coins = wallet();
        // Three rewarded videos pay 8 coins each once their countdown has run. A fourth is refused
        // by the daily cap of three and leaves the shop on screen.
        for (int i = 0; i < 3; i++) {
            tap("btnShopRewardedAd");
            assertEquals(AD, screen());
            idle(3.6f);
            tap("btnAdContinue");
            assertEquals(SHOP, screen());
        }
        assertEquals(coins + 3 * 8, wallet());
        tap("btnShopRewardedAd");
        assertEquals(SHOP, screen());
        assertEquals("Daily video reward limit reached (3/day)", toast());
        assertEquals(3, prefs().getInt("ret_rewarded_ads", 0));
    }
}
