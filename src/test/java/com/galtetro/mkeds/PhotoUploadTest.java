/*
 * Tests the page's file input. onShowFileChooser asks for camera and media permissions, then opens
 * a chooser with a gallery GET_CONTENT intent and, when a camera resolves, a capture intent. The
 * picked or captured image goes to uCrop, and the cropped Uri reaches the page's callback. Results
 * are fed back with receiveResult in the order the activity started screens. External storage is
 * redirected to a temporary folder, so files from Utils.createPhotoFile can be inspected.
 */
package com.galtetro.mkeds;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_MEDIA_AUDIO;
import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static android.Manifest.permission.READ_MEDIA_VIDEO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotoUploadTest {

    /**
     * A content Uri with no file behind it, used where only the routing of results matters.
     */
    private static final Uri PICKED = Uri.parse("content://media/external/images/media/7");

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private MainActivity activity;
    private WebView webView;

    @Before
    public void startMainScreen() {
        PermissionPrompt.createProvider();
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        // createPhotoFile uses the public Pictures directory, so both storage roots point at the
        // temporary folder.
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.getRoot().toPath());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.wv_main);
    }

    /** The page's file input opens; returns what the page's callback receives. */
    private List<Uri[]> showFileChooser() {
        List<Uri[]> received = new ArrayList<>();
        // The page's callback is a list append, so each answer, null included, becomes one entry.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, received::add, null);
        return received;
    }

    private Intent openedChooser() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser;
    }

    /** Grants the permissions and returns the chooser that opens. */
    private Intent grantAndOpenChooser() {
        PermissionPrompt.answer(true);
        return openedChooser();
    }

    /** Answers the chooser with the picked image and returns the crop screen that opens. */
    private Intent pick(Intent chooser, Intent data) {
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, data);
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.yalantis.ucrop.UCropActivity", crop.getComponent().getClassName());
        return crop;
    }

    @Test
    public void galleryImageIsCroppedAndHandedToPageAndKept() throws IOException {
        Uri picked = Uri.fromFile(storage.newFile("mine.jpg"));
        List<Uri[]> received = showFileChooser();
        // Camera plus the three media permissions, in this order, are asked for before any chooser
        // opens.
        assertArrayEquals(new String[]{CAMERA, READ_MEDIA_IMAGES, READ_MEDIA_AUDIO, READ_MEDIA_VIDEO},
                PermissionPrompt.answer(true));
        Intent chooser = openedChooser();
        Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        // No camera app is registered here, so the chooser offers only the gallery.
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);

        Intent crop = pick(chooser, new Intent().setData(picked));
        assertEquals(picked, crop.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        Uri output = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        File cropped = new File(output.getPath());
        // The crop output lands in the cache directory as crop_<digits>.jpg, compressed as JPEG at
        // quality 90.
        assertEquals(activity.getCacheDir(), cropped.getParentFile());
        assertTrue(cropped.getName().matches("crop_\\d+\\.jpg"));
        assertEquals("JPEG", crop.getStringExtra(UCrop.Options.EXTRA_COMPRESSION_FORMAT_NAME));
        assertEquals(90, crop.getIntExtra(UCrop.Options.EXTRA_COMPRESSION_QUALITY, 0));

        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        assertEquals(1, received.size());
        assertArrayEquals(new Uri[]{output}, received.get(0));
        // Only the camera's own temporary photo is deleted, never a file the user picked.
        assertTrue("the user's own image stays", new File(picked.getPath()).isFile());
    }

    @Test
    public void cameraPhotoGoesToFileProviderFileAndIsDeletedOnceCroppedAndHandedToPage() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // Registering a resolver for ACTION_IMAGE_CAPTURE makes the chooser add a capture intent
        // as its first initial intent.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        List<Uri[]> received = showFileChooser();
        Intent chooser = grantAndOpenChooser();
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera gets a FileProvider content Uri, while the empty file it points to already
        // exists under Pictures.
        assertEquals("content", photo.getScheme());
        assertEquals("com.galtetro.mkeds.provider", photo.getAuthority());
        File photoFile = new File(storage.getRoot(), "Pictures/" + photo.getLastPathSegment());
        assertTrue(photoFile.isFile());

        // A camera result carries no data, so the activity crops the photo Uri it prepared itself.
        Intent crop = pick(chooser, null);
        assertEquals(photo, crop.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI,
                (Uri) crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI)));
        assertEquals(1, received.size());
        // The captured photo is deleted once the cropped image has been handed to the page.
        assertFalse("the camera's temporary photo is removed", photoFile.exists());
    }

    @Test
    public void pageGetsNullOnCancelOrSecondChooserAndNoChooserWithoutPermission() {
        List<Uri[]> first = showFileChooser();
        PermissionPrompt.answer(false);
        // With permission denied, no chooser opens, and the callback is answered once with null.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("page answered when permission is denied", 1, first.size());
        assertNull(first.get(0));

        List<Uri[]> second = showFileChooser();
        // A new request does not answer the previous callback a second time.
        assertEquals(1, first.size());
        // Cancelling the chooser answers null.
        shadowOf(activity).receiveResult(grantAndOpenChooser(), Activity.RESULT_CANCELED, null);
        assertEquals(1, second.size());
        assertNull(second.get(0));

        List<Uri[]> third = showFileChooser();
        // Cancelling the crop screen also answers null.
        shadowOf(activity).receiveResult(pick(grantAndOpenChooser(), new Intent().setData(PICKED)), Activity.RESULT_CANCELED, null);
        assertEquals(1, third.size());
        assertNull(third.get(0));
    }

    @Test
    public void cropResultWithoutOutputShowsToast() {
        List<Uri[]> received = showFileChooser();
        Intent crop = pick(grantAndOpenChooser(), new Intent().setData(PICKED));
        // An OK result lacking the output Uri only shows a toast and leaves the page's callback
        // unanswered.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent());
        assertEquals("Cannot retrieve cropped image.", ShadowToast.getTextOfLatestToast());
        assertTrue(received.isEmpty());
    }

    @Test
    public void croppedFileIsReadBackAsOneLineOfBase64() throws IOException {
        byte[] bytes = new byte[100];
        for (int i = 0; i < bytes.length; i++) {
            // Values wrap into byte range; for example, i = 37 gives 259, stored as 3.
            bytes[i] = (byte) (i * 7);
        }
        File file = storage.newFile("crop_1.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        // A file: Uri maps straight to its path.
        File read = Utils.uriToFile(activity, Uri.fromFile(file));
        assertEquals(file, read);
        // java.util.Base64's basic encoder adds no line breaks, so it matches the app's NO_WRAP
        // output.
        assertEquals(Base64.getEncoder().encodeToString(bytes), Utils.fileToString(read));
    }
}
