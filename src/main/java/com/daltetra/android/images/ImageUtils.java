package com.daltetra.android.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Base64;
import android.util.Log;

import com.daltetra.android.ApplicationEx;
import com.daltetra.android.utils.MyConstant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Picture helpers for reports: upright from EXIF, scaled to a width, Base64 to and from a
 * Bitmap, and the app's picture files.
 */
public class ImageUtils {

    private static final String TAG = "ImageUtils";

    /**
     * Turns the picture upright as its EXIF orientation says and writes it back as JPEG. A
     * picture that is already upright is left as it is.
     */
    public static void rotateImage(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            int degrees;
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
                default:
                    return;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap == null)
                return;
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            FileOutputStream out = new FileOutputStream(path);
            try {
                rotated.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Log.d(TAG, "rotateImage: " + e.toString());
        }
    }

    /**
     * The picture file scaled to the given width, keeping its proportions. Null if the file is
     * not a picture.
     */
    public static Bitmap GetFittedImage(String path, int width) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Decodes no larger than needed: the width halved while it stays at least the target.
        options.inSampleSize = 1;
        while (width > 0 && options.outWidth / (options.inSampleSize * 2) >= width)
            options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        return GetFittedImage(BitmapFactory.decodeFile(path, options), width);
    }

    /**
     * The bitmap scaled to the given width, keeping its proportions. A width of 0 (a view not
     * laid out yet) returns the bitmap unchanged.
     */
    public static Bitmap GetFittedImage(Bitmap bitmap, int width) {
        if (bitmap == null || width <= 0 || bitmap.getWidth() == width)
            return bitmap;
        int height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Decodes a Base64 picture as sent by the server. Null for null or undecodable text.
     */
    public static Bitmap from64EncodedString(String encodedImage) {
        if (encodedImage == null)
            return null;
        try {
            byte[] bytes = Base64.decode(encodedImage, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "from64EncodedString: " + e.toString());
            return null;
        }
    }

    /**
     * The picture file as Base64 JPEG text, its longer side at most MyConstant.MAX_PICTURE_SIZE
     * pixels. Null if the file is not a picture.
     */
    public static String to64EncodedString(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null)
            return null;
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer > MyConstant.MAX_PICTURE_SIZE) {
            float scale = (float) MyConstant.MAX_PICTURE_SIZE / longer;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    public static boolean deleteImage(String path) {
        return new File(path).delete();
    }

    /**
     * A new empty picture file in the app's cache folder DalteTra, the folder the FileProvider
     * shares with the camera app.
     */
    public static File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File storageDir = new File(ApplicationEx.getContext().getCacheDir() + "/DalteTra");
        if (!storageDir.exists()) storageDir.mkdirs();
        return File.createTempFile("DalteTra_" + timeStamp + "_", ".jpg", storageDir);
    }
}
