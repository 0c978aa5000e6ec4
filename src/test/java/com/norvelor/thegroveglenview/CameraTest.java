/*
 * Follows one photo from a point of interest's camera screen to the share chooser. A Camera shadow
 * replaces takePicture so the JPEG callback receives the static frame bitmap encoded as JPEG. The
 * test hands the preview a surface, sets the frame and captures, then opens the share screen from
 * the started intent. It checks the picture's size, its orientation from pixel samples, the
 * hashtag text and the shared content URI. Last it opens the share screen by file path, both with
 * the file present and after the file has been deleted.
 */
package com.norvelor.thegroveglenview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.view.TextureView;

import com.norvelor.encuratecore.AppManager;
import com.norvelor.encuratecore.R;
import com.norvelor.encuratecore.socialmedia.CameraFragment;
import com.norvelor.encuratecore.socialmedia.SocialMediaActivity;
import com.norvelor.encuratecore.socialmedia.SocialMediaShareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Installs the Camera shadow below for this class's test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraTest.CameraStandIn.class)
public class CameraTest {

    /**
     * A stand-in for the camera device: as ShadowCamera, but takePicture hands the JPEG callback
     * the frame in front of the lens encoded as a JPEG (ShadowCamera hands it an empty array).
     */
    @Implements(Camera.class)
    public static class CameraStandIn extends ShadowCamera {
        /**
         * Shared between the test and the shadow. It must be set before a capture, because
         * compress is called on it and a null frame would throw a NullPointerException.
         */
        static Bitmap frame;
        /**
         * The Camera being shadowed, handed back to the JPEG callback as the real device would.
         */
        @RealObject private Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The superclass gets null for the JPEG callback so it does not call it, and the
            // callback is then called once below with the encoded frame.
            super.takePicture(shutter, raw, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Encodes at quality 95, and JPEG loss is why the pixel checks below use thresholds
            // rather than exact colours.
            frame.compress(Bitmap.CompressFormat.JPEG, 95, out);
            if (jpeg != null) jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }

    @Test
    public void captureFromAPointOfInterestReachesTheShareChooser() throws Exception {
        Screens.launch();
        // Camera 0 is registered as back-facing with orientation 90, and that orientation drives
        // the 90 degree turn checked after capture.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);

        // As PointOfInterestFragment opens it for poi-fountain (social sm-frame)
        Intent intent = new Intent(application, SocialMediaActivity.class);
        // Passes the social media ids of poi-fountain, which give the hashtags asserted below.
        intent.putExtra(SocialMediaActivity.INCOMING_SELECTED_SOCIAL_MEDIA_IDS,
                AppManager.getApp().getPointOfInterest("poi-fountain").getSocialMediaIDs());
        SocialMediaActivity cameraScreen = Screens.open(intent);
        CameraFragment fragment = (CameraFragment) cameraScreen.getSupportFragmentManager()
                .findFragmentByTag(SocialMediaActivity.CAMERA_FRAGMENT);

        // The system hands the preview its surface; in front of the lens is a 640x480 frame,
        // black on the sensor's left half, white on its right half.
        TextureView preview = cameraScreen.findViewById(R.id.camera_preview);
        // Calls the listener directly, as the system would, with a portrait surface 480 wide and
        // 640 high. The fragment starts its preview on this call.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 640);
        // Reads the fragment's private field named camera by reflection, so a rename of that field
        // breaks this line.
        Camera camera = ReflectionHelpers.getField(fragment, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        int[] pixels = new int[640 * 480];
        for (int i = 0; i < pixels.length; i++) {
            // i % 640 is the pixel's column. For example, i = 700 gives column 60, which is black,
            // and columns 320 to 639 are white.
            pixels[i] = i % 640 < 320 ? Color.BLACK : Color.WHITE;
        }
        CameraStandIn.frame = Bitmap.createBitmap(pixels, 640, 480, Bitmap.Config.ARGB_8888);
        Screens.screenshot(cameraScreen, "camera");

        cameraScreen.findViewById(R.id.camera_capture_btn).performClick();
        // A capture must release the camera.
        assertTrue(shadowOf(camera).isReleased());
        SocialMediaShareActivity share = Screens.open(shadowOf(cameraScreen).getNextStartedActivity());
        Screens.screenshot(share, "camera-share");

        // Upright (turned 90 degrees: the sensor's left is the top), framed, decoded from the file
        Bitmap picture = share.getSavedBitmap();
        // The 640x480 frame turned 90 degrees becomes 480 wide and 640 high, with the sensor's
        // black left half on top. So (240,200) in the top half reads dark and (240,440) in the
        // bottom half reads light.
        assertEquals(480, picture.getWidth());
        assertEquals(640, picture.getHeight());
        assertTrue(Color.red(picture.getPixel(240, 200)) < 80);
        assertTrue(Color.red(picture.getPixel(240, 440)) > 180);
        assertTrue(Screens.texts(share.getWindow().getDecorView()).contains("#GroveGlenview #LionFountain"));

        // The view argument is not used by this call, so null is passed.
        share.shareSocialMedia(null);
        // The started intent carries the send intent in EXTRA_INTENT, the way a chooser does, and
        // the stream and text are read from that inner intent.
        Intent sent = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(application.getPackageName() + ".fileprovider", stream.getAuthority());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("#GroveGlenview #LionFountain"));
        // The URI is opened through the content resolver and must decode to a bitmap.
        try (InputStream in = application.getContentResolver().openInputStream(stream)) {
            assertNotNull(BitmapFactory.decodeStream(in));
        }

        // The same picture passed as its file's path, as shareImage does when it has no URI
        Intent byPath = new Intent(application, SocialMediaShareActivity.class)
                .putExtra(SocialMediaShareActivity.SAVED_IMG_URI, cameraScreen.getSavedBitmapFile().getAbsolutePath())
                .putExtra(SocialMediaShareActivity.SELECTED_SOCIAL_MEDIA_ID, "sm-frame");
        share = Screens.open(byPath);
        // A height of 640 shows the same turned picture was loaded from the path.
        assertEquals(640, share.getSavedBitmap().getHeight());
        share.shareSocialMedia(null);
        // Sharing by path yields the same content URI as sharing the first time.
        assertEquals(stream, shadowOf(share).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM));
        // The picture is gone: the share screen still shows, without it
        assertTrue(cameraScreen.getSavedBitmapFile().delete());
        // With the file deleted, the screen must still open and show the hashtags.
        share = Screens.open(byPath);
        assertTrue(Screens.texts(share.getWindow().getDecorView()).contains("#GroveGlenview #LionFountain"));
    }
}
