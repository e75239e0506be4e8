package sts.gun;

import android.content.Intent;
import android.opengl.GLSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import sts.game.GameActivity;
import sts.game.iap.googleplay.GoogleplayPurchaseService;
import sts.host.AndroidKeyStore;
import sts.host.GlDriver;
import sts.host.ShadowJni;

/**
 * Launches Gun as the host does before each test, with a landscape surface, and destroys it after.
 * Static state that a new process would start without is reset first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GunCase {
    protected ActivityController<Gun> controller;
    protected Gun gun;
    protected GameActivity.Renderer renderer;

    @Before
    public void launchGun() {
        AndroidKeyStore.install();
        ShadowJni.reset();
        GlDriver.glCalls.clear();
        ReflectionHelpers.setStaticField(GoogleplayPurchaseService.class, "ms_helper", null);
        ((List<?>) ReflectionHelpers.getStaticField(GoogleplayPurchaseService.class, "ms_operationQueue")).clear();
        ReflectionHelpers.setStaticField(GameActivity.class, "ms_resolvedAdvertisingIdentifiers", false);
        ReflectionHelpers.setStaticField(GameActivity.class, "ms_advertisingIdentifier", "");
        beforeLaunch();
        launch(null);
    }

    /** Sets up what the device has before Gun starts. */
    protected void beforeLaunch() {
    }

    @After
    public void finishGun() {
        if (!gun.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Launches Gun (again) with the given intent, and gives it a surface. */
    protected void launch(Intent intent) {
        if (gun != null && !gun.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        controller = Robolectric.buildActivity(Gun.class, intent).setup();
        gun = controller.get();
        renderer = (GameActivity.Renderer) GlDriver.surface(renderView(), 1920, 1080, 1);
    }

    protected GLSurfaceView renderView() {
        return gun.findViewById(R.id.render);
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }
}
