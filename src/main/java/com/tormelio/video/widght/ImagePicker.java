package com.tormelio.video.widght;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;

import com.tormelio.video.R;

import java.io.File;

/**
 * Choice between taking a picture into a file and picking one from the gallery.
 */
public class ImagePicker {

    /**
     * The camera writes into file and returns to cameraRequest; the gallery returns its Uri to
     * galleryRequest. Results go to the fragment when one is given, else to the activity.
     */
    public static void show(final Activity activity, final Fragment fragment, final File file, final int cameraRequest, final int galleryRequest) {
        new AlertDialog.Builder(activity)
                .setItems(R.array.pick_image, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;
                        int requestCode;
                        if (which == 0) {
                            // 拍照
                            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // The camera app gets a content Uri from the manifest's FileProvider,
                            // allowed to write it.
                            Uri output = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            requestCode = cameraRequest;
                        } else {
                            // 相册
                            intent = new Intent(Intent.ACTION_PICK);
                            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                            requestCode = galleryRequest;
                        }
                        if (fragment != null) {
                            fragment.startActivityForResult(intent, requestCode);
                        } else {
                            activity.startActivityForResult(intent, requestCode);
                        }
                    }
                })
                .show();
    }
}
