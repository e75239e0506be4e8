/*
 * Checks that Gun hands its lifecycle, surface, input and device queries to the native engine, as
 * recorded by ShadowJni. Tests either drive Gun's views and controller and read the recorded
 * calls, or call the renderer as the engine would and check the views, intents and values it
 * produces. Renderer calls that post to the main looper need idle() before their effect shows, and
 * await waits for calls that arrive later. reset clears the calls from launch so a test can
 * compare a whole call list. The touch helper builds multi-pointer MotionEvents for the touch and
 * video tests.
 */
package sts.gun;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import sts.host.GlDriver;
import sts.host.ShadowJni;
import sts.host.ShadowJni.Call;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GameActivityTest extends GunCase {

    @Test
    public void lifecycleAndSurfaceReachTheEngine() {
        // Launch records onCreate before any other engine call.
        assertEquals("onCreate", ShadowJni.names().get(0));
        ShadowJni.await("onResume");

        // init carries the 1920 by 1080 surface given by GunCase, the language en, the country US,
        // the install source line and the files directory. The device id at position 4 is kept to
        // compare after a relaunch.
        Call init = ShadowJni.await("init");
        assertEquals(1920, init.arg(0));
        assertEquals(1080, init.arg(1));
        assertEquals(160f, init.arg(2));
        assertEquals("en", init.arg(7));
        assertEquals("US", init.arg(8));
        assertEquals("source=googleplay\n", init.arg(9));
        assertEquals(gun.getFilesDir().getAbsolutePath(), init.arg(10));
        String deviceId = (String) init.arg(4);

        // the first frame after a new surface clears, later ones step
        assertTrue(GlDriver.glCalls.contains("glClear"));
        // No step yet: the one frame drawn so far only cleared.
        assertTrue(ShadowJni.calls("step").isEmpty());
        renderer.onDrawFrame(GlDriver.gl);
        assertEquals(1, ShadowJni.calls("step").size());

        // a portrait surface is handed on as landscape
        renderer.onSurfaceChanged(GlDriver.gl, 1080, 1920);
        // The 1080 by 1920 surface causes a second init whose first argument is 1920, the longer
        // side.
        assertEquals(1920, ShadowJni.calls("init").get(1).arg(0));

        gun.onWindowFocusChanged(true);
        // Focus changes reach the engine with the new focus as argument.
        assertEquals(true, ShadowJni.await("onFocusChanged").arg(0));
        controller.pause();
        ShadowJni.await("onPause");

        // Relaunching gives the third init call, after the launch and the surface change, and its
        // device id must match the first.
        launch(null);
        assertEquals(deviceId, ShadowJni.await("init", 3).arg(4));
    }

    /**
     * Builds a MotionEvent with one pointer per id, where each pointer's y is its x plus 1. The
     * pointer index is shifted into the action, so POINTER_DOWN and POINTER_UP name the pointer
     * that changed. For example, index 1 with ACTION_POINTER_DOWN gives ACTION_POINTER_DOWN | 1 <<
     * ACTION_POINTER_INDEX_SHIFT.
     */
    private static MotionEvent touch(int action, int index, int[] ids, float[] xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; ++i) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = ids[i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = xs[i] + 1;
        }
        return MotionEvent.obtain(0, 0, action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT), ids.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesReachTheEngineByPointer() {
        View view = renderView();
        // Drops the calls from launch so the full call list can be compared.
        ShadowJni.reset();
        int[] both = { 0, 1 };
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, new int[] { 0 }, new float[] { 10 }));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, 1, both, new float[] { 10, 50 }));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, both, new float[] { 12, 52 }));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 1, both, new float[] { 12, 53 }));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0, new int[] { 0 }, new float[] { 14 }));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 0, new int[] { 0 }, new float[] { 15 }));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, new int[] { 12 }, new float[] { 1 }));

        // Pointer ids, not indexes, are passed on. The pointer-up of id 1 ends only that pointer,
        // with false; the final up ends id 0 with true; and cancel gives touchCancel. The down for
        // id 12 right after the cancel adds no call.
        assertEquals("[touchBegin(10.0, 11.0, 0), touchBegin(50.0, 51.0, 1), touchMove(12.0, 13.0, 0), touchMove(52.0, 53.0, 1), "
                + "touchEnd(53.0, 54.0, 1, false), touchEnd(14.0, 15.0, 0, true), touchCancel(15.0, 16.0, 0)]", ShadowJni.calls().toString());
    }

    @Test
    public void keysReachTheEngineOncePerPress() {
        View view = renderView();
        ShadowJni.reset();
        assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // A repeat of the held key (repeat count 1) is consumed but sends nothing, so each press
        // reaches the engine once.
        assertTrue(view.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1)));
        assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        // Back with Alt held is sent as a different engine code, 144 in the expected list, and
        // Start as 149. Unmapped keys such as A are not consumed and send nothing.
        assertTrue(view.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0, KeyEvent.META_ALT_ON)));
        assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START)));
        assertFalse(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));

        assertEquals("[onKeyDown(0), onKeyUp(0), onKeyDown(144), onKeyDown(149)]", ShadowJni.calls().toString());
    }

    /**
     * Calls beginTextInput as the engine would, with text and hint as UTF-8 bytes, then idles so
     * the field is shown before it is returned.
     */
    private EditText beginTextInput(int flags, String text, String hint, int maxLength, boolean selectAll) {
        renderer.beginTextInput(flags, text.getBytes(StandardCharsets.UTF_8), hint.getBytes(StandardCharsets.UTF_8), maxLength, selectAll);
        idle();
        return gun.findViewById(R.id.text_input);
    }

    /**
     * Waits for the given count of completeTextInput calls and returns the text of the latest one.
     */
    private String lastCompletedText(int count) {
        return ShadowJni.await("completeTextInput", count).text(0);
    }

    @Test
    public void textInputShowsTheFieldAndSendsItsTextOnEnter() {
        View layout = gun.findViewById(R.id.text_input_layout);
        // Counts the completions from launch so each step awaits exactly one more.
        int completions = ShadowJni.calls("completeTextInput").size();

        // Flags 0x2 and 0x8 give an email field without the no-suggestions flag that every case in
        // textInputFlagsChooseTheInputType has. The max length becomes the first input filter, and
        // selectAll selects all five characters of héllo.
        EditText input = beginTextInput(0x2 | 0x8, "héllo", "e-mail", 12, true);
        assertEquals(View.VISIBLE, layout.getVisibility());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, input.getInputType());
        assertEquals("e-mail", input.getHint().toString());
        assertEquals(12, ((InputFilter.LengthFilter) input.getFilters()[0]).getMax());
        assertEquals(0, input.getSelectionStart());
        assertEquals(5, input.getSelectionEnd());
        // Done sends the text and hides the layout.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("héllo", lastCompletedText(++completions));
        assertEquals(View.GONE, layout.getVisibility());

        // keep-open: non-empty text is sent and cleared, the field stays
        input = beginTextInput(0x10, "abc", "", 10, false);
        // Without selectAll the cursor sits at the end, offset 3 for abc.
        assertEquals(3, input.getSelectionStart());
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("abc", lastCompletedText(++completions));
        assertEquals(View.VISIBLE, layout.getVisibility());
        assertEquals("", input.getText().toString());
        // With the keep-open flag 0x10, Done on an empty field sends an empty text and only then
        // hides the layout.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("", lastCompletedText(++completions));
        assertEquals(View.GONE, layout.getVisibility());

        // the layout's Enter button
        beginTextInput(0, "xyz", "", 10, false);
        ((ViewGroup) layout).getChildAt(1).performClick();
        // Clicking the layout's second child completes the same way as Done.
        assertEquals("xyz", lastCompletedText(++completions));
        assertEquals(View.GONE, layout.getVisibility());

        // back and cancel send zero bytes
        input = beginTextInput(0, "typed", "", 10, false);
        // Back is consumed by the field and completes with zero bytes instead of the typed text.
        assertTrue(input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(0, ((byte[]) ShadowJni.await("completeTextInput", ++completions).arg(0)).length);
        beginTextInput(0, "typed", "", 10, false);
        // cancelTextInput also completes with zero bytes and, once idled, hides the layout.
        renderer.cancelTextInput();
        idle();
        assertEquals(0, ((byte[]) ShadowJni.await("completeTextInput", ++completions).arg(0)).length);
        assertEquals(View.GONE, layout.getVisibility());
    }

    @Test
    public void textInputFlagsChooseTheInputType() {
        int noSuggestions = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        // The flags pick the class: 0 gives capitalised sentences, 1 a password, 4 a number even
        // with 1 set, and 2 email even with 4 set.
        assertEquals(noSuggestions | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, beginTextInput(0, "", "", 5, false).getInputType());
        assertEquals(noSuggestions | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, beginTextInput(1, "", "", 5, false).getInputType());
        assertEquals(noSuggestions | InputType.TYPE_CLASS_NUMBER, beginTextInput(4 | 1, "", "", 5, false).getInputType());
        assertEquals(noSuggestions | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, beginTextInput(2 | 4, "", "", 5, false).getInputType());
    }

    @Test
    public void videoPlaysOverTheRenderViewUntilTouchBackOrCompletion() {
        VideoView video = gun.findViewById(R.id.video_player);
        // Three ways of stopping a video: a touch, a Back key release and the player's completion.
        Runnable[] stops = {
            () -> video.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, new int[] { 0 }, new float[] { 1 })),
            () -> video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)),
            () -> shadowOf(video).getOnCompletionListener().onCompletion(null),
        };

        // Counts stopped videos. Each round adds two onVideoPlayback calls, true when prepared and
        // false when stopped, so round 0 awaits calls 1 and 2 and round 1 awaits calls 3 and 4.
        int stopped = 0;
        for (Runnable stop : stops) {
            renderer.playVideo("file:///sdcard/intro.mp4");
            idle();
            // Playing hides the render view behind the visible video view.
            assertEquals(View.GONE, renderView().getVisibility());
            assertEquals(View.VISIBLE, video.getVisibility());
            assertEquals("file:///sdcard/intro.mp4", shadowOf(video).getVideoURIString());

            // Playback is reported once the player is prepared.
            shadowOf(video).getOnPreparedListener().onPrepared(null);
            assertEquals(true, ShadowJni.await("onVideoPlayback", 2 * stopped + 1).arg(0));

            stop.run();
            assertEquals(false, ShadowJni.await("onVideoPlayback", 2 * ++stopped).arg(0));
            // Stopping restores the render view and hides the video.
            assertEquals(View.VISIBLE, renderView().getVisibility());
            assertEquals(View.GONE, video.getVisibility());
        }
    }

    @Test
    public void deviceQueriesAnswerFromTheDevice() throws Exception {
        // Before any battery broadcast the level reads as full.
        assertEquals(1.0f, renderer.getBatteryLevel(), 0);
        gun.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        idle();
        // Level 57 on scale 100 gives 0.57, and USB power counts as plugged in.
        assertEquals(0.57f, renderer.getBatteryLevel(), 1e-6);
        assertTrue(renderer.isPluggedIn());

        ShadowStatFs.registerStats(gun.getFilesDir(), 1000, 500, 400);
        // Free disk is the 400 available blocks times the 4096-byte block size of Robolectric's
        // StatFs; the 500 free blocks are not used.
        assertEquals(400L * 4096, renderer.getFreeDisk());

        Settings.Secure.putString(gun.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // The hardware device id is the ANDROID_ID secure setting.
        assertEquals("0123456789abcdef", renderer.getHardwareDeviceId());

        renderer.beginAsyncResolve("localhost");
        // Resolution completes through completeAsyncResolve with the host name and its addresses.
        Call resolved = ShadowJni.await("completeAsyncResolve");
        assertEquals("localhost", resolved.arg(0));
        assertTrue(((InetAddress[]) resolved.arg(1))[0].isLoopbackAddress());
        renderer.beginAsyncResolve("[unknown");
        // A name that cannot be resolved completes with an empty address array.
        assertEquals(0, ((InetAddress[]) ShadowJni.await("completeAsyncResolve", 2).arg(1)).length);

        String url = "https://example.com/news";
        // canHandleUrl is false until a resolve info is registered with the package manager for a
        // VIEW intent of that URL.
        assertFalse(renderer.canHandleUrl(url));
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        shadowOf(gun.getPackageManager()).addResolveInfoForIntent(view, new ResolveInfo());
        assertTrue(renderer.canHandleUrl(url));
        renderer.handleUrl(url);
        assertEquals(Uri.parse(url), shadowOf(gun).getNextStartedActivity().getData());

        renderer.handleEmail("player@example.com", "Hello".getBytes(StandardCharsets.UTF_8), "<b>Hi</b> there".getBytes(StandardCharsets.UTF_8));
        // The email is wrapped in a chooser. The inner intent has type text/html, and its text
        // reads Hi there with the tags dropped.
        Intent chooser = shadowOf(gun).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/html", email.getType());
        assertArrayEquals(new String[] { "player@example.com" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hello", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hi there", email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

        // disableIdle keeps the screen on and enableIdle lets it turn off, each once the looper is
        // idled.
        renderer.disableIdle();
        idle();
        assertTrue(renderView().getKeepScreenOn());
        renderer.enableIdle();
        idle();
        assertFalse(renderView().getKeepScreenOn());

        // A missing asset gives null.
        assertNull(renderer.getAssetFd("missing.bin"));
        assertFalse(renderer.isTouchpadOpen());

        // exit finishes the activity once the looper runs.
        renderer.exit();
        idle();
        assertTrue(gun.isFinishing());
    }

    @Test
    public void motionSensorGivesTiltNegatedInLandscapeLeft() {
        SensorManager sensors = (SensorManager) gun.getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        renderer.motionInstall();

        // 30 degrees about the device's x axis: the vector is the axis times sin(15 degrees)
        float[] values = { (float) Math.sin(Math.toRadians(15)), 0f, 0f };
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation).setValues(values).setTimestamp(1).build());
        // The upright device reports no tilt on the first axis and 30 degrees, in radians, on the
        // second.
        Call upright = ShadowJni.await("setMotion");
        assertEquals(0f, (Float) upright.arg(0), 1e-6);
        assertEquals((float) Math.toRadians(30), (Float) upright.arg(1), 1e-5);

        shadowOf(gun.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // Installing again after setting ROTATION_90 makes the same event give both values
        // negated.
        renderer.motionInstall();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation).setValues(values).setTimestamp(2).build());
        Call flipped = ShadowJni.await("setMotion", 2);
        assertEquals(-(Float) upright.arg(0), (Float) flipped.arg(0), 0);
        assertEquals(-(Float) upright.arg(1), (Float) flipped.arg(1), 0);
    }
}
