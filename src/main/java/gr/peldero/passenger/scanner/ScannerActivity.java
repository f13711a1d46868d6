/*
 * Coordinates two resources that become ready independently. The camera is opened in onResume and
 * released in onPause, while the SurfaceHolder callbacks report the preview surface. Whichever of
 * the two is ready second starts the preview, tracked through camera being non-null and
 * hasSurface. Each preview frame goes to decode, and the first frame that yields text ends the
 * activity, while done stops frames that are already queued.
 */
package gr.peldero.passenger.scanner;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import gr.peldero.passenger.R;

import java.io.IOException;

/**
 * Reads a QR code from the camera preview (NV21 frames of android.hardware.Camera) with ZXing and returns
 * RESULT_OK with the text in the extra "SCAN_RESULT"; RESULT_CANCELED on back; RESULT_FIRST_USER when the
 * camera cannot be used.
 */
@SuppressWarnings("deprecation")
public class ScannerActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public static final String SCAN_RESULT = "SCAN_RESULT";

    /**
     * One reader is reused for every frame, and the reset in decode clears its state between
     * attempts.
     */
    private final QRCodeReader reader = new QRCodeReader();
    private SurfaceHolder holder;
    private boolean hasSurface;
    private Camera camera;
    /**
     * Copied from the camera's preview size. decode treats every frame as exactly this size, so
     * the size must not change after onResume.
     */
    private int previewWidth, previewHeight;
    private boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scanner);
        SurfaceView preview = findViewById(R.id.scanner_preview);
        holder = preview.getHolder();
        holder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open() without an id opens the first back-facing camera, returns null when
            // there is none, and throws a RuntimeException when the camera is busy.
            camera = Camera.open();
            if (camera == null)
                throw new RuntimeException("no back-facing camera");
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;
            // Rotates only the on-screen preview; frames passed to onPreviewFrame keep the sensor
            // orientation.
            camera.setDisplayOrientation(90);
            camera.setPreviewCallback(this);
            if (hasSurface)
                startPreview();
        } catch (RuntimeException e) {
            e.printStackTrace();
            // RESULT_FIRST_USER tells the caller the camera could not be used, whether it is
            // missing or failed to open.
            setResult(RESULT_FIRST_USER);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Frees the camera for other apps while paused; onResume opens it again.
        releaseCamera();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    private void startPreview() {
        try {
            // An IOException here is only logged, leaving the preview blank.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared first so no frame reaches this activity for a released
            // camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            // Null marks the camera as closed for surfaceCreated, surfaceDestroyed and the next
            // releaseCamera.
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        hasSurface = true;
        if (camera != null)
            startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        hasSurface = false;
        if (camera != null)
            camera.stopPreview();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // done blocks frames already delivered between finish() and the camera release in onPause.
        if (done || data == null)
            return;
        String text = decode(data);
        if (text != null) {
            done = true;
            Intent result = new Intent();
            result.putExtra(SCAN_RESULT, text);
            setResult(RESULT_OK, result);
            finish();
        }
    }

    private String decode(byte[] nv21) {
        // Uses the whole frame as the crop area. NV21 data starts with the Y plane, which is all
        // that PlanarYUVLuminanceSource reads here.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                nv21, previewWidth, previewHeight, 0, 0, previewWidth, previewHeight, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (ReaderException e) {
            // A frame with no readable code gives null, so the next frame is simply tried.
            return null;
        } finally {
            reader.reset();
        }
    }
}
