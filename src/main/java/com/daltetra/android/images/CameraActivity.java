/*
 * Runs one photo capture. onCreate either starts the capture or asks for the camera permission,
 * and the permission result then starts the capture or cancels. onActivityResult returns the path
 * or cancels. picturePath is the shared state: takePicture sets it, onSaveInstanceState keeps it
 * across restarts, and onActivityResult and cancel read it, with cancel deleting the file it
 * names.
 */
package com.daltetra.android.images;

import static android.Manifest.permission.CAMERA;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.daltetra.android.utils.ApiModelHelper;

import java.io.File;

/**
 * Takes one picture with the system camera app into a file from ImageUtils.createImageFile,
 * shared through the FileProvider. Returns RESULT_OK with the file's absolute path as the
 * "picture" extra, or RESULT_CANCELED.
 */
public class CameraActivity extends Activity {

    private static final String TAG = "CameraActivity";
    /**
     * The two request codes tell the permission callback apart from the capture callback.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    private static final int REQUEST_IMAGE_CAPTURE = 2;
    private static final String KEY_PICTURE_PATH = "picturePath";

    /**
     * Null until takePicture has created the file, so cancel deletes a file only once one exists.
     */
    private String picturePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a restart the capture is already running; only its file is remembered.
        if (savedInstanceState != null) {
            picturePath = savedInstanceState.getString(KEY_PICTURE_PATH);
            return;
        }
        if (ApiModelHelper.checkPermission(this, CAMERA) == PackageManager.PERMISSION_GRANTED)
            takePicture();
        else
            ApiModelHelper.requestPermissions(this, new String[]{CAMERA}, REQUEST_CAMERA_PERMISSION);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without this, a restart while the camera app is open would lose the path, and the
        // picture could not be returned or deleted.
        outState.putString(KEY_PICTURE_PATH, picturePath);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CAMERA_PERMISSION)
            return;
        // An empty grantResults, as from an interrupted request, is treated as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            takePicture();
        else
            cancel();
    }

    private void takePicture() {
        try {
            File file = ImageUtils.createImageFile();
            // Stored before launching, so that a restart or a later cancel can still find the
            // file.
            picturePath = file.getAbsolutePath();
            // The authority must match a FileProvider declared as the package name plus
            // .fileprovider. Otherwise getUriForFile throws, and the catch cancels.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // Grants the camera app access to write the picture into the shared file.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
        } catch (Exception e) {
            // No camera app, or the file could not be made.
            Log.d(TAG, "takePicture: " + e.toString());
            cancel();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_IMAGE_CAPTURE)
            return;
        // An empty file means nothing was written, even if the camera app reported RESULT_OK.
        if (resultCode == RESULT_OK && picturePath != null && new File(picturePath).length() > 0) {
            // Rotated before returning, so the caller receives an upright picture.
            ImageUtils.rotateImage(picturePath);
            setResult(RESULT_OK, new Intent().putExtra("picture", picturePath));
            finish();
        } else {
            cancel();
        }
    }

    /**
     * Removes the unused file and closes without a picture.
     */
    private void cancel() {
        if (picturePath != null)
            ImageUtils.deleteImage(picturePath);
        setResult(RESULT_CANCELED);
        finish();
    }
}
