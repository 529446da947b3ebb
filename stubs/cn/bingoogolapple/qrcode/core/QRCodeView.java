// Stand-in for cn.bingoogolapple.qrcode.core.QRCodeView (camera device: opens the camera, reports no frame by itself), written from this project's calls.
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class QRCodeView extends FrameLayout {

    public interface Delegate {
        void onScanQRCodeSuccess(String result);

        void onScanQRCodeOpenCameraError();
    }

    private Delegate delegate;
    private Camera camera;
    private boolean spotting;

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void startCamera() {
        if (camera != null) return;
        try {
            if (Camera.getNumberOfCameras() > 0) camera = Camera.open();
        } catch (Exception e) {
            camera = null;
        }
        if (camera == null && delegate != null) delegate.onScanQRCodeOpenCameraError();
    }

    /**
     * This only sets a flag; the stub never decodes preview frames, so onScanQRCodeSuccess is
     * never called, unlike the library.
     */
    public void startSpot() {
        spotting = camera != null;
    }

    public void stopSpot() {
        spotting = false;
    }

    public void stopCamera() {
        stopSpot();
        if (camera != null) {
            try {
                camera.release();
            } catch (Exception ignored) {
            }
            camera = null;
        }
    }

    public void onDestroy() {
        stopCamera();
        delegate = null;
    }
}
