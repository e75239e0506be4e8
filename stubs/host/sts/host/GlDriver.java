/*
 * Stand-in for the device's GL driver: a GL10 that answers the bit-depth and string queries
 * onSurfaceCreated makes and records the calls it gets, and a driver that takes the renderer set
 * on a GLSurfaceView through a new surface and its frames, as the GL thread would.
 */
package sts.host;

import android.opengl.GLSurfaceView;

import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class GlDriver {
    /** The names of the GL calls made so far. */
    public static final List<String> glCalls = Collections.synchronizedList(new ArrayList<String>());

    public static final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (proxy, method, args) -> {
        glCalls.add(method.getName());
        switch (method.getName()) {
        case "glGetIntegerv":
            int name = (Integer) args[0];
            ((int[]) args[1])[(Integer) args[2]] = (name == GL10.GL_ALPHA_BITS) ? 0 : (name == GL10.GL_DEPTH_BITS) ? 16 : 8;
            return null;
        case "glGetString":
            return ((Integer) args[0] == GL10.GL_RENDERER) ? "host stand-in" : "sts";
        default:
            return null;
        }
    });

    /** Creates a surface of the given size for the view's renderer and draws frames on it. */
    public static GLSurfaceView.Renderer surface(GLSurfaceView view, int width, int height, int frames) {
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, width, height);
        for (int i = 0; i < frames; ++i) {
            renderer.onDrawFrame(gl);
        }
        return renderer;
    }
}
