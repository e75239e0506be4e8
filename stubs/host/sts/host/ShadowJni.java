/*
 * Stand-in for the native engine (libgun.so): a Robolectric shadow of GameActivity.Jni. Each
 * native records its name and arguments, in call order, prints them, and answers plain values. It
 * keeps the Renderer from init and the FyberImplementation from setFyberImplementation, so a
 * caller can act as the engine does. Calls queued with GLSurfaceView.queueEvent arrive on the GL
 * thread, so readers wait for them.
 */
package sts.host;

import android.view.ViewParent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import sts.game.GameActivity;
import sts.game.fyber.FyberImplementation;
import sts.game.iap.ProductList;

@Implements(GameActivity.Jni.class)
public class ShadowJni {
    /** One native call: its name and arguments. */
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        public Object arg(int index) { return args[index]; }

        /** A byte[] argument read as UTF-8 text. */
        public String text(int index) { return args[index] == null ? null : new String((byte[]) args[index], StandardCharsets.UTF_8); }

        @Override
        public String toString() {
            StringBuilder s = new StringBuilder(name).append('(');
            for (int i = 0; i < args.length; ++i) {
                Object a = args[i];
                s.append(i == 0 ? "" : ", ");
                if (a instanceof byte[]) {
                    s.append('"').append(text(i)).append('"');
                } else if (a instanceof Object[]) {
                    s.append(Arrays.toString((Object[]) a));
                } else if (a instanceof ProductList) {
                    ProductList list = (ProductList) a;
                    for (int p = 0; p < list.getCount(); ++p) {
                        s.append(p == 0 ? "[" : ", ").append(list.getProduct(p).getSku()).append('=').append(new String(list.getProduct(p).getPrice(), StandardCharsets.UTF_8));
                    }
                    s.append(']');
                } else if (a instanceof String || a instanceof GameActivity.Renderer || a instanceof FyberImplementation) {
                    s.append(a instanceof String ? "\"" + a + "\"" : a.getClass().getSimpleName());
                } else {
                    s.append(a);
                }
            }
            return s.append(')').toString();
        }
    }

    private static final List<Call> ms_calls = new ArrayList<Call>();

    public static volatile GameActivity.Renderer renderer;
    public static volatile FyberImplementation fyber;
    /** The engine's answer to getFacebookInstallTrackingEnabled. */
    public static volatile boolean facebookInstallTracking = true;

    public static void reset() {
        synchronized (ms_calls) {
            ms_calls.clear();
        }
        renderer = null;
        fyber = null;
        facebookInstallTracking = true;
    }

    /** Every call so far, in order. */
    public static List<Call> calls() {
        synchronized (ms_calls) {
            return new ArrayList<Call>(ms_calls);
        }
    }

    /** The calls of one native, in order. */
    public static List<Call> calls(String name) {
        List<Call> named = new ArrayList<Call>();
        for (Call call : calls()) {
            if (call.name.equals(name)) {
                named.add(call);
            }
        }
        return named;
    }

    /** The names of the calls so far, in order. */
    public static List<String> names() {
        List<String> names = new ArrayList<String>();
        for (Call call : calls()) {
            names.add(call.name);
        }
        return names;
    }

    /**
     * Runs the main looper's tasks until the condition holds, for up to five seconds, and returns
     * whether it held.
     */
    public static boolean until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Waits for the count-th call of a native and returns it; fails after five seconds. */
    public static Call await(String name, int count) {
        if (!until(() -> calls(name).size() >= count)) {
            throw new AssertionError("the engine did not get " + count + " " + name + " call(s); it got " + calls());
        }
        return calls(name).get(count - 1);
    }

    public static Call await(String name) {
        return await(name, 1);
    }

    private static void record(String name, Object... args) {
        Call call = new Call(name, args);
        synchronized (ms_calls) {
            ms_calls.add(call);
        }
        System.out.println("engine <- " + call);
    }

    @Implementation
    protected static void onCreate() {
        record("onCreate");
    }

    @Implementation
    protected static void onPause() {
        record("onPause");
    }

    @Implementation
    protected static void onResume() {
        record("onResume");
    }

    @Implementation
    protected static void onFocusChanged(boolean focused) {
        record("onFocusChanged", focused);
    }

    @Implementation
    protected static boolean processTouchpadAsPointer(ViewParent rootView, boolean process) {
        record("processTouchpadAsPointer", rootView, process);
        return true;
    }

    @Implementation
    protected static void updatePushNotificationDeviceToken(String token) {
        record("updatePushNotificationDeviceToken", token);
    }

    @Implementation
    protected static void updateApplicationLaunchedByType(String launchType, long notificationKeyCrc, String alarmMessage, String meta) {
        record("updateApplicationLaunchedByType", launchType, notificationKeyCrc, alarmMessage, meta);
    }

    @Implementation
    protected static void init(int width, int height, float dpi, GameActivity.Renderer renderer, String deviceId, String systemVersion, String deviceModel, String languageCode, String countryCode, String configFile, String configPath, String cachePath) {
        ShadowJni.renderer = renderer;
        record("init", width, height, dpi, renderer, deviceId, systemVersion, deviceModel, languageCode, countryCode, configFile, configPath, cachePath);
    }

    @Implementation
    protected static void step() {
        record("step");
    }

    @Implementation
    protected static void onGlSurfaceCreated() {
        record("onGlSurfaceCreated");
    }

    @Implementation
    protected static void setTextInputBounds(int y) {
        record("setTextInputBounds", y);
    }

    @Implementation
    protected static void completeTextInput(byte[] utf8String) {
        record("completeTextInput", utf8String);
    }

    @Implementation
    protected static void onFacebookLogin(String accessToken, String userId) {
        record("onFacebookLogin", accessToken, userId);
    }

    @Implementation
    protected static void onFacebookLoginComplete() {
        record("onFacebookLoginComplete");
    }

    @Implementation
    protected static void onFacebookLogout() {
        record("onFacebookLogout");
    }

    @Implementation
    protected static void onFacebookRequest(String requestRecipientId, String requestIds, String senderId) {
        record("onFacebookRequest", requestRecipientId, requestIds, senderId);
    }

    @Implementation
    protected static void onFacebookRequestSent(String requestIds, String requestData) {
        record("onFacebookRequestSent", requestIds, requestData);
    }

    @Implementation
    protected static void onFacebookFriend(String friendId, byte[] friendName, String friendData) {
        record("onFacebookFriend", friendId, friendName, friendData);
    }

    @Implementation
    protected static boolean getFacebookInstallTrackingEnabled() {
        record("getFacebookInstallTrackingEnabled");
        return facebookInstallTracking;
    }

    @Implementation
    protected static void onGoogleGamesLogin(String googleGamesToken) {
        record("onGoogleGamesLogin", googleGamesToken);
    }

    @Implementation
    protected static void touchBegin(float x, float y, int id) {
        record("touchBegin", x, y, id);
    }

    @Implementation
    protected static void touchEnd(float x, float y, int id, boolean last) {
        record("touchEnd", x, y, id, last);
    }

    @Implementation
    protected static void touchCancel(float x, float y, int id) {
        record("touchCancel", x, y, id);
    }

    @Implementation
    protected static void touchMove(float x, float y, int id) {
        record("touchMove", x, y, id);
    }

    @Implementation
    protected static void onKeyUp(int keyCode) {
        record("onKeyUp", keyCode);
    }

    @Implementation
    protected static void onKeyDown(int keyCode) {
        record("onKeyDown", keyCode);
    }

    @Implementation
    protected static void setMotion(float yaw, float pitch) {
        record("setMotion", yaw, pitch);
    }

    @Implementation
    protected static void touchpadMove(int pad, float x, float y) {
        record("touchpadMove", pad, x, y);
    }

    @Implementation
    protected static void setFyberImplementation(FyberImplementation fyberInstance) {
        fyber = fyberInstance;
        record("setFyberImplementation", fyberInstance);
    }

    @Implementation
    protected static void setFyberIsCheckingForVideo(boolean isCheckingForVideo) {
        record("setFyberIsCheckingForVideo", isCheckingForVideo);
    }

    @Implementation
    protected static void setFyberIsVideoAvailable(boolean isVideoAvailable) {
        record("setFyberIsVideoAvailable", isVideoAvailable);
    }

    @Implementation
    protected static void setFyberIsInterstitialAvailable(boolean isInterstitialAvailable) {
        record("setFyberIsInterstitialAvailable", isInterstitialAvailable);
    }

    @Implementation
    protected static void fyberVideoStarted() {
        record("fyberVideoStarted");
    }

    @Implementation
    protected static void fyberVideoCompleted() {
        record("fyberVideoCompleted");
    }

    @Implementation
    protected static void checkForAvailableFyberVideo() {
        record("checkForAvailableFyberVideo");
    }

    @Implementation
    protected static void setTapjoyEnabled(boolean tapjoyEnabled) {
        record("setTapjoyEnabled", tapjoyEnabled);
    }

    @Implementation
    protected static void onTapjoyVideoCompleted(boolean didComplete) {
        record("onTapjoyVideoCompleted", didComplete);
    }

    @Implementation
    protected static void onVideoPlayback(boolean playing) {
        record("onVideoPlayback", playing);
    }

    @Implementation
    protected static void onInAppPurchaseSkusReceived(ProductList productList) {
        record("onInAppPurchaseSkusReceived", productList);
    }

    @Implementation
    protected static void onInAppPurchaseSuccess(String productId, String orderId, String packageId, String purchaseToken) {
        record("onInAppPurchaseSuccess", productId, orderId, packageId, purchaseToken);
    }

    @Implementation
    protected static void onInAppPurchaseFailure(String purchaseToken, byte[] errorMessageUtf8Bytes) {
        record("onInAppPurchaseFailure", purchaseToken, errorMessageUtf8Bytes);
    }

    @Implementation
    protected static void completeAsyncResolve(String hostname, InetAddress[] addresses) {
        record("completeAsyncResolve", hostname, addresses);
    }
}
