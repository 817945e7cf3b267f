/*
 * Tests of the profile photo from request to result. requestPhoto offers Camera and Gallery, and
 * the chosen item asks for a permission. Once that permission is granted, a pick or capture intent
 * starts, and the returned image is uploaded to a local UploadServer stub whose address is written
 * into MainActivity.SERVER_URL. The answer reaches the home and profile pages as updatePhoto with
 * the stored image URL. Stored files land in a temporary folder so their count can be checked.
 * Volley answers on the main looper, so waits idle it in a loop.
 */
package com.zenrarel.ehealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import stubs.UploadServer;

/** The profile photo, from the choice of source to the server's answer in the pages. */
@RunWith(RobolectricTestRunner.class)
public class PhotoUploadTest {
    /**
     * These request codes must match the ones the activity uses when asking for the gallery and
     * camera permissions; choose asserts them.
     */
    private static final int GALLERY = 999;
    private static final int CAMERA = 1;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private UploadServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the stub take any free port, and it stores uploads under the temporary
        // folder's root.
        server = new UploadServer(0, folder.getRoot().toPath());
        // SERVER_URL is static, so it is set before the activity starts and again by every setUp.
        MainActivity.SERVER_URL = server.address();
        activity = Host.start();
        // u7 becomes the prefix of stored file names and of the returned image URL.
        Host.bridge(activity, R.id.profileView).updateMaster("u7");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void galleryThenCameraPhotoIsUploadedAndReplacesTheOldOne() throws Exception {
        Files.write(folder.getRoot().toPath().resolve("u7-old.jpg"), jpeg());
        // An old photo file exists and is named as the old image. After the upload only one file
        // remains, so the old one is replaced.
        Host.bridge(activity, R.id.profileView).setOldImage(server.address() + "/images/u7-old.jpg");
        Intent pick = choose(1, Manifest.permission.READ_EXTERNAL_STORAGE, GALLERY);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        Uri photo = Uri.parse("content://media/external/images/media/1");
        // Registering the stream lets the content resolver open the picked URI.
        shadowOf(activity.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(jpeg()));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        String first = awaitAnswer(null);
        File[] stored = folder.getRoot().listFiles();
        assertEquals(1, stored.length);
        assertTrue(stored[0].getName().startsWith("u7-"));
        assertNotNull(ImageIO.read(stored[0]));
        assertEquals("Photo uploaded", Host.snackbar(activity));

        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Registering a handling activity makes the capture intent resolve, as it would on a
        // device with a camera app.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Intent capture = choose(0, Manifest.permission.CAMERA, CAMERA);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Bitmap captured = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        captured.eraseColor(0xff2196f3);
        // The camera result carries the bitmap as the "data" extra.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", captured));
        // The second answer must not contain the first URL. The single stored file is now the one
        // the second URL names.
        String second = awaitAnswer(first);
        stored = folder.getRoot().listFiles();
        assertEquals(1, stored.length);
        assertTrue(second.endsWith("/" + stored[0].getName()));
        assertNotNull(ImageIO.read(stored[0]));
    }

    @Test
    public void refusedUploadShowsFailure() throws Exception {
        // Stopping the server first makes the upload fail, which must end in the failure snackbar.
        server.stop();
        Intent pick = choose(1, Manifest.permission.READ_EXTERNAL_STORAGE, GALLERY);
        Uri photo = Uri.parse("content://media/external/images/media/2");
        shadowOf(activity.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(jpeg()));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        awaitVolley(() -> activity.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertEquals("Photo upload failed", Host.snackbar(activity));
    }

    @Test
    public void deniedPermissionsAreReported() {
        int[] denied = {PackageManager.PERMISSION_DENIED};
        activity.onRequestPermissionsResult(GALLERY, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, denied);
        assertEquals("You denied gallery permission", Host.snackbar(activity));
        activity.onRequestPermissionsResult(CAMERA, new String[] {Manifest.permission.CAMERA}, denied);
        assertEquals("You denied camera permission", Host.snackbar(activity));
        // Denied results show a message per request code and start no pick or capture.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /** Picks item {@code which} of the "Upload from" dialog, grants the permission it asks for, returns the intent started. */
    private Intent choose(int which, String permission, int requestCode) {
        Host.bridge(activity, R.id.profileView).requestPhoto();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Upload from", shadowOf(dialog).getTitle().toString());
        assertEquals("Camera", shadowOf(dialog).getItems()[0].toString());
        assertEquals("Gallery", shadowOf(dialog).getItems()[1].toString());
        shadowOf(dialog).clickOnItem(which);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        assertEquals(permission, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Permission requests may appear as started ACTION_REQUEST_PERMISSIONS intents; these are
        // skipped to reach the pick or capture intent.
        while (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
            started = shadowOf(activity).getNextStartedActivityForResult().intent;
        }
        return started;
    }

    /** Waits for the server's answer in the pages; checks it is not the earlier answer. */
    private String awaitAnswer(String previous) throws Exception {
        String before = Host.lastScript(activity, R.id.homeView);
        // Waits until the home page's last script changes from what it was before the upload.
        awaitVolley(() -> !before.equals(Host.lastScript(activity, R.id.homeView)));
        String script = Host.lastScript(activity, R.id.homeView);
        assertTrue(script, script.startsWith("updatePhoto('" + server.address() + "/images/u7-"));
        // The profile page must receive the same updatePhoto script as home.
        assertEquals(script, Host.lastScript(activity, R.id.profileView));
        if (previous != null) {
            assertFalse(script.contains(previous));
        }
        return script.substring("updatePhoto('".length(), script.length() - 2);
    }

    /** Volley delivers on the main looper: idles it, for ten seconds at most, until {@code answered}. */
    private static void awaitVolley(BooleanSupplier answered) throws InterruptedException {
        // The deadline is 10000 ms of wall time. Each pass idles 400 ms of looper time and sleeps
        // 20 ms so the network thread can answer.
        for (long end = System.currentTimeMillis() + 10000; !answered.getAsBoolean() && System.currentTimeMillis() < end;
                Thread.sleep(20)) {
            Host.idle();
        }
    }

    private static byte[] jpeg() throws Exception {
        // A minimal 8 by 8 RGB image encoded as JPEG, so ImageIO can read the stored files back.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
