/*
 * Runs a native game engine inside an Android activity. onCreate reads Client.cfg and the device
 * properties, sets up a GLSurfaceView with its own ES 2 context factory and config chooser, and
 * adds listeners that pass touch, key, text-input, video, battery and push-token events to the
 * static native methods in Jni. Lifecycle callbacks keep the render view, the ad and sign-in
 * helpers and the keyboard layout listener in step with pause and resume. The Renderer instance is
 * passed to Jni.init; its public methods post UI work to the main thread through
 * m_renderView.post. A small keychain keeps AES-encrypted values in shared preferences and wraps
 * the AES key with an RSA key pair held in the Android keystore.
 */
package sts.game;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StatFs;
import android.provider.Settings;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;
import javax.security.auth.x500.X500Principal;

import sts.game.fyber.FyberImplementation;
import sts.game.google.GoogleGamesClient;
import sts.game.iap.ProductList;
import sts.game.iap.googleplay.GoogleplayPurchaseService;
import sts.game.iap.googleplay.util.Base64;
import sts.game.ironsource.IronsourceImplementation;
import sts.game.tapjoy.TapjoyImplementation;

/**
 * Abstract, and the public static ms_ fields are shared by every instance and read during
 * onCreate. Any value that should differ from its default must therefore be assigned before the
 * activity is created.
 */
public abstract class GameActivity extends Activity {
    /**
     * Used as the log tag, as the package of the generated R class in getResource, and as the
     * explicit package of the clear-notifications broadcast. The keychain alias and preference
     * file names are built from this field when the class is initialised. Reassigning it later
     * does not rename them, because they are initialised earlier than any such assignment.
     */
    public static String ms_packageName = "sts.game";
    public static String ms_applicationName = "unset";
    public static String ms_gcmSenderId = "unset";
    public static String ms_fyberAppId = "";
    /**
     * The request codes below are handed to FyberImplementation in onCreate. onActivityResult
     * compares only the video and interstitial codes before it falls back to the registered
     * callbacks.
     */
    public static String ms_fyberSecurityToken;
    public static int ms_fyberOffersRequestCode;
    public static int ms_fyberVideoRequestCode;
    public static int ms_fyberInterstitialRequestCode;
    public static Class ms_applicationLaunchClass;
    /**
     * Set true in onStart and onResume and false in onStop and onPause, so it is false whenever
     * the activity is paused, even if it is still visible.
     */
    public static boolean ms_applicationInForeground;
    /**
     * Stays empty until the first Resolver run reaches AdvertisingIdClient.
     * getAdvertisingIdentifier returns whatever is here at the time of the call.
     */
    private static String ms_advertisingIdentifier = "";
    /**
     * Set before the advertising-id lookup rather than after it, so a lookup that throws is not
     * tried again on later resolves.
     */
    private static boolean ms_resolvedAdvertisingIdentifiers;
    private static boolean ms_limitAdTrackingEnabled;
    public static String ms_googleAuthServerClientId = "unset";
    public static String ms_tapjoyAppId = "unset";
    public static String ms_ironsourceAppId = "unset";
    /**
     * Set in onCreate from Build.MANUFACTURER and Build.MODEL and read only by isTouchpadOpen.
     */
    private static boolean ms_touchpadSupport;

    /**
     * Never assigned in this class, so it stays false and the google games log lines stay silent
     * unless something else sets it.
     */
    private static boolean ms_debugGoogleGames;
    private static final boolean ms_debugFyber = false;

    /**
     * Builds the GL context with the client-version attribute set to 2. EGL failures are logged
     * through checkEglError and not thrown, so the context that eglCreateContext returns is passed
     * on as it is.
     */
    private static class EglContextFactory implements GLSurfaceView.EGLContextFactory {
        private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
            // Drains any errors left over from earlier EGL calls, so the check after
            // eglCreateContext reports only what that call raised.
            checkEglError("Before eglCreateContext", egl);
            int[] attribList = {
                        EGL_CONTEXT_CLIENT_VERSION, 2,
                        EGL10.EGL_NONE
                    };
            // EGL_NO_CONTEXT as the share argument means the new context shares no objects with
            // any other context.
            EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attribList);
            checkEglError("After eglCreateContext", egl);
            return context;
        }

        public void destroyContext(EGL10 egl, EGLDisplay display,
                EGLContext context) {
            egl.eglDestroyContext(display, context);
        }
    }

    /**
     * Picks the matching config that needs the fewest approximate bytes per pixel. When scores
     * tie, it prefers the config with more color bits.
     */
    private static class EglConfigChooser implements GLSurfaceView.EGLConfigChooser {
        public EglConfigChooser() {
        }

        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            // eglChooseConfig treats these sizes as minimums. Alpha 0 therefore admits configs
            // with or without alpha, and stencil 1 requires some stencil buffer.
            int[] attribListFirst = {
                        EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL10.EGL_RED_SIZE, 8,
                        EGL10.EGL_GREEN_SIZE, 8,
                        EGL10.EGL_BLUE_SIZE, 8,
                        EGL10.EGL_ALPHA_SIZE, 0,
                        EGL10.EGL_DEPTH_SIZE, 16,
                        EGL10.EGL_STENCIL_SIZE, 1,
                        EGL10.EGL_NONE
                    };

            int[] numConfigs = new int[1];

            // The first pass passes a null array and asks only for the number of matches, so the
            // array below can be sized exactly.
            if (! egl.eglChooseConfig(display, attribListFirst, null, 0, numConfigs)) {
                throw new RuntimeException("eglChooseConfig: unable to query configuration count");
            }

            // A count of zero means the device has no ES 2 config that meets the minimums, and GL
            // cannot start.
            if (numConfigs [0] <= 0) {
                throw new RuntimeException("eglChooseConfig: no matching configurations");
            }

            EGLConfig[] configs = new EGLConfig[numConfigs [0]];

            // The second pass fills the array. numConfigs is rewritten with the number actually
            // returned.
            if (! egl.eglChooseConfig(display, attribListFirst, configs, configs.length, numConfigs)) {
                throw new RuntimeException("eglChooseConfig: unable to fetch reported configurations");
            }

            // determine the preferred configuration via simple criteria
            EGLConfig bestConfig = null;
            // Starts high so the first usable config always wins. Any config that scores 1000 or
            // more is never chosen and ends in the exception below.
            int bestScore = 1000;
            int bestColor = 0;

            // arrays to hold integers returned from egl
            int[] r = new int[1];
            int[] g = new int[1];
            int[] b = new int[1];
            int[] a = new int[1];
            int[] d = new int[1];
            int[] s = new int[1];
            int[] m = new int[1];

            // A config is skipped entirely if any of its seven attribute queries fails, so it can
            // never become bestConfig.
            for (EGLConfig config : configs) {
                // query configuration attributes

                if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_RED_SIZE, r) &&
                        egl.eglGetConfigAttrib(display, config, EGL10.EGL_GREEN_SIZE, g) &&
                        egl.eglGetConfigAttrib(display, config, EGL10.EGL_BLUE_SIZE, b) &&
                        egl.eglGetConfigAttrib(display, config, EGL10.EGL_ALPHA_SIZE, a) &&
                        egl.eglGetConfigAttrib(display, config, EGL10.EGL_DEPTH_SIZE, d) &&
                        egl.eglGetConfigAttrib(display, config, EGL10.EGL_STENCIL_SIZE, s) &&
                        egl.eglGetConfigAttrib(display, config, EGL10.EGL_SAMPLES, m)) {
                    // determine the number of bits used by the color channels
                    int c = r[0] + g[0] + b[0];

                    // determine the approximate number of bytes needed per pixel, rounded up
                    int bpp = ((c + a[0]) + 7) / 8;

                    // scale the bytes per pixel by the number of samples
                    int colorDimension = (bpp) * (m [0] + 1);

                    // determine the approximate number of bytes used by the depth and stencil buffers, rounded up
                    int approximateBufferSize = ((d [0] + s [0]) + 7) / 8;

                    // a lower score is better; on equal scores prefer more color bits
                    int score = (colorDimension) + approximateBufferSize;

                    // Worked example: r=g=b=8, a=0, 0 samples, depth 16, stencil 8 gives c=24,
                    // bpp=(24+7)/8=3, colorDimension=3*1=3, buffer=(24+7)/8=3, score 6. The same
                    // color with depth 24 scores 3+(32+7)/8=7, so the 16-bit depth wins. With 4
                    // samples, colorDimension becomes 3*5=15.
                    if (score < bestScore || (score == bestScore && c > bestColor)) {
                        bestConfig = config;
                        bestScore = score;
                        bestColor = c;
                    }
                }
            }

            // Reached when every config was skipped or every score was 1000 or more.
            if (bestConfig == null) {
                throw new RuntimeException("eglChooseConfig: unable to determine preferred configuration");
            }

            // query the size of the received configuration
            if (egl.eglGetConfigAttrib(display, bestConfig, EGL10.EGL_RED_SIZE, r) &&
                    egl.eglGetConfigAttrib(display, bestConfig, EGL10.EGL_GREEN_SIZE, g) &&
                    egl.eglGetConfigAttrib(display, bestConfig, EGL10.EGL_BLUE_SIZE, b) &&
                    egl.eglGetConfigAttrib(display, bestConfig, EGL10.EGL_ALPHA_SIZE, a) &&
                    egl.eglGetConfigAttrib(display, bestConfig, EGL10.EGL_DEPTH_SIZE, d) &&
                    egl.eglGetConfigAttrib(display, bestConfig, EGL10.EGL_STENCIL_SIZE, s) &&
                    egl.eglGetConfigAttrib(display, bestConfig, EGL10.EGL_SAMPLES, m)) {
                // The arrays hold the values of the last config in the loop, not of bestConfig, so
                // they are queried again before the choice is logged.
                Log.i(ms_packageName, String.format("selected egl config: r=%d,g=%d,b=%d,a=%d,d=%d,s=%d,m=%d", r [0], g [0], b [0], a [0], d [0], s [0], m [0]));
            } else {
                throw new RuntimeException("eglChooseConfig: unable to requery preferred configuration");
            }

            return bestConfig;
        }
    }

    /**
     * Receives new push tokens by broadcast and passes each one to native code on the GL thread.
     * onCreate registers an instance of it and onDestroy unregisters it.
     */
    public static class PushNotificationDeviceTokenReceiver extends BroadcastReceiver {
        public static final String ms_tokenKey = "token";

        /**
         * Used as the action of the IntentFilter built in onCreate, so it must be assigned before
         * onCreate runs.
         */
        public static String ms_updateAction;
        private GameActivity m_activity;

        PushNotificationDeviceTokenReceiver(GameActivity activity) {
            m_activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Null if the broadcast carries no token extra. The value is forwarded unchanged.
            final String token = intent.getStringExtra(ms_tokenKey);

            // queueEvent moves the native call from the broadcast thread onto the GL render
            // thread.
            m_activity.getRenderView().queueEvent(new Runnable() {
                @Override
                public void run() {
                    Jni.updatePushNotificationDeviceToken(token);
                }
            });
        }
    }

    /**
     * Registered through registerRequestCallback. It is invoked from onActivityResult when an
     * activity result arrives whose request code equals the returned token.
     */
    public interface RequestCallback {
        void execute(int resultCode, Intent data);
    }

    /**
     * Falls back to 100000000 bytes if StatFs throws for any reason, including a null m_cachePath
     * before install has run. Every Throwable is swallowed here.
     */
    public long getAvailableCacheBytes() {
        long available = 100000000;
        try {
            final StatFs statFs = new StatFs(m_cachePath);
            available = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? getFsAvailableNonDeprecated(statFs) : getFsAvailableDeprecated (statFs);
        } catch (Throwable t) {
        }

        return available;
    }

    @SuppressWarnings("deprecation")
    private static long getFsAvailableDeprecated (StatFs statFs){
        // The cast to long comes before the multiply. For example, 1,000,000 blocks of 4096 bytes
        // is 4,096,000,000, which would overflow an int product.
        return (long)statFs.getAvailableBlocks() * statFs.getBlockSize();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static long getFsAvailableNonDeprecated (StatFs statFs){
        // Both getters already return long, so API 18 and later cannot overflow here.
        return statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
    }

    /**
     * The first call creates a client with the flag set to true, where onCreate uses false. Later
     * calls reuse the existing client and call login on it.
     */
    public void googleGamesAuthLogin() {
        if (ms_debugGoogleGames) {
            Log.w(ms_packageName, "Performing google games auth login.");
        }

        if (m_googleGamesClient == null) {
            if (ms_debugGoogleGames) {
                Log.w(ms_packageName, "Creating google games client.");
            }
            m_googleGamesClient = new GoogleGamesClient(this, ms_packageName, true);
        } else {
            m_googleGamesClient.login();
        }
    }

    /**
     * False whenever there is no client, so it also reads false after a logout or a disconnect has
     * cleared the reference.
     */
    public boolean googleGamesAuthLoggedIn() {
        return m_googleGamesClient != null && m_googleGamesClient.isConnected();
    }

    public void googleGamesAuthLogout() {
        if (ms_debugGoogleGames) {
            Log.w(ms_packageName, "Performing google games auth logout.");
        }

        // A client that is still connecting is left alone, so a logout during connection does
        // nothing and the client remains.
        if (m_googleGamesClient != null && ! m_googleGamesClient.isConnecting()) {
            if (ms_debugGoogleGames) {
                Log.w(ms_packageName, "Signing out from existing google games session.");
            }
            m_googleGamesClient.signOut();
            // Cleared so the next googleGamesAuthLogin builds a new client instead of calling
            // login on the old one.
            m_googleGamesClient = null;
        }
    }

    public void showGoogleGamesAchievements() {
        if (m_googleGamesClient != null) {
            m_googleGamesClient.showAchievements();
        }
    }

    public void grantGoogleGamesAchievement(String stsAchievementId) {
        if (m_googleGamesClient != null) {
            m_googleGamesClient.grantAchievement(stsAchievementId);
        }
    }

    /**
     * Dropping the reference makes googleGamesAuthLoggedIn return false. It also makes the next
     * login construct a fresh client.
     */
    public void onGoogleGamesDisconnect() {
        m_googleGamesClient = null;
    }

    public void onTapjoyVideoCompleted(boolean completed) {
         Jni.onTapjoyVideoCompleted(completed);
    }

    /**
     * The order matters here. install must fill m_configFile and m_deviceModel before parseSource
     * and the device-model check below read them. The content view must exist before findViewById
     * can return the views the listeners use.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Jni.onCreate(); // notify native code of activity creation.
        setupFullscreenMode();

        // getResource returns 0 when the R field is missing, and setContentView would then fail on
        // an invalid id.
        setContentView(getResource("layout", "main"));
        install();

        // get state and views
        m_renderView = (GLSurfaceView) findViewById(getResource("id", "render"));
        m_textInputView = (EditText) findViewById(getResource("id", "text_input"));
        m_textInputLayout = (LinearLayout) findViewById(getResource("id", "text_input_layout"));
        m_videoView = (VideoView) findViewById(getResource("id", "video_player"));

        // keep the egl context while paused
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            // The EGL context is kept across onPause, so GL resources need not be rebuilt on every
            // resume where the device allows it.
            m_renderView.setPreserveEGLContextOnPause(true);
        }

        // request an opengl es 2 context
        m_renderView.setEGLContextClientVersion(2);
        // GLSurfaceView accepts the context factory and the config chooser only before
        // setRenderer, which is why both are set first.
        m_renderView.setEGLContextFactory(new EglContextFactory());
        m_renderView.setEGLConfigChooser(new EglConfigChooser());

        // read the source from the config file
        m_sourceName = parseSource(m_configFile);
        // m_sourceName is "sts" when Client.cfg has no matching source line, and then the
        // googleplay-only IAP paths stay off.
        Log.i(ms_packageName, "source=" + m_sourceName);

        // set the renderer used in rendering the gl surface view
        m_renderView.setRenderer(new Renderer(this));
        // TouchListener keeps its own pointer state, so each render view has exactly one instance.
        m_renderView.setOnTouchListener(new TouchListener());
        m_renderView.setFocusable(true);
        m_renderView.setFocusableInTouchMode(true);

        m_renderView.setOnKeyListener(new RenderViewKeyListener());

        // One device model gets a Go action on its keyboard instead of Done. The editor-action
        // listener below treats both the same way.
        if (m_deviceModel.equals("Kindle Fire")) {
            m_textInputView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_GO);
        } else {
            m_textInputView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        }

        m_textInputView.setFocusable(true);
        m_textInputView.setFocusableInTouchMode(true);

        // pan rather than resize the window when the keyboard is shown
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            // Panning moves the window instead of resizing it, so the GL surface does not get a
            // new size when the keyboard opens.
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        // keep the text input layout clear of a navigation bar shown at the side of the screen
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            // getSize excludes a navigation bar and getRealSize includes it. Only the widths are
            // compared, so a bar along the bottom edge changes nothing here.
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                Display display = wm.getDefaultDisplay();

                Point displaySizeWithNavigation = new Point();
                display.getSize(displaySizeWithNavigation);

                Point displaySizeWithoutNavigation = new Point();
                display.getRealSize(displaySizeWithoutNavigation);

                // For example, a real width of 1920 and a usable width of 1794 give a right margin
                // of 126 pixels.
                if (displaySizeWithNavigation.x < displaySizeWithoutNavigation.x) {
                    int navigationBarWidth = displaySizeWithoutNavigation.x - displaySizeWithNavigation.x;
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) m_textInputLayout.getLayoutParams();
                    params.setMargins(0, 0, navigationBarWidth, 0);
                    m_textInputLayout.setLayoutParams(params);
                }
            }
        }

        // Every editor action submits the text, whatever actionId it carries. Returning true
        // consumes the action, so the keyboard's default handling does not run.
        m_textInputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // copy input field text
                String inputData = m_textInputView.getText().toString();

                // only clear and keep the field open on non-empty input
                if (m_textInputKeepOnEnter && ! inputData.isEmpty()) {
                    // clear the text view
                    m_textInputView.setText("");
                    // The cursor goes back to the start, so in keep-on-enter mode the field is
                    // ready for the next line.
                    m_textInputView.setSelection(0, 0);
                } else {
                    // hide and clear
                    hideTextField();
                }

                // convert to utf-8, assign to output
                byte[] text;

                try {
                    // Native code receives UTF-8 bytes rather than a Java String. The fallback
                    // only runs if the runtime lacks UTF-8.
                    text = inputData.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Log.w(ms_packageName, "Unable to convert string to utf-8 encoded bytes; falling back to default encoding: " + e.toString());
                    text = inputData.getBytes();
                }

                // This call runs directly on the UI thread and is not passed through queueEvent.
                Jni.completeTextInput(text);

                return true;
            }
        });

        // Back is consumed on both key down and key up, but input is cancelled only on key up, so
        // one press cancels once.
        m_textInputView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // If back pressed, cancel text input
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        cancelTextInput();
                    }
                    return true;
                }

                // All other keys return false, so normal editing still takes place.
                return false;
            }
        });

        // Attaches one white ForegroundColorSpan to the field's text.
        m_textInputView.addTextChangedListener(new TextWatcher() {
            private final ForegroundColorSpan m_span = new ForegroundColorSpan(0xFFFFFFFF);

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                Editable charSequence = m_textInputView.getText();
                // setSpan with a span object that is already attached moves it instead of adding
                // another, so only one instance ever sits in the text.
                charSequence.setSpan(m_span, 0, 0, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
        });

        // always put text input layout off-screen when starting
        m_textInputLayout.setTranslationY(m_renderView.getHeight());
        m_textInputLayout.setVisibility(View.GONE);
        // Starts out off, and only beginTextInput turns it on through flag 0x10.
        m_textInputKeepOnEnter = false;

        // listen for layout changes so we can sync our EditText field with the visibility of the keyboard
        m_keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            // The Rect and Point are reused on every callback, so layout passes do not allocate.
            private Rect m_rect = new Rect();
            private Point m_size = new Point();

            @Override
            public void onGlobalLayout() {
                // Does nothing while the field is hidden. Without this check, every ordinary
                // layout pass would be handled.
                if (m_textInputLayout.getVisibility() != View.VISIBLE) {
                    return;
                }

                // The visible frame ends where the keyboard begins, so its bottom edge is where
                // the field should sit.
                getWindow().getDecorView().getWindowVisibleDisplayFrame(m_rect);

                final float currentY = m_textInputLayout.getTranslationY();

                final int textFieldHeight = m_textInputView.getHeight();
                // Example: a frame bottom of 1200 and a field height of 100 give targetY 1100,
                // which puts the field just above the keyboard.
                final int targetY = m_rect.bottom - textFieldHeight;

                if (targetY != currentY) {
                    getWindowManager().getDefaultDisplay().getSize(m_size);
                    // Example: a display height of 1920 and a field of 100 give 1820. A move
                    // downward to 1820 or lower means the keyboard has gone, so input is cancelled
                    // instead of the field following it.
                    int maxAllowableTargetY = m_size.y - textFieldHeight;

                    // if the view is moving down past the allowable threshold, the keyboard has been closed
                    if (targetY > currentY && targetY >= maxAllowableTargetY) {
                        // hide the text input field and cancel text input.
                        cancelTextInput();
                    } else {
                        // update text input bounds in native code before moving the view
                        Jni.setTextInputBounds(targetY);
                        // Native code is told the new y before the view moves, so both sides agree
                        // on where the field is.
                        m_textInputLayout.setTranslationY(targetY);
                        m_textInputLayout.requestLayout();
                    }
                }
            }
        };

        // video playback
        m_videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Native code learns that playback began through the GL queue. start() itself runs
                // at once on the UI thread.
                m_renderView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        Jni.onVideoPlayback(true);
                    }
                });

                m_videoView.start();
            }
        });

        // A tap anywhere on the video skips it. The render view gets back visibility and focus,
        // and returning true consumes the touch.
        m_videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                m_videoView.pause();
                m_videoView.setVisibility(View.GONE);
                m_renderView.setVisibility(View.VISIBLE);
                m_renderView.requestFocus();

                m_renderView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        Jni.onVideoPlayback(false);
                    }
                });

                return true;
            }
        });

        // Back stops the video the same way a touch does, but only on key up. Key down is still
        // consumed, so the activity does not receive Back.
        m_videoView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If back pressed, stop the video
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        m_videoView.pause();
                        m_videoView.setVisibility(View.GONE);
                        m_renderView.setVisibility(View.VISIBLE);
                        m_renderView.requestFocus();

                        m_renderView.queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                Jni.onVideoPlayback(false);
                            }
                        });
                    }

                    return true;
                }

                return false;
            }
        });

        // A video that ends on its own goes through the same teardown as a skip, so native code
        // always gets onVideoPlayback(false).
        m_videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                m_videoView.pause();
                m_videoView.setVisibility(View.GONE);
                m_renderView.setVisibility(View.VISIBLE);
                m_renderView.requestFocus();

                m_renderView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        Jni.onVideoPlayback(false);
                    }
                });
            }
        });

        // The player stays hidden until playVideo swaps it in for the render view.
        m_videoView.setVisibility(View.GONE);

        // registered callback init
        m_registeredCallbacks = new HashMap<Integer, RequestCallback>();
        // Tokens start at 1 and count upward. They are used directly as request codes, so they
        // share a value space with the other request codes checked in onActivityResult.
        m_nextCallbackId = 1;

        // iap init
        if (m_sourceName.equals("googleplay")) {
            // The purchase service is set up only when Client.cfg names googleplay as the source.
            // The iap methods of the Renderer use the same test.
            GoogleplayPurchaseService.setup(this);
        }

        // facebook app id init
        int resourceId = getResource("string", "facebook_app_id");

        String facebookAppId = null;
        // A resource id of 0 means getResource found no such string, so getString is skipped.
        if (resourceId != 0) {
            facebookAppId = getString(resourceId);
        }

        // m_facebookSession stays null without a non-empty app id. Every later use first checks it
        // for null.
        if (facebookAppId != null && ! facebookAppId.isEmpty()) {
            m_facebookSession = new FacebookSession(this);
            Log.i(ms_packageName, String.format("Found facebook app id %s in resources.", facebookAppId));
        } else {
            Log.i(ms_packageName, "Unable to retrieve facebook app id from resources.");
        }

        // google games availability
        m_googleGamesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;

        // volume keys control the music stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // battery level init
        m_pluggedIn = false;
        // The defaults apply only until the first battery broadcast. ACTION_BATTERY_CHANGED is
        // sticky, so registering below normally delivers the current state straight away.
        m_batteryLevel = 1.0f;
        m_batteryLevelReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent batteryLevelIntent) {
                // EXTRA_PLUGGED is 0 on battery and nonzero for any charger type.
                m_pluggedIn = batteryLevelIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
                // Level and scale are read into floats, so the division below is not integer
                // division. For example, 45/100 gives 0.45, and missing extras default to 100/100,
                // which is 1.0.
                float level = batteryLevelIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 100);
                float scale = batteryLevelIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                m_batteryLevel = level / scale;
            }
        };

        IntentFilter batteryLevelIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Unregistered in onDestroy, which keeps the register and unregister calls paired across
        // the activity's lifetime.
        registerReceiver(m_batteryLevelReceiver, batteryLevelIntentFilter);

        // push notification device token registration init
        m_pushNotificationDeviceTokenReceiver = new PushNotificationDeviceTokenReceiver(this);
        IntentFilter pushNotificationDeviceTokenReceiverFilter = new IntentFilter(PushNotificationDeviceTokenReceiver.ms_updateAction);
        // Registration uses whatever value ms_updateAction holds at this point.
        registerReceiver(m_pushNotificationDeviceTokenReceiver, pushNotificationDeviceTokenReceiverFilter);

        // Sony Ericsson touchpad devices, enable touchpad support
        ms_touchpadSupport = android.os.Build.MANUFACTURER.equals( "Sony Ericsson" ) &&
                (android.os.Build.MODEL.equals( "R800a" ) ||
                        android.os.Build.MODEL.equals( "R800i" ) ||
                        android.os.Build.MODEL.equals( "R800x" ) ||
                        android.os.Build.MODEL.equals( "R800at") ||
                        android.os.Build.MODEL.equals( "Z1i") );

        // facebook url intent handling
        Uri appLinkData = getIntent().getData();

        // A launch link that carries a request_ids query takes priority. Notification extras are
        // then ignored for this launch.
        if (appLinkData != null && appLinkData.getQueryParameter("request_ids") != null) {
            Jni.updateApplicationLaunchedByType("facebook_request", 0, null, null);
        } else {
            // notification launch handling.
            Bundle extras = getIntent().getExtras();

            if (extras != null && extras.containsKey("notification_launch_type")) {
                // The key crc is stored as an int extra and widened to long here. It is 0 when
                // absent, and a negative int stays negative after widening.
                long notificationKeyCrc = extras.containsKey("notification_key_crc") ? extras.getInt("notification_key_crc") : 0;
                String alarmMessage = extras.containsKey("alarm_message") ? extras.getString("alarm_message") : null;
                String notificationMeta = extras.containsKey("notification_meta") ? extras.getString("notification_meta") : null;

                // The launch type string is forwarded as it is, together with any optional alarm
                // message and meta, each null when absent.
                Jni.updateApplicationLaunchedByType(extras.getString("notification_launch_type"), notificationKeyCrc, alarmMessage, notificationMeta);
            }
        }

        // fyber init
        m_fyberImplementation = new FyberImplementation(this, ms_fyberOffersRequestCode, ms_fyberVideoRequestCode, ms_fyberInterstitialRequestCode, ms_debugFyber);
        // Native code gets a reference to the Java implementation so it can drive it directly.
        Jni.setFyberImplementation(m_fyberImplementation);

        // tapjoy init
        m_tapjoyImplementation = new TapjoyImplementation(this, ms_packageName, ms_tapjoyAppId);
        // Enabled unconditionally once the implementation exists, whatever value ms_tapjoyAppId
        // holds.
        Jni.setTapjoyEnabled(true);

        // ironsource init
        m_ironsourceImplementation = new IronsourceImplementation(this, ms_packageName, ms_ironsourceAppId);

        // google games init
        if (m_googleGamesAvailable && m_googleGamesClient == null) {
            // The client is created with the flag false only when Play services reported success
            // above and no client exists yet.
            m_googleGamesClient = new GoogleGamesClient(this, ms_packageName, false);
        }
    }

    /**
     * Pending handler callbacks are removed so none of their runnables touch views after the
     * activity is destroyed.
     */
    protected void onDestroy() {
        // remove scheduled systemui show delay
        m_hideSystemUiHandler.removeCallbacksAndMessages(null);

        // remove scheduled textui show delay
        m_textInputUiHandler.removeCallbacksAndMessages(null);

        // Both receivers were registered in onCreate. Unregistering them here keeps the activity
        // from leaking through the registrations.
        unregisterReceiver(m_batteryLevelReceiver);
        unregisterReceiver(m_pushNotificationDeviceTokenReceiver);

        // Called without checking the source, even when setup ran only for googleplay.
        GoogleplayPurchaseService.shutdown();

        if (m_googleGamesClient != null) {
            m_googleGamesClient.disconnect();
            // Clearing the reference makes later google games calls on this instance no-ops.
            m_googleGamesClient = null;
        }

        super.onDestroy();
    }

    /**
     * The notification manager is created once and reloaded from storage on every start, so
     * changes saved by scheduleNotifications are picked up again.
     */
    protected void onStart() {
        super.onStart();

        if (m_googleGamesClient != null) {
            m_googleGamesClient.onStart();
        }

        ms_applicationInForeground = true;

        if (m_localNotificationManager == null) {
            m_localNotificationManager = new LocalNotificationManager();
        }

        // load stored notification state
        m_localNotificationManager.load(getApplicationContext());

        // ask the notification receiver to clear notifications
        Intent intent = new Intent(this, NotificationReceiver.ms_notificationReceiverClass);
        // setPackage limits the clear broadcast to this application's own receiver.
        intent.setPackage(ms_packageName);
        intent.setAction(NotificationReceiver.ms_clearAction);
        sendBroadcast(intent);

        if (m_tapjoyImplementation != null) {
            m_tapjoyImplementation.onStart(this);
        }
    }

    /**
     * The foreground flag goes false on stop as well as in onPause.
     */
    protected void onStop() {
        super.onStop();

        if (m_googleGamesClient != null) {
            m_googleGamesClient.onStop();
        }

        ms_applicationInForeground = false;

        if (m_tapjoyImplementation != null) {
            m_tapjoyImplementation.onStop(this);
        }
    }

    protected void onPause() {
        // The keyboard listener is removed here and added back in onResume, so it only follows the
        // keyboard while the activity is in front.
        getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(m_keyboardLayoutListener);

        // remove scheduled systemui show delay
        m_hideSystemUiHandler.removeCallbacksAndMessages(null);

        // remove scheduled textui show delay
        m_textInputUiHandler.removeCallbacksAndMessages(null);

        m_textInputView.setText("");

        ms_applicationInForeground = false;
        // An empty completion always reaches native code, even if no text input was open.
        cancelTextInput();

        try {
            // A NullPointerException from the platform's onPause is rethrown as
            // ActivitySuperNullPointerException. That type keeps only the original's toString text
            // as its message.
            super.onPause();
        } catch (NullPointerException npe) {
            throw new ActivitySuperNullPointerException(npe);
        }

        // Pauses the GL thread. With preserve-on-pause set in onCreate, the EGL context may
        // survive.
        m_renderView.onPause();

        if (m_facebookSession != null) {
            m_facebookSession.onPause();
        }

        if (m_ironsourceImplementation != null) {
            m_ironsourceImplementation.onPause(this);
        }

        // Native onPause is queued to run on the GL thread.
        m_renderView.queueEvent(new Runnable() {
            public void run() {
                Jni.onPause();
            }
        });
    }

    /**
     * Mirrors onPause. The foreground flag and super come first, then the render view, the
     * helpers, the fullscreen flags and the native resume, and the keyboard listener goes back
     * last.
     */
    protected void onResume() {
        m_textInputView.setText("");

        ms_applicationInForeground = true;
        try {
            super.onResume();
        } catch (NullPointerException npe) {
            throw new ActivitySuperNullPointerException(npe);
        }
        m_renderView.onResume();

        if (m_facebookSession != null) {
            m_facebookSession.onResume();
        }

        if (m_ironsourceImplementation != null) {
            m_ironsourceImplementation.onResume(this);
        }

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        // Re-evaluated on every resume, so googleGamesIsAvailable reflects the latest resume and
        // not only creation. getInstance is null-checked here but not in onCreate.
        m_googleGamesAvailable = googleApiAvailability != null && googleApiAvailability.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;

        // Applies the fullscreen flags again on return, so the system UI is hidden once more after
        // resume.
        fixFullscreenMode();

        m_renderView.queueEvent(new Runnable() {
            public void run() {
                Jni.onResume();
            }
        });

        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(m_keyboardLayoutListener);
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        // The final hasFocus is captured by the runnable and delivered on the GL thread.
        m_renderView.queueEvent(new Runnable() {
            public void run() {
                Jni.onFocusChanged(hasFocus);
            }
        });

        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Facebook
        if (requestCode == 0xface && m_facebookSession != null) {
            m_facebookSession.onActivityResult(requestCode, resultCode, data);
        }

        // Fyber
        else if (requestCode == ms_fyberVideoRequestCode || requestCode == ms_fyberInterstitialRequestCode) {
            if (m_fyberImplementation != null) {
                m_fyberImplementation.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            // Handle ordinary callbacks in java
            if (m_registeredCallbacks.containsKey(requestCode)) {
                // A callback stays registered after it runs. The caller must remove it with
                // unregisterRequestCallback.
                m_registeredCallbacks.get(requestCode).execute(resultCode, data);
            }
        }
    }

    /**
     * Does the same work as the editor-action listener in onCreate: it hides or clears the field
     * depending on m_textInputKeepOnEnter, then passes the UTF-8 bytes to native code.
     */
    public void onTextInputEnter(View view) {
        // copy input field text
        String inputData = m_textInputView.getText().toString();

        // only clear and keep the field open on non-empty input
        if (m_textInputKeepOnEnter && ! inputData.isEmpty()) {
            // clear the text view
            m_textInputView.setText("");
            // The selection is reset along with the text, so the cursor is at the start for the
            // next entry.
            m_textInputView.setSelection(0, 0);
        } else {
            // hide and clear
            hideTextField();
        }

        // convert to utf-8, assign to output
        byte[] text;

        try {
            text = inputData.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.w(ms_packageName, "Unable to convert string to utf-8 encoded bytes; falling back to default encoding: " + e.toString());
            text = inputData.getBytes();
        }

        Jni.completeTextInput(text);
    }

    public GLSurfaceView getRenderView() {
        return m_renderView;
    }

    /**
     * Post-increment returns the current id before advancing it. The first call returns 1 and the
     * next returns 2.
     */
    public int registerRequestCallback(RequestCallback callback) {
        int token = m_nextCallbackId++;
        m_registeredCallbacks.put(token, callback);
        return token;
    }

    public void unregisterRequestCallback(int token) {
        // Removing an unknown or already removed token does nothing.
        m_registeredCallbacks.remove(Integer.valueOf(token));
    }

    /**
     * Caches the latest position of each pointer id from 0 to 9 and reports the position of the
     * pointer that changed. Ids outside that range are ignored.
     */
    private static class TouchListener implements View.OnTouchListener {
        /**
         * Named like a static but is a per-instance final field. It sets the length of both
         * coordinate arrays.
         */
        final int ms_maximumTouchCount = 10;
        float m_touchX[] = new float[ms_maximumTouchCount];
        float m_touchY[] = new float[ms_maximumTouchCount];

        public boolean onTouch(View v, MotionEvent event) {
            // Touchpad events only report pad-relative positions for every pointer. They never
            // produce begin, end or cancel calls.
            if (event.getSource() == InputDevice.SOURCE_TOUCHPAD) {
                int count = event.getPointerCount();

                for (int i = 0; i < count; ++ i) {
                    float x = event.getX(i);
                    float y = event.getY(i);

                    // report touches relative to the centre of the left or right pad
                    if (x < 483.0f) {
                        // Example: x=300, y=200 is below 483, so it goes to pad 0 at (107, 20).
                        // x=900, y=200 goes to pad 1 at (127, 20).
                        Jni.touchpadMove(0 /*left*/, x - 193.0f, y - 180.0f);
                    } else {
                        Jni.touchpadMove(1 /*right*/, x - 773.0f, y - 180.0f);
                    }
                }
            } else {
                // Every pointer's position is refreshed first, so the action handled below reads
                // current coordinates for its pointer.
                for (int i = 0; i < event.getPointerCount(); ++ i) {
                    int id = event.getPointerId(i);

                    if (id >= 0 && id < ms_maximumTouchCount) {
                        m_touchX[id] = event.getX(i);
                        m_touchY[id] = event.getY(i);
                    }
                }

                // The action index sits in the bits above ACTION_POINTER_INDEX_SHIFT. Example:
                // action 0x0105 gives index 1, and its low bits 5 are ACTION_POINTER_DOWN. For
                // ACTION_MOVE the index is 0.
                int id = event.getPointerId((event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);

                // If the pointer the action refers to has an id outside 0 to 9, the whole event is
                // dropped, including moves of other pointers.
                if (id >= 0 && id < ms_maximumTouchCount) {
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_POINTER_DOWN: // fall-through
                    case MotionEvent.ACTION_DOWN:
                        Jni.touchBegin(m_touchX[id], m_touchY[id], id);
                        break;

                    case MotionEvent.ACTION_UP:
                        // last=true marks the final pointer lifting (ACTION_UP), and
                        // ACTION_POINTER_UP below passes false for earlier pointers.
                        Jni.touchEnd(m_touchX[id], m_touchY[id], id, true);
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        Jni.touchEnd(m_touchX[id], m_touchY[id], id, false);
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        Jni.touchCancel(m_touchX[id], m_touchY[id], id);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // ACTION_MOVE carries every active pointer, so a move is reported for each
                        // cached id in range, not just the action pointer.
                        for (int i = 0; i < event.getPointerCount(); ++ i) {
                            int movedId = event.getPointerId(i);

                            if (movedId < 0 || movedId >= ms_maximumTouchCount)
                                continue;

                            Jni.touchMove(m_touchX[movedId], m_touchY[movedId], movedId);
                        }
                        break;
                    }
                }
            }

            // Always consumes the touch, so the render view gets no other touch handling.
            return true;
        }
    }

    /**
     * Turns platform key codes into the game's own key values and passes them to native code. An
     * alt-held value and a plain value are kept per key.
     */
    private class RenderViewKeyListener implements View.OnKeyListener {
        private class WindowKey {
            WindowKey(int value) {
                m_altValue = value;
                m_noAltValue = value;
            }

            WindowKey(int altValue, int noAltValue) {
                m_altValue = altValue;
                m_noAltValue = noAltValue;
            }

            int m_altValue;
            int m_noAltValue;
        }

        RenderViewKeyListener() {
            // Back maps to 144 only while alt is held. Without alt it sends 0.
            m_gameKeys.put(KeyEvent.KEYCODE_BACK, new WindowKey(144, 0 /*none*/ ));
            m_gameKeys.put(KeyEvent.KEYCODE_MENU, new WindowKey(156));
            m_gameKeys.put(KeyEvent.KEYCODE_DPAD_UP, new WindowKey(152));
            m_gameKeys.put(KeyEvent.KEYCODE_DPAD_DOWN, new WindowKey(153));
            m_gameKeys.put(KeyEvent.KEYCODE_DPAD_LEFT, new WindowKey(154));
            m_gameKeys.put(KeyEvent.KEYCODE_DPAD_RIGHT, new WindowKey(155));
            m_gameKeys.put(KeyEvent.KEYCODE_ENTER, new WindowKey(27));
            m_gameKeys.put(KeyEvent.KEYCODE_SEARCH, new WindowKey(157));
            m_gameKeys.put(KeyEvent.KEYCODE_DPAD_CENTER, new WindowKey(147));
            m_gameKeys.put(KeyEvent.KEYCODE_BUTTON_Y, new WindowKey(145));
            m_gameKeys.put(KeyEvent.KEYCODE_BUTTON_X, new WindowKey(146));
            m_gameKeys.put(KeyEvent.KEYCODE_BUTTON_SELECT, new WindowKey(148));
            m_gameKeys.put(KeyEvent.KEYCODE_BUTTON_START, new WindowKey(149));
            m_gameKeys.put(KeyEvent.KEYCODE_BUTTON_L1, new WindowKey(150));
            m_gameKeys.put(KeyEvent.KEYCODE_BUTTON_R1, new WindowKey(151));
        }

        /**
         * Field initialisers run before the constructor body, so the map already exists when the
         * put calls above run.
         */
        HashMap<Integer, WindowKey> m_gameKeys = new HashMap<Integer, WindowKey>();

        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Keys without a mapping return false, so the platform still handles them.
            if (m_gameKeys.containsKey(keyCode)) {
                int k;

                if (event.isAltPressed()) {
                    k = m_gameKeys.get(keyCode).m_altValue;
                } else {
                    k = m_gameKeys.get(keyCode).m_noAltValue;
                }

                // Actions other than down and up fall through to return false.
                switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN:

                    // Auto-repeat events are consumed but not forwarded. Holding a key sends one
                    // onKeyDown and, on release, one onKeyUp.
                    if (event.getRepeatCount() == 0) {
                        Jni.onKeyDown(k);
                    }
                    return true;
                case KeyEvent.ACTION_UP:

                    if (event.getRepeatCount() == 0) {
                        Jni.onKeyUp(k);
                    }
                    return true;
                }
            }

            return false;
        }
    }

	/**
	 * Looks up an id through the generated R class by reflection. For example, ("layout", "main")
	 * reads the static field main of ms_packageName + ".R$layout". Any failure, whether a missing
	 * class or a missing field, is logged and returns 0.
	 */
	public static int getResource(String type, String name) {

        try {
            Class r = Class.forName(ms_packageName + ".R$" + type);
            Field f = r.getField(name);

            // The R fields are static, so the instance argument is null.
            return (Integer) f.get(null);
        } catch (Exception e) {
            Log.w(ms_packageName, "did not find resource: " + type + "." + name);

            return 0;
        }
    }

    /**
     * Swallowing the exception means a failed start never produces an onActivityResult, so any
     * registered callback for that code is simply not invoked.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // wrapper to defend against exceptions in startActivityForResult intents
        try {
            super.startActivityForResult(intent, requestCode);
        } catch (Exception ex) {
            // consume, may need to selectively log
        }
    }

    // low profile system ui on platforms before kitkat
    private static final int flagsLegacy = View.SYSTEM_UI_FLAG_LOW_PROFILE;
    // immersive sticky fullscreen with hidden navigation on kitkat and later
    private static final int flagsKitKat = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    // flags whose removal means the system ui has been shown again on kitkat and later
    private static final int flagsKitKatWatched = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    /**
     * Both handlers are created while the activity is constructed, and they are cleared in onPause
     * and onDestroy.
     */
    private final Handler m_hideSystemUiHandler = new Handler();
    private final Handler m_textInputUiHandler = new Handler();

    /**
     * Applies the immersive flags on KitKat and later and the low-profile flag on 4.0 to 4.3.
     * Earlier versions are left untouched.
     */
    @SuppressWarnings("deprecation")
    private void fixFullscreenMode() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return;
        }

        Window window = getWindow();

        if (window != null) {
            View decorView = window.getDecorView();

            if (decorView != null) {
                final int flags = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT ? flagsKitKat : flagsLegacy;
                decorView.setSystemUiVisibility(flags);
            }
        }
    }

    /**
     * Applies the flags once, then installs a listener that hides the system UI again 3000 ms
     * after it has been shown.
     */
    @SuppressWarnings("deprecation")
    private void setupFullscreenMode() {
        fixFullscreenMode();

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return;
        }

        final Runnable delayedHide = new Runnable() {
            @Override
            public void run() {
                fixFullscreenMode();
            }
        };

        Window window = getWindow();

        if (window != null) {
            View decorView = window.getDecorView();

            if (decorView != null) {
                // The listener watches a smaller set than it applies. On KitKat it reacts when
                // neither immersive-sticky nor hide-navigation is set in the reported visibility.
                final int flags = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT ? flagsKitKatWatched : flagsLegacy;

                // hide the system ui again a while after it has been shown
                decorView.setOnSystemUiVisibilityChangeListener(
                        new View.OnSystemUiVisibilityChangeListener() {
                            public void onSystemUiVisibilityChange(int visibility) {
                                // Example: a visibility with both watched bits cleared gives
                                // (flags & visibility) == 0, so the hide is scheduled. If either
                                // bit is still set, nothing happens.
                                if ((flags & visibility) == 0) {
                                    // The pending hide is removed first, so repeated changes
                                    // restart the 3000 ms delay instead of stacking runnables.
                                    m_hideSystemUiHandler.removeCallbacksAndMessages(null);
                                    m_hideSystemUiHandler.postDelayed(delayedHide, 3000);
                                }
                            }
                        });
            }
        }
    }

    /**
     * Hides the keyboard and the field, returns focus to the render view, and applies the
     * fullscreen flags again. It also ends keep-on-enter mode, so the next enter hides the field.
     */
    private void hideTextField() {
        m_textInputKeepOnEnter = false;

        // hide the keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        if (imm != null) {
            imm.hideSoftInputFromWindow(m_textInputView.getWindowToken(), 0);
        }

        m_textInputLayout.setVisibility(View.GONE);

        // move the text input layout off-screen and notify native code of the new bounds
        int height = m_renderView.getHeight();

        // Native code is notified only when the position actually changes. Example: with height
        // 1920 and the translation already 1920, nothing is sent.
        if (height != m_textInputLayout.getTranslationY()) {
            m_textInputLayout.setTranslationY(height);
            Jni.setTextInputBounds(height);
        }

        m_renderView.requestFocus();
        fixFullscreenMode();
    }

    private void cancelTextInput() {
        hideTextField();
        // Sends an empty byte array. Native code gets the same result as when enter is pressed on
        // an empty field.
        Jni.completeTextInput(new byte[0]);
    }

    /**
     * Passes the parent of the decor view's root to native code, which is called with the process
     * flag. Any exception is logged and ignored.
     */
    private void setProcessTouchpadAsPointer(boolean process) {
        try {
            View rootView = getWindow().getDecorView().getRootView();

            if (rootView != null) {
                ViewParent parent = rootView.getParent();

                if (parent != null) {
                    Jni.processTouchpadAsPointer(parent, process);
                }
            }
        } catch (Exception e) {
            Log.e(ms_packageName, "Unable to set processTouchpadAsPointer: " + e.toString());
        }
    }

    /**
     * Null when no app id resource was found in onCreate.
     */
    private FacebookSession m_facebookSession;
    private FyberImplementation m_fyberImplementation;

    private int m_nextCallbackId;
    private Map<Integer, RequestCallback> m_registeredCallbacks;

    private GLSurfaceView m_renderView;
    private EditText m_textInputView;
    private LinearLayout m_textInputLayout;
    private VideoView m_videoView;

    /**
     * Replaced in onCreate by parseSource, which yields "sts" when Client.cfg has no source line.
     */
    private String m_sourceName = "unknown";
    private TapjoyImplementation m_tapjoyImplementation;
    private IronsourceImplementation m_ironsourceImplementation;

    /**
     * The GL renderer, and also the object native code receives through Jni.init. As an inner
     * class it reads the activity's fields directly. Methods that touch views post to the UI
     * thread through m_renderView.
     */
    public class Renderer implements GLSurfaceView.Renderer {
        private float m_dpi;
        private int m_height;
        private int m_width;
        private Activity m_activity;

        Renderer(Activity activity) {
            m_activity = activity;
        }

        /**
         * The flag is read once into a local. The first frame after a surface is created is
         * cleared to black instead of stepping the game.
         */
        public void onDrawFrame(GL10 gl) {
            boolean surfaceCreated = m_surfaceCreated;

            if (! surfaceCreated) {
                Jni.step();
            } else {
                m_surfaceCreated = false;

                // clear the first frame after the surface has been created
                gl.glClearColor(0, 0, 0, 1);
                gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT | GL10.GL_STENCIL_BUFFER_BIT);
            }
        }

        /**
         * The longer side always becomes the width. For example, a 1080x1920 surface reaches
         * native code as 1920x1080. Jni.init runs again on every surface change.
         */
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            int minor;
            int major;

            if (width >= height) {
                major = width;
                minor = height;
            } else {
                major = height;
                minor = width;
            }

            // On one device model a short side of exactly 600 is reported to native code as 580.
            if (m_deviceModel.equals("Kindle Fire") && minor == 600) {
                minor = 580;
            }

            m_width = major;
            m_height = minor;

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // densityDpi is an int bucket such as 320, widened to float for Jni.init.
            m_dpi = metrics.densityDpi;

            Jni.init(m_width, m_height, m_dpi, this, m_deviceId, m_systemVersion, m_deviceModel, m_languageCode, m_countryCode, m_configFile, m_configPath, m_cachePath);
        }

        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // Set before the queries, so the next onDrawFrame clears instead of stepping.
            m_surfaceCreated = true;

            int r;
            int g;
            int b;
            int a;
            int d;
            int s;

            // One array with an offset per query: slots 0 to 5 hold the red, green, blue, alpha,
            // depth and stencil bits.
            int[] value = new int[6];

            gl.glGetIntegerv(GL10.GL_RED_BITS, value, 0);
            gl.glGetIntegerv(GL10.GL_GREEN_BITS, value, 1);
            gl.glGetIntegerv(GL10.GL_BLUE_BITS, value, 2);
            gl.glGetIntegerv(GL10.GL_ALPHA_BITS, value, 3);
            gl.glGetIntegerv(GL10.GL_DEPTH_BITS, value, 4);
            gl.glGetIntegerv(GL10.GL_STENCIL_BITS, value, 5);

            r = value[0];
            g = value[1];
            b = value[2];
            a = value[3];
            d = value[4];
            s = value[5];

            Log.d(ms_packageName, String.format("gl: renderer:%s vendor:%s r:%d g:%d b:%d a:%d d:%d s:%d",
                    gl.glGetString(GL10.GL_RENDERER),
                    gl.glGetString(GL10.GL_VENDOR),
                    r, g, b, a, d, s));

            // Native code is told about the new surface after the bits are logged. The touchpad
            // setting is applied after that.
            Jni.onGlSurfaceCreated();

            // touchpad processing directive
            ((GameActivity) m_activity).setProcessTouchpadAsPointer(true);
        }

        public void exit() {
            // finish is posted to the UI thread through the view, so exit may be called from the
            // GL thread.
            m_renderView.post(new Runnable() {
                @Override
                public void run() {
                    // The render view was inflated by setContentView on this activity, so its
                    // context is the activity itself.
                    Activity a = (Activity) m_renderView.getContext();
                    a.finish();
                }
            });
        }

        public void requestNotificationToken() {
            // The registration service is started only when Play services report success.
            // Otherwise the request is only logged.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(m_activity) == ConnectionResult.SUCCESS) {
                Log.d(ms_packageName, "Requesting notification token");
                Intent intent = new Intent(m_activity, PushNotificationRegistrationService.ms_pushNotificationRegistrationClass);
                startService(intent);
            } else {
                Log.d(ms_packageName, "Error requesting notification token - google play services unavailable");
            }
        }

        /**
         * Runs on the UI thread and saves straight after scheduling, so onStart's load restores
         * the same schedule. It relies on m_localNotificationManager, which onStart creates.
         */
        public void scheduleNotifications(int ids[], NotificationData data[]) {
            m_renderView.post(new Runnable() {
                @Override
                public void run() {
                    GameActivity activity = (GameActivity) m_activity;
                    Context context = activity.getApplicationContext();

                    activity.m_localNotificationManager.scheduleNotifications(context, ids, data);
                    activity.m_localNotificationManager.save(context);
                }
            });
        }

        public boolean getNotificationsPreferenceExists() {
            // Returns false until onStart has created the notification manager. The setters below
            // do nothing before then.
            return m_localNotificationManager != null && m_localNotificationManager.getNotificationsPreferenceExists();
        }

        public void setNotificationsPreferenceExists(boolean exists) {
            if (m_localNotificationManager != null) {
                m_localNotificationManager.setNotificationsPreferenceExists(exists);
            }
        }

        public boolean getLocalNotificationsEnabled() {
            return m_localNotificationManager != null && m_localNotificationManager.getLocalNotificationsEnabled();
        }

        public void setLocalNotificationsEnabled(boolean enabled) {
            if (m_localNotificationManager != null) {
                m_localNotificationManager.setLocalNotificationsEnabled(enabled);
            }
        }

        public boolean getPushNotificationsEnabled() {
            return m_localNotificationManager != null && m_localNotificationManager.getPushNotificationsEnabled();
        }

        public void setPushNotificationsEnabled(boolean enabled) {
            if (m_localNotificationManager != null) {
                m_localNotificationManager.setPushNotificationsEnabled(enabled);
            }
        }

        public boolean getNotificationSoundEnabled() {
            return m_localNotificationManager != null && m_localNotificationManager.getNotificationSoundEnabled();
        }

        public void setNotificationSoundEnabled(boolean enabled) {
            if (m_localNotificationManager != null) {
                m_localNotificationManager.setNotificationSoundEnabled(enabled);
            }
        }

        public boolean getNotificationVibrateEnabled() {
            return m_localNotificationManager != null && m_localNotificationManager.getNotificationVibrateEnabled();
        }

        public void setNotificationVibrateEnabled(boolean enabled) {
            if (m_localNotificationManager != null) {
                m_localNotificationManager.setNotificationVibrateEnabled(enabled);
            }
        }

        /**
         * Opens the text field on the UI thread with decoded text and hint, a length limit and an
         * input type chosen from the flag bits. It then shows the keyboard and starts a 200 ms
         * loop that keeps the field's position in line with its visibility.
         */
        public void beginTextInput(final int textInputFlags, final byte[] textData, final byte[] hintText, final int maxLength, final boolean selectAll) {
            m_renderView.post(new Runnable() {
                @Override
                public void run() {
                    String text;
                    String hint;

                    try {
                        // Both the text and the hint arrive as UTF-8 bytes from native code.
                        text = new String(textData, "UTF-8");
                        hint = new String(hintText, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        Log.w(ms_packageName, "Unable to create string from bytes using the UTF-8 encoding; falling back to default string construction: " + e.toString());
                        text = new String(textData);
                        hint = new String(hintText);
                    }

                    // prepare text/limits
                    m_textInputView.setText("");
                    m_textInputView.setSelection(0, 0);

                    // update the EditText field's allowed length
                    InputFilter[] filterArray = new InputFilter[1];
                    // The new LengthFilter replaces all existing filters, so the limit from the
                    // previous call does not carry over.
                    filterArray[0] = new InputFilter.LengthFilter(maxLength);
                    m_textInputView.setFilters(filterArray);

                    // set text input type
                    int textInputType = ((textInputFlags & 8) != 0) ? 0 : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;

                    // Tested in order email (2), number (4), password (1), else plain
                    // sentence-capitalised text. Bit 8 allows suggestions. Example: flags 0x13 set
                    // 1 and 2, giving email without suggestions and with keep-on-enter on, since
                    // 0x10 is set.
                    if ((textInputFlags & 2) != 0) {
                        m_textInputView.setInputType(textInputType | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    } else if ((textInputFlags & 4) != 0) {
                        m_textInputView.setInputType(textInputType | InputType.TYPE_CLASS_NUMBER);
                    } else if ((textInputFlags & 1) != 0) {
                        m_textInputView.setInputType(textInputType | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    } else {
                        m_textInputView.setInputType(textInputType | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    }

                    // Read by both enter handlers and cleared by hideTextField.
                    m_textInputKeepOnEnter = (textInputFlags & 0x10) != 0;

                    // set text and cursor on the edit view, and set text mode supported by the view
                    m_textInputView.setText(text);
                    m_textInputView.setHint(hint);
                    m_textInputView.setSelection(text.length(), text.length());

                    // get the text input view into position before making it visible to prevent flicker.
                    m_textInputLayout.setTranslationY(m_renderView.getHeight());
                    // Placed at the bottom before being made visible. The global layout listener
                    // then moves it up to the keyboard edge.
                    m_textInputLayout.setVisibility(View.VISIBLE);

                    // request focus on edittext
                    m_textInputView.requestFocus();

                    m_renderView.requestLayout();

                    // select all the text if specified
                    if (selectAll) {
                        // With selectAll the whole text is selected, so typing replaces it.
                        // Otherwise the cursor sits at the end.
                        m_textInputView.setSelection(0, text.length());
                    } else {
                        m_textInputView.setSelection(text.length(), text.length());
                    }

                    // show the keyboard
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

                    if (imm != null) {
                        // SHOW_FORCED opens the keyboard even when it was not explicitly
                        // requested.
                        imm.showSoftInput(m_textInputView, InputMethodManager.SHOW_FORCED);
                    }

                    // periodically keep the text input layout in sync with the keyboard state
                    m_textInputUiHandler.removeCallbacksAndMessages(null);

                    // Example: render height 1920 and field height 100. While the field is visible
                    // and at 1820 or below, layout is requested again every 200 ms. Once hidden,
                    // the field is pushed to 1920 and the loop stops when it is already there.
                    final int refreshDelayMs = 200;

                    m_textInputUiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (m_textInputLayout.getVisibility() == View.VISIBLE) {
                                if (m_textInputLayout.getTranslationY() >= m_renderView.getHeight() - m_textInputView.getHeight()) {
                                    m_textInputLayout.requestLayout();
                                }

                                // The runnable posts itself again, so the check repeats for as
                                // long as the field stays visible.
                                m_textInputUiHandler.postDelayed(this, refreshDelayMs);
                            }
                            else {
                                if (m_textInputLayout.getTranslationY() < m_renderView.getHeight()) {
                                    m_textInputLayout.setTranslationY(m_renderView.getHeight());
                                    m_textInputLayout.requestLayout();

                                    m_textInputUiHandler.postDelayed(this, refreshDelayMs);
                                }
                            }
                        }
                    }, refreshDelayMs);
                }
            });
        }

        /**
         * Posted to the UI thread. The cast is needed because an unqualified cancelTextInput here
         * would resolve to this Renderer method instead of the activity's private one.
         */
        public void cancelTextInput() {
            m_renderView.post(new Runnable() {
                @Override
                public void run() {
                    Activity a = (Activity) m_renderView.getContext();

                    ((GameActivity) a).cancelTextInput();
                }
            });
        }

        public boolean canHandleUrl(String url) {
            // check to see if url can be handled
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // MATCH_DEFAULT_ONLY limits the query to activities that accept the default category,
            // which is what a plain ACTION_VIEW start would reach.
            return list.size() > 0;
        }

        public void handleUrl(String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            try {
                // If no activity handles the URL, nothing happens, because
                // ActivityNotFoundException is swallowed.
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
            }
        }

        @SuppressWarnings("deprecation")
        private Spanned fromHtmlDeprecated(String string) {
            return Html.fromHtml(string);
        }

        @TargetApi(Build.VERSION_CODES.N)
        private Spanned fromHtmlNonDeprecated(String string) {
            return Html.fromHtml(string, Html.FROM_HTML_MODE_LEGACY);
        }

        /**
         * The subject and the HTML body arrive as UTF-8 bytes. The body is converted with
         * fromHtml, using the non-deprecated overload on N and later. Encoding errors and a
         * missing mail app are both swallowed.
         */
        public void handleEmail(String recipientEmailAddress, byte[] subjectBytes, byte[] bodyBytes) {
            try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/html");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] {recipientEmailAddress});
                intent.putExtra(Intent.EXTRA_SUBJECT, new String(subjectBytes, "UTF-8"));
                String bodyString = new String(bodyBytes, "UTF-8");
                intent.putExtra(Intent.EXTRA_TEXT, android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? fromHtmlNonDeprecated(bodyString) : fromHtmlDeprecated(bodyString));
                startActivity(Intent.createChooser(intent, "Email:"));
            } catch (UnsupportedEncodingException e) {
            } catch (ActivityNotFoundException e) {
            }
        }

        public void playVideo(String uriString) {
            m_renderView.post(new Runnable() {
                @Override
                public void run() {
                    // Only sets the source and swaps the views. Playback begins in the onPrepared
                    // listener set in onCreate, which also notifies native code.
                    m_videoView.setVideoURI(Uri.parse(uriString));
                    m_renderView.setVisibility(View.GONE);
                    m_videoView.setVisibility(View.VISIBLE);
                    m_videoView.requestFocus();
                }
            });
        }

        public AssetFileDescriptor getAssetFd(String path) {
            try {
                // Returns null on IOException. openFd works only for assets stored uncompressed in
                // the package.
                return getAssets().openFd(path);
            } catch (IOException e) {
                return null;
            }
        }

        public void disableIdle() {
            m_renderView.post(new Runnable() {
                @Override
                public void run() {
                    // Keep-screen-on is attached to the render view, so it applies while that view
                    // is shown.
                    m_renderView.setKeepScreenOn(true);
                }
            });
        }

        public void enableIdle() {
            m_renderView.post(new Runnable() {
                @Override
                public void run() {
                    m_renderView.setKeepScreenOn(false);
                }
            });
        }

        public float getBatteryLevel() {
            // Written by the battery receiver and read here without locking. It starts at 1.0
            // until the first broadcast.
            return m_batteryLevel;
        }

        public boolean isPluggedIn() {
            return m_pluggedIn;
        }

        public long getFreeDisk() {
            GameActivity a = (GameActivity) m_activity;

            return a.getAvailableCacheBytes();
        }

        public String getHardwareDeviceId() {
            String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            // Returns the raw ANDROID_ID, or "" when it is absent. Unlike getNewDeviceId, it
            // filters nothing.
            return androidId == null ? "" : androidId;
        }

        public String getAdvertisingIdentifier() {
            return ms_advertisingIdentifier;
        }

        public boolean isLimitAdTrackingEnabled() {
            return ms_limitAdTrackingEnabled;
        }

        public void beginAsyncResolve(final String hostname) {
            // THREAD_POOL_EXECUTOR lets several lookups run in parallel instead of queueing on
            // AsyncTask's serial default.
            new Resolver(hostname, m_renderView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        public FacebookSession getFacebookSession() {
            return m_facebookSession;
        }

        public boolean googleGamesIsAvailable() {
            return m_googleGamesAvailable;
        }

        /**
         * The login, logout, achievement and offer methods are posted to the UI thread.
         * googleGamesAuthLoggedIn and googleGamesIsAvailable return at once on the caller's
         * thread.
         */
        public void googleGamesAuthLogin() {
            m_renderView.post(new Runnable() {
                @Override
                public void run() {
                    ((GameActivity) m_activity).googleGamesAuthLogin();
                }
            });
        }

        public boolean googleGamesAuthLoggedIn() {
            return ((GameActivity) m_activity).googleGamesAuthLoggedIn();
        }

        public void googleGamesAuthLogout() {
            m_renderView.post(new Runnable() {
                @Override
                public void run() {
                    ((GameActivity) m_activity).googleGamesAuthLogout();
                }
            });
        }

        public void showGoogleGamesAchievements() {
            m_renderView.post(new Runnable() {
                @Override
                public void run() {
                    ((GameActivity) m_activity).showGoogleGamesAchievements();
                }
            });
        }

        public void grantGoogleGamesAchievement(final String achievementId) {
            m_renderView.post(new Runnable() {
                @Override
                public void run() {
                    ((GameActivity) m_activity).grantGoogleGamesAchievement(achievementId);
                }
            });
        }

        public void tapjoyLoad(final String appId) {
            final GameActivity activity = (GameActivity) m_activity;

            if (activity.m_tapjoyImplementation != null) {
                m_renderView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Uses the application context. The tapjoyImplementation check happens
                        // before posting, not inside the runnable.
                        activity.m_tapjoyImplementation.initialize(getApplicationContext(), appId);
                    }
                });
            }
        }

        public void tapjoyShowOffers() {
            final GameActivity activity = (GameActivity) m_activity;

            if (activity.m_tapjoyImplementation != null) {
                m_renderView.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.m_tapjoyImplementation.showOfferWall(getApplicationContext());
                    }
                });
            }
        }

        public void tapjoyShowVideo() {
            final GameActivity activity = (GameActivity) m_activity;

            if (activity.m_tapjoyImplementation != null) {
                m_renderView.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.m_tapjoyImplementation.showVideo(getApplicationContext());
                    }
                });
            }
        }

        public void ironsourceLoad(final String accountId) {
            final GameActivity activity = (GameActivity) m_activity;

            if (activity.m_ironsourceImplementation != null) {
                // Called directly on the caller's thread, while ironsourceShowOffers below posts
                // to the UI thread.
                activity.m_ironsourceImplementation.initialize(accountId);
            }
        }

        public void ironsourceShowOffers() {
            final GameActivity activity = (GameActivity) m_activity;

            if (activity.m_ironsourceImplementation != null) {
                m_renderView.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.m_ironsourceImplementation.showOfferWall();
                    }
                });
            }
        }

        public void motionInstall() {
            // landscapeLeft is true only for ROTATION_90. ROTATION_270 and portrait both give
            // false.
            boolean landscapeLeft = getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_90;
            Sensors.install(m_activity, landscapeLeft);
        }

        public boolean isTouchpadOpen() {
            // Needs the touchpad device flag from onCreate and an exposed navigation device in the
            // current configuration.
            return ms_touchpadSupport && getResources().getConfiguration().navigationHidden == Configuration.NAVIGATIONHIDDEN_NO;
        }

        @SuppressWarnings("unchecked")
        public void iapRetrieveProductPrices(Set<String> productsSet) {
            if (m_sourceName.equals("googleplay")) {
                GoogleplayPurchaseService.retrieveProductPrices(productsSet);
            }
        }

        public void iapInitiatePurchase(String productId, String uniquePurchaseToken) {
            if (m_sourceName.equals("googleplay")) {
                // GoogleplayPurchaseService.initiatePurchase takes the token first, so the
                // arguments are passed in the reverse of this method's order.
                GoogleplayPurchaseService.initiatePurchase(uniquePurchaseToken, productId);
            }
        }

        public void iapCompletePurchase(String purchaseToken) {
            if (m_sourceName.equals("googleplay")) {
                GoogleplayPurchaseService.completePurchase(purchaseToken);
            }
        }

        /**
         * Stores the value as Base64 of a 16-byte IV followed by the AES/CBC ciphertext, under
         * name in the data preferences file. Example: a 5-byte value pads to 16 bytes of
         * ciphertext, 32 bytes in all, which becomes 44 Base64 characters. Failures are logged and
         * the old value is left in place.
         */
        public void setKeychainValue(String name, String value) {
            try {
                SecretKey secretKey = getEncryptionKey();

                if (secretKey != null) {
                    // fill initialization vector with random bytes
                    final int ivSize = 16;
                    // Each write gets a fresh random IV, so storing the same value twice produces
                    // different stored strings.
                    SecureRandom secureRandom = new SecureRandom();
                    byte[] iv = new byte[ivSize];
                    secureRandom.nextBytes(iv);

                    // encrypt data using secret key and random initialization vector, use padding
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
                    // Encoded with the platform default charset. getKeychainValue decodes with the
                    // same default through new String.
                    byte[] input = value.getBytes();
                    byte[] encrypted = cipher.doFinal(input);

                    // combine initialization vector and encrypted data and store
                    byte[] ivAndData = new byte[ivSize + encrypted.length];
                    System.arraycopy(iv, 0, ivAndData, 0, ivSize);
                    System.arraycopy(encrypted, 0, ivAndData, ivSize, encrypted.length);
                    String encodedIvAndData = Base64.encode(ivAndData);

                    // apply writes asynchronously. A read straight after this call still sees the
                    // new value through the in-memory preferences.
                    getSharedPreferences(ms_keychainDataPreferencesFile, Context.MODE_PRIVATE).edit().putString(name, encodedIvAndData).apply();
                } else {
                    Log.e(ms_packageName, String.format("Failed to store keychain value for '%s': could not retrieve encryption key", name));
                }

            } catch (Exception e) {
                Log.e(ms_packageName, String.format("Failed to store keychain value for '%s': %s", name, e.toString()));
            }
        }

        /**
         * Returns "" for a missing entry, a missing key, a short record or any decryption failure.
         * A caller cannot tell these apart from a stored empty string.
         */
        public String getKeychainValue(String name) {
            String value = "";

            SharedPreferences sharedPreferences = getSharedPreferences(ms_keychainDataPreferencesFile, Context.MODE_PRIVATE);

            if (sharedPreferences.contains(name)) {
                try {
                    SecretKey secretKey = getEncryptionKey();

                    if (secretKey != null) {
                        byte[] rawData = Base64.decode(sharedPreferences.getString(name, ""));

                        final int ivSize = 16;

                        // ensure the stored data is at least as large as the iv
                        if (rawData.length >= ivSize) {
                            // split data component out of combined iv and data component
                            byte[] iv = new byte[ivSize];
                            // Example: 44 Base64 characters decode to 32 bytes, split into a
                            // 16-byte IV and 16 bytes of ciphertext.
                            byte[] data = new byte[rawData.length - ivSize];
                            System.arraycopy(rawData, 0, iv, 0, ivSize);
                            System.arraycopy(rawData, ivSize, data, 0, rawData.length - ivSize);

                            // perform decryption on data component using secret key and extracted initialization vector
                            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
                            // PKCS5 padding is checked here. Data encrypted under a different AES
                            // key usually fails at this point and ends in the catch below.
                            byte[] decrypted = cipher.doFinal(data);
                            value = new String(decrypted);
                        } else {
                            Log.e(ms_packageName, String.format("Failed to retrieve value from keychain for key '%s': invalid size", name));
                        }

                    } else {
                        Log.e(ms_packageName, String.format("Failed to retrieve value from keychain for key '%s': could not retrieve encryption key", name));
                    }
                } catch (Exception e) {
                    Log.e(ms_packageName, String.format("Failed to retrieve value from keychain for key '%s': %s", name, e.toString()));
                }

            } else {
                Log.d(ms_packageName, String.format("No keychain value entry found for '%s'", name));
            }

            return value;
        }

        /**
         * Used before API 23. It creates an RSA key pair under the alias with a self-signed
         * certificate whose subject is CN=package name. Key generation and loading errors return
         * null.
         */
        private KeyStore.PrivateKeyEntry getPrivateKeyEntryDeprecated() {
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);

                if (!keyStore.containsAlias(ms_keychainAlias)) {
                    Log.d(ms_packageName, "Creating keystore entry for keychain encryption key");

                    // key validity from now until 10 years from now
                    Calendar start = Calendar.getInstance();
                    Date startDate = start.getTime();
                    Calendar end = Calendar.getInstance();
                    // The certificate is valid from now until ten years later.
                    end.add(Calendar.YEAR, 10);
                    Date endDate = end.getTime();

                    X500Principal x500Principal = new X500Principal(String.format("CN=%s", ms_packageName));

                    KeyPairGeneratorSpec keyPairGeneratorSpec = new KeyPairGeneratorSpec.Builder(m_activity)
                    .setAlias(ms_keychainAlias)
                    .setStartDate(startDate)
                    .setEndDate(endDate)
                    .setSerialNumber(BigInteger.ONE)
                    .setSubject(x500Principal)
                    .build();

                    KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                    keyPairGenerator.initialize(keyPairGeneratorSpec);
                    keyPairGenerator.generateKeyPair();

                    // if the rsa key was changed, clear all keychain data
                    getSharedPreferences(ms_keychainKeyPreferencesFile, Context.MODE_PRIVATE).edit().clear().apply();
                    // A new RSA pair cannot unwrap the previously stored AES key, so both the
                    // wrapped key and all the data are cleared.
                    getSharedPreferences(ms_keychainDataPreferencesFile, Context.MODE_PRIVATE).edit().clear().apply();
                }

                return (KeyStore.PrivateKeyEntry) keyStore.getEntry(ms_keychainAlias, null);
            } catch (Exception ex){
                Log.e(ms_packageName, "Failed to retrieve keychain rsa encryption key from keystore: " + ex.toString());
                return null;
            }
        }

        /**
         * API 23 and later: a 1024-bit RSA pair with exponent F4 and PKCS1 encryption padding,
         * usable without user authentication.
         */
        @TargetApi(Build.VERSION_CODES.M)
        private KeyStore.PrivateKeyEntry getPrivateKeyEntryNonDeprecated() {
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);

                if (!keyStore.containsAlias(ms_keychainAlias)) {
                    Log.d(ms_packageName, "Creating keystore entry for keychain encryption key");

                    KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(ms_keychainAlias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setAlgorithmParameterSpec(new RSAKeyGenParameterSpec(1024, RSAKeyGenParameterSpec.F4))
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .setDigests(KeyProperties.DIGEST_SHA256,
                    KeyProperties.DIGEST_SHA384,
                    KeyProperties.DIGEST_SHA512)
                    .setUserAuthenticationRequired(false)
                    .build();

                    KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
                    keyPairGenerator.initialize(keyGenParameterSpec);
                    keyPairGenerator.generateKeyPair();

                    // if the rsa key was changed, clear all keychain data
                    getSharedPreferences(ms_keychainKeyPreferencesFile, Context.MODE_PRIVATE).edit().clear().apply();
                    // Cleared for the same reason as the older path: old data cannot be decrypted
                    // once the RSA key is replaced.
                    getSharedPreferences(ms_keychainDataPreferencesFile, Context.MODE_PRIVATE).edit().clear().apply();
                }

                return (KeyStore.PrivateKeyEntry) keyStore.getEntry(ms_keychainAlias, null);
            } catch (Exception ex){
                Log.e(ms_packageName, "Failed to retrieve keychain rsa encryption key from keystore: " + ex.toString());
                return null;
            }
        }

        /**
         * Picks the key-generation path by API level. Both paths leave the entry under the same
         * alias.
         */
        private KeyStore.PrivateKeyEntry getPrivateKeyEntry() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getPrivateKeyEntryNonDeprecated() : getPrivateKeyEntryDeprecated();
        }

        /**
         * Returns the AES key. If a wrapped key is stored, it is unwrapped with the RSA private
         * key. Otherwise a new 256-bit key is generated, wrapped with the RSA public key and
         * stored. A failed unwrap yields null, and callers then log a missing key.
         */
        private SecretKey getEncryptionKey() {
            SecretKey secretKey = null;

            KeyStore.PrivateKeyEntry privateKeyEntry = getPrivateKeyEntry();

            if (privateKeyEntry == null) {
                return null;
            }

            SharedPreferences sharedPreferences = getSharedPreferences(ms_keychainKeyPreferencesFile, Context.MODE_PRIVATE);

            // An empty string means no key has been stored yet, so a new one is generated below.
            String key = sharedPreferences.getString("key", "");

            if (!key.isEmpty()) {
                // encryption key already created, obtain by decrypting the stored key with the private key
                try {
                    // decrypt stored key data using private key
                    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    cipher.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
                    // The stored string is the Base64 of the RSA ciphertext, and decrypting it
                    // gives the raw AES key bytes.
                    byte[] decryptedBytes =  cipher.doFinal(Base64.decode(key));

                    // decoded entry is encryption key
                    secretKey = new SecretKeySpec(decryptedBytes, "AES");
                } catch (Exception ex){
                    Log.e(ms_packageName, "Failed to decrypt keychain aes encryption key: " + ex.toString());
                }
            } else {
                // generate encryption key
                try {
                    // generate an aes key and store it encrypted with the public key of the private key entry
                    KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
                    // 256 bits, so the raw key the RSA step wraps is 32 bytes long.
                    keyGenerator.init(256);
                    secretKey = keyGenerator.generateKey();

                    // convert the secret key to a byte array to be rsa encrypted and encoded to string
                    byte[] secretKeyBytes = secretKey.getEncoded();

                    if (secretKeyBytes != null) {
                        // The public half comes from the certificate of the keystore entry, since
                        // the private key itself cannot be exported.
                        RSAPublicKey publicKey = (RSAPublicKey) privateKeyEntry.getCertificate().getPublicKey();

                        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
                        byte[] encryptedKeyBytes = cipher.doFinal(secretKeyBytes);
                        String encodedKey = Base64.encode(encryptedKeyBytes);
                        // With a 1024-bit modulus the ciphertext is 128 bytes, which gives 172
                        // Base64 characters.
                        sharedPreferences.edit().putString("key", encodedKey).apply();
                    } else {
                        secretKey = null;
                        Log.e(ms_packageName, "Could not store aes encryption key");
                    }
                } catch (Exception e) {
                    Log.e(ms_packageName, "Failed to create keychain aes encryption key: " + e.toString());
                    secretKey = null;
                }
            }

            return secretKey;
        }
    }

    private String m_languageCode;
    private String m_countryCode;
    private String m_systemVersion;
    private String m_deviceModel;
    /**
     * A stable id from getStoredDeviceId, kept separate from the raw ANDROID_ID that
     * getHardwareDeviceId returns.
     */
    private String m_deviceId;
    private String m_configPath;
    /**
     * Set to the files directory by install. getAvailableCacheBytes measures free space there.
     */
    private String m_cachePath;
    private String m_configFile;
    /**
     * Shared by onSurfaceCreated and onDrawFrame, both of which run on the GL thread.
     */
    private boolean m_surfaceCreated = false;
    /**
     * Set from bit 0x10 in beginTextInput and cleared by hideTextField.
     */
    private boolean m_textInputKeepOnEnter = false;
    private GoogleGamesClient m_googleGamesClient;
    private boolean m_googleGamesAvailable;
    private boolean m_pluggedIn;
    private float m_batteryLevel;
    private BroadcastReceiver m_batteryLevelReceiver;

    // alias of the keystore entry holding the rsa key pair that protects the keychain encryption key
    private static String ms_keychainAlias = ms_packageName;

    // the name of the preferences file used to store the encrypted keychain data
    private static String ms_keychainDataPreferencesFile = ms_packageName + ".keychain_data";

    // the name of the preferences file used to store the encrypted keychain encryption key
    private static String ms_keychainKeyPreferencesFile = ms_packageName + ".keychain_key";

    private PushNotificationDeviceTokenReceiver m_pushNotificationDeviceTokenReceiver;

    /**
     * Null until the first onStart creates it. The Renderer's notification accessors check for
     * this.
     */
    private LocalNotificationManager m_localNotificationManager;

    /**
     * Created in onCreate, added in onResume and removed in onPause.
     */
    private ViewTreeObserver.OnGlobalLayoutListener m_keyboardLayoutListener;

    ////////////////////
    // platform
    private void install() {
        // install and platform properties
        m_configFile = loadTextFileAsset("Client.cfg");
        // Only the first locale of the configuration is used, split into language and country
        // codes.
        final Locale locale = getDefaultLocale(getResources().getConfiguration());
        m_languageCode = locale.getLanguage();
        m_countryCode = locale.getCountry();
        m_systemVersion = android.os.Build.VERSION.RELEASE;
        m_deviceModel = android.os.Build.MODEL;
        // Generated on the first run and then read back from preferences.
        m_deviceId = getStoredDeviceId();

        String filesDir = getFilesDir().getAbsolutePath();

        // The config and cache paths both point at the app's files directory.
        m_configPath = filesDir;
        m_cachePath = filesDir;
    }

    @SuppressWarnings("deprecation")
    private static Locale getDefaultLocaleDeprecated(Configuration configuration) {
        return configuration.locale;
    }
    
    @TargetApi(Build.VERSION_CODES.N)
    private static Locale getDefaultLocaleNonDeprecated(Configuration configuration) {
        // From N onward the configuration holds a list of locales, and index 0 is the primary one.
        return configuration.getLocales().get(0);
    }
    
    private static Locale getDefaultLocale(Configuration configuration) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? getDefaultLocaleNonDeprecated(configuration) : getDefaultLocaleDeprecated(configuration);
    }

    private String getStoredDeviceId() {
        final String deviceIdKey = "deviceId";
        // getPreferences uses a file tied to this activity class, so another activity would not
        // see the same id.
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        String deviceId = sharedPreferences.getString(deviceIdKey, "");

        if (!deviceId.isEmpty()) {
            return deviceId;
        }

        deviceId = getNewDeviceId();
        // Stored once, so later launches return the same id even if ANDROID_ID changes.
        sharedPreferences.edit().putString(deviceIdKey, deviceId).apply();

        return deviceId;
    }

    /**
     * Uses ANDROID_ID when it is exactly 16 characters and not on the excluded list. Otherwise it
     * builds "AGD:" plus a random UUID with its dashes removed: 4 + 32 = 36 characters.
     */
    private String getNewDeviceId() {
        String stsId;
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // use the android id unless it is missing, malformed or one of the known shared values
        if (androidId != null && androidId.length() == 16 &&
        ! androidId.equals("22a000002aa99adc") &&
        ! androidId.equals("3b90c6a7f18e2b85") &&
        ! androidId.equals("40b961077bac71fd") &&
        ! androidId.equals("4b128764f96e6743") &&
        ! androidId.equals("575c2ef207c21d5b") &&
        ! androidId.equals("67ef2b122f51423f") &&
        ! androidId.equals("9774d56d682e549c") &&
        ! androidId.equals("c7983e8558ffc224") &&
        ! androidId.equals("c82b0c4fd0dd3d99") &&
        ! androidId.equals("ce714dd396721112") &&
        ! androidId.equals("f126921d6d74696f") &&
        ! androidId.equals("f4f8b9f0fe44ad2d")) {
            stsId = androidId;
        } else {
            stsId = "AGD:" + UUID.randomUUID().toString().replaceAll("-", "");
        }

        return stsId;
    }

    /**
     * Reads the whole asset into memory. A read error keeps the bytes read so far. An open failure
     * returns "", and parseSource then yields its default.
     */
    private String loadTextFileAsset(String filename) {
        AssetManager assetManager = getAssets();

        try {
            InputStream in = assetManager.open(filename);
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];
            int read;

            try {
                while ((read = in.read(buffer)) != - 1) {
                    out.write(buffer, 0, read);
                }
            } catch (IOException e) {
                Log.w(ms_packageName, "config load fail");
            }

            out.close();
            in.close();

            // The bytes are decoded with the platform default charset.
            return out.toString();
        } catch (IOException e) {
            Log.w(ms_packageName, "config open fail");
        }

        return "";
    }

    /**
     * The first line whose key before '=' is exactly "source" wins. Lines are trimmed at the ends
     * only. "source=googleplay" gives "googleplay", but "source = googleplay" gives the key
     * "source " and falls back to "sts". With "source=a=b", only "a" is taken.
     */
    private static String parseSource(String config) {
        String source = "sts"; // unset/default

        // Splitting on \n alone still handles \r\n files, because trim removes the trailing \r.
        String[] lines = config.split("\n");
        for (String line : lines) {
            line = line.trim();
            String[] keyvalue = line.split("=");

            if (keyvalue[0].equals("source")) {
                source = keyvalue[1];
                break;
            }
        }

        return source;
    }

    /**
     * Only native declarations. Which thread each call runs on is decided by the Java callers:
     * GL-thread calls go through queueEvent, and others come straight from UI callbacks.
     */
    public static class Jni {
        ////////////////////
        //lifecycle
        public static native void onCreate();
        public static native void onPause();
        public static native void onResume();
        public static native void onFocusChanged(boolean focused);

        public static native boolean processTouchpadAsPointer(ViewParent rootView, boolean process);

        public static native void updatePushNotificationDeviceToken(String token);
        public static native void updateApplicationLaunchedByType(String launchType, long notificationKeyCrc, String alarmMessage, String meta);

        ////////////////////
        // renderer
        ////////////////////

        public static native void init(int width, int height, float dpi, Renderer renderer, String deviceId, String systemVersion, String deviceModel, String languageCode, String countryCode, String configFile, String configPath, String cachePath);

        public static native void step();
        public static native void onGlSurfaceCreated();

        ////////////////////
        // text input
        ////////////////////
        public static native void setTextInputBounds(int y);
        /**
         * Receives an empty array when input is cancelled or when empty text is submitted.
         */
        public static native void completeTextInput(byte[] utf8String);

        ////////////////////
        // facebook
        ////////////////////
        public static native void onFacebookLogin(String accessToken, String userId);
        public static native void onFacebookLoginComplete();
        public static native void onFacebookLogout();
        public static native void onFacebookRequest(String requestRecipientId, String requestIds, String senderId);
        public static native void onFacebookRequestSent(String requestIds, String requestData);
        public static native void onFacebookFriend(String friendId, byte[] friendName, String friendData);
        public static native boolean getFacebookInstallTrackingEnabled();

        ////////////////////
        // google games
        ////////////////////
        public static native void onGoogleGamesLogin(String googleGamesToken);

        ////////////////////
        // input (touch)
        ////////////////////
        public static native void touchBegin(float x, float y, int id);
        /**
         * last is true for ACTION_UP and false for ACTION_POINTER_UP.
         */
        public static native void touchEnd(float x, float y, int id, boolean last);
        public static native void touchCancel(float x, float y, int id);
        public static native void touchMove(float x, float y, int id);

        ////////////////////
        // input (keys)
        ////////////////////
        public static native void onKeyUp(int keyCode);
        public static native void onKeyDown(int keyCode);

        ////////////////////
        // input (motion / touchpad)
        ////////////////////
        public static native void setMotion(float yaw, float pitch);
        public static native void touchpadMove(int pad, float x,float y);

        ////////////////////
        // fyber (state)
        ////////////////////
        public static native void setFyberImplementation(FyberImplementation fyberInstance);
        public static native void setFyberIsCheckingForVideo(boolean isCheckingForVideo);
        public static native void setFyberIsVideoAvailable(boolean isVideoAvailable);
        public static native void setFyberIsInterstitialAvailable(boolean isInterstitialAvailable);

        ////////////////////
        // fyber (events)
        ////////////////////
        public static native void fyberVideoStarted();
        public static native void fyberVideoCompleted();
        public static native void checkForAvailableFyberVideo();

        ////////////////////
        // tapjoy
        ////////////////////
        public static native void setTapjoyEnabled(boolean tapjoyEnabled);
        public static native void onTapjoyVideoCompleted(boolean didComplete);

        ////////////////////
        // video
        ////////////////////
        public static native void onVideoPlayback(boolean playing);

        ////////////////////
        // iap
        ////////////////////
        public static native void onInAppPurchaseSkusReceived(ProductList productList);
        public static native void onInAppPurchaseSuccess(String productId, String orderId, String packageId, String purchaseToken);
        public static native void onInAppPurchaseFailure(String purchaseToken, byte[] errorMessageUtf8Bytes);

        ////////////////////
        // resolver
        ////////////////////
        public static native void completeAsyncResolve(String hostname, InetAddress[] addresses);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes a later getIntent return this intent rather than the launch intent.
        setIntent(intent);

        // notification launch handling.
        Bundle extras = intent.getExtras();

        // Only notification extras are handled here. Unlike onCreate, a request_ids link in the
        // new intent is ignored.
        if (extras != null && extras.containsKey("notification_launch_type")) {
            long notificationKeyCrc = extras.containsKey("notification_key_crc") ? extras.getInt("notification_key_crc") : 0;
            String alarmMessage = extras.containsKey("alarm_message") ? extras.getString("alarm_message") : null;
            String notificationMeta = extras.containsKey("notification_meta") ? extras.getString("notification_meta") : null;

            Jni.updateApplicationLaunchedByType(extras.getString("notification_launch_type"), notificationKeyCrc, alarmMessage, notificationMeta);
        }
    }

    /**
     * Carries the original exception's toString as its message. The cause and the stack of the
     * original are not attached.
     */
    static class ActivitySuperNullPointerException extends NullPointerException {
        ActivitySuperNullPointerException(NullPointerException npe) {
            super(npe.toString());
        }
    }

    /**
     * Logs error codes in hex until eglGetError reports EGL_SUCCESS, which also resets the pending
     * error.
     */
    private static void checkEglError(String prompt, EGL10 egl) {
        int error;

        while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
            Log.e(ms_packageName, String.format("%s: EGL error: 0x%x", prompt, error));
        }
    }

    /**
     * Resolves a hostname off the UI thread and hands the addresses to native code on the GL
     * thread. On its first run it also fills in the advertising identifier.
     */
    private static class Resolver extends AsyncTask<Void, Void, InetAddress[]> {
        private final String m_hostname;
        /**
         * Weak, so a pending lookup does not keep the view alive. If the view is gone, the result
         * is dropped.
         */
        private WeakReference<GLSurfaceView> m_renderView;

        Resolver(String hostname, GLSurfaceView renderView) {
            m_hostname = hostname;
            m_renderView = new WeakReference<GLSurfaceView>(renderView);
        }

        @Override
        protected InetAddress[] doInBackground(Void... params) {
            // resolve the advertising identifiers once, on the first resolve
            if (!ms_resolvedAdvertisingIdentifiers) {
                // If the view is already gone, the lookup is skipped and the flag stays false, so
                // a later resolve tries again.
                GLSurfaceView renderView = m_renderView.get();

                if (renderView != null) {
                    try {
                        // Set before the blocking call, so an exception still marks the
                        // identifiers as resolved.
                        ms_resolvedAdvertisingIdentifiers = true;
                        AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(renderView.getContext().getApplicationContext());

                        if (advertisingIdInfo != null) {
                            ms_advertisingIdentifier = advertisingIdInfo.getId();
                            ms_limitAdTrackingEnabled = advertisingIdInfo.isLimitAdTrackingEnabled();
                        }
                    } catch (Exception ex) {
                        Log.e(ms_packageName, "AdvertisingIdClient: " + ex.toString());
                    }
                }
            }

            // resolve once AID resolution attempted
            try {
                // An unknown host gives an empty array, which native code receives as a result
                // with no addresses.
                return InetAddress.getAllByName(m_hostname);
            } catch (UnknownHostException e) {
                return new InetAddress[0];
            }
        }

        @Override
        protected void onPostExecute(final InetAddress[] addresses) {
            // Runs on the UI thread. The view is checked again because it may have been collected
            // during the lookup.
            GLSurfaceView renderView = m_renderView.get();

            if (renderView == null) {
                return;
            }

            // queueEvent moves completeAsyncResolve onto the GL thread, matching the other native
            // notifications.
            renderView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    Jni.completeAsyncResolve(m_hostname, addresses);
                }
            });
        }
    }
}
