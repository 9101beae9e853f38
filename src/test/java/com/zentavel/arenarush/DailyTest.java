/*
 * Checks RetentionEngine's daily reward and missions, both through taps on the drawn daily screen
 * and by calling the engine directly. Streak and mission state lives in the shared preferences.
 * Tests seed keys such as the last claim day and the streak, using localDayKey with a day offset
 * for yesterday or earlier, and expect the engine to see these edits on its next call. Coin checks
 * compare the wallet against the engine's public reward tables.
 */
package com.zentavel.arenarush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 12: the daily streak and missions, and the streak and mission rules behind them. */
public class DailyTest extends GameTestBase {

    /**
     * Reads the engine from the view's "retention" field on each call.
     */
    private RetentionEngine retention() {
        return (RetentionEngine) get("retention");
    }

    @Test
    public void dailyClaimPaysOnceAndMissionsPayWhenDone() {
        launchToMenu();
        // Before any claim, the badge is expected to count only the daily reward.
        assertEquals("today's reward is the badge", 1, retention().getUnclaimedBadgeCount());
        tap("btnMenuDaily");
        assertEquals(DAILY, screen());
        int coins = wallet();
        tap("btnDailyClaim1x");
        // A first claim is day 1 of the streak, so it pays STREAK_REWARDS[0].
        assertEquals(coins + RetentionEngine.STREAK_REWARDS[0], wallet());
        assertFalse(retention().isDailyRewardAvailable());
        assertEquals(1, retention().getCurrentStreak());
        draw();
        // After a draw, the claim button's rectangle is empty, so the screen offers no tap area
        // for a second claim.
        assertTrue("no second claim today", rect("btnDailyClaim1x").isEmpty());

        // Progress of 3 finishes mission 2. The badge now counts this mission in place of the
        // claimed daily reward, so it stays at 1.
        retention().addQuestProgress(2, 3);
        assertEquals(1, retention().getUnclaimedBadgeCount());
        tap("btnDailyQuests", 2);
        assertEquals(coins + RetentionEngine.STREAK_REWARDS[0] + RetentionEngine.QUEST_REWARDS[2], wallet());
        assertTrue(retention().isQuestClaimed(2));
        tap("btnDailyQuests", 2);
        assertEquals("a mission pays once", coins + RetentionEngine.STREAK_REWARDS[0] + RetentionEngine.QUEST_REWARDS[2], wallet());
        // Mission 0 has no progress, so tapping its row leaves the wallet unchanged.
        tap("btnDailyQuests", 0);
        assertEquals("an unfinished mission pays nothing", coins + RetentionEngine.STREAK_REWARDS[0] + RetentionEngine.QUEST_REWARDS[2], wallet());
        assertEquals(0, retention().getUnclaimedBadgeCount());

        // Destroying and relaunching builds a new activity and engine, so the claimed states must
        // come from storage.
        controller.pause().stop().destroy();
        launchToMenu();
        assertFalse("the claim is kept across launches", retention().isDailyRewardAvailable());
        assertTrue(retention().isQuestClaimed(2));
    }

    @Test
    public void doubledClaimGoesThroughARewardedAd() {
        // A claim yesterday with a streak of 1 makes today day 2, index 1 in the reward table.
        prefs().edit().putString("ret_last_claim_day", RetentionEngine.localDayKey(-1)).putInt("ret_streak", 1).commit();
        launchToMenu();
        tap("btnMenuDaily");
        int coins = wallet();
        // The doubled claim shows an ad first; the continue button is tapped after 3.6 seconds,
        // and only then is 2 * STREAK_REWARDS[1] paid.
        tap("btnDailyClaim2x");
        assertEquals(AD, screen());
        idle(3.6f);
        tap("btnAdContinue");
        assertEquals(DAILY, screen());
        assertEquals("day 2, doubled", coins + 2 * RetentionEngine.STREAK_REWARDS[1], wallet());
        assertEquals(2, retention().getCurrentStreak());
    }

    @Test
    public void streakContinuesDayByDayRestartsAfterAMissedDayAndCyclesAfterDaySeven() {
        launchToMenu();
        RetentionEngine r = retention();
        // Claimed yesterday on day 7: the reward index wraps back to 0 while the streak keeps
        // rising to 8, and the best streak follows it.
        prefs().edit().putString("ret_last_claim_day", RetentionEngine.localDayKey(-1)).putInt("ret_streak", 7)
                .putInt("ret_best_streak", 7).commit();
        assertEquals("after D7 the rewards start again at D1", 0, r.getNextStreakRewardDayIndex());
        assertEquals(RetentionEngine.STREAK_REWARDS[0], r.claimDailyReward(false));
        assertEquals(8, r.getCurrentStreak());
        assertEquals(8, r.getBestStreak());
        // Once today's reward is claimed, the index stays 0 and a second claim pays 0, even
        // doubled.
        assertEquals("today's box once claimed", 0, r.getNextStreakRewardDayIndex());
        assertEquals(0, r.claimDailyReward(true));

        // A last claim two days ago is a missed day. The streak reads 0, the doubled claim pays
        // twice day 1's reward and restarts the streak at 1, and the best streak stays 8.
        prefs().edit().putString("ret_last_claim_day", RetentionEngine.localDayKey(-2)).putInt("ret_streak", 4).commit();
        assertEquals("a missed day breaks the streak", 0, r.getCurrentStreak());
        assertEquals(RetentionEngine.STREAK_REWARDS[0] * 2, r.claimDailyReward(true));
        assertEquals(1, r.getCurrentStreak());
        assertEquals(8, r.getBestStreak());
    }

    @Test
    public void missionsCountTodayOnly() {
        launchToMenu();
        RetentionEngine r = retention();
        // Progress of 12 readies mission 0. Moving the quest day to yesterday makes the same
        // engine treat that progress as stale, so it reads 0 and claiming pays 0.
        r.addQuestProgress(0, 12);
        assertTrue(r.isQuestReadyToClaim(0));
        prefs().edit().putString("ret_quest_day", RetentionEngine.localDayKey(-1)).commit();
        assertEquals("a new day starts the missions again", 0, r.getQuestProgress(0));
        assertFalse(r.isQuestReadyToClaim(0));
        assertEquals(0, r.claimQuest(0));
    }
}
