package sts.gun;

import android.opengl.GLSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import sts.host.AndroidKeyStore;
import sts.host.GlDriver;
import sts.host.ShadowJni;

/**
 * Starts the game as the host would: Gun through create, start and resume, a portrait surface and
 * two frames from the GL driver, then pause, stop and destroy. Run with mvn -q test -Dtest=GunStart.
 */
@RunWith(RobolectricTestRunner.class)
public class GunStart {
    @Test
    public void start() {
        AndroidKeyStore.install();
        ActivityController<Gun> controller = Robolectric.buildActivity(Gun.class).create().start().resume().visible();
        Gun gun = controller.get();

        GlDriver.surface((GLSurfaceView) gun.findViewById(R.id.render), 1080, 1920, 2);
        ShadowJni.until(() -> ShadowJni.names().contains("onResume"));

        System.out.println("The engine received:");
        for (ShadowJni.Call call : ShadowJni.calls()) {
            System.out.println("  " + call);
        }

        controller.pause().stop().destroy();
    }
}
