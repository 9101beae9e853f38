package com.zentavel.arenarush;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Choreographer;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;
import org.json.JSONObject;

public class ArenaGameView extends View implements Choreographer.FrameCallback {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SoundEngine sound;
    private final AgsApiClient api;



    private String lbPeriod = "DAILY";
    private int walletCoins;

    /**
     * Draws onto the shared paint. On return the shader is cleared and the style is FILL, but the
     * color and stroke width are left as this method set them.
     */
    private void drawKingCrown(Canvas canvas, float cx, float cy, float s) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);

        // The crown is drawn wider than it is tall. For example, with s = 20 the scales are 23 by
        // 17, and the side peaks sit about 22 px from cx.
        float scaleX = s * 1.15f;
        float scaleY = s * 0.85f;

        Path crown = new Path();
        crown.moveTo(cx - 0.78f * scaleX, cy + 0.52f * scaleY);
        crown.lineTo(cx - 0.96f * scaleX, cy - 0.48f * scaleY);
        crown.lineTo(cx - 0.36f * scaleX, cy + 0.04f * scaleY);
        crown.lineTo(cx, cy - 0.82f * scaleY);
        crown.lineTo(cx + 0.36f * scaleX, cy + 0.04f * scaleY);
        crown.lineTo(cx + 0.96f * scaleX, cy - 0.48f * scaleY);
        crown.lineTo(cx + 0.78f * scaleX, cy + 0.52f * scaleY);
        crown.close();

        paint.setColor(Color.WHITE);
        // The gradient runs from above the centre peak to just below the band. Outside that range
        // CLAMP holds the end colors.
        paint.setShader(new android.graphics.LinearGradient(cx, cy - scaleY, cx, cy + 0.60f * scaleY,
                Color.rgb(254, 240, 138), Color.rgb(217, 119, 6), android.graphics.Shader.TileMode.CLAMP));
        canvas.drawPath(crown, paint);

        // The shader is cleared first so the outline is drawn in one solid color instead of the
        // gradient.
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        // A floor of 1.2 px keeps the outline visible on small crowns. At s = 10 the width is 1.2
        // rather than 1.0.
        paint.setStrokeWidth(Math.max(1.2f, 0.10f * s));
        paint.setColor(Color.rgb(120, 53, 15));
        canvas.drawPath(crown, paint);
        paint.setStyle(Paint.Style.FILL);

        RectF band = new RectF(cx - 0.78f * scaleX, cy + 0.34f * scaleY,
                cx + 0.78f * scaleX, cy + 0.66f * scaleY);
        paint.setColor(Color.rgb(180, 83, 9));
        canvas.drawRoundRect(band, 0.14f * s, 0.14f * s, paint);

        paint.setColor(Color.rgb(254, 249, 195));
        // The jewel centres sit slightly above the peak vertices, so each circle caps its point.
        canvas.drawCircle(cx - 0.96f * scaleX, cy - 0.52f * scaleY, 0.14f * s, paint);
        canvas.drawCircle(cx, cy - 0.86f * scaleY, 0.17f * s, paint);
        canvas.drawCircle(cx + 0.96f * scaleX, cy - 0.52f * scaleY, 0.14f * s, paint);

        paint.setColor(Color.rgb(244, 63, 94));
        canvas.drawCircle(cx, cy + 0.14f * scaleY, 0.16f * s, paint);
        paint.setColor(Color.rgb(56, 189, 248));
        canvas.drawCircle(cx - 0.42f * scaleX, cy + 0.22f * scaleY, 0.11f * s, paint);
        paint.setColor(Color.rgb(52, 211, 153));
        canvas.drawCircle(cx + 0.42f * scaleX, cy + 0.22f * scaleY, 0.11f * s, paint);
    }





    public void handleOAuthRedirect(android.net.Uri uri) {
        // Any URI that is not a Google redirect is ignored without feedback.
        if (!GoogleOAuthHelper.isGoogleRedirect(uri)) return;
        android.content.Context ctx = getContext();
        android.widget.Toast.makeText(ctx, "Completing Google Sign-In...", android.widget.Toast.LENGTH_SHORT).show();
        GoogleOAuthHelper.handleRedirectUri(uri, api.getPrefs(), api, new AgsApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject res) {
                // Same merge-then-sync order as the email verification path, so both sign-in
                // routes leave wallet state identical.
                walletCoins = Math.max(walletCoins, api.getCloudCoins());
                saveData();
                syncCloudProgress(true, false);
                loadSpotlight(lbPeriod, true, false);
                sound.playLevelUp();
                android.widget.Toast.makeText(ctx, "Connected with Google as @" + api.getUsername() + "!", android.widget.Toast.LENGTH_LONG).show();
            }
            @Override public void onError(String err) {
                android.widget.Toast.makeText(ctx, "Google Sign-In failed: " + err, android.widget.Toast.LENGTH_LONG).show();
            }
        });
    }

    private void openEmailConnectDialog() {
        android.content.Context ctx = getContext();
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(ctx, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setTitle("AGS Account Sign-In");

        android.widget.LinearLayout layout = new android.widget.LinearLayout(ctx);
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        layout.setPadding(48, 28, 48, 12);

        android.widget.TextView infoTxt = new android.widget.TextView(ctx);
        infoTxt.setText("Option 1 — Instant Sign-In with Google, or Option 2 — Email Code:");
        infoTxt.setTextColor(Color.LTGRAY);
        infoTxt.setPadding(0, 0, 0, 18);
        layout.addView(infoTxt);

        // Google sign-in button
        final android.app.AlertDialog[] dialogRef = new android.app.AlertDialog[1];
        layout.addView(GoogleOAuthHelper.buildGoogleButton(ctx, new Runnable() {
            @Override public void run() {
                // The holder may still be empty if the button fires before it is filled, so the
                // null check guards dismiss.
                if (dialogRef[0] != null) dialogRef[0].dismiss();
                GoogleOAuthHelper.startSignIn(ctx, api.getPrefs());
            }
        }));

        android.widget.TextView divider = new android.widget.TextView(ctx);
        divider.setText("— OR OPTION 2: EMAIL CODE —");
        divider.setTextColor(Color.GRAY);
        divider.setTextSize(11);
        divider.setGravity(android.view.Gravity.CENTER);
        divider.setPadding(0, 22, 0, 10);
        layout.addView(divider);

        final android.widget.EditText etEmail = new android.widget.EditText(ctx);
        etEmail.setHint("Email address (e.g. player@example.com)");
        etEmail.setInputType(android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        etEmail.setTextColor(Color.WHITE);
        etEmail.setHintTextColor(Color.GRAY);
        layout.addView(etEmail);

        final android.widget.EditText etUsername = new android.widget.EditText(ctx);
        etUsername.setHint("Username (only needed if creating new account)");
        etUsername.setTextColor(Color.WHITE);
        etUsername.setHintTextColor(Color.GRAY);
        layout.addView(etUsername);

        final android.widget.EditText etCode = new android.widget.EditText(ctx);
        etCode.setHint("6-digit verification code");
        etCode.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        etCode.setTextColor(Color.WHITE);
        etCode.setHintTextColor(Color.GRAY);
        etCode.setVisibility(android.widget.LinearLayout.GONE);
        layout.addView(etCode);

        builder.setView(layout);
        // Passing null here keeps AlertDialog from wiring its own click handler, which would
        // dismiss the dialog on every press. The real handler is set in onShow so the dialog stays
        // open between the send and verify steps.
        builder.setPositiveButton("Send Code", null);
        builder.setNegativeButton("Cancel", new android.content.DialogInterface.OnClickListener() {
            @Override public void onClick(android.content.DialogInterface dialog, int which) { dialog.dismiss(); }
        });

        final android.app.AlertDialog dialog = builder.create();
        dialogRef[0] = dialog;
        dialog.setOnShowListener(new android.content.DialogInterface.OnShowListener() {
            @Override public void onShow(android.content.DialogInterface dialogInterface) {
                // getButton only returns a button once the dialog has been shown, so this lookup
                // has to wait for onShow.
                final Button posBtn = dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
                posBtn.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        String email = etEmail.getText().toString().trim();
                        String username = etUsername.getText().toString().trim();

                        // The code field's visibility doubles as the step flag: GONE means no code
                        // has been sent yet, and VISIBLE means the next press verifies.
                        if (etCode.getVisibility() == android.widget.LinearLayout.GONE) {
                            if (email.isEmpty()) {
                                Toast.makeText(ctx, "Please enter an email address", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // The button stays disabled until a callback arrives, so repeated taps
                            // cannot send duplicate requests.
                            posBtn.setEnabled(false);
                            posBtn.setText("Sending...");

                            AgsApiClient.ApiCallback cb = new AgsApiClient.ApiCallback() {
                                @Override public void onSuccess(JSONObject res) {
                                    posBtn.setEnabled(true);
                                    posBtn.setText("Verify Code");
                                    // The email is read again on every press and then passed to
                                    // verifyOtp, so it is locked after sending. This keeps
                                    // verification on the same address the code went to.
                                    etEmail.setEnabled(false);
                                    etUsername.setVisibility(android.widget.LinearLayout.GONE);
                                    etCode.setVisibility(android.widget.LinearLayout.VISIBLE);
                                    infoTxt.setText("Code sent! Enter the 6-digit OTP code from your email / Mailpit:");
                                }
                                @Override public void onError(String err) {
                                    posBtn.setEnabled(true);
                                    posBtn.setText("Send Code");
                                    Toast.makeText(ctx, "Error: " + err, Toast.LENGTH_LONG).show();
                                }
                            };

                            // A non-empty username selects registration; an empty one selects
                            // login for an existing account.
                            if (!username.isEmpty()) {
                                api.requestRegister(email, username, cb);
                            } else {
                                api.requestLogin(email, cb);
                            }
                        } else {
                            String code = etCode.getText().toString().trim();
                            // Only the length is checked here. The number input type limits what
                            // the keyboard offers.
                            if (code.length() != 6) {
                                Toast.makeText(ctx, "Enter the 6-digit code", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            posBtn.setEnabled(false);
                            posBtn.setText("Verifying...");
                            api.verifyOtp(email, code, new AgsApiClient.ApiCallback() {
                                @Override public void onSuccess(JSONObject res) {
                                    // Merging with max means signing in never lowers the local
                                    // balance. For example, a local balance of 120 and a cloud
                                    // balance of 80 keeps 120. The result is saved before the
                                    // cloud sync runs.
                                    walletCoins = Math.max(walletCoins, api.getCloudCoins());
                                    saveData();
                                    syncCloudProgress(true, false);
                                    loadSpotlight(lbPeriod, true, false);
                                    sound.playLevelUp();
                                    Toast.makeText(ctx, "Connected as @" + api.getUsername() + "!", Toast.LENGTH_LONG).show();
                                    dialog.dismiss();
                                }
                                @Override public void onError(String err) {
                                    posBtn.setEnabled(true);
                                    posBtn.setText("Verify Code");
                                    Toast.makeText(ctx, "Verification failed: " + err, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                });
            }
        });
        dialog.show();
    }
}
