/*
 * Loads a user photo from a URL into a ShapeableImageView, with or without animation. It converts
 * bitmaps to and from a string form that can be saved to and read from preferences, and yields
 * thumbnails from a Uri and JPEG bytes.
 */
package com.dormetor.app.interfaces;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.android.material.imageview.ShapeableImageView;

import java.io.IOException;

public interface IPalProfilePhotoManager {
    void animatedDownloadAndSetUserImageFromUrl(Context context, String url, ShapeableImageView imageView);
    void downloadAndSetUserImageFromUrl(String PmUrl, ShapeableImageView PmImage);
    Bitmap getThumbnail(Uri PmUri) throws IOException;
    String encodeImage(Bitmap PmBitmap);
    Bitmap decodedImage(String PmEncodedImg);
    void setUserImage(Bitmap PmBitmap,ShapeableImageView PmShapeableImageView);
    void saveImageToPreferences(String PmImage);
    String LoadImageFromPreferences();
    byte[] bitmapToJpg(Bitmap PmBitmap);
}
