/*
 * Checks the photo screens the page opens as boomerang pages. CameraActivity saves a scaled,
 * watermarked JPEG and returns its file URL. NewCameraActivity returns the JPEG itself as a data
 * URL. ActionPickActivity, used when DevConfig.album is set, copies a gallery image. Each test
 * opens a screen, plays the camera or gallery by answering the intent the screen started, then
 * goes back and reads the script the page last ran. FileProvider's cached roots are cleared so
 * each test maps to its own storage folder.
 */
package com.taldalin.hybrid.android.peripheral;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.taldalin.hybrid.Pages;
import com.taldalin.hybrid.activity.MainActivity;
import com.taldalin.hybrid.application.AFApplication;
import com.taldalin.hybrid.util.DevConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.taldalin.hybrid.android.peripheral.Screens.back;
import static com.taldalin.hybrid.android.peripheral.Screens.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhotoJobsTest.TextCanvas.class)
public class PhotoJobsTest {

    /** Canvas that also notes each text drawn (the legacy graphics draw no glyphs into pixels). */
    @Implements(Canvas.class)
    public static class TextCanvas extends ShadowLegacyCanvas {
        /**
         * Shared by all tests and never cleared by the shadow; each entry reads text@x,y/size with
         * rounded numbers.
         */
        static final List<String> drawn = new ArrayList<>();

        @Implementation
        protected void drawText(String text, float x, float y, Paint paint) {
            drawn.add(text + "@" + Math.round(x) + "," + Math.round(y) + "/" + Math.round(paint.getTextSize()));
            super.drawText(text, x, y, paint);
        }
    }

    private static final String CALLBACK = "javascript:onPhoto('%s')";

    /** FileProvider keeps its roots for the process; each test has a new external storage folder. */
    @Before
    public void freshProviderRoots() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    private static MainActivity openPage(String file, String page) throws Exception {
        // Granting the camera first lets each screen skip its permission request and start the
        // camera at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = Screens.openMain();
        Pages.call(main, "_open_a_page", new JSONObject().put("type", "boomerang").put("page", page)
                .put("param", new JSONObject().put("file", file).put("callback", CALLBACK).put("requestCode", 7)
                        .put("watermark", "Site 3\t2026-12-15")));
        return main;
    }

    /** The camera app: writes a 2048x1200 photo where the screen's request points and answers. */
    private static void takePhoto(Activity screen, int resultCode) throws Exception {
        Intent capture = Screens.request(screen);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        if (resultCode == Activity.RESULT_OK) {
            Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            assertEquals("com.taldalin.hybridwork.provider", out.getAuthority());
            // the provider's <external-path name="safecheck" path="safecheck/"/>
            OutputStream os = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), out.getPath()));
            // At 2048x1200 the photo is twice the 1024x600 target on each side, so the saved size
            // shows the screen scaled it.
            Bitmap.createBitmap(2048, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
            os.close();
        }
        // A cancelled answer writes no file and carries no data intent.
        shadowOf(screen).receiveResult(capture, resultCode, null);
    }

    private static byte[] jpeg() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The small gallery image is compared byte for byte later, showing the pick is copied
        // rather than re-encoded.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        return bytes.toByteArray();
    }

    /** CameraActivity: the photo is scaled to the 1024x600 target, watermarked at the bottom and its URL goes to the page. */
    @Test
    public void cameraPhotoIsWatermarkedAndItsUrlReachesPage() throws Exception {
        // Cleared here because drawn is static and the canvas shadow runs for every test in this
        // class.
        TextCanvas.drawn.clear();
        MainActivity page = openPage("p1.jpg", CameraActivity.class.getName());
        CameraActivity screen = open(page, CameraActivity.class);
        takePhoto(screen, Activity.RESULT_OK);
        back(page, screen);

        String path = AFApplication.APP_DATA + "p1.jpg";
        assertEquals("javascript:onPhoto('file://" + path + "')", Pages.lastScript(page));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        assertEquals(1024 + "x" + 600, bounds.outWidth + "x" + bounds.outHeight);
        byte[] head = Arrays.copyOf(Files.readAllBytes(new File(path).toPath()), 2);
        // FF D8 is the JPEG start-of-image marker; below, with a 600 px height, the lower line
        // sits at 600 - 15 = 585 and the one above at 570, both 20 px from the left.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, head);
        // 20 px text scaled by min(1024/480, 600/800) = 0.75; one 15 px line step per line above the bottom
        assertEquals(Arrays.asList("Site 3@20,570/15", "2026-12-15@20,585/15"), TextCanvas.drawn);
    }

    /** NewCameraActivity: the page gets "phoneImg", which runs the callback kept in baseUrl with the JPEG as a data URL. */
    @Test
    public void newCameraHandsDataUrlThroughBaseUrl() throws Exception {
        MainActivity page = openPage("p2.jpg", NewCameraActivity.class.getName());
        NewCameraActivity screen = open(page, NewCameraActivity.class);
        takePhoto(screen, Activity.RESULT_OK);
        back(page, screen);

        // The callback's %s receives the whole data URL, so the Base64 text sits between this
        // prefix and the closing quote and parenthesis.
        String script = Pages.lastScript(page);
        String prefix = "javascript:onPhoto('data:image/jpg;base64,";
        assertTrue(script, script.startsWith(prefix) && script.endsWith("')"));
        // Base64.DEFAULT output breaks into lines, and a newline would split the javascript: URL,
        // so the check requires it unwrapped.
        assertFalse("one line of script", script.contains("\n"));
        // The two characters dropped at the end are the ' and ) that close the call.
        byte[] image = Base64.decode(script.substring(prefix.length(), script.length() - 2), Base64.DEFAULT);
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(image, 2));
    }

    /** First run: each camera screen starts the camera once the user grants the permission, and closes on a denial. */
    @Test
    public void cameraStartsAfterTheGrantAndClosesOnADenial() throws Exception {
        String[] camera = {Manifest.permission.CAMERA};
        for (Class<? extends Activity> type : Arrays.asList(CameraActivity.class, NewCameraActivity.class)) {
            MainActivity page = openPage("p5.jpg", type.getName());
            // openPage granted the camera, so it is revoked again to make the screen ask.
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(camera);
            ActivityController<? extends Activity> c = Robolectric.buildActivity(type, Screens.request(page)).setup();
            // No started intent yet: the screen is waiting on the permission answer.
            assertEquals(null, Screens.request(c.get()));
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(camera);
            // Both screens answer request code 1; the grant is applied to the shadow first so a
            // recheck also passes.
            c.get().onRequestPermissionsResult(1, camera, new int[]{PackageManager.PERMISSION_GRANTED});
            Pages.idle();
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, Screens.request(c.get()).getAction());
        }
        // No start intent is given; the denial alone is enough to finish the screen.
        Activity denied = Robolectric.buildActivity(CameraActivity.class).setup().get();
        denied.onRequestPermissionsResult(1, camera, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());
    }

    /** With the album setting, the camera page picks from the gallery: the image is copied to the file, same callback. */
    @Test
    public void albumPickIsCopiedAndItsUrlReachesPage() throws Exception {
        // album is a static switch; with it set, the camera page opens ActionPickActivity instead
        // of the camera.
        ReflectionHelpers.setStaticField(DevConfig.class, "album", true);
        MainActivity page = openPage("p3.jpg", CameraActivity.class.getName());
        ActionPickActivity screen = open(page, ActionPickActivity.class);
        Intent pick = Screens.request(screen);
        assertEquals(Intent.ACTION_PICK + " image/*", pick.getAction() + " " + pick.getType());
        Uri picked = Uri.parse("content://media/external/images/media/5");
        byte[] image = jpeg();
        // The shadow resolver serves these bytes for the picked content URI.
        shadowOf(screen.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(image));
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        back(page, screen);

        String path = AFApplication.APP_DATA + "p3.jpg";
        assertEquals("javascript:onPhoto('file://" + path + "')", Pages.lastScript(page));
        // Byte-for-byte equality shows the screen copies the stream unchanged into APP_DATA.
        assertArrayEquals(image, Files.readAllBytes(new File(path).toPath()));
    }

    /** Backing out of the camera, or leaving the gallery with nothing picked, gives no callback. */
    @Test
    public void cancelledPhotoGivesNoCallback() throws Exception {
        MainActivity page = openPage("p4.jpg", CameraActivity.class.getName());
        CameraActivity camera = open(page, CameraActivity.class);
        takePhoto(camera, Activity.RESULT_CANCELED);
        back(page, camera);
        // String.valueOf turns a null last script into the text null, so a page that ran no script
        // also passes.
        assertNotEquals(true, String.valueOf(Pages.lastScript(page)).startsWith("javascript:onPhoto"));

        ReflectionHelpers.setStaticField(DevConfig.class, "album", true);
        page = openPage("p4.jpg", CameraActivity.class.getName());
        ActionPickActivity album = open(page, ActionPickActivity.class);
        // RESULT_OK without a data intent carries no picked URI, so nothing is copied.
        shadowOf(album).receiveResult(Screens.request(album), Activity.RESULT_OK, null);
        back(page, album);
        assertNotEquals(true, String.valueOf(Pages.lastScript(page)).startsWith("javascript:onPhoto"));
        // No callback and no file: nothing was written for p4.jpg on either path.
        assertEquals(false, new File(AFApplication.APP_DATA + "p4.jpg").exists());
    }
}
