package com.norneren.chat.media;

import android.media.MediaRecorder;
import java.io.FileOutputStream;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/** The microphone under Robolectric: a recording stopped leaves a test tone (4 KB of a sine wave) in its output file. */
@Implements(MediaRecorder.class)
public class TestMic extends ShadowMediaRecorder {
    @Implementation
    @Override
    protected void stop() {
        super.stop();
        byte[] tone = new byte[4000];
        for (int i = 0; i < tone.length; i++) tone[i] = (byte) (100 * Math.sin(i / 8.0));
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(tone);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
