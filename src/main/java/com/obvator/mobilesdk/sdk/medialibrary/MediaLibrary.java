/*
 * Copies the image file at the given path into the device's shared image store through MediaStore
 * with a title and description; FileNotFoundException propagates to the caller.
 */
package com.obvator.mobilesdk.sdk.medialibrary;

import android.content.Context;
import android.provider.MediaStore;

import java.io.FileNotFoundException;

public class MediaLibrary {

    public static void saveImageToPhotoLib(Context context, String imgFullPath, String imgTitle, String imgDescription)
            throws FileNotFoundException {
        MediaStore.Images.Media.insertImage(context.getContentResolver(), imgFullPath, imgTitle, imgDescription);
    }
}
