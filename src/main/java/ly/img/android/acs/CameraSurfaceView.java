/*
 * Shows a camera preview through a GL renderer. Camera callbacks queue attach and detach work on
 * the GL thread. The size recorded in onSizeChanged gates attaching. glSetup and onDrawGl hand off
 * to the renderer. Until a non-zero width exists, onCameraReady requests layout and calls itself
 * again from a posted task.
 */
package ly.img.android.acs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import ly.img.android.pesdk.backend.model.state.CameraState;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.views.abstracts.ImgLyUISurfaceView;
import ly.img.android.pesdk.utils.ThreadUtils;

import render.GlCameraRenderer;

public class CameraSurfaceView extends ImgLyUISurfaceView implements CameraView.CameraListener, GlCameraRenderer.RenderCallback {


    private final CameraController cameraController;
    final boolean isCameraEnabled = true;
    protected final GlCameraRenderer renderer;
    private int width;
    private int height;

    public CameraSurfaceView(Context context) {
        this(context, null);
    }

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cameraController = CameraController.getInstance();
        width = 0;
        height = 0;

        StateHandler stateHandler;
        try {
            stateHandler = StateHandler.findInViewContext(getContext());
        } catch (StateHandler.StateHandlerNotFoundException e) {
            // Without a state handler in the view's context, construction fails with an unchecked
            // exception.
            throw new RuntimeException(e);
        }
        renderer = new GlCameraRenderer(this, stateHandler);
    }


    @Override
    public void onFrameAvailable() {
        render(true);
    }

    @Override
    public void onCameraReleased() {
        // Detaching goes through the same GL event queue, so it runs after any attach queued
        // earlier.
        queueEvent(renderer::detachCamera);
    }

    @Override
    public synchronized void onCameraReady() {
        // A width of 0 means onSizeChanged has not run yet, so the camera would be attached with
        // no size.
        if (width != 0) {
            // Attach, start preview and notify run in this order on the GL thread, so CameraState
            // listeners hear of readiness only after the preview has started.
            queueEvent(() -> {
                renderer.attachCamera(cameraController, isCameraEnabled, width, height);
                cameraController.startPreview();

                StateHandler stateHandler = getStateHandler();
                CameraState cameraState = stateHandler.getStateModel(CameraState.class);
                cameraState.notifyIsReady();
            });
        }
        // With width still 0, this task calls onCameraReady again through onRendererReady, and
        // does so until a layout sets the size.
        post(() -> {
            requestLayout();
            if (width == 0) {
                // The view size is not known yet, try again after the next layout pass
                onRendererReady();
            }
        });
    }

    @Override
    public boolean glSetup() {
        renderer.setupGl(ThreadUtils.getGlRender().getGlContext());
        return true;
    }

    @Override
    public void onDrawGl() {
        renderer.drawFrame();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Stored before the super call so the next onCameraReady sees the new size.
        this.width = w;
        this.height = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void onRendererReady() {
        onCameraReady();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
    }
}
