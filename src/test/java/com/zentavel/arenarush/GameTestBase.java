/*
 * Base for the game tests: each test launches MainActivity under Robolectric, reaches the
 * ArenaGameView that fills the content area, and works it through reflection. It reads and writes
 * the view's private fields, builds its nested entity objects and calls its private methods. Taps
 * aim at button rectangles the view records while drawing, so tap first draws the screen into a
 * bitmap and then touches a rectangle's centre. Choreographer frames are paused before each test
 * and time passes only through idle, which advances the main looper in 50 ms steps. Network work
 * runs on the API client's executor and awaitNetwork waits for it, while dialogs and toasts are
 * read through Robolectric shadows.
 */
package com.zentavel.arenarush;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import agsbackend.AgsBackendStub;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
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

/** Drives MainActivity as a player would: draws the screen, taps what is drawn, lets time pass. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w412dp-h892dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GameTestBase {

    /**
     * The preferences file shared by the app and the tests; tests seed it before launch and read
     * it afterwards.
     */
    static final String PREFS = "ags_operius_cyber_duel";
    /**
     * Values of the view's currentScreen field, which screen() returns.
     */
    static final int MENU = 0, TUNNEL = 1, DUEL = 2, HANGAR = 3, RESULTS = 4, SETTINGS = 5, SHOP = 6, AD = 7,
            ONBOARDING = 8, DAILY = 9, LEADERBOARD = 10;

    protected ActivityController<MainActivity> controller;
    protected AgsBackendStub backend;

    @Before
    public void pauseFrames() {
        // With frames paused, the game advances only when a test idles the main looper, so game
        // time follows idle.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void stopBackend() {
        // Only tests that called startBackend have a backend to stop.
        if (backend != null) backend.stop();
    }

    protected SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The game's backend stand-in, with the app's server setting pointed at it. */
    protected void startBackend() throws Exception {
        // The stub's URL is written to the server setting before the test launches the activity.
        backend = AgsBackendStub.start(0);
        prefs().edit().putString("ags_server_url", backend.url()).commit();
    }

    /** A server setting where nothing answers: the backend is away. */
    protected void backendAway() {
        prefs().edit().putString("ags_server_url", "http://127.0.0.1:9").commit();
    }

    protected void launch() {
        // setup takes the activity through create, start and resume; the 0.05 second idle then
        // lets the first frame step run.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(0.05f);
    }

    /** A returning player: past the onboarding, on the menu. */
    protected void launchToMenu() {
        prefs().edit().putBoolean("onboarding_done", true).commit();
        launch();
        // Tests expect the menu to be showing after these 2.1 seconds.
        idle(2.1f);
    }

    protected ArenaGameView view() {
        // The game view is the first child of the activity's content frame.
        return (ArenaGameView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    protected Bitmap draw() {
        View v = view();
        // The bitmap is sized to the laid-out view; drawing into it is what records the button
        // rectangles that tap and rect read.
        Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bmp));
        return bmp;
    }

    /** Game time passes frame by frame; background replies get a moment to arrive. */
    protected void idle(float seconds) {
        // Each pass moves the looper clock 50 ms, so 2.1 seconds is 42 passes and 0.02 seconds is
        // still one pass. The final idle runs what is already due without moving the clock.
        for (int ms = 0; ms < seconds * 1000; ms += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the API client's requests, and for the ones their replies start, to be answered. */
    protected void awaitNetwork() {
        java.util.concurrent.ExecutorService executor =
                (java.util.concurrent.ExecutorService) get(get("api"), "executor");
        // Each of the five rounds waits up to 20 seconds for an empty task, then lets the main
        // looper run for 10 ms. A timeout or failure becomes an AssertionError.
        for (int i = 0; i < 5; i++) {
            try {
                executor.submit(() -> { }).get(20, java.util.concurrent.TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    protected void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A single-pointer event at view coordinates, with down time and event time both now; it
        // is recycled once dispatched.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        view().dispatchTouchEvent(e);
        e.recycle();
    }

    protected void tapAt(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        // Runs main-looper work the tap posted without moving game time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the screen, then taps the middle of the named button. */
    protected void tap(String button) {
        draw();
        RectF r = rect(button);
        tapAt(r.centerX(), r.centerY());
    }

    protected RectF rect(String button) {
        // A button not drawn on the current screen has an empty rectangle, which tests check with
        // isEmpty.
        return (RectF) get(button);
    }

    protected void tap(String buttons, int index) {
        draw();
        // For a row of buttons kept in one array field, such as tabs or mission rows, this taps
        // the one at the given index.
        RectF r = ((RectF[]) get(buttons))[index];
        tapAt(r.centerX(), r.centerY());
    }

    protected int screen() {
        return (Integer) get("currentScreen");
    }

    protected Object get(String field) {
        return get(view(), field);
    }

    protected void set(String field, Object value) {
        set(view(), field, value);
    }

    /**
     * The reflection helpers turn failures into AssertionError, so a renamed or missing field
     * fails the test at once.
     */
    static Object get(Object target, String name) {
        try {
            Field f = findField(target.getClass(), name);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            findField(target.getClass(), name).set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field findField(Class<?> c, String name) throws NoSuchFieldException {
        // Walks up the superclass chain because getDeclaredField sees only a class's own fields;
        // the match nearest the runtime class wins.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {}
        }
        throw new NoSuchFieldException(name);
    }

    /** A new instance of one of ArenaGameView's nested entity classes (a gate, a ball ...). */
    static Object newEntity(String simpleName) {
        try {
            // Loads the class by its binary name, Outer$Inner, and needs a no-argument
            // constructor, which only a static nested class has, since an inner class's
            // constructor takes the enclosing instance.
            Constructor<?> c = Class.forName(ArenaGameView.class.getName() + "$" + simpleName).getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected Object call(String method, Class<?>[] types, Object... args) {
        try {
            // The lookup is on ArenaGameView itself with exact parameter types, so only methods
            // declared there can be called.
            Method m = ArenaGameView.class.getDeclaredMethod(method, types);
            m.setAccessible(true);
            return m.invoke(view(), args);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    protected <T> List<T> list(String field) {
        return (List<T>) get(field);
    }

    protected AlertDialog dialog() {
        // A dialog's window settles, and its onShow listeners run, on the next frame
        idle(0.02f);
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog is showing", d);
        return (AlertDialog) d;
    }

    protected static List<EditText> fields(View v, List<EditText> out) {
        // Collects visible edit fields depth-first in view-tree order, which is the order tests
        // index them by.
        if (v instanceof EditText && v.isShown()) out.add((EditText) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) fields(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    protected List<EditText> dialogFields() {
        // Searches the dialog's whole decor view so fields in custom layouts are found too.
        return fields(dialog().getWindow().getDecorView(), new ArrayList<>());
    }

    protected void press(int whichButton) {
        // dialog() first idles 0.02 seconds; after the click, 0.05 seconds more let its effects
        // run.
        dialog().getButton(whichButton).performClick();
        idle(0.05f);
    }

    protected String toast() {
        CharSequence t = ShadowToast.getTextOfLatestToast();
        // Null when no toast has been shown.
        return t == null ? null : t.toString();
    }

    /** In a duel: the rival's last core falls to a ball from player 1. */
    protected void scoreWinningGoal() {
        set("p2Cores", 1);
        // With the rival down to one core, no bricks, and the rival paddle moved to 0.8, a ball
        // near the top-left corner moving up and last hit by player 1 is expected to score within
        // 0.05 seconds.
        list("dBricks").clear();
        Object b = newEntity("DuelBall");
        set(b, "x", 0.05f);
        set(b, "y", 0.05f);
        set(b, "vy", -1f);
        set(b, "lastHitter", 1);
        List<Object> balls = list("dBalls");
        balls.clear();
        balls.add(b);
        set("p2PaddleX", 0.8f);
        idle(0.05f);
    }

    /** Through the account dialog: registers when a username is given, else logs in. */
    protected void emailSignIn(String email, String username, boolean rightCode) {
        tap("btnProfilePill");
        // The first two visible fields take the email and the username; awaitNetwork waits for the
        // reply to the first press.
        List<EditText> f = dialogFields();
        f.get(0).setText(email);
        f.get(1).setText(username);
        press(android.content.DialogInterface.BUTTON_POSITIVE);
        awaitNetwork();
        // With no pending code for the email the method returns after the first press. Otherwise
        // the code goes into the second visible field, and a wrong code is chosen to differ from
        // the right one: 111111 when the code is 000000, else 000000.
        String code = backend.pendingCode(email);
        if (code == null) return;
        dialogFields().get(1).setText(rightCode ? code : (code.equals("000000") ? "111111" : "000000"));
        press(android.content.DialogInterface.BUTTON_POSITIVE);
        awaitNetwork();
    }

    protected int wallet() {
        return (Integer) get("walletCoins");
    }
}
