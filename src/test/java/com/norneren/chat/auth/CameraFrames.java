package com.norneren.chat.auth;

import android.graphics.Bitmap;
import android.hardware.Camera;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

/** The platform camera under Robolectric, remembering the camera opened last so a test can hand it preview frames. */
@Implements(Camera.class)
public class CameraFrames extends ShadowCamera {
    private static Camera last;

    @Implementation
    protected static Camera open() {
        last = ShadowCamera.open();
        return last;
    }

    /** Shows [image] to the camera opened last, as one NV21 preview frame of the preview size. */
    public static void show(Bitmap image) {
        Camera.Size size = last.getParameters().getPreviewSize();
        Bitmap scaled = Bitmap.createScaledBitmap(image, size.width, size.height, false);
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                int c = scaled.getPixel(x, y);
                nv21[y * size.width + x] = (byte) (((c >> 16 & 0xff) + (c >> 8 & 0xff) + (c & 0xff)) / 3);
            }
        }
        ((ShadowCamera) Shadow.extract(last)).invokePreviewCallback(nv21);
    }
}
