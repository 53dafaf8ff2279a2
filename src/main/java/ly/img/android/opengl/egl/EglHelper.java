package ly.img.android.opengl.egl;

import android.graphics.SurfaceTexture;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import app.render.EglErrors;
import ly.img.android.opengl.canvas.GlCanvas;

/**
 * Owns one EGL display, context and window surface, backed by a SurfaceTexture rather than a view.
 */
class EglHelper {
  private final SurfaceTexture surfaceTexture = new SurfaceTexture(0);
  private EGL10 egl;
  private EGLDisplay display;
  private EGLSurface surface = EGL10.EGL_NO_SURFACE;
  private EGLConfig config;
  private EGLContext context;
  private GlCanvas canvas = new GlCanvas();
  private EglConfigChooser configChooser;
  private EglContextFactory contextFactory;

  /**
   * Create an egl helper from the {@link EglConfigChooser} and a {@link
   * EglContextFactory}.
   *
   * @param configChooser  the config chooser class to choose the desired configuration
   * @param contextFactory the context factory which will be used to create an egl context
   */
  public EglHelper(EglConfigChooser configChooser, EglContextFactory contextFactory) {
    this.configChooser = configChooser;
    this.contextFactory = contextFactory;
  }

  /**
   * Always throws. The message reads like "createContext failed: " followed by the EGL error
   * string.
   */
  public static void throwEglError(String function, int error) {
    String message = buildErrorMessage(function, error);
    throw new RuntimeException(message);
  }

  /**
   * Call initialize first: surface starts non-null and egl is only set there. Teardown goes
   * surface, then context, then display, because the first two need the display. Fields are
   * nulled, so a second call does nothing.
   */
  public void release() {
    if (surface != null) {
      egl.eglDestroySurface(display, surface);
      surface = null;
    }

    if (context != null) {
      contextFactory.destroyContext(egl, display, context);
      context = null;
    }

    if (display != null) {
      egl.eglTerminate(display);
      display = null;
    }
  }

  public void initialize() {
    egl = (EGL10) EGLContext.getEGL();

    display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

    if (display == EGL10.EGL_NO_DISPLAY) {
      throw new RuntimeException("eglGetDisplay failed");
    }

    // eglInitialize writes the major and minor version into these two slots.
    int[] version = new int[2];
    // throw an exception, when the display cannot be initialized.
    if (!egl.eglInitialize(display, version)) {
      throw new RuntimeException("eglInitialize failed");
    }

    // create an egl configuration from the config chooser
    config = configChooser.chooseConfig(egl, display);

    // create an egl context from the factory class
    context = contextFactory.createContext(egl, display, config);

    // Any exception from detaching is ignored, so setup continues either way. The 100 by 100
    // buffer matches the canvas size set below.
    try {
      surfaceTexture.detachFromGLContext();
      surfaceTexture.setDefaultBufferSize(100, 100);
    } catch (Exception ignored) {
    }

    // create a window surface backed by the surface texture
    surface = egl.eglCreateWindowSurface(display, config, surfaceTexture, null);

    // bind the thread to the created surface and context
    egl.eglMakeCurrent(display, surface, surface, context);

    // ensure the creation was successful.
    if (context == null || context == EGL10.EGL_NO_CONTEXT) {
      // reset context to null if the context creation has failed.
      context = null;
      throwLastError("createContext");
    }

    canvas.setSize(100, 100);
  }

  public static String buildErrorMessage(String function, int error) {
    return function + " failed: " + EglErrors.getErrorString(error);
  }

  private void throwLastError(String function) {
    throwEglError(function, egl.eglGetError());
  }

  public EGLConfig getConfig() {
    return config;
  }

  public EGLContext getContext() {
    return context;
  }
}
