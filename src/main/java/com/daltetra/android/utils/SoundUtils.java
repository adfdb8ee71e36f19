/*
 * Converts audio between Base64 strings and files. It decodes a string into a temporary cache
 * file, encodes a file on disk into a string, creates empty recording files in a cache subfolder,
 * and publishes decoded audio through MediaStore into the shared Recordings or Music folder. The
 * byte buffer, streams and file are static fields shared by all methods, so each call overwrites
 * what the previous one left there.
 */
package com.daltetra.android.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.daltetra.android.ApplicationEx;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class SoundUtils {
    private static final String fileExtension = ".mp4";
    public static final int ADD = 0;
    public static final int UPDATE = 1;
    public static final int DELETE = 2;

    private static byte[] audioBytes;
    private static FileOutputStream fOut;
    private static FileInputStream fis;
    private static File file;

    /**
     * Decode a Base64 string into a temporary audio file
     */
    public static File decodeFromBase64String(String encodedAudio, Context context) {
        // Reset first so that a failed decode returns null.
        file = null;
        try {
            // With a null suffix, createTempFile appends random digits and ".tmp", so the name
            // reads as the UUID, ".mp4", digits, then ".tmp".
            File tempFile = File.createTempFile(generateFileName(), null, context.getCacheDir());
            // Malformed Base64 throws IllegalArgumentException, which is caught below and leads to
            // a null result.
            audioBytes = Base64.decode(encodedAudio, Base64.DEFAULT);

            //Write a byte array to audio file
            fOut = new FileOutputStream(tempFile.getAbsoluteFile());

            fOut.write(audioBytes);
            // file is set only on success; after a caught error the method returns null, not
            // what an earlier call left.
            file = tempFile;

        } catch (FileNotFoundException e) {
            Log.e("sound", "filenotfound", e);
            Log.e("sound","oh no");
        } catch (IllegalArgumentException e) {
            Log.d("sound", "Argument error (decode): " + e.getMessage());
        } catch (IOException e) {
            Log.d("sound", "I/O error: " + e.getMessage());
        } finally {
            try {
                // Runs on success and on every caught error, so the output stream is closed either
                // way.
                if (fOut != null) fOut.close();
            } catch (IOException e) {
                Log.e("sound", "error closing file", e);
            }
        }
        return file;
    }

    /**
     * Encode the file at the given path to a Base64 string
     */
    public static String encodeToBase64String(String path) {
        try {
            // Read audio file to byte array
            file = new File(path);

            // The buffer is sized from file.length() cast to int, and one read call fills it.
            audioBytes = new byte[(int) file.length()];

            fis = new FileInputStream(file);

            fis.read(audioBytes);

            fis.close();

        } catch (FileNotFoundException e) {
            Log.d("sound", "No file: " + e.getMessage());
        } catch (IOException e) {
            Log.d("sound", "I/O error: " + e.getMessage());
        } catch (Exception e) {
            Log.d("sound", e.getMessage());
        }
        // Base64.DEFAULT output wraps lines every 76 characters and ends with a newline.
        return Base64.encodeToString(audioBytes, Base64.DEFAULT);
    }

    // Create a temporary sound file
    public static File createSoundFile() throws IOException {

        // Second-level timestamp in the prefix; createTempFile adds random digits before the
        // suffix, so two calls in the same second still get distinct names.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String audioFileName = "DalteTra_" + timeStamp + "_";
        File storageDir = new File(ApplicationEx.getContext().getCacheDir() + "/DalteTra");
        // The cache subfolder is created on first use.
        if (!storageDir.exists()) storageDir.mkdirs();
        File audio = File.createTempFile(
                audioFileName,     /* prefix */
                "._Rec.mp4",         /* suffix */
                storageDir      /* directory */
        );

        return audio;
    }

    private static String generateFileName() {
        // Random UUID plus ".mp4", used as the temp file prefix in decodeFromBase64String.
        return UUID.randomUUID().toString() + ".mp4";
    }

    //This function is to save current record to public file accessable for user; false when it failed
    public static boolean saveSoundFile(String encodedAudio, Context context, String filename) {
        try {
            // The visible name is the caller's filename plus ".mp4".
            String convertedString = filename + fileExtension;
            String path;
            //Check if the sdk version is Android 12 or newer
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                path = Environment.DIRECTORY_RECORDINGS;
            } else {
                path = Environment.DIRECTORY_MUSIC;
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, convertedString);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp4");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, path + File.separator + "Bird Alarm");

            ContentResolver contentResolver = context.getContentResolver();
            // Inserting the row creates the entry; a null URI is turned into an IOException so the
            // method returns false.
            Uri uri = contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IOException("Failed to create new MediaStore record.");

            OutputStream stream = contentResolver.openOutputStream(uri);

            file = new File(Environment.DIRECTORY_MUSIC + File.separator + "Bird Alarm", convertedString);
            //Byte[] -> write the byte(converted audio string) into the file
            audioBytes = Base64.decode(encodedAudio, Base64.DEFAULT);
            stream.write(audioBytes);
            stream.close();
            // True only after every byte is written and the stream is closed.
            return true;
        } catch (FileNotFoundException e) {
            Log.e("sound", "filenotfound", e);
            Log.e("sound","oh no");
        } catch (IllegalArgumentException e) {
            Log.d("sound", "Argument error (decode): " + e.getMessage());
        } catch (IOException e) {
            Log.d("sound", "I/O error: " + e.getMessage());
        } finally {
            try {
                if (fOut != null) fOut.close();
            } catch (IOException e) {
                Log.e("sound", "error closing file", e);
            }
        }
        return false;
    }

}
