/*
 * Runs the camera screen's flow: onCreateView fills the selector from the activity's social media
 * entries or else the app's, and onResume opens the camera or asks for permission. The capture
 * button takes a picture, which is turned upright, framed, written to a JPEG and passed to
 * SocialMediaActivity. The camera is held only between onResume and onPause. openCamera and the
 * surface listener each try to start the preview, and whichever finds the other ready does so.
 * pictureRotation and frameBitmap are set when the camera opens and when an entry is chosen, and
 * the picture callback reads them later.
 */
package com.norvelor.encuratecore.socialmedia;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.norvelor.encuratecore.AppManager;
import com.norvelor.encuratecore.IconView;
import com.norvelor.encuratecore.R;
import com.norvelor.encuratecore.logging.EventLogger;
import com.norvelor.encuratecore.models.AppModel;
import com.norvelor.encuratecore.models.SocialMediaModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The camera screen inside SocialMediaActivity: a preview, a choice of the activity's social media
 * entries (an imageFrame entry frames the picture) and a capture button. The picture is saved as a
 * JPEG in the app's files and handed to the activity, which opens the share screen.
 */
public class CameraFragment extends Fragment {
    /**
     * Request code that onRequestPermissionsResult checks before opening the camera.
     */
    public static final int REQUEST_CAMERA_PERMISSION = 400;
    /** Folder under getFilesDir() for the pictures; res/xml/file_paths.xml shares exactly this one. */
    public static final String PICTURES_DIR = "pictures";

    private final AppModel app = AppManager.getApp();
    private ViewGroup rootView;
    private AutoResizeTextureView preview;
    private ImageView frameImg;

    /**
     * Entries shown in the selector, in spinner order, so a spinner position is an index into this
     * list.
     */
    private final List<SocialMediaModel> socialMedia = new ArrayList<>();
    private SocialMediaModel selected;
    private Bitmap frameBitmap;

    private Camera camera;
    private Camera.CameraInfo cameraInfo;
    private Camera.Size previewSize;
    /**
     * Degrees the captured picture is turned to stand upright, worked out in openCamera for the
     * chosen camera and the screen rotation.
     */
    private int pictureRotation = 0;
    /** Asked once per screen, so a denial does not bring the dialog back on every resume. */
    private boolean permissionRequested = false;

    public static CameraFragment newInstance() {
        return new CameraFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.camera_frag, container, false);
        preview = rootView.findViewById(R.id.camera_preview);
        frameImg = rootView.findViewById(R.id.camera_frame_img);
        preview.setSurfaceTextureListener(surfaceTextureListener);

        //The activity's entries, or the app's own when none came in
        SocialMediaActivity activity = (SocialMediaActivity) getActivity();
        // Cleared first because onCreateView runs again when the view is recreated, and the list
        // would otherwise collect duplicates.
        socialMedia.clear();
        if (activity.getIncomingSocialMedia() != null) {
            for (SocialMediaModel model : activity.getIncomingSocialMedia()) {
                if (model != null) socialMedia.add(model);
            }
        }
        if (socialMedia.isEmpty()) {
            for (SocialMediaModel model : app.getSocialMedia()) {
                if (model != null) socialMedia.add(model);
            }
        }
        List<String> names = new ArrayList<>();
        for (SocialMediaModel model : socialMedia) {
            names.add(model.getShortName());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.camera_selector_item, names);
        Spinner selector = rootView.findViewById(R.id.camera_social_media_selector);
        selector.setAdapter(adapter);
        // indexOf gives -1 when the activity's selection is absent or not in the list, and
        // Math.max turns that into the first entry.
        selector.setSelection(Math.max(0, socialMedia.indexOf(activity.getSelectedSocialMedia())));
        // Called directly so selected and the frame are set before any selection callback; with an
        // empty list the position is out of range and nothing is chosen.
        selectSocialMedia(selector.getSelectedItemPosition());
        selector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectSocialMedia(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        IconView captureBtn = rootView.findViewById(R.id.camera_capture_btn);
        captureBtn.setOnClickListener(onCaptureClick);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Below Android 6 the permission comes with the install, so only newer versions are asked,
        // and at most once per fragment instance.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !permissionRequested) {
            // After an earlier denial the rationale flag is true and no request is made, so the
            // user is not asked again from here.
            if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                permissionRequested = true;
                getLogger().uxAuthorizationRequest(Manifest.permission.CAMERA);
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            }
        }
    }

    @Override
    public void onPause() {
        // The camera is released on each pause so other apps can open it; onResume opens it again.
        releaseCamera();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && isResumed()) {
            openCamera();
        }
    }

    private void selectSocialMedia(int position) {
        // Ignores positions outside the list, e.g. -1 from an empty spinner.
        if (position < 0 || position >= socialMedia.size()) return;
        selected = socialMedia.get(position);
        frameBitmap = null;
        // Only imageFrame entries carry a frame; for the others frameBitmap stays null and the
        // overlay is hidden.
        if (selected.getMediaType() == SocialMediaModel.MediaType.imageFrame) {
            frameBitmap = AppManager.getInstance().getImage(selected.getImageAsset());
        }
        frameImg.setImageBitmap(frameBitmap);
        frameImg.setVisibility(frameBitmap != null ? View.VISIBLE : View.GONE);
    }

    /**************************************************************************************
     * Camera: the back camera when there is one, else the first
     */
    private void openCamera() {
        // A second call returns while a camera is held, and with no cameras there is nothing to
        // open.
        if (camera != null || Camera.getNumberOfCameras() == 0) return;
        int cameraId = 0;
        cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        // The loop may leave cameraInfo holding the last camera it inspected, so it is refilled
        // for the chosen one.
        Camera.getCameraInfo(cameraId, cameraInfo);
        try {
            // Camera.open throws RuntimeException when the camera is in use or disabled; the error
            // is logged and camera stays null.
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            getLogger().appRunTimeError(e);
            return;
        }

        //Turn the preview and the picture as the screen is turned
        int degrees = 90 * getActivity().getWindowManager().getDefaultDisplay().getRotation();
        int displayOrientation;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera is mirrored: e.g. sensor orientation 270 with the screen at 0 gives
            // a picture rotation of 270 and a display orientation of (360 - 270) % 360 = 90.
            displayOrientation = (360 - (cameraInfo.orientation + degrees) % 360) % 360;
            pictureRotation = (cameraInfo.orientation + degrees) % 360;
        } else {
            // Back camera: e.g. sensor 90 with the screen turned to 90 gives (90 - 90 + 360) % 360
            // = 0, so neither the preview nor the picture is turned; the + 360 keeps the result
            // non-negative.
            displayOrientation = (cameraInfo.orientation - degrees + 360) % 360;
            pictureRotation = displayOrientation;
        }
        camera.setDisplayOrientation(displayOrientation);

        previewSize = camera.getParameters().getPreviewSize();
        // A quarter turn swaps the preview's sides, so a 1280 × 720 preview turned by 90 passes
        // 720, 1280 to the view.
        if (displayOrientation % 180 == 90) {
            preview.setAspectRatio(previewSize.height, previewSize.width);
        } else {
            preview.setAspectRatio(previewSize.width, previewSize.height);
        }
        // If the surface is not ready yet, onSurfaceTextureAvailable starts the preview once it
        // is.
        if (preview.isAvailable()) {
            startPreview(preview.getSurfaceTexture());
        }
    }

    private void startPreview(SurfaceTexture surface) {
        if (camera == null) return;
        try {
            camera.setPreviewTexture(surface);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            getLogger().appRunTimeError(e);
        }
    }

    private void releaseCamera() {
        if (camera == null) return;
        // Stops and releases the camera, then clears the field so openCamera can open it again and
        // the callbacks can see it is gone.
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            startPreview(surface);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            if (camera != null) camera.stopPreview();
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    /**************************************************************************************
     * Capture, save and hand over
     */
    private final View.OnClickListener onCaptureClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The button does nothing while the camera is closed or failed to open.
            if (camera == null) return;
            try {
                camera.takePicture(null, null, onPictureTaken);
            } catch (RuntimeException e) {
                getLogger().appRunTimeError(e);
            }
        }
    };

    private final Camera.PictureCallback onPictureTaken = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera cam) {
            // The callback can arrive after onPause released the camera or after the fragment left
            // its activity; the picture is then dropped.
            if (camera == null || !isAdded()) return;
            Bitmap picture = (data != null) ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
            // Data that does not decode gives no picture, and nothing is saved.
            if (picture == null) return;

            // Flash mode is null on cameras without flash and is logged as off.
            String flash = camera.getParameters().getFlashMode();
            getLogger().uxImageCapture(selected,
                    getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait",
                    cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back",
                    flash != null ? flash : Camera.Parameters.FLASH_MODE_OFF);

            //Turn the picture upright and lay the frame over it
            if (pictureRotation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(pictureRotation);
                picture = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true);
            }
            if (frameBitmap != null) {
                // Canvas needs a mutable bitmap, and a decoded or rotated one may be immutable, so
                // the frame is drawn on a mutable ARGB_8888 copy.
                picture = picture.copy(Bitmap.Config.ARGB_8888, true);
                // A null source rectangle takes the whole frame and stretches it over the full
                // picture, whatever their sizes.
                new Canvas(picture).drawBitmap(frameBitmap, null, new Rect(0, 0, picture.getWidth(), picture.getHeight()), null);
            }
            savePicture(picture);
        }
    };

    private void savePicture(Bitmap picture) {
        File dir = new File(getContext().getFilesDir(), PICTURES_DIR);
        // Creation is tried only when the folder is missing; if it fails, the error is logged and
        // nothing is saved or handed over.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            getLogger().appRunTimeErrorMkDir(dir.getParent(), dir.getName());
            return;
        }
        // Named by the current time in milliseconds, so each capture gets its own file.
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            getLogger().appRunTimeError(e);
            return;
        }

        //From API 29 the share screen reads the picture through the FileProvider
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The authority has to match the FileProvider declared for the app; below API 29 the
            // uri stays null.
            uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file);
        }
        SocialMediaActivity activity = (SocialMediaActivity) getActivity();
        // The camera is released before the activity moves on to sharing.
        releaseCamera();
        activity.setSavedBitmapInfo(file, picture, selected, uri);
        activity.shareImage();
    }

    private EventLogger getLogger() {
        return AppManager.getInstance().getLogger();
    }
}
