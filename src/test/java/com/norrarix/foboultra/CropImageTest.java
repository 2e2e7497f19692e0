/*
 * Takes the vehicle settings screen through picking a picture, cropping it with the edmodo cropper
 * and saving, then decodes the stored attachment to check its size and pixels. The session and the
 * user and vehicle documents are set up directly, so no server is involved. Robolectric starts no
 * real picker or crop screen, so each result is handed back through ShadowActivity. Native
 * graphics mode gives the bitmaps real pixel data.
 */
package com.norrarix.foboultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.couchbase.lite.Attachment;
import com.norrarix.foboultra.activities.IncarListActivity;
import com.norrarix.foboultra.activities.IncarSettingsActivity;
import com.norrarix.foboultra.ble.DatabaseHelper;
import com.norrarix.foboultra.ble.Session;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageTest {

    private static final String EMAIL = "driver@mail.example.com";
    private static final String BDA = "A1B2C3D4E5F6";

    /**
     * Clears the list screen's static instance and logs out, then idles so the work posted by
     * logout finishes before the next test.
     */
    @After
    public void tearDown() {
        IncarListActivity.instance = null;
        Session.logout();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickedPictureIsCroppedAndSavedAsProfilePicture() throws Exception {
        // Sets the session for EMAIL on device-1 directly, with no login request.
        Session.verifySession(EMAIL, "device-1", "key-1");
        // The user lists BDA in incars and the vehicle is owned by EMAIL, so the settings screen
        // opened with bda BDA finds a vehicle of the signed-in user.
        SignedIn.put(EMAIL, "type", "user", "deviceUuid", "device-1", "incars", new ArrayList<>(Arrays.asList(BDA)));
        SignedIn.put(BDA, "type", "incar", "bda", BDA, "owner", EMAIL, "name", "BlueTruck", "airpair", "1234",
                "numberOfAxles", "2", "vehicleType", "Truck");

        IncarSettingsActivity settings = Robolectric.buildActivity(IncarSettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), IncarSettingsActivity.class).putExtra("bda", BDA))
                .setup().get();
        ShadowActivity screen = shadowOf(settings);

        // takePicture starts the picker for a result under request code 1.
        settings.takePicture(null);
        ShadowActivity.IntentForResult chooser = screen.getNextStartedActivityForResult();
        assertEquals(1, chooser.requestCode);

        // A 400x300 picture, wider than the 1:1 crop: its centre square is red.
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        // Columns 50 to 349 are red: a 300-pixel square centred in the 400-wide picture, with 50
        // blue columns on each side.
        for (int x = 50; x < 350; x++) {
            for (int y = 0; y < 300; y++) {
                picture.setPixel(x, y, Color.RED);
            }
        }
        File file = new File(settings.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returning the picked file's Uri as the picker's result makes the screen start the
        // cropper.
        screen.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        ShadowActivity.IntentForResult crop = screen.getNextStartedActivityForResult();
        // The crop screen is started for a result under request code 203, and its result is passed
        // back with the same intent.
        assertEquals(203, crop.requestCode);
        // create() alone makes the cropper finish with RESULT_OK, so its result intent can be
        // forwarded.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        screen.receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());

        // Saving stores the cropped image as the profilePicture attachment of the vehicle
        // document.
        settings.findViewById(R.id.ivSave).performClick();

        Attachment attachment = DatabaseHelper.getDatabase().getDocument(BDA).getCurrentRevision().getAttachment("profilePicture");
        assertNotNull(attachment);
        assertEquals("image/jpeg", attachment.getContentType());
        Bitmap saved;
        try (InputStream in = attachment.getContent()) {
            saved = BitmapFactory.decodeStream(in);
        }
        // The 300x300 centre is stored as a 200x200 JPEG. Pixel (2,100), next to the left edge, is
        // red, so the blue sides were cut away; the loose bounds allow for JPEG colour shifts.
        assertEquals(200, saved.getWidth());
        assertEquals(200, saved.getHeight());
        // Only the centre of the picture is kept.
        int edge = saved.getPixel(2, 100);
        assertTrue(Color.red(edge) > 200 && Color.blue(edge) < 60);
    }
}
