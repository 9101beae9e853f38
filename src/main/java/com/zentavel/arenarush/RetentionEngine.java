/*
 * Keeps the daily streak, three daily missions, session and play-time counts, the hours at which
 * sessions begin, reminder scheduling and player value totals, all in the given SharedPreferences
 * under ret_ keys. Day-based state is keyed by localDayKey, so streaks and missions follow the
 * device's local calendar day. Session start and end calls feed the hour counts that rankedHours
 * turns into reminder times: onSessionStarted cancels the pending alarm, while onSessionEnded and
 * cycleNotifFrequency arm it again. Event methods update their totals first and then send them
 * with each telemetry event.
 */
package com.zentavel.arenarush;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Retention engine
 * - Daily streak calendar (D1..D7) and three daily missions
 * - Sessions, play time and the hours of day the player starts playing
 * - Smart Alerts reminders at those hours, through AlarmManager
 * - Player value totals, each event sent as telemetry
 * All state lives in the SharedPreferences it is given, so it survives a restart.
 */
public class RetentionEngine {

    /**
     * Coins for streak days 1 to 7; the eighth day starts the row again at 10.
     */
    public static final int[] STREAK_REWARDS = {10, 15, 20, 30, 40, 60, 100};

    // Mission 0 counts boost rings, 1 destroyed invaders, 2 finished matches
    public static final String[] QUEST_TITLES = {"Fly through 10 Boost Rings", "Destroy 15 Invaders", "Finish 3 Matches"};
    /**
     * Indexed by mission number, in step with QUEST_TITLES and QUEST_REWARDS, so the three arrays
     * must keep the same length and order.
     */
    public static final int[] QUEST_TARGETS = {10, 15, 3};
    public static final int[] QUEST_REWARDS = {25, 30, 40};

    /**
     * Indexed by the stored frequency; cycleNotifFrequency wraps by this array's length.
     */
    private static final String[] NOTIF_LABELS = {"OFF", "DAILY", "SMART 3/DAY"};
    /**
     * Fill the ranking until three distinct hours are present.
     */
    private static final int[] DEFAULT_HOURS = {9, 13, 20};
    private static final String TELEMETRY_PATH = "/telemetry/arena-rush/events";
    static final String CHANNEL_ID = "smart_alerts";
    static final String EXTRA_BEST_SECTOR = "best_sector";

    /**
     * ctx may be an Activity, which the permission request needs; appCtx backs the alarm and its
     * PendingIntent.
     */
    private final Context appCtx;
    private final Context ctx;
    private final SharedPreferences prefs;
    private final AgsApiClient api;

    public RetentionEngine(Context context, SharedPreferences prefs, AgsApiClient api) {
        this.ctx = context;
        this.appCtx = context.getApplicationContext();
        this.prefs = prefs;
        this.api = api;
    }

    /** The device's local calendar day moved by dayOffset days, e.g. 2026-12-16. */
    public static String localDayKey(int dayOffset) {
        // Calendar.add rolls over months and years, e.g. -1 on the first of a month gives the
        // previous month's last day; zero-padded fields make equal days give equal strings.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, dayOffset);
        return String.format(Locale.US, "%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    // ── Daily streak ──

    public boolean isDailyRewardAvailable() {
        // True until a claim stores today's key; the next local day makes the keys differ again.
        return !localDayKey(0).equals(prefs.getString("ret_last_claim_day", ""));
    }

    /** The streak still alive: claimed today or yesterday, else 0. */
    public int getCurrentStreak() {
        String last = prefs.getString("ret_last_claim_day", "");
        // A last claim two or more days back breaks the streak: it reads as 0, although ret_streak
        // keeps the old count until the next claim.
        boolean alive = last.equals(localDayKey(0)) || last.equals(localDayKey(-1));
        return alive ? prefs.getInt("ret_streak", 0) : 0;
    }

    public int getBestStreak() {
        return prefs.getInt("ret_best_streak", 0);
    }

    /** Today's box in the 7-day calendar: the one to claim, or the one claimed today. */
    public int getNextStreakRewardDayIndex() {
        int streak = getCurrentStreak();
        // Before today's claim the box is streak % 7; after it the streak already counts today,
        // hence minus one. E.g. a streak of 6 from yesterday gives box 6 (100 coins); after the
        // claim the streak is 7, and (7 - 1) % 7 is still 6.
        return isDailyRewardAvailable() ? streak % 7 : (streak - 1) % 7;
    }

    public int getDailyRewardCoins() {
        return STREAK_REWARDS[getNextStreakRewardDayIndex()];
    }

    public int claimDailyReward(boolean doubled) {
        if (!isDailyRewardAvailable()) return 0;
        int coins = getDailyRewardCoins() * (doubled ? 2 : 1);
        // A broken streak reads as 0, so the new streak restarts at 1; coins were read above,
        // before this write, so they belong to today's box.
        int streak = getCurrentStreak() + 1;
        prefs.edit()
                .putString("ret_last_claim_day", localDayKey(0))
                .putInt("ret_streak", streak)
                .putInt("ret_best_streak", Math.max(streak, getBestStreak()))
                .apply();
        return coins;
    }

    // ── Daily missions ──

    private void rollQuestDay() {
        // Every mission read and write calls this first, so on the first call of a new local day
        // all progress is zeroed and all claims cleared before anything is read.
        String today = localDayKey(0);
        if (today.equals(prefs.getString("ret_quest_day", ""))) return;
        SharedPreferences.Editor ed = prefs.edit().putString("ret_quest_day", today);
        for (int i = 0; i < QUEST_TARGETS.length; i++) {
            ed.putInt("ret_quest_prog_" + i, 0).putBoolean("ret_quest_claimed_" + i, false);
        }
        ed.apply();
    }

    public void addQuestProgress(int quest, int amount) {
        rollQuestDay();
        // Progress is not capped at the target, e.g. 12 rings still make the 10-ring mission
        // ready.
        prefs.edit().putInt("ret_quest_prog_" + quest, getQuestProgress(quest) + amount).apply();
    }

    public int getQuestProgress(int quest) {
        rollQuestDay();
        return prefs.getInt("ret_quest_prog_" + quest, 0);
    }

    public boolean isQuestClaimed(int quest) {
        rollQuestDay();
        return prefs.getBoolean("ret_quest_claimed_" + quest, false);
    }

    public boolean isQuestReadyToClaim(int quest) {
        return !isQuestClaimed(quest) && getQuestProgress(quest) >= QUEST_TARGETS[quest];
    }

    public int claimQuest(int quest) {
        // Only a mission at its target and unclaimed today pays; repeat calls return 0.
        if (!isQuestReadyToClaim(quest)) return 0;
        prefs.edit().putBoolean("ret_quest_claimed_" + quest, true).apply();
        return QUEST_REWARDS[quest];
    }

    public int getUnclaimedBadgeCount() {
        // The daily reward counts as one badge beside each ready mission, so the count runs from 0
        // to 4.
        int count = isDailyRewardAvailable() ? 1 : 0;
        for (int i = 0; i < QUEST_TARGETS.length; i++) {
            if (isQuestReadyToClaim(i)) count++;
        }
        return count;
    }

    // ── Sessions ──

    public void onSessionStarted(int bestSector, boolean returning) {
        // Adds one to the current hour's bucket and writes all 24 back as a comma-separated list.
        int[] counts = hourCounts();
        counts[Calendar.getInstance().get(Calendar.HOUR_OF_DAY)]++;
        StringBuilder sb = new StringBuilder();
        for (int n : counts) sb.append(sb.length() > 0 ? "," : "").append(n);
        prefs.edit()
                .putInt("ret_sessions", prefs.getInt("ret_sessions", 0) + 1)
                .putLong("ret_session_start_ms", System.currentTimeMillis())
                .putString("ret_hour_counts", sb.toString())
                .putInt("ret_best_sector", bestSector)
                .apply();
        // The player is here: the pending reminder is not needed
        cancelReminder();
    }

    public void onSessionEnded(int bestSector) {
        long start = prefs.getLong("ret_session_start_ms", 0L);
        // A missing start (0) adds no play time, and the max keeps a clock set back during the
        // session from subtracting time.
        long played = start > 0 ? Math.max(0L, System.currentTimeMillis() - start) : 0L;
        prefs.edit()
                .putLong("ret_play_ms", prefs.getLong("ret_play_ms", 0L) + played)
                .putLong("ret_session_start_ms", 0L)
                .putInt("ret_best_sector", bestSector)
                .apply();
        // Leaving the game arms the next reminder with the best sector just stored.
        scheduleReminder();
    }

    private int[] hourCounts() {
        int[] counts = new int[24];
        // An empty or short stored list leaves the remaining hours at 0, and an entry that doesn't
        // parse counts as 0.
        String[] parts = prefs.getString("ret_hour_counts", "").split(",");
        for (int i = 0; i < parts.length && i < 24; i++) {
            try { counts[i] = Integer.parseInt(parts[i]); } catch (NumberFormatException ignored) {}
        }
        return counts;
    }

    /** Hours by how often a session started in them, most frequent first; 9, 13, 20 before any. */
    private List<Integer> rankedHours() {
        int[] counts = hourCounts();
        List<Integer> ranked = new ArrayList<>();
        for (int h = 0; h < 24; h++) if (counts[h] > 0) ranked.add(h);
        ranked.sort((a, b) -> counts[b] != counts[a] ? counts[b] - counts[a] : a - b);
        // Defaults are added only while fewer than three hours are ranked and skip hours already
        // present, so the list always holds at least three. E.g. sessions only at 18 give 18, 9,
        // 13.
        for (int h : DEFAULT_HOURS) if (ranked.size() < 3 && !ranked.contains(h)) ranked.add(h);
        return ranked.subList(0, 3);
    }

    /** The three most frequent starting hours, ascending. */
    public int[] getPreferredHours() {
        int[] hours = new int[3];
        List<Integer> ranked = rankedHours();
        for (int i = 0; i < 3; i++) hours[i] = ranked.get(i);
        Arrays.sort(hours);
        return hours;
    }

    // ── Smart Alerts ──

    /** 0 OFF, 1 DAILY (the default), 2 SMART. */
    private int notifFrequency() {
        return prefs.getInt("ret_notif_freq", 1);
    }

    public String notifFrequencyLabel() {
        return NOTIF_LABELS[notifFrequency()];
    }

    public void cycleNotifFrequency(int bestSector) {
        int freq = (notifFrequency() + 1) % NOTIF_LABELS.length;
        prefs.edit().putInt("ret_notif_freq", freq).putInt("ret_best_sector", bestSector).apply();
        // From API 33 notifications need the POST_NOTIFICATIONS grant; it is asked for only when
        // reminders are being turned on and only if ctx is an Activity, with request code 1.
        if (freq > 0 && Build.VERSION.SDK_INT >= 33 && ctx instanceof Activity
                && ctx.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            ((Activity) ctx).requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1);
        }
        scheduleReminder();
    }

    private PendingIntent reminderIntent() {
        // The best sector rides along as an extra for the notification text. Extras don't take
        // part in PendingIntent matching, so cancel and set find the same alarm whatever sector
        // was stored.
        Intent i = new Intent(appCtx, ReminderReceiver.class)
                .putExtra(EXTRA_BEST_SECTOR, prefs.getInt("ret_best_sector", 1));
        // FLAG_UPDATE_CURRENT refreshes the sector extra on an existing PendingIntent.
        return PendingIntent.getBroadcast(appCtx, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void cancelReminder() {
        AlarmManager am = (AlarmManager) appCtx.getSystemService(Context.ALARM_SERVICE);
        if (am != null) am.cancel(reminderIntent());
    }

    /** DAILY reminds at the most frequent hour, SMART at any of the three; OFF cancels. */
    private void scheduleReminder() {
        int freq = notifFrequency();
        AlarmManager am = (AlarmManager) appCtx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        if (freq == 0) {
            am.cancel(reminderIntent());
            return;
        }
        List<Integer> hours = rankedHours();
        // DAILY keeps only the top-ranked hour, which is not necessarily the earliest; SMART keeps
        // all three.
        if (freq == 1) hours = hours.subList(0, 1);
        long now = System.currentTimeMillis();
        long next = Long.MAX_VALUE;
        for (int hour : hours) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(now);
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            // An hour already passed today moves to tomorrow. E.g. at 14:30 with hours 9, 13 and
            // 20, the candidates are 9 and 13 tomorrow and 20 today, so the alarm goes to 20:00
            // today.
            if (c.getTimeInMillis() <= now) c.add(Calendar.DAY_OF_YEAR, 1);
            next = Math.min(next, c.getTimeInMillis());
        }
        // Setting an alarm with the same PendingIntent replaces any earlier one, so one reminder
        // is pending at most. The next is armed only when a session ends or the setting changes.
        am.set(AlarmManager.RTC_WAKEUP, next, reminderIntent());
    }

    /** Fired by the Smart Alerts alarm: tells of the best sector and opens the game. */
    public static class ReminderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            int sector = intent.getIntExtra(EXTRA_BEST_SECTOR, 1);
            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= 26) {
                // From API 26 a notification needs a channel, and creating it again with the same
                // ID makes no second channel.
                nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Smart Alerts", NotificationManager.IMPORTANCE_DEFAULT));
                b = new Notification.Builder(context, CHANNEL_ID);
            } else {
                b = new Notification.Builder(context);
            }
            Intent open = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            b.setSmallIcon(android.R.drawable.ic_popup_reminder)
                    .setContentTitle("Sector " + sector + " is waiting, pilot!")
                    .setContentText("Your starfighter is fueled. Launch back into Sector " + sector + ".")
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            // Fixed ID 1: a new reminder replaces an unread one rather than stacking beside it.
            nm.notify(1, b.build());
        }
    }

    // ── Player value ──

    public void onMatchFinished(int sector, boolean victory, int score, int elapsedSec) {
        // Totals are written before sendEvent reads them, so the event carries counts that include
        // this match.
        prefs.edit()
                .putInt("ret_matches", prefs.getInt("ret_matches", 0) + 1)
                .putInt("ret_wins", prefs.getInt("ret_wins", 0) + (victory ? 1 : 0))
                .putLong("ret_seconds_played", prefs.getLong("ret_seconds_played", 0L) + elapsedSec)
                .apply();
        sendEvent("match_finished", "sector", sector, "victory", victory, "score", score, "elapsedSec", elapsedSec);
    }

    public void onIapPurchase(int priceCents, String sku) {
        prefs.edit().putLong("ret_spent_cents", prefs.getLong("ret_spent_cents", 0L) + priceCents).apply();
        sendEvent("iap_purchase", "priceCents", priceCents, "sku", sku);
    }

    public void onInterstitialShown() {
        prefs.edit().putInt("ret_interstitials", prefs.getInt("ret_interstitials", 0) + 1).apply();
        sendEvent("interstitial_shown");
    }

    public void onRewardedAdWatched() {
        prefs.edit().putInt("ret_rewarded_ads", prefs.getInt("ret_rewarded_ads", 0) + 1).apply();
        sendEvent("rewarded_ad_watched");
    }

    /** Sends the event with the running totals; a failed send is dropped. */
    private void sendEvent(String event, Object... fields) {
        try {
            JSONObject body = new JSONObject();
            body.put("event", event);
            // Arguments come as key, value pairs with String keys; a trailing key without a value
            // is skipped.
            for (int i = 0; i + 1 < fields.length; i += 2) body.put((String) fields[i], fields[i + 1]);
            JSONObject totals = new JSONObject();
            totals.put("matches", prefs.getInt("ret_matches", 0));
            totals.put("wins", prefs.getInt("ret_wins", 0));
            totals.put("secondsPlayed", prefs.getLong("ret_seconds_played", 0L));
            totals.put("spentCents", prefs.getLong("ret_spent_cents", 0L));
            totals.put("adsSeen", prefs.getInt("ret_interstitials", 0) + prefs.getInt("ret_rewarded_ads", 0));
            totals.put("sessions", prefs.getInt("ret_sessions", 0));
            body.put("totals", totals);
            // The null callback leaves the reply unused.
            api.postTelemetry(TELEMETRY_PATH, body, null);
        } catch (Exception ignored) {}
    }
}
