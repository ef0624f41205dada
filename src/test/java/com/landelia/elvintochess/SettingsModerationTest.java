/*
 * Follows a player's avatar through SettingsActivity and then ModerationActivity. SettingsActivity
 * offers a chooser of camera and gallery, imports the picked photo, stores a scaled file and a
 * thumbnail, shows it, and on save sends the thumbnail to the server to wait for moderation.
 * PhotoStorage's save and load rules are checked on their own. ModerationActivity lists waiting
 * photos and confirms, rejects or cancels them, and an identical list packet sequence does not
 * redraw the grid. The `jpeg` helper gives real JPEG bytes of a chosen size, so decoded widths can
 * be asserted.
 */
package com.landelia.elvintochess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;

import app.photo.PhotoStorage;
import server.GameServer;

/** Real image decoding, so that sizes and bad bytes behave as on a device. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class SettingsModerationTest extends StandInTest {
    /**
     * Fills the whole bitmap with one colour and compresses it at quality 90; only width and
     * height vary between calls.
     */
    static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF2E7D32);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Registers a resolving activity for the intent so the package manager finds a handler in
     * package pkg. Without it the screen sees no app for that intent.
     */
    private static void installApp(Intent intent, String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private SettingsActivity openSettings(String[] player) throws Exception {
        // FileProvider keeps the files directory per process; each test has its own.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // Granting storage and camera permissions up front keeps the screen from asking for them.
        signIn(player);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Returns once the avatar is shown or the user has no avatar, so it fits both a fresh
        // player and a reopened one.
        waitFor(() -> ((ImageView) settings.findViewById(R.id.imageViewFoto)).getDrawable() instanceof BitmapDrawable
                || server.user(Long.parseLong(player[0])).avatar.isEmpty());
        return settings;
    }

    /** Taps the photo; returns the chooser of gallery and camera that the screen started. */
    private static ShadowActivity.IntentForResult choose(SettingsActivity settings) {
        // Both handlers must exist before the tap. The chooser then carries the camera as its main
        // intent and the gallery among its initial intents.
        installApp(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), "org.example.gallery");
        installApp(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "org.example.camera");
        settings.findViewById(R.id.imageViewFoto).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        return chooser;
    }

    @Test
    public void galleryPhotoIsImportedScaledShownAndSavedForModeration() throws Exception {
        String[] me = newPlayer("Me");
        SettingsActivity settings = openSettings(me);
        // With no gallery or camera app the tap starts nothing.
        settings.findViewById(R.id.imageViewFoto).performClick();
        assertEquals(null, shadowOf(settings).getNextStartedActivityForResult());
        ShadowActivity.IntentForResult chooser = choose(settings);
        Intent camera = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        Parcelable[] others = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals("org.example.camera", camera.getPackage());
        assertEquals("org.example.gallery", ((Intent) others[0]).getPackage());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The shadow resolver serves these bytes for the picked URI. 4000x3000 is scaled by 0.48
        // to 1920x1440 for the stored 0.jpg and by 0.05 to a 200x150 thumbnail in photoBytes,
        // keeping 4:3.
        shadowOf(settings.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg(4000, 3000)));
        shadowOf(settings).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        Bitmap full = BitmapFactory.decodeFile(new File(settings.getFilesDir(), "0.jpg").getPath());
        assertEquals(1920, full.getWidth());
        assertEquals(1440, full.getHeight());
        Bitmap thumb = BitmapFactory.decodeByteArray(settings.photoBytes, 0, settings.photoBytes.length);
        assertEquals(200, thumb.getWidth());
        assertEquals(150, thumb.getHeight());
        assertTrue(((ImageView) settings.findViewById(R.id.imageViewFoto)).getDrawable() instanceof BitmapDrawable);

        // Saving sends photoBytes base64-encoded as pendingPhoto. The avatar stays empty until a
        // moderator confirms it.
        settings.findViewById(R.id.buttonSaveAndExit).performClick();
        waitFor(settings::isFinishing);
        GameServer.User user = server.user(Long.parseLong(me[0]));
        assertTrue(java.util.Arrays.equals(settings.photoBytes, Base64.getDecoder().decode(user.pendingPhoto)));
        assertTrue(user.avatar.isEmpty());

        SettingsActivity again = openSettings(me);
        // A reopened screen shows textViewMod while the photo is still waiting.
        waitFor(() -> again.findViewById(R.id.textViewMod).getVisibility() == View.VISIBLE);
    }

    @Test
    public void cameraPhotoIsTakenThroughTheFileProvider() throws Exception {
        SettingsActivity settings = openSettings(newPlayer("Me"));
        ShadowActivity.IntentForResult chooser = choose(settings);
        Intent camera = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // The output URI uses the FileProvider authority and points at tmpphoto.jpg in the files
        // directory.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.landelia.elvintochess.provider/files/tmpphoto.jpg", output.toString());
        // The camera writes the file behind that URI and answers without data.
        try (FileOutputStream out = new FileOutputStream(new File(settings.getFilesDir(), "tmpphoto.jpg"))) {
            out.write(jpeg(640, 480));
        }
        // The screen reads the file itself, since the result carries no data; 640 wide comes back
        // as a thumbnail 200 wide.
        shadowOf(settings).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertNotNull(settings.photoBytes);
        assertEquals(200, BitmapFactory.decodeByteArray(settings.photoBytes, 0, settings.photoBytes.length).getWidth());
    }

    @Test
    public void photoStorageKeepsNarrowImagesAndRefusesBadBytes() {
        PhotoStorage storage = new PhotoStorage(RuntimeEnvironment.getApplication());
        // A 120-wide image is stored at 120, narrower than the 200 of a scaled thumbnail, and
        // photoId becomes 5.
        assertTrue(storage.saveImage(5, jpeg(120, 90)));
        assertEquals(5, storage.photoId);
        byte[] thumb = storage.loadThumbnailBytes();
        assertEquals(120, BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getWidth());
        // Bytes that cannot be decoded return false, leave the earlier 5.jpg in place and keep
        // photoId at 5.
        assertFalse(storage.saveImage(5, new byte[] {1, 2, 3}));
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "5.jpg").length() > 0);
        assertFalse(storage.saveImage(6, new byte[] {1, 2, 3}));
        assertEquals(5, storage.photoId);
        // With no file for id 6, loading the thumbnail returns null.
        storage.photoId = 6;
        assertEquals(null, storage.loadThumbnailBytes());
    }

    private ModerationActivity openModeration(String[] moderator) {
        // Made moderator before signing in, so the screen opens with moderator rights.
        server.setModerator(Long.parseLong(moderator[0]));
        signIn(moderator);
        return Robolectric.buildActivity(ModerationActivity.class).setup().get();
    }

    private void waitingPhoto(String[] player, int width) {
        // Sends a square JPEG, base64-encoded, as the player's new photo, which the server keeps
        // as pending.
        as(player, new String[] {"UPDATENICKFOTO", "", Base64.getEncoder().encodeToString(jpeg(width, width))});
    }

    @Test
    public void moderatorConfirmsAndRejectsWaitingPhotos() {
        // Rows come in the order the photos were sent: Anna, Bob, Cleo.
        String[] anna = newPlayer("Anna"), bob = newPlayer("Bob"), cleo = newPlayer("Cleo");
        waitingPhoto(anna, 100);
        waitingPhoto(bob, 120);
        waitingPhoto(cleo, 140);
        ModerationActivity moderation = openModeration(newPlayer("Mod"));
        waitFor(() -> moderation.requests.size() == 3 && moderation.photoList.findViewHolderForAdapterPosition(2) != null);
        View first = moderation.photoList.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Anna", ((android.widget.TextView) first.findViewById(R.id.userName)).getText().toString());
        assertTrue(((ImageView) first.findViewById(R.id.ava)).getDrawable() instanceof BitmapDrawable);
        // A tap between a change of the list and the next layout finds no row and opens nothing.
        moderation.adapter.notifyDataSetChanged();
        first.performClick();
        assertFalse(moderation.dialogViews.dialog.isShowing());
        waitFor(() -> moderation.photoList.findViewHolderForAdapterPosition(0) != null);
        first = moderation.photoList.findViewHolderForAdapterPosition(0).itemView;

        // Confirming gives Anna an avatar and drops her row. Bob then moves to position 0, and
        // rejecting him clears both his avatar and his pending photo.
        first.performClick();
        assertTrue(moderation.dialogViews.dialog.isShowing());
        moderation.dialogViews.confirmButton.performClick();
        assertFalse(moderation.dialogViews.dialog.isShowing());
        waitFor(() -> moderation.requests.size() == 2);
        assertFalse(server.user(Long.parseLong(anna[0])).avatar.isEmpty());

        waitFor(() -> moderation.photoList.findViewHolderForAdapterPosition(1) != null);
        moderation.photoList.findViewHolderForAdapterPosition(0).itemView.performClick();
        moderation.dialogViews.rejectButton.performClick();
        waitFor(() -> moderation.requests.size() == 1);
        assertEquals("Cleo", moderation.requests.get(0).userName);
        assertTrue(server.user(Long.parseLong(bob[0])).avatar.isEmpty());
        assertTrue(server.user(Long.parseLong(bob[0])).pendingPhoto.isEmpty());

        // Cancel only closes the dialog and leaves Cleo's request in the list.
        moderation.photoList.findViewHolderForAdapterPosition(0).itemView.performClick();
        moderation.dialogViews.cancelButton.performClick();
        assertFalse(moderation.dialogViews.dialog.isShowing());
        assertEquals(1, moderation.requests.size());
    }

    @Test
    public void unchangedListIsNotRedrawnAndTabsShowOrHideTheGrid() {
        String[] anna = newPlayer("Anna");
        waitingPhoto(anna, 100);
        ModerationActivity moderation = openModeration(newPlayer("Mod"));
        waitFor(() -> moderation.requests.size() == 1);
        int[] redraws = {0};
        // Counts full redraws by counting onChanged calls on the adapter.
        moderation.adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                redraws[0]++;
            }
        });
        String data = moderation.requests.get(0).avatarData;
        String[][] sameList = {{"AVA_LIST_BEGIN"}, {"AVA", "USERID", anna[0], "DATA", data, "USERNAME", "Anna"}, {"AVA_LIST_END"}};
        // Sending the begin, row and end packets with the same data as the current list changes
        // nothing, so the count stays 0.
        for (String[] p : sameList) moderation.onPacket(0, packet(p));
        assertEquals(0, redraws[0]);
        // Index 4 of the row array is the DATA value. A changed value gives exactly one redraw,
        // and the list still holds one request.
        sameList[1][4] = "changed";
        for (String[] p : sameList) moderation.onPacket(0, packet(p));
        assertEquals(1, redraws[0]);
        assertEquals(1, moderation.requests.size());

        TabLayout tabs = moderation.findViewById(R.id.tlMain);
        // Tab 1 hides the photo grid and tab 0 shows it again.
        tabs.getTabAt(1).select();
        assertEquals(View.GONE, moderation.photoList.getVisibility());
        tabs.getTabAt(0).select();
        assertEquals(View.VISIBLE, moderation.photoList.getVisibility());
    }

    private static app.query.Packet packet(String[] p) {
        // p[0] is the packet name and the rest are key-value pairs; i + 1 < p.length drops an
        // unpaired trailing key.
        app.query.Packet packet = new app.query.Packet(p[0]);
        for (int i = 1; i + 1 < p.length; i += 2) packet.addString(p[i], p[i + 1]);
        return packet;
    }
}
