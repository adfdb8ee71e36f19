/*
 * Shows one sighting's image full screen and lets the user save it to the device's pictures.
 * onCreate reads the sighting id and species name from the launching intent. TaskGetSightingImage
 * then loads the image from the local sighting table, or from the server if the table has none,
 * and puts it in the zoomable view. The save button captures what the view currently draws and
 * hands that bitmap to SaveFileTask, which writes a PNG through the MediaStore. Both tasks run
 * their network, database or file work off the UI thread and report back through dialogs or
 * toasts.
 */
package com.daltetra.android.images;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.daltetra.android.R;
import com.daltetra.android.database.SightingTableManager;
import com.daltetra.android.http.APIConnector;
import com.daltetra.android.listener.BackListener;
import com.daltetra.android.model.SightingImageModel;
import com.daltetra.android.widget.LogoutHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class ViewImageActivity extends FragmentActivity {

    private static final String TAG = "ViewImageActivity";

    private ProgressBar spinner;

    protected TouchImageView iv_picture;

    /**
     * Read from the intent in onCreate; used by the load task for lookup and for saving the
     * fetched images back.
     */
    private int SightingId;
    /**
     * Used as the prefix of the saved file's display name; it can be null if the intent lacks the
     * extra.
     */
    private String SpeciesName;
    private SaveImageListener saveImageListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_image);

        // A missing extra gives 0, which the check below treats as no sighting.
        SightingId = getIntent().getIntExtra("sightingId", 0);
        SpeciesName = getIntent().getStringExtra("speciesName");

        iv_picture = (TouchImageView) findViewById(R.id.iv_show_picture);
        spinner = (ProgressBar) findViewById(R.id.vi_loading_spinner);
        FrameLayout bck_but = (FrameLayout)findViewById(R.id.bt_button_back);
        bck_but.setOnClickListener(new BackListener(this));

        FrameLayout save_img_but = (FrameLayout)findViewById(R.id.bt_button_save_image);
        saveImageListener = new SaveImageListener(this);
        save_img_but.setOnClickListener(saveImageListener);

        // Only a positive id starts the load; otherwise an error dialog with an empty message is
        // shown and the spinner keeps running.
        if (SightingId > 0)
            new TaskGetSightingImage(this).execute();
        else showToast("");
    }

    /**
     * The drawing cache holds the view as it is shown now, including any zoom and pan, not the
     * full-resolution bitmap that was decoded.
     */
    public void onSaveImageClicked(){
        iv_picture.buildDrawingCache();
        Bitmap bmap = iv_picture.getDrawingCache();
        new SaveFileTask(this).execute(bmap);
    }

    private static String getImagesDirectory() {
        File path = new File(Environment.getExternalStorageDirectory() + File.separator + "DalteTra");
        // mkdirs returns false both on failure and when the directory already exists, so
        // isDirectory separates the two; on failure it only logs and still returns the path.
        if (!path.mkdirs() && !path.isDirectory()) {
            Log.e("mkdir", "Directory not created");
        }
        return path.toString();
    }

    /**
     * For ("owl", "png") this yields "owl_.png" inside the DalteTra directory, which is created
     * if needed.
     */
    public static File generateImagePath(String fileName, String extension) {
        return new File(getImagesDirectory(), fileName + "_." + extension);
    }
    /**
     * Creates the file if needed and writes the bitmap as PNG; Android ignores the quality value
     * for lossless PNG. Returns false when compression fails or an IOException is thrown, and the
     * IOException is only logged.
     */
    public  boolean compressAndSaveImage(File filePath, Bitmap bitmap) {

        boolean success = false;
        FileOutputStream out = null;
        try {
            filePath.createNewFile();
            out = new FileOutputStream(filePath);
            success = bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            if (success) {
                Log.d("image manager", "Compression success");
            }
            out.close();
        } catch (IOException e) {
            Log.d(TAG, "compressAndSaveImage: "+e.toString());
        }
        return success;
    }

    /**
     * Inserts a MediaStore image row whose DATA column points at the given file, with the MIME
     * type built from the extension, e.g. "png" gives "image/png". Returns the new content Uri, or
     * whatever the resolver returns on failure.
     */
    public Uri addImageToGallery(ContentResolver cr, String extension, File file) {
        ContentValues values = new ContentValues();

        values.put(MediaStore.Images.Media.TITLE, "player");
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "player");
        values.put(MediaStore.Images.Media.DESCRIPTION, "");
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/" + extension);
        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis());
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.ImageColumns.DATA, file.toString());

        return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    //SHOW ALERT DIALOG WITH REASON
    private void showToast(final String text) {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder b = new AlertDialog.Builder(getContext());
                b.setTitle(R.string.Error);
                b.setMessage(text);
                b.setNegativeButton(
                        R.string.Ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }
                );
                b.show();
            }
        });
    }

    /**
     * Lets anonymous inner classes such as the Runnable above get the activity, since "this" there
     * is the inner object.
     */
    private Context getContext(){
        return this;
    }

    //GET IMAGES
    private class TaskGetSightingImage extends AsyncTask<Void, Void, String> {
        private Activity activity;
        /**
         * Created in onPreExecute on the UI thread, before doInBackground uses it.
         */
        private SightingTableManager tm;

        public TaskGetSightingImage(Activity a) {
            activity = a;
        }

        @Override
        protected void onPreExecute() {
            tm = new SightingTableManager(getContext(), "sighting");
        }

        @Override
        protected String doInBackground(Void... unused) {
            // A cached result is wrapped in the same {"Type": 1, "Data": ...} envelope the server
            // sends, so onPostExecute parses both sources alike.
            String responseText = tm.getSightingImages(SightingId);
            if (responseText != null)
                responseText = "{\"Type\": 1, \"Data\": " + responseText + " }";
            else
                responseText = APIConnector.GetSightingImages(SightingId);
            return responseText;
        }

        @Override
        protected void onPostExecute(String result) {
            // A null result does nothing, leaving the spinner visible.
            if (result != null) {
                try {
                    JSONObject jo = new JSONObject(new String(result.getBytes(), "UTF-8"));
                    int returnType = jo.optInt("Type");
                    // Type 0 carries an error reason in Data, type 1 carries the image array, and
                    // type 3 forces a logout; any other type is ignored.
                    if (returnType == 0) {
                        String reason = jo.optString("Data");
                        showToast(reason);
                    } else if (returnType == 1) {

                        Gson gson = new Gson();
                        Type returnedType = new TypeToken<SightingImageModel[]>() {
                        }.getType();
                        // Only the first image is shown, decoded from its base64 Data string; the
                        // whole array is written to the local table afterwards, including when it
                        // came from there.
                        SightingImageModel[] images = gson.fromJson(jo.opt("Data").toString(), returnedType);

                        if (images.length > 0) {
                            String data = images[0].getData();
                            Bitmap bitmap = ImageUtils.from64EncodedString(data);
                            spinner.setVisibility(View.GONE);
                            iv_picture.setImageBitmap(bitmap);
                            iv_picture.setZoom(1);
                            //add to local db
                            tm.saveSightingImages(SightingId, images);

                        } else
                            showToast(getString(R.string.ComError));
                    } else if (returnType == 3) {
                        LogoutHelper.ForceLogout(activity);
                    }
                } catch (Exception e) {
                    // Any parse, decode or database error ends up as an error dialog showing the
                    // exception text.
                    showToast(e.toString());
                }
            }
        }
    }

    private class SaveImageListener implements View.OnClickListener {
        Activity activity;

        public SaveImageListener(Activity a) {
            activity = a;
        }

        @Override
        public void onClick(View v) {
            onSaveImageClicked();
        }
    }

    /**
     * Each bitmap passed to execute is written as a separate PNG; the first failure returns false
     * and skips the rest.
     */
    private class SaveFileTask extends AsyncTask<Bitmap,Integer,Boolean> {

        Context context;
        File file = null;

        public SaveFileTask(Context context){
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Bitmap ...bm) {
            for (Bitmap b : bm) {
                try {
                    // The name is the species name, an underscore and the current time; hh is the
                    // 12-hour clock field, and no extension is added.
                    String filename =
                            SpeciesName + "_" +
                                    (new SimpleDateFormat("dd-MM-yyyy-hh-mm-ss")).format(new Date());
                    final ContentResolver resolver = context.getContentResolver();
                    OutputStream fos;

                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                    // RELATIVE_PATH makes the MediaStore place the file under Pictures/Bird Alarm
                    // on shared storage.
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "Bird Alarm");

                    Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    if (imageUri == null) {
                        throw new IOException("Failed to create new MediaStore record.");
                    }
                    fos = resolver.openOutputStream(imageUri);

                    // This File only builds the text shown in the success toast from the relative
                    // folder and display name; the bytes go through the content Uri stream above.
                    file = new File (Environment.DIRECTORY_PICTURES + File.separator + "Bird Alarm", filename);

                    try {
                        b.compress(Bitmap.CompressFormat.PNG, 90, fos);
                    } catch (RuntimeException e) {
                        // e.g. no drawing cache: the stream is closed and no empty record stays
                        fos.close();
                        resolver.delete(imageUri, null, null);
                        throw e;
                    }
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return true;
        }

        @Override
        protected void onPreExecute() {
            Toast.makeText(context, "Saving image...", Toast.LENGTH_SHORT).show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result){
                // file is the path of the last bitmap written, or null if none was passed.
                Toast.makeText(context, "Image saved! " + file, Toast.LENGTH_LONG).show();

            } else {
                Toast.makeText(context, "Error occured. Please try again later.", Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        }
    }
}
