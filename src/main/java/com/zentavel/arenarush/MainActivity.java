/*
 * Hosts the single ArenaGameView and forwards lifecycle, back-button and VIEW-intent events to it.
 */
package com.zentavel.arenarush;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The game's only activity: one ArenaGameView, full screen, draws every screen and takes every
 * touch. Google sign-in comes back here as a VIEW intent.
 */
public class MainActivity extends Activity {

    private ArenaGameView gameView;
    private boolean startedBefore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gameView = new ArenaGameView(this);
        setContentView(gameView);
        // A redirect that launches the activity fresh arrives here through getIntent, and one
        // reaching a running instance arrives through onNewIntent; both hand the URI to the view.
        handleRedirect(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the latest intent.
        setIntent(intent);
        handleRedirect(intent);
    }

    private void handleRedirect(Intent intent) {
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            gameView.handleOAuthRedirect(intent.getData());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // False on this instance's first start and true on every later one, e.g. on returning from
        // the home screen.
        gameView.onAppSessionStarted(startedBefore);
        startedBefore = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        gameView.resume();
    }

    @Override
    protected void onPause() {
        gameView.pause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        gameView.onAppSessionEnded();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        gameView.stopAudio();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The view gets the first chance, and the default back action runs only when it returns
        // false.
        if (!gameView.handleBackPressed()) super.onBackPressed();
    }
}
