/*
 * Tests the custom camera screen with a shadowed Camera whose takePicture returns a JPEG built by
 * the test, either plain white or white with a skin-coloured block. Setup registers two cameras,
 * the second front-facing, and every capture expects camera 1 to be the one opened. The tests
 * check whether the screen writes the output file, what result it returns, and whether it stays
 * open for another try.
 */
package eu.pelnemex.conversations.ui.threebytes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;

import com.ixdanor.video.chat.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;

/** The profile camera: a picture with a face is kept, a blank one is refused. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraTest.PictureCamera.class)
public class CameraTest {
    /** The phone's camera: it takes the picture the test holds up to it. */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        /**
         * Static so the shadow that Robolectric creates can read what snap stores before the
         * activity starts.
         */
        static byte[] picture;

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Only the JPEG callback is called, at once and with a null camera; shutter and raw
            // are never invoked.
            jpeg.onPictureTaken(picture, null);
        }
    }

    File out;

    @Before
    public void frontCamera() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera info is cleared first so cameras added by earlier tests don't remain; id 0 keeps
        // the default facing, back.
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);
        // The output path is passed to the screen as the "uri" extra.
        out = new File(RuntimeEnvironment.getApplication().getFilesDir(), "profile.jpg");
    }

    static byte[] jpeg(boolean face) {
        Bitmap bitmap = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        if (face) {
            // The block spans x 40 to 79 and y 50 to 109, 40 by 60 pixels of the 120 by 160
            // picture.
            for (int x = 40; x < 80; x++) for (int y = 50; y < 110; y++) bitmap.setPixel(x, y, Color.rgb(230, 180, 150));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        return bytes.toByteArray();
    }

    Custom_CameraActivity snap(boolean face) {
        PictureCamera.picture = jpeg(face);
        Custom_CameraActivity camera = Robolectric.buildActivity(Custom_CameraActivity.class,
                new Intent().putExtra("uri", out.getPath())).setup().get();
        // Camera 1 is the only front-facing one registered, so this confirms the screen chose the
        // front camera.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        camera.findViewById(R.id.button_capture).performClick();
        // Runs the work the capture posted to the main looper before the result is checked.
        shadowOf(Looper.getMainLooper()).idle();
        return camera;
    }

    @Test
    public void aPictureWithAFaceIsWrittenAndReturned() {
        Custom_CameraActivity camera = snap(true);
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        assertTrue(out.length() > 0);
    }

    @Test
    public void aPictureThatCantBeWrittenIsNoResult() {
        // The folder does not exist, so writing the picture fails and the screen must finish
        // without RESULT_OK.
        out = new File(out.getParentFile(), "missing-folder/profile.jpg");
        Custom_CameraActivity camera = snap(true);
        assertTrue(camera.isFinishing());
        assertNotEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
    }

    @Test
    public void aBlankPictureIsRefusedAndThePreviewComesBack() {
        Custom_CameraActivity camera = snap(false);
        assertEquals("Face not detected, try again", ShadowToast.getTextOfLatestToast());
        assertFalse(camera.isFinishing());
        assertTrue(camera.findViewById(R.id.button_capture).isEnabled());
        // A refused picture leaves no file behind and the capture button usable again.
        assertFalse(out.exists());
    }
}
