// Stand-in for the crop screen of the image cropper library, which is not served for this build:
// it decodes the picked image, crops it centred to the requested aspect ratio (when fixed),
// scales it to the requested size, writes it as JPEG to a cache file and returns that file's
// Uri. It shows no crop window.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent options = getIntent();
        Uri source = options.getParcelableExtra(CropImage.EXTRA_SOURCE);
        try {
            Bitmap picture;
            try (InputStream in = getContentResolver().openInputStream(source)) {
                picture = BitmapFactory.decodeStream(in);
            }
            if (picture == null) {
                throw new IOException("Not an image: " + source);
            }

            int width = picture.getWidth(), height = picture.getHeight();
            if (options.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT_RATIO, false)) {
                int ratioX = options.getIntExtra(CropImage.EXTRA_ASPECT_X, 1);
                int ratioY = options.getIntExtra(CropImage.EXTRA_ASPECT_Y, 1);
                if ((long) width * ratioY > (long) height * ratioX) {
                    width = (int) ((long) height * ratioX / ratioY);
                } else {
                    height = (int) ((long) width * ratioY / ratioX);
                }
            }
            Bitmap cropped = Bitmap.createBitmap(picture, (picture.getWidth() - width) / 2,
                    (picture.getHeight() - height) / 2, width, height);

            int requestedWidth = options.getIntExtra(CropImage.EXTRA_WIDTH, 0);
            int requestedHeight = options.getIntExtra(CropImage.EXTRA_HEIGHT, 0);
            if (requestedWidth > 0 && requestedHeight > 0) {
                // Stretches to exactly this size; the library's default resize keeps the ratio and
                // fits inside it.
                cropped = Bitmap.createScaledBitmap(cropped, requestedWidth, requestedHeight, true);
            }

            File file = File.createTempFile("cropped", ".jpg", getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        } catch (IOException e) {
            e.printStackTrace();
            // A failure cancels, where the library returns its error result code with the
            // exception.
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
