/*
 * Answers a web page's file input with a system chooser that offers any openable file and, when
 * possible, a camera capture. onShowFileChooser stores the page's callback and, if a camera app
 * exists, a target image file whose path is kept in cameraPhotoPath. It then starts the chooser
 * with request code 1. The host activity is expected to pass its result to handleActivityResult,
 * which picks the returned URI or the camera path, delivers it to the stored callback and clears
 * it.
 */
package com.garlatro.android.webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class FileChooserChromeClient extends WebChromeClient {
    private ValueCallback<Uri> legacyCallback;
    private ValueCallback<Uri[]> fileCallback;
    private String cameraPhotoPath;
    private AppCompatActivity activity;
    private final String tag;

    public FileChooserChromeClient(AppCompatActivity activity) {
        this.activity = activity;
        this.tag = FileChooserChromeClient.class.getSimpleName();
    }

    /**
     * The name is "img_", a yyyyMMdd_HHmmss stamp and a random suffix added by createTempFile,
     * ending in .jpg, in the public Pictures directory; an unavailable directory surfaces as
     * IOException.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timeStamp + "_";

        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES
        );

        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * Convenience method to set intent parameters for picking a file.
     *
     * @return Intent to pick a file.
     */
    private Intent createGetContentIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        return intent;
    }

    public final void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Uri[] results;
            // Only request code 1, the one onShowFileChooser uses, is handled; any other code or a
            // cancelled result yields null.
            if (resultCode == Activity.RESULT_OK && requestCode == 1) {
                if (fileCallback == null) {
                    return;
                }
                // A URI in the result data wins over the camera path. A gallery pick delivers that
                // URI, while a camera capture that returns no data delivers the saved file: path.
                // With neither, results stays null.
                if (data != null && data.getData() != null && cameraPhotoPath != null) {
                    results = new Uri[]{Uri.parse(cameraPhotoPath)};
                } else {
                    results = null;
                }
                // Check if response is a single choice selection
                if (data != null && data.getData() != null) {
                    String s = data.getDataString();
                    if (s != null) {
                        results = new Uri[]{Uri.parse(s)};
                    }
                } else {
                    if (cameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(cameraPhotoPath)};
                    }
                }
            } else {
                results = null;
            }
            if (fileCallback != null) {
                fileCallback.onReceiveValue(results);
                // Clearing the callback keeps a later result from reaching a request that was
                // already answered.
                fileCallback = null;
            }
        } else if (requestCode == 1) {
            if (legacyCallback != null) {
                // Older platforms receive a single URI, or null when cancelled or when no data
                // came back.
                Uri result = (data == null || resultCode != Activity.RESULT_OK) ? null : data.getData();
                legacyCallback.onReceiveValue(result);
                legacyCallback = null;
            }
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
            FileChooserParams fileChooserParams) {
        // Double check that we don't have any existing callbacks
        if (fileCallback != null) {
            // The earlier request is settled with null before it is replaced, so that page is not
            // left waiting.
            fileCallback.onReceiveValue(null);
        }
        fileCallback = filePathCallback;

        // Set up the intent to take a new photo
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Intent cameraIntent = null;

        // Where a capture app resolves, the camera option also needs a created image file, and a
        // failed creation leaves the capture intent out.
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
                takePictureIntent.putExtra("PhotoPath", cameraPhotoPath);
            } catch (IOException ex) {
                Log.e(tag, "Image file creation failed", ex);
            }
            if (photoFile != null) {
                // The path is stored with a file: prefix so handleActivityResult can parse it
                // directly into a Uri.
                cameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                takePictureIntent.putExtra(
                        MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile)
                );
                cameraIntent = takePictureIntent;
            }
        } else {
            cameraIntent = takePictureIntent;
        }

        // Set up the intents for the Intent chooser
        Intent[] extraIntents = cameraIntent != null ? new Intent[]{cameraIntent} : new Intent[0];

        // Create the Intent for the Chooser (Gallery or Camera to see extra option(s))
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, createGetContentIntent());
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        activity.startActivityForResult(chooserIntent, 1);
        // Returning true tells the WebView that this client will answer filePathCallback.
        return true;
    }
}
