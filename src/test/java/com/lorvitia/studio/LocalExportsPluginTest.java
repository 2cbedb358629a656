/*
 * Tests the LocalExports plugin, which copies finished exports from the app cache into the
 * Downloads media store or into a picked document, then lists, thumbnails, opens and deletes them.
 * The media store is the test provider that MediaStack installs, and the .mp4 bytes are a WAV
 * tone, so stored content is compared against finalized(). A save may carry a requestId that makes
 * a retry land on the same row. Sources outside the cache, unsafe names and rows outside the app's
 * folder are refused.
 */
package com.lorvitia.studio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class LocalExportsPluginTest {
    /**
     * A UUID-shaped request id. Retries with it answer the same row, and its display name starts
     * with it.
     */
    private static final String REQUEST = "0f8fad5b-d9cb-469f-a165-70867728950e";
    /**
     * Half a second at 8 kHz mono: 4,000 frames, or 8,000 sample bytes after the 44-byte header.
     */
    private final byte[] video = MediaStack.tone(8_000, 1, 0.5, 300, 0.4);
    private StartedApp app;

    @Before
    public void start() {
        // Installed before launch so the plugins find the test media store and decoder from the
        // start.
        MediaStack.install();
        app = StartedApp.launch();
    }

    /** A finished export in the cache, as the page leaves it. */
    private String cached(String name, byte[] bytes) throws Exception {
        File file = new File(app.activity.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return "file://" + file.getPath();
    }

    /** The PCM that the media stack writes when it finalizes the WAV: its samples after the header. */
    private byte[] finalized() {
        // 8,044 bytes minus the 44-byte header leaves 8,000.
        return Arrays.copyOfRange(video, 44, video.length);
    }

    private byte[] stored(String uri) throws Exception {
        try (InputStream in = app.activity.getContentResolver().openInputStream(Uri.parse(uri))) {
            return in.readAllBytes();
        }
    }

    private String save(JSObject options) {
        StartedApp.Answer answer = app.call("LocalExports", "save", options);
        // Returns the row's uri on success and the error message otherwise, so one assertEquals
        // can check either outcome.
        return answer.ok() ? answer.data.getString("uri") : answer.message();
    }

    private Cursor rows(String... columns) {
        // Pending rows are included, so an unpublished save would still show up. Rows come back in
        // _id order.
        return app.activity.getContentResolver().query(MediaStore.setIncludePending(MediaStore.Downloads.EXTERNAL_CONTENT_URI),
                columns, null, null, "_id");
    }

    @Test
    public void savesListsAndOpensExports() throws Exception {
        String first = save(new JSObject().put("path", cached("a.mp4", video)).put("name", "first.mp4").put("mime", "video/mp4"));
        // The first row inserted into the empty store gets id 1 and the second save gets id 2;
        // these are the ids used below.
        assertEquals("content://media/external/downloads/1", first);
        assertArrayEquals(finalized(), stored(first));
        // The source goes after the answer, as the save finishes.
        StartedApp.waitFor(() -> !new File(app.activity.getCacheDir(), "a.mp4").exists());
        String second = save(new JSObject().put("path", cached("b.mp4", video)).put("name", "second.mp4").put("mime", "video/mp4"));

        // With limit 1 the second save comes first, with hasMore true and nextOffset 1. Offset 1
        // then gives the first save, with hasMore false and nextOffset 2.
        JSObject page = app.call("LocalExports", "listVideos", new JSObject().put("limit", 1)).data;
        JSONArray videos = page.getJSONArray("videos");
        assertEquals(1, videos.length());
        assertEquals("second.mp4", videos.getJSONObject(0).getString("name"));
        assertEquals(finalized().length, videos.getJSONObject(0).getLong("size"));
        assertEquals(Boolean.TRUE, page.getBool("hasMore"));
        assertEquals(1, (int) page.getInteger("nextOffset"));
        JSObject next = app.call("LocalExports", "listVideos", new JSObject().put("limit", 1).put("offset", 1)).data;
        assertEquals(first, next.getJSONArray("videos").getJSONObject(0).getString("uri"));
        assertEquals(Boolean.FALSE, next.getBool("hasMore"));
        assertEquals(2, (int) next.getInteger("nextOffset"));

        // Registers a 240×180 frame at time 0 for the second row, so videoThumbnail can return it
        // as a JPEG data URI.
        ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(app.activity, Uri.parse(second)), 0, 240, 180,
                Bitmap.createBitmap(240, 180, Bitmap.Config.ARGB_8888));
        String thumbnail = app.call("LocalExports", "videoThumbnail", new JSObject().put("id", "2")).data.getString("thumbnail");
        assertTrue(thumbnail, thumbnail.startsWith("data:image/jpeg;base64,"));

        // openVideo starts a view intent for the row's uri with a generic video type.
        assertTrue(app.call("LocalExports", "openVideo", new JSObject().put("id", "2")).ok());
        Intent open = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(second, open.getDataString());
        assertEquals("video/*", open.getType());

        // After row 1 is deleted, only one video is listed.
        assertEquals(Boolean.TRUE, app.call("LocalExports", "deleteVideo", new JSObject().put("id", "1")).data.getBool("deleted"));
        assertEquals(1, app.call("LocalExports", "listVideos", new JSObject()).data.getJSONArray("videos").length());
    }

    @Test
    public void aRetriedSaveAnswersTheSameRow() throws Exception {
        // The same options object is reused; each put replaces the path, so only the source
        // changes between saves.
        JSObject options = new JSObject().put("name", "clip.mp4").put("mime", "video/mp4").put("requestId", REQUEST);
        String uri = save(options.put("path", cached("a.mp4", video)));
        // The retry with identical content gets the first uri, and only one published row exists.
        // That row's name is the request id, a dash, then the name.
        assertEquals(uri, save(options.put("path", cached("b.mp4", video))));
        try (Cursor rows = rows("_display_name", "is_pending")) {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            assertEquals(REQUEST + "-clip.mp4", rows.getString(0));
            assertEquals(0, rows.getInt(1));
        }
        assertArrayEquals(finalized(), stored(uri));

        byte[] changed = MediaStack.tone(8_000, 1, 0.5, 600, 0.4);
        // The same request id with different content, a 600 Hz tone, makes the save fail.
        assertEquals("Could not save export", save(options.put("path", cached("c.mp4", changed))));
    }

    @Test
    public void aTitledSaveIsRenamedOnPublish() throws Exception {
        // With titleOnly the row is named by the title alone, and a retry with the same request id
        // still finds that row.
        String uri = save(new JSObject().put("path", cached("a.mp4", video)).put("name", "My Clip.mp4").put("mime", "video/mp4")
                .put("requestId", REQUEST).put("titleOnly", true));
        try (Cursor rows = rows("_display_name")) {
            rows.moveToFirst();
            assertEquals("My Clip.mp4", rows.getString(0));
        }
        assertEquals(uri, save(new JSObject().put("path", cached("b.mp4", video)).put("name", "My Clip.mp4")
                .put("mime", "video/mp4").put("requestId", REQUEST).put("titleOnly", true)));
    }

    @Test
    public void refusesSourcesOutsideTheCacheAndRowsOutsideTheFolder() throws Exception {
        File outside = new File(app.activity.getFilesDir(), "a.mp4");
        Files.write(outside.toPath(), video);
        // A source under files rather than cache is refused, and a name with "../" is refused as
        // an invalid file.
        assertEquals("Export source must be in app cache", save(new JSObject().put("path", "file://" + outside.getPath())
                .put("name", "a.mp4").put("mime", "video/mp4")));
        assertEquals("Invalid export file", save(new JSObject().put("path", cached("a.mp4", video)).put("name", "../a.mp4")));

        // A row inserted into another Download subfolder, bypassing the plugin, must be neither
        // deletable nor listed.
        ContentValues other = new ContentValues();
        other.put("_display_name", "other.mp4");
        other.put("mime_type", "video/mp4");
        other.put("relative_path", "Download/other");
        Uri row = app.activity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, other);
        assertEquals("이 앱의 저장 폴더에서 만든 완성 영상만 삭제할 수 있어요.",
                app.call("LocalExports", "deleteVideo", new JSObject().put("id", row.getLastPathSegment())).message());
        assertEquals(0, app.call("LocalExports", "listVideos", new JSObject()).data.getJSONArray("videos").length());
    }

    @Test
    public void exportsToAFolderThePersonPicks() throws Exception {
        String path = cached("c.mp4", video);
        File picked = new File(app.activity.getFilesDir(), "picked.mp4");
        // send returns before the answer, which waits for the folder picker. The name "my:clip" is
        // offered as "my_clip.mp4".
        assertFalse(app.send("LocalExports", "saveToFolder", new JSObject().put("path", path).put("name", "my:clip")).done);
        StartedApp.waitFor(() -> shadowOf(app.activity).peekNextStartedActivityForResult() != null);
        Intent create = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("my_clip.mp4", create.getStringExtra(Intent.EXTRA_TITLE));

        // Picking a file URI lets the plugin write the finalized samples there and remove the
        // cached source.
        shadowOf(app.activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        StartedApp.waitFor(() -> picked.length() > 0 && !new File(app.activity.getCacheDir(), "c.mp4").exists());
        assertArrayEquals(finalized(), Files.readAllBytes(picked.toPath()));

        String again = cached("d.mp4", video);
        // Without a name the picker still opens. Cancelling answers cancelled true and still
        // deletes the cached source.
        StartedApp.Answer cancelled = app.send("LocalExports", "saveToFolder", new JSObject().put("path", again));
        StartedApp.waitFor(() -> shadowOf(app.activity).peekNextStartedActivityForResult() != null);
        shadowOf(app.activity).receiveResult(shadowOf(app.activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(Boolean.TRUE, cancelled.await().data.getBool("cancelled"));
        assertFalse(new File(app.activity.getCacheDir(), "d.mp4").exists());
    }
}
