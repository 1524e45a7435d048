/*
 * Runs the fullscreen start screen. It plays a looping background video, slides the logo up and
 * then fades in the buttons, and hands off first to the login activity and later to
 * SlitteActivity. onCreate keeps a single live instance through the static Instance field, builds
 * the views and animations, and schedules the login activity to be created in the background one
 * second later unless this screen has already started one. The Next button either creates that
 * login activity with its dialog shown or asks the existing one to show itself. When the event bus
 * delivers OnStartSlitteActivityEvent, with forced login on and a logged-in user, the logo slides
 * down and SlitteActivity starts once that animation ends or is cancelled.
 */
package com.Renrivo.android.slitte;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.Renrivo.android.slitte.data.model.CustomVideoView;
import com.Renrivo.android.slitte.events.OnStartSlitteActivityEvent;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.squareup.otto.Subscribe;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

public class StartLoginActivity
        extends AppCompatActivity {

    static final String TAG = StartLoginActivity.class.getName();

    /**
     * Set in onCreate and cleared in onDestroy, in both cases only by the instance that owns it. A
     * second instance created while one is live finishes itself immediately.
     */
    private static StartLoginActivity Instance;

    CustomVideoView vvBackground;

    /**
     * Holds the intro animation until onStartSlitteActivity replaces it with a new set for the
     * downward logo animation.
     */
    private AnimatorSet m_animatorSet;
    /**
     * Set when the intro set ends, and written to the saved state under "anim_completed" so a
     * recreated screen can skip the intro timing.
     */
    private boolean m_animationCompleted = false;
    /**
     * True for 500 ms after a first back press; a second press inside that window leaves the app.
     */
    private boolean doubleBackToExitPressedOnce = false;

    /**
     * Set only inside createLoginActivity's delayed task, just before the login activity is
     * started, and cleared in onDestroy. The one-second fallback in onCreate checks it so it does
     * not start a second login activity.
     */
    private boolean loginActivityCreated;

    //This variable will also be used for animation
    private int duration = 500;
    /**
     * Gibt die Instanz der StartLoginActivity zurück.
     *
     * @return Instanz
     */
    public static StartLoginActivity getInstance() {
        // Returns null before the first onCreate and after the owning instance is destroyed.
        return Instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this runs before
        // super.onCreate and setContentView.
        setFullscreenFlags();

        super.onCreate(savedInstanceState);

        // Duplicate guard: a later instance never registers on the bus and never touches Instance.
        if (Instance != null) {
            finish();
            return;
        }
        Instance = this;

        setContentView(R.layout.activity_startlogin);

        ImageView tobitLogo = findViewById(R.id.tobitLogo);
        // The dimension resource is a float in pixels and is truncated to int for the layout
        // params.
        int width = (int) getResources().getDimension(R.dimen.tobit_software_logo_width);
        tobitLogo.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));

        m_animatorSet = new AnimatorSet();
        // Example: after a rotation with the intro already finished, "anim_completed" is true, so
        // duration becomes 0. The logo then jumps to its end position with no 1500 ms start delay
        // instead of moving for 500 ms.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("anim_completed", false))
                duration = 0;
        }

        // onStart calls setupBackgroundVideo again, so on first launch the views are looked up and
        // the listeners and URI are set a second time.
        setupBackgroundVideo();

        setupAnimations(duration);

        // The intro set's end listener posts the button fade-in one second after it finishes, so
        // the buttons appear only after the logo has moved.
        m_animatorSet.start();

        setupButtons();

        // Registers the @Subscribe handler onStartSlitteActivity; the matching unregister happens
        // in onDestroy.
        EventBus.getInstance()
                .register(this);

        // Passing false starts the login activity without its dialog. If Next was tapped within
        // this second and its delayed task already ran, loginActivityCreated is true and nothing
        // happens.
        new Handler().postDelayed(() -> {
            // Login-Activity verzögert im Hintergrund erstellen, falls das noch nicht geschehen ist
            if (!loginActivityCreated) {
                createLoginActivity(false);
            }
        }, 1000);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-finds the video views and reloads the raw video every time the screen becomes
        // visible, then starts playback.
        setupBackgroundVideo();
    }

    @Override
    public void onResume() {
        Log.v(TAG, "onResume");
        super.onResume();
        startBackgroundVideo();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onStop() {
        Log.v(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // A duplicate that finished itself in onCreate is not the owner, so it must not clear
        // Instance, finish the login activity or unregister from a bus it never joined.
        if (Instance != this) {
            super.onDestroy();
            return;
        }

        // The login activity's lifetime is tied to this screen, so it is finished together with
        // it.
        if (TobitLoginActivity.getInstance() != null)
            TobitLoginActivity.getInstance()
                    .finish();

        loginActivityCreated = false;

        Instance = null;

        // Any exception from unregistering is printed and swallowed so super.onDestroy still runs.
        try {
            EventBus.getInstance()
                    .unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.v(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // Second press within 500 ms: finishes every activity with the same affinity, then ends
        // the process.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            finishAffinity();
            System.exit(0);
        } else {
            doubleBackToExitPressedOnce = true;
            Toast.makeText(this, R.string.exit_toast_text, Toast.LENGTH_SHORT)
                    .show();
            // Clears the flag after 500 ms; a later press shows the toast again instead of
            // exiting.
            new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 500);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The key is written only when true; onCreate reads a missing key as false.
        if (m_animationCompleted)
            outState.putBoolean("anim_completed", true);
        super.onSaveInstanceState(outState);
    }

    /**
     * Setzt die Flags für den Fullscreen-Modus.
     */
    private void setFullscreenFlags() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
    }

    /**
     * Initialisiert den Hintergrund Video player
     */
    private void setupBackgroundVideo() {
        vvBackground = findViewById(R.id.vvBackground);
        RelativeLayout tempBackground = findViewById(R.id.tempBackground);

        //change margin by chaynsapp for the first Image
        if (SlitteApp.hasNavigationBar(this) && SlitteApp.isChaynsApp()) {
            // Any exception, such as from casting the layout params, is logged and leaves the
            // placeholder's layout unchanged.
            try {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tempBackground.getLayoutParams();

                params.setMargins(params.leftMargin, params.topMargin, params.rightMargin,
                        (SlitteApp.getNavigationBarHeight() * -1));
                tempBackground.setLayoutParams(params);

            } catch (Exception ex) {
                ex.printStackTrace();
                Log.w(TAG, "set margin for first Image failed");
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vvBackground.setAudioFocusRequest(0);
        }

        // When the first video frame renders, the placeholder fades out over 300 ms so the switch
        // from image to video has no blank frame. Returning true marks this info event as handled;
        // any other info code returns false.
        vvBackground.setOnInfoListener((mediaPlayer, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                if (tempBackground != null && tempBackground.getVisibility() != View.GONE) {
                    AlphaAnimation alpha = new AlphaAnimation(1f, 0f);
                    alpha.setDuration(300);
                    // fillAfter keeps the placeholder transparent until the end callback sets it
                    // to GONE.
                    alpha.setFillAfter(true);

                    tempBackground.startAnimation(alpha);

                    alpha.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            runOnUiThread(() -> {
                                // Rewinds the video as the fade begins, so the visible playback
                                // starts from its first frame.
                                vvBackground.seekTo(0);
                            });
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            runOnUiThread(() -> {
                                tempBackground.setVisibility(View.GONE);
                            });
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    // Only placeholders that are not already GONE are faded, so later render-start
                    // events, for example after onStart reloads the video, do nothing visible.
                    alpha.start();
                }
                return true;
            }
            return false;
        });
        vvBackground.setOnErrorListener((mp, what, extra) -> {
            Log.e(TAG, "Backgound Video failed", new LogData().add("what", what)
                    .add("extra", extra));
            return false;
        });
        // Each time the player is prepared, looping is turned on and it is told not to keep the
        // screen on while playing.
        vvBackground.setOnPreparedListener(mp -> {
            mp.setScreenOnWhilePlaying(false);
            mp.setLooping(true);
        });
        // Builds an android.resource URI from the package name and the raw resource id of the
        // background video.
        String path = "android.resource://" + getPackageName() + "/" + R.raw.chayns_hintergrund_video;

        Uri uri = Uri.parse(path);

        vvBackground.setVideoURI(uri);

        startBackgroundVideo();
    }

    /**
     * Startet das Background Video
     */
    public void startBackgroundVideo() {
        // vvBackground is null until setupBackgroundVideo has run, as when onResume comes first;
        // the start call is posted to the UI thread.
        if (vvBackground != null)
            runOnUiThread(vvBackground::start);
    }

    /**
     * Setzt das AnimatorSet mit den Animatoren.
     *
     * @param animDuration Länge der Animationen.
     */
    private void setupAnimations(long animDuration) {

        Animator animatorIconTop = createIconTopAnimator(animDuration);

        m_animatorSet.play(animatorIconTop);
        m_animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        // The 1500 ms delay applies only to a full-length animation. With the zero duration from
        // restored state the set also starts at once.
        m_animatorSet.setStartDelay(animDuration != 0 ? 1500 : 0);
        m_animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // This runs on the zero-duration restored path too, so the buttons still fade in
                // one second after onCreate's set ends.
                m_animationCompleted = true;
                new Handler().postDelayed(StartLoginActivity.this::startButtonsAnimation, 1000);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    private void startButtonsAnimation() {

        // Buttons einfahren
        LinearLayout llButtons = findViewById(R.id.llButtons);

        // Moves the button row to start_logo_y_translation and, through a separate animator
        // running in parallel, its alpha to 1, each over 500 ms.
        ObjectAnimator animator = ObjectAnimator.ofFloat(llButtons, "translationY",
                getResources().getDimension(R.dimen.start_logo_y_translation));

        animator.setDuration(500);
        animator.start();

        animator = ObjectAnimator.ofFloat(
                llButtons,
                "alpha",
                1f);
        animator.setDuration(500);
        animator.start();
    }


    /**
     * Erstellt den Animator für das Bewegen des Chayns-Icons nach oben
     *
     * @param animDuration Länge der Animation
     * @return Der Animator
     */
    private Animator createIconTopAnimator(long animDuration) {
        // Icon nach oben animieren
        LinearLayout mainContent = findViewById(R.id.llMainContent);

        //change Padding Top by chaynsapp
        if (SlitteApp.hasNavigationBar(this) && SlitteApp.isChaynsApp()) {
            try {
                mainContent.setPadding(mainContent.getPaddingLeft(), mainContent.getPaddingTop() + SlitteApp.getNavigationBarHeight(),
                        mainContent.getPaddingRight(), mainContent.getPaddingBottom());

            } catch (Exception ex) {
                ex.printStackTrace();
                Log.w(TAG, "set padding for chaynsIcon failed");
            }
        }

        // With a single value, ObjectAnimator animates from the view's current translationY to the
        // dimension's value.
        ObjectAnimator animatorIconTop = ObjectAnimator.ofFloat(
                mainContent,
                "translationY",
                getResources().getDimension(R.dimen.start_logo_y_translation));
        animatorIconTop.setDuration(animDuration);

        return animatorIconTop;
    }

    /**
     * Erstellt den Animator für das Bewegen des Chayns-Icons nach unten
     *
     * @param animDuration Länge der Animation
     * @return Der Animator
     */
    private Animator createIconTBottomAnimator(long animDuration) {
        // Icon nach unten animieren
        LinearLayout llMainContent = findViewById(R.id.llMainContent);

        // Counterpart of createIconTopAnimator toward end_logo_y_translation, used only by
        // onStartSlitteActivity with 500 ms.
        ObjectAnimator animatorIconTop = ObjectAnimator.ofFloat(
                llMainContent,
                "translationY",
                getResources().getDimension(R.dimen.end_logo_y_translation));
        animatorIconTop.setDuration(animDuration);

        return animatorIconTop;
    }

    /**
     * Initialisiert die Hintergründe und Listener der Buttons.
     */
    private void setupButtons() {
        Button btnNext = findViewById(R.id.btnNext);
        Button btnWhy = findViewById(R.id.btnWhy);

        TextView tvWhyText = findViewById(R.id.tvWhyText);

        // mutate gives this drawable its own state, so the tint does not change other drawables
        // loaded from the same resource. Both buttons get this one instance and share the tint.
        Drawable drawable = getDrawable(R.drawable.rounded_corner);
        if (drawable != null) {
            drawable.mutate();
            drawable.setColorFilter(SlitteApp.getDefaultColorSchemeColor(),
                    PorterDuff.Mode.SRC_ATOP);
        }

        btnNext.setBackground(drawable);
        btnWhy.setBackground(drawable);

        View container = (View) btnNext.getParent();

        // Klickbereich des Weiter-Buttons vergrößern
        container.post(() -> {
            final Rect bounds = new Rect();
            btnNext.getHitRect(bounds);

            bounds.top -= 100;
            bounds.left -= 100;
            bounds.bottom += 100;
            bounds.right += 200;

            container.setTouchDelegate(
                    new TouchDelegate(bounds, btnNext));
        });

        btnNext.setOnClickListener(v -> {
            runAction();
        });

        // A higher Z draws Next above its siblings while it slides sideways.
        btnNext.setZ(100);

        btnWhy.setOnClickListener(v -> {
            // Fades the Why button out while Next slides by start_login_next_x_translation, both
            // over 200 ms. Afterwards the explanation text is shown and Why is disabled, so this
            // runs only once.
            AnimatorSet animatorSet = new AnimatorSet();

            ValueAnimator alphaOut = ValueAnimator.ofFloat(
                    1, 0);
            alphaOut.setDuration(200);
            alphaOut.addUpdateListener(animation -> v.setAlpha((float) animation.getAnimatedValue()));

            Animator animatorBtnNext = ObjectAnimator.ofFloat(btnNext,
                    "translationX",
                    getResources().getDimension(R.dimen.start_login_next_x_translation));

            animatorBtnNext.setDuration(200);

            animatorSet.play(alphaOut)
                    .with(animatorBtnNext);

            animatorSet.start();

            // Added after start(), but the set ends 200 ms later on an animation frame, so the end
            // callback is still received.
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    tvWhyText.setVisibility(View.VISIBLE);

                    btnWhy.setOnClickListener(null);

                    btnWhy.setEnabled(false);
                }
            });
        });
    }

    /**
     * Führt die Hauptaktion aus.
     */
    private void runAction() {
        // With no live login activity, one is created with its dialog shown; otherwise the
        // existing one is brought forward.
        if (TobitLoginActivity.getInstance() == null)
            createLoginActivity(true);
        else
            TobitLoginActivity.getInstance()
                    .showLoginActivity();
    }

    /**
     * Erstellt eine TobitLoginActivity.
     */
    private void createLoginActivity(boolean showDialog) {

        // An existing login activity is finished first. The new one starts 200 ms later only if
        // getInstance is null by then; otherwise nothing starts and loginActivityCreated stays
        // unchanged.
        if (TobitLoginActivity.getInstance() != null)
            TobitLoginActivity.getInstance()
                    .finish();

        new Handler().postDelayed(() -> {
            if (TobitLoginActivity.getInstance() != null)
                return;

            loginActivityCreated = true;

            Intent intent = new Intent(this, TobitLoginActivity.class);

            intent.putExtra("INTENT_EXTRA_SHOW_DIALOG", showDialog);
            // The extra tells the login activity whether to show its dialog, and the flags clear
            // activities above it and use the new-task launch mode.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);
        }, 200);
    }

    /**
     * Startet die SlitteActivity.
     */
    private void startSlitteActivity() {

        // overridePendingTransition applies to the startActivity just before it, so the fade_in
        // and fade_out pair must follow it directly.
        runOnUiThread(() -> {
            Intent intent = new Intent(this, SlitteActivity.class);

            intent.putExtra("INTENT_ACTION_RELOAD_TAPP", true);

            startActivity(intent);

            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        });
    }

    @Subscribe
    public void onStartSlitteActivity(OnStartSlitteActivityEvent event) {
        // Only logs; processing continues with the force-login check below.
        if (SlitteApp.isChaynsApp() && (!LoginManager.getInstance().isLoggedIn()))
            Log.e(TAG, "OnStartSlitteActivityEvent called without login");

        // The event is ignored unless the force-login setting is on and the user is logged in. The
        // intro set in m_animatorSet is replaced by the downward logo animation.
        if (SettingsManager.getINSTANCE().isForceLogin() && LoginManager.getInstance().isLoggedIn()) {

            m_animatorSet = new AnimatorSet();

            m_animatorSet.play(createIconTBottomAnimator(500));

            m_animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Both end and cancel lead to SlitteActivity, so it is started even if the
                    // animation is interrupted.
                    startSlitteActivity();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    startSlitteActivity();
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            // Started through runOnUiThread, so the set runs on the main thread whichever thread
            // posted the event.
            runOnUiThread(() -> m_animatorSet.start());
        }
    }
}
