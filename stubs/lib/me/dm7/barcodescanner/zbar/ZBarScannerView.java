// Stand-in for me.dm7.barcodescanner:zbar (its scanner loads Android-only native code and needs a camera): the
// scanner view without a camera. The device stand-in hands it a code with scan(code); like the real view it
// reports one code to its handler while the camera runs, then waits for resumeCameraPreview.
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ZBarScannerView extends FrameLayout {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private ResultHandler resultHandler;
    private boolean cameraStarted;

    public ZBarScannerView(Context context) {
        this(context, null);
    }

    public ZBarScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void startCamera() {
        cameraStarted = true;
    }

    public void stopCamera() {
        cameraStarted = false;
    }

    public void resumeCameraPreview(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public boolean isCameraStarted() {
        return cameraStarted;
    }

    /**
     * The camera "sees" {@code code}: the handler gets it if the camera runs and a handler waits.
     * Returns whether the code was delivered.
     */
    public boolean scan(String code) {
        ResultHandler handler = resultHandler;
        if (!cameraStarted || handler == null) return false;
        resultHandler = null;
        Result result = new Result();
        result.setContents(code);
        handler.handleResult(result);
        return true;
    }
}
