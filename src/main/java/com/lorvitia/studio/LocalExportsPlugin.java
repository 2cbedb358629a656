/*
 * Bridges a web layer to the device's shared Downloads collection for exported videos, backed by
 * MediaStore and app-private cache files. Exports start as files in the app cache; save and
 * onFolderPicked copy them out, either into a pending MediaStore row or into a user-chosen
 * document, and MP4 inputs are first re-muxed by finalizeMp4 into a temporary cache file. The
 * listing, thumbnail, delete and open calls look rows up by numeric id and accept only rows owned
 * by this package, with listing, thumbnail and delete also requiring the app's Downloads subfolder
 * and a video MIME type. Thumbnails share a two-level cache, an in-memory LRU in front of JPEG
 * files under the cache directory, keyed by a revision string. Every path that consumes a cache
 * source deletes it and any temporary file afterwards, on success and failure alike.
 */
package com.lorvitia.studio;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.LruCache;
import android.util.Size;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

@CapacitorPlugin(name = "LocalExports")
public class LocalExportsPlugin extends Plugin {
  /**
   * Holds up to 64 finished data URIs keyed by revision, so a repeated request skips both disk and
   * decoding.
   */
  private final LruCache<String, String> thumbnails = new LruCache<>(64);

  /**
   * Copies only the audio and video tracks of source into a new MP4 at target, rebasing timestamps
   * so the first sample starts at zero; throws if no track qualifies or no sample is written.
   */
  static void finalizeMp4(File source, File target) throws Exception {
    MediaExtractor extractor = new MediaExtractor();
    MediaMuxer muxer = null;
    boolean started = false;
    try {
      extractor.setDataSource(source.getAbsolutePath());
      muxer = new MediaMuxer(target.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
      int original = extractor.getTrackCount();
      // Maps each extractor track index to its muxer track index, with -1 for skipped tracks;
      // those tracks are never selected, so their samples are never read.
      int[] mapping = new int[original];
      int selected = 0;
      for (int index = 0; index < original; index++) {
        MediaFormat format = extractor.getTrackFormat(index);
        String mime = format.getString(MediaFormat.KEY_MIME);
        if (mime == null || (!mime.startsWith("video/") && !mime.startsWith("audio/"))) {
          mapping[index] = -1;
          continue;
        }
        // Drop the duration so the muxer derives it from the written samples.
        format.removeKey(MediaFormat.KEY_DURATION);
        mapping[index] = muxer.addTrack(format);
        extractor.selectTrack(index);
        selected++;
      }
      if (selected == 0) throw new IllegalStateException("No exported media tracks");
      muxer.start();
      // Marks that stop is still owed, so the finally block stops the muxer when the copy fails
      // midway.
      started = true;
      // Starts at 1 MiB and grows to fit a larger sample; the size check below caps it at 8 MiB.
      ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);
      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      // Sample time of the first selected sample, subtracted from every timestamp; a sample
      // earlier than it is clamped to 0 below.
      long origin = extractor.getSampleTime();
      // Bounds the copy to 60 seconds and 250,000 samples, so a malformed source cannot loop
      // forever.
      long deadline = System.nanoTime() + 60_000_000_000L;
      int samples = 0;
      while (extractor.getSampleTrackIndex() >= 0) {
        if (System.nanoTime() > deadline || ++samples > 250_000) {
          throw new IllegalStateException("Export finalization timed out");
        }
        long size = extractor.getSampleSize();
        if (size > 8 * 1024 * 1024) {
          throw new IllegalStateException("Export sample is too large");
        }
        if (size > buffer.capacity()) buffer = ByteBuffer.allocate((int) size);
        buffer.clear();
        int read = extractor.readSampleData(buffer, 0);
        if (read < 0) break;
        int sourceTrack = extractor.getSampleTrackIndex();
        info.set(
          0,
          read,
          Math.max(0, extractor.getSampleTime() - origin),
          extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC
        );
        // Resets position and limit so the muxer reads exactly the read bytes from the start of
        // the buffer.
        buffer.position(0);
        buffer.limit(read);
        muxer.writeSampleData(mapping[sourceTrack], buffer, info);
        extractor.advance();
      }
      if (samples == 0) throw new IllegalStateException("Empty exported video");
      muxer.stop();
      // Cleared after a normal stop so the finally block does not stop the muxer a second time.
      started = false;
    } finally {
      extractor.release();
      if (muxer != null) {
        if (started) {
          // A failure here is swallowed so release still runs and the original exception
          // propagates.
          try { muxer.stop(); } catch (Exception ignored) { }
        }
        muxer.release();
      }
    }
  }

  /**
   * Returns a JPEG data URI for the video, looking in memory, then the disk file named after
   * revision, and only then decoding a new 240x180 frame.
   */
  private String thumbnail(ContentResolver resolver, Uri uri, String revision) throws Exception {
    String cached = thumbnails.get(revision);
    if (cached != null) return cached;

    File folder = new File(getContext().getCacheDir(), "video-thumbnails-v1");
    File file = new File(folder, revision + ".jpg");
    byte[] bytes;
    if (file.isFile()) bytes = Files.readAllBytes(file.toPath());
    else {
      Bitmap bitmap;
      try {
        // Asks the platform for a thumbnail first; if that throws, a frame near time 0 is grabbed
        // from the nearest sync point instead.
        bitmap = resolver.loadThumbnail(uri, new Size(240, 180), null);
      } catch (Exception ignored) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
          retriever.setDataSource(getContext(), uri);
          bitmap = retriever.getScaledFrameAtTime(
            0,
            MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
            240,
            180
          );
        } finally {
          retriever.release();
        }
      }
      if (bitmap == null) throw new IllegalStateException("No thumbnail");
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      // Quality 65 keeps the encoded string small, since the whole image travels inside the
      // returned data URI.
      bitmap.compress(Bitmap.CompressFormat.JPEG, 65, output);
      bitmap.recycle();
      bytes = output.toByteArray();
      if (folder.isDirectory() || folder.mkdirs()) {
        File[] existing = folder.listFiles();
        // Prunes before writing so the folder stays at 128 files: with 130 files, indices 0 to 2
        // (the three oldest) are deleted, leaving 127, and the new file makes 128.
        if (existing != null && existing.length >= 128) {
          Arrays.sort(existing, Comparator.comparingLong(File::lastModified));
          for (int index = 0; index <= existing.length - 128; index++) existing[index].delete();
        }
        // A failed disk write is ignored; the thumbnail is still returned and kept in memory.
        try { Files.write(file.toPath(), bytes); } catch (Exception ignored) { }
      }
    }
    String value = "data:image/jpeg;base64," + Base64
      .encodeToString(bytes, Base64.NO_WRAP);
    thumbnails.put(revision, value);
    return value;
  }

  @PluginMethod
  public void videoThumbnail(PluginCall call) {
    getBridge().execute(() -> {
      try {
        String id = call.getString("id", "");
        // Allows 1 to 18 digits with no leading zero, so parseLong can never overflow.
        if (!id.matches("[1-9][0-9]{0,17}")) throw new IllegalArgumentException("Invalid video");
        Uri uri = ContentUris.withAppendedId(
          MediaStore.Downloads.EXTERNAL_CONTENT_URI,
          Long.parseLong(id)
        );
        ContentResolver resolver = getContext().getContentResolver();
        String revision;
        // The filter matches only this package's videos in the app's Downloads subfolder; any
        // other id reads as unavailable.
        try (Cursor cursor = resolver.query(
          uri,
          new String[]{MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED},
          MediaStore.MediaColumns.OWNER_PACKAGE_NAME + "=? AND " +
            MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " +
            MediaStore.MediaColumns.MIME_TYPE + " LIKE ?",
          new String[]{
            getContext().getPackageName(),
            Environment.DIRECTORY_DOWNLOADS + "/lorvitia/",
            "video/%",
          },
          null
        )) {
          if (cursor == null || !cursor.moveToFirst()) {
            throw new IllegalStateException("Unavailable video");
          }
          // Folds size and modification time into the key, so a rewritten file gets a new key and
          // skips stale cached thumbnails.
          revision = id + "-" + cursor.getLong(0) + "-" + cursor.getLong(1);
        }
        // Opening the file proves the row is readable and non-empty before any decoding is
        // attempted.
        try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, "r")) {
          if (descriptor == null || descriptor.getStatSize() == 0) {
            throw new IllegalStateException("Unavailable video");
          }
        }
        JSObject result = new JSObject();
        result.put("thumbnail", thumbnail(resolver, uri, revision));
        call.resolve(result);
      } catch (Exception error) {
        call.reject("썸네일을 불러오지 못했어요.", error);
      }
    });
  }

  @PluginMethod
  public void listVideos(PluginCall call) {
    getBridge().execute(() -> {
      try {
        ContentResolver resolver = getContext().getContentResolver();
        JSArray videos = new JSArray();
        boolean hasMore = false;
        // Offset is clamped to at least 0 and limit to 1 through 50, so a page never exceeds 50
        // entries.
        int offset = Math.max(0, call.getInt("offset", 0));
        int limit = Math.max(1, Math.min(50, call.getInt("limit", 20)));
        String[] columns = new String[]{
          MediaStore.MediaColumns._ID,
          MediaStore.MediaColumns.DISPLAY_NAME,
          MediaStore.MediaColumns.SIZE,
          MediaStore.MediaColumns.DATE_ADDED,
          MediaStore.Video.Media.DURATION,
        };
        try (
          Cursor cursor = resolver.query(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI,
            columns,
            MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " +
              MediaStore.MediaColumns.MIME_TYPE + " LIKE ? AND " +
              MediaStore.MediaColumns.IS_PENDING + "=0 AND " +
              MediaStore.MediaColumns.OWNER_PACKAGE_NAME + "=?",
            new String[]{
              Environment.DIRECTORY_DOWNLOADS + "/lorvitia/",
              "video/%",
              getContext().getPackageName(),
            },
            MediaStore.MediaColumns.DATE_ADDED + " DESC, " +
              MediaStore.MediaColumns._ID + " DESC"
          )
        ) {
          // Skip the rows before the requested offset.
          if (cursor != null && offset > 0) cursor.moveToPosition(offset - 1);
          // Each row is checked before it counts; rows that cannot be opened or are empty are
          // skipped and never use up the limit.
          while (cursor != null && cursor.moveToNext()) {
            // Advances the resume point past every scanned row, skipped ones included.
            offset = cursor.getPosition() + 1;
            long id = cursor.getLong(0);
            Uri uri = ContentUris.withAppendedId(
              MediaStore.Downloads.EXTERNAL_CONTENT_URI,
              id
            );
            try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, "r")) {
              // Skip entries that cannot be opened or have no data.
              if (descriptor == null || descriptor.getStatSize() == 0) continue;
            } catch (Exception ignored) {
              continue;
            }
            // Runs only after the open check, so hasMore is set only when at least one more
            // readable video exists; nextOffset then points at that row. With offset 0 and limit
            // 2, rows 0 and 1 are returned and a readable row 2 yields nextOffset 2.
            if (videos.length() >= limit) {
              offset = cursor.getPosition();
              hasMore = true;
              break;
            }
            JSObject video = new JSObject();
            video.put("id", String.valueOf(id));
            video.put("uri", uri.toString());
            // Strips one leading UUID-shaped prefix and its dash, leaving the rest of the file
            // name.
            video.put("name",
              cursor.getString(1).replaceFirst(
                "^[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}-",
                ""
              ));
            video.put("size", cursor.getLong(2));
            // DATE_ADDED is in seconds; multiplying gives milliseconds.
            video.put("createdAt", cursor.getLong(3) * 1000L);
            long duration = cursor.isNull(4) ? 0 : cursor.getLong(4);
            if (duration > 0) {
              // Converts milliseconds to seconds with one decimal: 12345 becomes 123.45, rounds to
              // 123, then gives 12.3.
              video.put("duration", Math.round(duration / 100.0) / 10.0);
            }
            videos.put(video);
          }
        }
        JSObject result = new JSObject();
        result.put("videos", videos);
        result.put("hasMore", hasMore);
        result.put("nextOffset", offset);
        call.resolve(result);
      } catch (Exception error) {
        call.reject("저장한 영상을 불러올 수 없어요.", error);
      }
    });
  }

  @PluginMethod
  public void deleteVideo(PluginCall call) {
    getBridge().execute(() -> {
      try {
        String id = call.getString("id", "");
        // Same 1 to 18 digit rule as videoThumbnail, so parseLong cannot overflow.
        if (!id.matches("[1-9][0-9]{0,17}")) {
          call.reject("삭제할 영상 ID를 확인해주세요.");
          return;
        }
        Uri uri = ContentUris.withAppendedId(
          MediaStore.Downloads.EXTERNAL_CONTENT_URI,
          Long.parseLong(id)
        );
        ContentResolver resolver = getContext().getContentResolver();
        String[] args = new String[]{
          getContext().getPackageName(),
          Environment.DIRECTORY_DOWNLOADS + "/lorvitia/",
          "video/%",
        };
        // The ownership query rejects with a specific message; the delete below repeats the filter
        // so the row removed must still match it.
        try (Cursor cursor = resolver.query(
          uri,
          new String[]{MediaStore.MediaColumns._ID},
          MediaStore.MediaColumns.OWNER_PACKAGE_NAME + "=? AND " +
            MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " +
            MediaStore.MediaColumns.MIME_TYPE + " LIKE ?",
          args,
          null
        )) {
          if (cursor == null || !cursor.moveToFirst()) {
            call.reject("이 앱의 저장 폴더에서 만든 완성 영상만 삭제할 수 있어요.");
            return;
          }
        }
        // Any count other than exactly one, including zero after a concurrent delete, is reported
        // as already gone.
        if (resolver.delete(
          uri,
          MediaStore.MediaColumns.OWNER_PACKAGE_NAME + "=? AND " +
            MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " +
            MediaStore.MediaColumns.MIME_TYPE + " LIKE ?",
          args
        ) != 1) {
          call.reject("영상이 이미 삭제됐거나 삭제할 수 없어요. 목록을 새로고침해주세요.");
          return;
        }
        JSObject result = new JSObject();
        result.put("deleted", true);
        call.resolve(result);
      } catch (Exception error) {
        call.reject("영상을 삭제하지 못했어요. 잠시 후 다시 시도해주세요.", error);
      }
    });
  }

  @PluginMethod
  public void openVideo(PluginCall call) {
    // Runs on the calling thread rather than the bridge executor, because it starts an activity.
    try {
      long id = Long.parseLong(call.getString("id", ""));
      Uri uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id);
      try (Cursor cursor = getContext().getContentResolver().query(
        uri,
        new String[]{
          MediaStore.MediaColumns.OWNER_PACKAGE_NAME,
          MediaStore.MediaColumns.MIME_TYPE,
        },
        null,
        null,
        null
      )) {
        // Only rows owned by this package with a video MIME type may be opened.
        if (
          cursor == null ||
          !cursor.moveToFirst() ||
          !getContext().getPackageName().equals(cursor.getString(0)) ||
          !cursor.getString(1).startsWith("video/")
        ) {
          call.reject("이 앱에서 저장한 영상만 열 수 있어요.");
          return;
        }
      }
      Intent intent = new Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, "video/*")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      getActivity().startActivity(intent);
      call.resolve();
    } catch (Exception error) {
      call.reject("동영상 앱에서 열 수 없어요.", error);
    }
  }

  @PluginMethod
  public void save(PluginCall call) {
    getBridge().execute(() -> {
      ContentResolver resolver = getContext().getContentResolver();
      Uri saved = null;
      File source = null;
      File finalized = null;
      try {
        String path = call.getString("path");
        String name = call.getString("name");
        String mime = call.getString("mime", "application/octet-stream");
        // A name containing either slash is refused, so the export cannot land outside the target
        // folder.
        if (path == null || name == null || name.isEmpty() || name.contains("/") || name.contains("\\")) {
          call.reject("Invalid export file");
          return;
        }
        Uri sourceUri = Uri.parse(path);
        if (!"file".equals(sourceUri.getScheme())) {
          call.reject("Invalid export source");
          return;
        }
        // Canonicalizing resolves dot segments and symbolic links before the prefix check; the
        // trailing separator on cacheRoot stops a sibling folder whose name merely starts the same
        // from passing.
        source = new File(sourceUri.getPath()).getCanonicalFile();
        String cacheRoot = getContext().getCacheDir().getCanonicalPath() + File.separator;
        if (!source.getPath().startsWith(cacheRoot) || !source.isFile()) {
          call.reject("Export source must be in app cache");
          return;
        }
        File upload = source;
        if ("video/mp4".equals(mime)) {
          finalized = File.createTempFile("finalized-export-", ".mp4", getContext().getCacheDir());
          // Unlike the folder export, a finalization failure here aborts the whole save.
          finalizeMp4(source, finalized);
          upload = finalized;
        }
        String requestId = call.getString("requestId");
        if (requestId != null) {
          Uri stable = new ExportReceipts(getContext()).save(
            source,
            upload,
            name,
            mime,
            requestId,
            call.getBoolean("titleOnly", false)
          );
          JSObject result = new JSObject();
          result.put("uri", stable.toString());
          call.resolve(result);
          return;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(
          MediaStore.MediaColumns.RELATIVE_PATH,
          Environment.DIRECTORY_DOWNLOADS + "/lorvitia"
        );
        // Keeps the new row pending while bytes are copied; it is switched to 0 only after the
        // copy completes.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        saved = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        if (saved == null) throw new IllegalStateException("Cannot create export");
        try (OutputStream output = resolver.openOutputStream(saved)) {
          if (output == null) throw new IllegalStateException("Cannot write export");
          Files.copy(upload.toPath(), output);
        }
        values.clear();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(saved, values, null, null);
        JSObject result = new JSObject();
        result.put("uri", saved.toString());
        call.resolve(result);
      } catch (Exception error) {
        // Removes the pending row after a failure so a half-written entry does not stay behind.
        if (saved != null) resolver.delete(saved, null, null);
        call.reject("Could not save export", error);
      } finally {
        if (finalized != null) finalized.delete();
        // The cache source is deleted after every attempt, successful or not, once past
        // validation.
        if (source != null) cleanupCachePath(Uri.fromFile(source).toString());
      }
    });
  }


  @PluginMethod
  public void saveToFolder(PluginCall call) {
    try {
      String name = call.getString("name", "lorvitia-video.mp4").trim();
      if (name.isEmpty()) name = "lorvitia-video.mp4";
      // Replaces reserved characters and control codes with underscores, so "clip:1" becomes
      // "clip_1".
      name = name.replaceAll("[<>:\"/\\\\|?*\\x00-\\x1f]", "_");
      String mime = call.getString("mime", "video/mp4");
      if (!mime.startsWith("video/")) mime = "video/mp4";
      // Adds an extension when none of the three accepted ones is present: "clip_1" with mime
      // video/webm becomes "clip_1.webm".
      if (!(name.toLowerCase().endsWith(".mp4") || name.toLowerCase().endsWith(".webm") || name.toLowerCase().endsWith(".mov"))) {
        name += mime.contains("webm") ? ".webm" : ".mp4";
      }
      String id = call.getString("id", "");
      String path = call.getString("path", "");
      if (id.isEmpty() && path.isEmpty()) {
        call.reject("저장할 영상 파일을 확인해주세요.");
        return;
      }
      Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType(mime);
      intent.putExtra(Intent.EXTRA_TITLE, name);
      // The picker result comes back in onFolderPicked, which reads name, id, path and mime again
      // from this same call.
      startActivityForResult(call, intent, "onFolderPicked");
    } catch (Exception error) {
      call.reject("폴더 선택 화면을 열지 못했어요.", error);
    }
  }

  @ActivityCallback
  private void onFolderPicked(PluginCall call, ActivityResult result) {
    // Any result other than OK, or one without a destination URI, counts as cancellation and
    // resolves with cancelled set instead of rejecting.
    if (call == null) return;
    String path = call.getString("path", "");
    String id = call.getString("id", "");
    String mime = call.getString("mime", "video/mp4");
    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null || result.getData().getData() == null) {
      cleanupCachePath(path);
      JSObject cancelled = new JSObject();
      cancelled.put("cancelled", true);
      call.resolve(cancelled);
      return;
    }
    Uri destination = result.getData().getData();
    getBridge().execute(() -> {
      ContentResolver resolver = getContext().getContentResolver();
      File source = null;
      File finalized = null;
      try {
        InputStream input;
        // An id takes precedence; path is used only when id is empty.
        if (!id.isEmpty()) {
          if (!id.matches("[1-9][0-9]{0,17}")) throw new IllegalArgumentException("Invalid video id");
          Uri sourceUri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, Long.parseLong(id));
          try (Cursor cursor = resolver.query(sourceUri, new String[]{MediaStore.MediaColumns.OWNER_PACKAGE_NAME, MediaStore.MediaColumns.MIME_TYPE}, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst() || !getContext().getPackageName().equals(cursor.getString(0)) || !cursor.getString(1).startsWith("video/")) {
              throw new IllegalStateException("이 앱에서 저장한 영상만 내보낼 수 있어요.");
            }
          }
          input = resolver.openInputStream(sourceUri);
        } else {
          Uri sourceUri = Uri.parse(path);
          if (!"file".equals(sourceUri.getScheme()) || sourceUri.getPath() == null) throw new IllegalArgumentException("Invalid cache source");
          source = new File(sourceUri.getPath()).getCanonicalFile();
          String cacheRoot = getContext().getCacheDir().getCanonicalPath() + File.separator;
          if (!source.getPath().startsWith(cacheRoot) || !source.isFile()) throw new IllegalArgumentException("Export source must be in app cache");
          File upload = source;
          // Finalization is attempted when either the MIME type or the file name says MP4; on
          // failure or an empty result the raw source is copied unchanged.
          if ("video/mp4".equals(mime) || source.getName().toLowerCase().endsWith(".mp4")) {
            finalized = File.createTempFile("folder-export-", ".mp4", getContext().getCacheDir());
            try {
              finalizeMp4(source, finalized);
              if (finalized.isFile() && finalized.length() > 0) upload = finalized;
            } catch (Exception ignored) {}
          }
          input = Files.newInputStream(upload.toPath());
        }
        try (OutputStream output = resolver.openOutputStream(destination)) {
          if (input == null || output == null) throw new IllegalStateException("선택한 폴더에 파일을 쓰지 못했어요.");
          // Copies in 64 KiB chunks; input is closed in the finally whether or not writing
          // succeeds.
          byte[] buffer = new byte[65536];
          int read;
          while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
        } finally {
          if (input != null) input.close();
        }
        JSObject saved = new JSObject();
        saved.put("saved", true);
        saved.put("uri", destination.toString());
        call.resolve(saved);
      } catch (Exception error) {
        call.reject("선택한 폴더에 영상을 저장하지 못했어요.", error);
      } finally {
        if (finalized != null) finalized.delete();
        // Runs even when an id was used, so a cache path passed alongside an id is deleted too.
        cleanupCachePath(path);
      }
    });
  }

  /**
   * Deletes path only when it is a file: URI naming a regular file inside the canonical cache
   * directory; anything else, and any error, leaves it alone.
   */
  private void cleanupCachePath(String path) {
    try {
      if (path == null || path.isEmpty()) return;
      Uri uri = Uri.parse(path);
      if (!"file".equals(uri.getScheme()) || uri.getPath() == null) return;
      File source = new File(uri.getPath()).getCanonicalFile();
      String cacheRoot = getContext().getCacheDir().getCanonicalPath() + File.separator;
      if (source.getPath().startsWith(cacheRoot) && source.isFile()) source.delete();
    } catch (Exception ignored) {}
  }

}
