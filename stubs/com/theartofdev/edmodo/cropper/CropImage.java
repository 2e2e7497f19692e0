// Stand-in for the image cropper library, which is not served for this build: the gallery pick
// intent, and a builder that starts CropImageActivity, which crops the picked image centred to
// the requested ratio and size and returns the cropped JPEG's Uri.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    static final String EXTRA_SOURCE = "cropSource";
    static final String EXTRA_ASPECT_X = "cropAspectX";
    static final String EXTRA_ASPECT_Y = "cropAspectY";
    static final String EXTRA_FIX_ASPECT_RATIO = "cropFixAspectRatio";
    static final String EXTRA_WIDTH = "cropWidth";
    static final String EXTRA_HEIGHT = "cropHeight";

    private CropImage() {
    }

    /** Only the gallery pick is offered: the callers pass includeCamera false. */
    public static Intent getPickImageChooserIntent(Context context, CharSequence title, boolean includeCamera) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        return Intent.createChooser(pick, title);
    }

    public static Uri getPickImageResultUri(Context context, Intent data) {
        // A null intent gives null here; the library reads it as a camera capture and returns the
        // capture file's Uri.
        return data == null ? null : data.getData();
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    public static ActivityResult getActivityResult(Intent data) {
        // A null intent still gives a result, with a null Uri; the library returns null instead.
        return new ActivityResult(data == null ? null : data.getData());
    }

    public static final class ActivityBuilder {

        private final Intent options = new Intent();

        private ActivityBuilder(Uri source) {
            options.putExtra(EXTRA_SOURCE, source);
        }

        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            options.putExtra(EXTRA_ASPECT_X, aspectRatioX);
            options.putExtra(EXTRA_ASPECT_Y, aspectRatioY);
            return this;
        }

        public ActivityBuilder setRequestedSize(int width, int height) {
            options.putExtra(EXTRA_WIDTH, width);
            options.putExtra(EXTRA_HEIGHT, height);
            return this;
        }

        public ActivityBuilder setFixAspectRatio(boolean fixAspectRatio) {
            options.putExtra(EXTRA_FIX_ASPECT_RATIO, fixAspectRatio);
            return this;
        }

        public void start(Activity activity) {
            Intent intent = new Intent(options).setClass(activity, CropImageActivity.class);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {

        private final Uri uri;

        ActivityResult(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }
}
