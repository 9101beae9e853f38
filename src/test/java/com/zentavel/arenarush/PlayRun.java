/*
 * Runs MainActivity under Robolectric with the backend stub in the same process, then plays a
 * script of steps read from the "steps" system property. run splits each step on whitespace and
 * dispatches on its first word. Touch coordinates are fractions of the game view's size, and
 * dialog steps find fields and buttons by walking the dialog's view tree. After the start and
 * after every step, report saves the drawn screen as a numbered PNG and prints the screen name,
 * any showing dialog's title and fields, and the latest toast, which it then clears. Game time
 * advances only through idle, which also sleeps briefly so replies from other threads can arrive.
 */
package com.zentavel.arenarush;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import agsbackend.AgsBackendStub;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command: runs MainActivity under Robolectric, which stands in for the phone, with the
 * backend stand-in from stubs/ running in-process and the app's server setting pointed at it.
 *
 *   mvn -q test -Dtest=PlayRun -Dsteps="wait 3; tap 0.5 0.93; ..."
 *
 * Steps, separated by ';': tap X Y (fractions of the screen), hold X Y SECONDS, wait SECONDS,
 * back, type N TEXT (the N-th field of the showing dialog, from 1; CODE types the code the
 * stand-in mailed to the last email typed), press LABEL (a button of the showing dialog), google EMAIL [NAME] (Google's page answering the browser with a signed-in
 * redirect), stop / start (the app goes to the background and comes back).
 * After each step a PNG of the screen goes to target/play/ and the screen shown is printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w412dp-h892dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayRun {

    /**
     * Names indexed by the view's currentScreen value; report prints "screen N" for a value
     * outside this range.
     */
    private static final String[] SCREENS = {"MENU", "TUNNEL RUN", "DUEL", "HANGAR", "RESULTS", "SETTINGS",
            "SHOP", "AD", "SPLASH / ONBOARDING", "DAILY", "LEADERBOARD"};

    private ActivityController<MainActivity> controller;
    private AgsBackendStub backend;
    /**
     * The last typed text containing '@', used to look up the code for a CODE step; empty until
     * such text is typed.
     */
    private String lastEmail = "";

    @Test
    public void play() throws Exception {
        // Frames come as game time passes, not all at once
        ShadowChoreographer.setPaused(true);
        // The stub's URL goes into the app's preferences before the activity is built, so the
        // first launch already uses it.
        backend = AgsBackendStub.start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("ags_operius_cyber_duel", Context.MODE_PRIVATE)
                .edit().putString("ags_server_url", backend.url()).commit();
        System.out.println("[play] backend stand-in at " + backend.url());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(0.1f);
        File dir = new File("target/play");
        // Screenshots overwrite earlier runs' files of the same number.
        dir.mkdirs();
        report(dir, 0, "start");
        // An unset property gives one empty step, which the loop skips, leaving only the start
        // report; blank entries between semicolons are skipped too.
        String[] steps = System.getProperty("steps", "").split(";");
        int n = 0;
        // Only non-empty steps are counted, so files 01, 02 and so on match the steps as run.
        for (String step : steps) {
            if (step.trim().isEmpty()) continue;
            run(step.trim().split("\\s+"));
            report(dir, ++n, step.trim());
        }
        backend.stop();
    }

    private View view() {
        // Null when the content view is not a ViewGroup.
        return controller.get().findViewById(android.R.id.content) instanceof ViewGroup
                ? ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0) : null;
    }

    private void run(String[] s) throws Exception {
        View v = view();
        // Step words match case-insensitively. Arguments are read by position, so a missing one
        // throws ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException,
        // ending the run.
        switch (s[0].toLowerCase(Locale.US)) {
            case "tap":
                touch(v, MotionEvent.ACTION_DOWN, s);
                touch(v, MotionEvent.ACTION_UP, s);
                idle(0.1f);
                break;
            // hold keeps the finger down while the given seconds of game time pass, then lifts it
            // at the same point.
            case "hold":
                touch(v, MotionEvent.ACTION_DOWN, s);
                idle(Float.parseFloat(s[3]));
                touch(v, MotionEvent.ACTION_UP, s);
                break;
            case "wait":
                idle(Float.parseFloat(s[1]));
                break;
            case "back":
                controller.get().onBackPressed();
                idle(0.1f);
                break;
            case "type":
                // The text is every word after the field number, joined with single spaces, so
                // "type 1 Ace Pilot" types "Ace Pilot".
                String text = join(s, 2);
                // Any typed text with '@' becomes the email whose code a later CODE step types.
                if (text.contains("@")) lastEmail = text;
                // CODE stands for the code the stand-in just mailed to the last email typed
                if (text.equals("CODE")) text = backend.pendingCode(lastEmail);
                // Field numbers start at 1 and count the dialog's visible, enabled edit fields in
                // view-tree order.
                fields(dialog().getWindow().getDecorView(), new ArrayList<>()).get(Integer.parseInt(s[1]) - 1)
                        .setText(text);
                break;
            case "press":
                // The label may contain spaces; if no shown text matches it, press returns false
                // and nothing is clicked.
                press(dialog().getWindow().getDecorView(), join(s, 1));
                idle(0.5f);
                break;
            case "google":
                google(s[1], s.length > 2 ? join(s, 2) : s[1].split("@")[0]);
                idle(1f);
                break;
            // stop only pauses and stops; a later start restarts and resumes the same activity.
            case "stop":
                controller.pause().stop();
                break;
            case "start":
                controller.restart().resume();
                idle(0.1f);
                break;
            default:
                throw new IllegalArgumentException("Unknown step: " + String.join(" ", s));
        }
    }

    private void touch(View v, int action, String[] s) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the down event is checked, so the up half of a hold still goes through.
        if (action == MotionEvent.ACTION_DOWN && d != null && d.isShowing()) throw new IllegalStateException("A dialog covers the game: press one of its buttons first");
        // Fractions scale to view pixels: x 0.5 on a view 800 px wide is 400 px.
        float x = Float.parseFloat(s[1]) * v.getWidth();
        float y = Float.parseFloat(s[2]) * v.getHeight();
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Game time goes on in frames; network replies get a moment of real time to arrive. */
    private void idle(float seconds) throws InterruptedException {
        for (int ms = 0; ms < seconds * 1000; ms += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Each 50 ms of game time also sleeps 5 ms of real time, so one second of game time
            // gives other threads about 100 ms.
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) throw new IllegalStateException("No dialog is showing");
        return d;
    }

    private static List<EditText> fields(View v, List<EditText> out) {
        // Unlike the test base, disabled fields are skipped too, so field numbers count only
        // fields that take text.
        if (v instanceof EditText && v.isShown() && v.isEnabled()) out.add((EditText) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) fields(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    private static boolean press(View v, String label) {
        // Matches a shown TextView's text case-insensitively, leaving edit fields out so typed
        // text never counts as a label; the search is depth-first and clicks only the first match.
        if (v instanceof TextView && !(v instanceof EditText) && v.isShown()
                && ((TextView) v).getText().toString().equalsIgnoreCase(label)) {
            return v.performClick();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (press(((ViewGroup) v).getChildAt(i), label)) return true;
            }
        }
        return false;
    }

    /** Answers the authorization page the app opened with the redirect Google would send. */
    private void google(String email, String name) {
        // Takes the next started activity intent as the sign-in page the app opened. Robolectric
        // removes it from the queue, so a second google step needs a newly opened page.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (browser == null || browser.getData() == null) throw new IllegalStateException("The app opened no sign-in page");
        Uri auth = browser.getData();
        System.out.println("[play] browser opened " + auth);
        // The payload carries the page's own nonce and a subject built from the email's hash code;
        // email and name are inserted into the JSON as given.
        String payload = "{\"email\":\"" + email + "\",\"name\":\"" + name + "\",\"sub\":\"g-" + email.hashCode()
                + "\",\"nonce\":\"" + auth.getQueryParameter("nonce") + "\"}";
        // Each part is URL-safe Base64 without padding or line breaks. The header says alg none,
        // and the third segment is the literal text "sig".
        int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
        String token = Base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8), flags) + "."
                + Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8), flags) + ".sig";
        // The token and the page's state go in the fragment of the page's redirect_uri, and the
        // redirect reaches the running activity as a new VIEW intent.
        Uri redirect = Uri.parse(auth.getQueryParameter("redirect_uri") + "#id_token=" + token
                + "&state=" + auth.getQueryParameter("state"));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, redirect));
    }

    private void report(File dir, int n, String step) throws Exception {
        View v = view();
        Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bmp));
        // Two-digit names, so 00.png is the start and the files sort in step order up to 99.
        File png = new File(dir, String.format(Locale.US, "%02d.png", n));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // currentScreen is private, so it is read by reflection on ArenaGameView.
        Field f = ArenaGameView.class.getDeclaredField("currentScreen");
        f.setAccessible(true);
        int screen = f.getInt(v);
        StringBuilder line = new StringBuilder(String.format(Locale.US, "[play] %02d %-28s -> %s", n, step,
                screen >= 0 && screen < SCREENS.length ? SCREENS[screen] : "screen " + screen));
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            line.append("  [dialog");
            if (d instanceof AlertDialog) {
                TextView title = d.findViewById(android.R.id.title);
                // Falls back to the framework's alertTitle id when android.R.id.title finds
                // nothing.
                if (title == null) title = d.findViewById(d.getContext().getResources().getIdentifier("alertTitle", "id", "android"));
                if (title != null) line.append(" '").append(title.getText()).append("'");
            }
            for (EditText e : fields(d.getWindow().getDecorView(), new ArrayList<>())) {
                // Each field is listed with its hint and current text.
                line.append(" | ").append(e.getHint()).append(": ").append(e.getText());
            }
            line.append("]");
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) line.append("  toast: ").append(toast);
        // Clearing the toast means each line shows only a toast raised during its own step.
        ShadowToast.reset();
        System.out.println(line + "  -> " + png.getPath());
    }

    private static String join(String[] s, int from) {
        // Joins the words from index from to the end with single spaces.
        return String.join(" ", java.util.Arrays.copyOfRange(s, from, s.length));
    }
}
