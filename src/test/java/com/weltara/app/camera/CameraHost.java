/*
 * Fakes the device side the camera module's tests need, using Robolectric shadows and a content
 * provider backed by an in-memory SQLite table. Tests call it to register two cameras with their
 * recording profile, to replay a preview surface's callbacks, to back the media store with a video
 * table they fill themselves, and to drive the menu into the gallery and tap its rows. The camera
 * and media-store registrations are static, so a test makes them before it launches the screen
 * that reads them. Every table operation goes to one shared database, which the provider's
 * onCreate replaces.
 */
package com.weltara.app.camera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ListView;

import com.weltara.app.WebHost;
import com.weltara.app.camera.gallery.GalleryActivity;
import com.weltara.beta.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

/** The device's part for the camera module's tests: its cameras, the media store, the preview surface. */
final class CameraHost {
    private CameraHost() {
    }

    /** A back (0) and a front (1) camera recording the given video sizes, at 30 fps. */
    static void cameras(String videoSizes) {
        // Ids 0 and 1 double as the facing value, so camera 1 faces front (CAMERA_FACING_FRONT is
        // 1), which the camera-switch test relies on.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
            // The sizes go onto the parameters of an opened camera, which is released again so the
            // screen under test can open that id itself.
            Camera camera = Camera.open(id);
            camera.getParameters().set("video-size-values", videoSizes);
            camera.release();
            // Each id also gets a camcorder profile under QUALITY_HIGH.
            ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_HIGH,
                    ShadowCamcorderProfile.createProfile(0, 1, 2, 2, 4000000, 30, 1920, 1080, 3, 96000, 44100, 1));
        }
    }

    /** Plays the surface's life: destroyed (when it had one), created, then sized. */
    static void surface(Activity activity, boolean recreate) {
        // Only the fake holder of the camera3view surface is driven; the callbacks registered on
        // it are what the screen listens with.
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) activity.findViewById(R.id.camera3view)).getFakeSurfaceHolder();
        // The callbacks are copied first, so a callback that adds or removes one while handling
        // the event does not disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            // With recreate, each callback sees the old surface go before the new one arrives, as
            // after a camera switch.
            if (recreate) {
                callback.surfaceDestroyed(holder);
            }
            callback.surfaceCreated(holder);
        }
        // Sent once, after every callback has seen the surface created.
        holder.emitSurfaceChanged(PixelFormat.OPAQUE, 1080, 1080);
    }

    static void mediaStore() {
        // Resolver calls for MediaStore URIs now reach the Media table below, and setting up the
        // provider runs its onCreate, so the table starts empty.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    }

    /** Indexes a video as the media scanner does; answers its id. */
    static long addVideo(String path, long dateAdded) {
        // Only the path and date_added are set; the _id comes from SQLite and is parsed back from
        // the returned URI, so the third insert into a fresh table answers 3.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, path);
        values.put(MediaStore.Video.Media.DATE_ADDED, dateAdded);
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values));
    }

    /** Starts the camera module and opens its gallery with the menu's button. */
    static GalleryActivity openGallery(WebHost host) {
        // The menu's content view holds one row of buttons: index 0 starts the camera, 1 the
        // gallery and 2 the RTMP menu, as CameraMenuTest checks.
        MainActivity menu = host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        ((ViewGroup) ((ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        // The gallery comes up asynchronously through the host, so this waits up to 3000 ms for it
        // to be on top.
        assertTrue(host.runUntil(() -> host.top() instanceof GalleryActivity, 3000));
        return host.top();
    }

    /**
     * Clicks each given row in turn, passing the position as both position and id; it uses the
     * laid-out child at that index, so it reaches only rows on screen, and repeating a position
     * taps that row again.
     */
    static void pick(Activity gallery, int... positions) {
        ListView list = gallery.findViewById(R.id.gallery_list);
        for (int position : positions) {
            list.performItemClick(list.getChildAt(position), position, position);
        }
    }

    /** The media store's video table, kept in SQLite as the device keeps it. */
    public static class Media extends ContentProvider {
        /**
         * Static, so the database outlives any one provider instance and every instance reads and
         * writes the same table.
         */
        private static SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // Closing the previous database and making a new one gives each setup an empty table
            // instead of the last test's rows.
            if (db != null) {
                db.close();
            }
            // A null path makes the database in memory.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, date_added INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The URI is ignored: every query, insert, delete and update goes to the one video
            // table, with selection and sort passed straight to SQLite.
            return db.query("video", projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // SQLite answers the new row id, or -1 on failure, and it is appended to the caller's
            // URI so addVideo can parse it back.
            return ContentUris.withAppendedId(uri, db.insert("video", null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete("video", selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update("video", values, selection, args);
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is typed video/mp4, the only kind of row the table holds.
            return "video/mp4";
        }
    }
}
