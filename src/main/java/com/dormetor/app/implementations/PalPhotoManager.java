/*
 * Turns profile photos into forms the app can show and store. It decodes a down-sampled bitmap
 * from a content Uri, converts bitmaps to and from Base64 JPEG text, and keeps that text in
 * Preferences under "userImage". Downloads run on a new thread and pass the bitmap to
 * setUserImage, which shows it as a circle on the UI thread, and then the encoded copy is saved.
 * setUserImage casts the Context to FragmentActivity, so the Context must be an activity.
 */
package com.dormetor.app.implementations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.dormetor.app.R;
import com.dormetor.app.interfaces.IPalProfilePhotoManager;
import com.dormetor.app.utils.Utils;
import com.dormetor.shared.Preferences;
import com.google.android.material.imageview.ShapeableImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * A class to handle all Photo Manipulation in one place
 */
public class PalPhotoManager implements IPalProfilePhotoManager {

    /**
     * Longer-side size in pixels that getThumbnail scales toward; an image whose longer side is at
     * most this gets a ratio of 1.0.
     */
    private static final int THUMBNAIL_SIZE = 500;

    private Context mContext;

    public PalPhotoManager(Context context) {
        mContext = context;
    }

    @Override
    public Bitmap getThumbnail(Uri uri) throws IOException {
        InputStream input = mContext.getContentResolver().openInputStream(uri);

        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        // The first pass reads only the image's width and height without allocating pixels, so the
        // sample size can be chosen before the full decode.
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither = true;//optional
        onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        if (input != null) {
            input.close();
        }
        // The decoder leaves outWidth and outHeight at -1 when the stream is not a readable image,
        // and null is returned in that case.
        if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1))
            return null;

        int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight
                : onlyBoundsOptions.outWidth;

        // The division is done on integers before the result becomes a double: a 1800-pixel side
        // gives 1800/500 = 3, so the ratio is 3.0, and 1200 gives 2.0.
        double ratio = (originalSize > THUMBNAIL_SIZE) ? (originalSize / THUMBNAIL_SIZE) : 1.0;

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = Utils.getPowerOfTwoForSampleRatio(ratio);
        bitmapOptions.inDither = true;//optional
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
        // The first decode used up the stream, so a fresh stream is opened from the same Uri for
        // the real decode.
        input = mContext.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
        if (input != null) {
            input.close();
        }
        return bitmap;
    }

    /**
     * Views may only be changed on the UI thread, so the work is posted through runOnUiThread. A
     * background caller such as downloadAndSetUserImage gets it run later; a UI-thread caller gets
     * it run at once.
     */
    @Override
    public void setUserImage(final Bitmap sourceImage, final ShapeableImageView destinationImageView) {
        ((FragmentActivity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // circular drawable of the bitmap
                RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(mContext.getResources(), sourceImage);
                roundedBitmapDrawable.setCircular(true);

                destinationImageView.setImageDrawable(roundedBitmapDrawable);
            }
        });
    }

    @Override
    public Bitmap decodedImage(String encodedImage) {
        if (encodedImage != null) {
            // Base64.DEFAULT matches encodeImage, and decodeByteArray returns null when the bytes
            // are not a supported image.
            byte[] imageAsBytes = Base64.decode(encodedImage, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
        }else {
            return null;
        }
    }

    @Override
    public String encodeImage(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 keeps full JPEG quality for the stored copy; Base64.DEFAULT adds line
        // breaks, which decodedImage accepts.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        byte[] b = baos.toByteArray();

        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    @Override
    public byte[] bitmapToJpg(Bitmap imageBitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 50 gives a smaller result, returned as raw JPEG bytes rather than Base64 text.
        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);

        return stream.toByteArray();
    }

    @Override
    public void downloadAndSetUserImageFromUrl(String path, final ShapeableImageView setImageInView) {
        // OkHttp's execute blocks, so each call starts its own thread to keep the network request
        // off the UI thread.
        Thread t = new Thread(() -> downloadAndSetUserImage(path, setImageInView));
        t.start();
    }

    @Override
    public void animatedDownloadAndSetUserImageFromUrl(Context context, String path, ShapeableImageView setImageInView) {
        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
        circularProgressDrawable.setColorSchemeColors(ContextCompat.getColor(context, R.color.colorPrimary),
                ContextCompat.getColor(context, R.color.colorPrimaryDark),
                ContextCompat.getColor(context, R.color.colorAccent));
        circularProgressDrawable.setStrokeWidth(5f);
        circularProgressDrawable.setCenterRadius(30f);
        circularProgressDrawable.start();
        // The spinner is set on the caller's thread, which must therefore be the UI thread;
        // downloadAndSetUserImage replaces it only after a successful download.
        setImageInView.setImageDrawable(circularProgressDrawable);

        downloadAndSetUserImageFromUrl(path, setImageInView);
    }

    @Override
    public void saveImageToPreferences(String encodedImage) {
        Preferences.from(mContext).setString("userImage", encodedImage);
    }

    @Override
    public String LoadImageFromPreferences() {
        return Preferences.from(mContext).getString("userImage", "");
    }

    private void downloadAndSetUserImage(String path, final ShapeableImageView setImageInView) {
        OkHttpClient client = new OkHttpClient();

        Request.Builder requestBuilder = new Request.Builder();
        Request request = requestBuilder
                .url(path)
                .build();
        Response response = null;
        try {
            // A failed request leaves response null, so the code below does nothing and the view
            // keeps its current drawable.
            response = client.newCall(request).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }


        if (response != null) {
            if (response.isSuccessful()) {
                try {
                    ResponseBody body = response.body();
                    if (body != null) {
                        Bitmap image = BitmapFactory.decodeStream(body.byteStream());
                        // The view update is posted before encoding, so the image is shown without
                        // waiting for the JPEG compression and the Preferences write.
                        setUserImage(image, setImageInView);
                        saveImageToPreferences(encodeImage(image));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The response is closed whether or not it succeeded, which releases its connection.
            response.close();
        }
    }
}
