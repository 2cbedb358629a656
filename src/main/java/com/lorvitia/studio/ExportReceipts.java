/*
 * Makes saving a trimmed video into the shared Downloads collection repeatable without duplicates
 * by keeping one JSON receipt per save request in app-private storage. save runs under one
 * process-wide lock. prepare creates the receipt or checks it against the source file.
 * findOrCreate then finds or inserts the MediaStore row and records its uri. save either verifies
 * an already published row or copies the video in, records its size (and hash when titled), and
 * clears the pending flag. Each step rewrites the receipt first, so a retry with the same id
 * resumes where the last run stopped.
 */
package com.lorvitia.studio;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

final class ExportReceipts {
    /**
     * Static, so every instance shares it; save holds it across the whole read-check-write of a
     * receipt and its MediaStore row.
     */
    private static final Object LOCK = new Object();
    /**
     * Used both as the RELATIVE_PATH of inserted rows and as an exact-match query filter, so the
     * stored and queried forms must stay identical, trailing slash included.
     */
    private static final String FOLDER = Environment.DIRECTORY_DOWNLOADS + "/lorvitia/";
    private final Context context;
    private final ContentResolver resolver;
    private final File directory;

    ExportReceipts(Context context) {
        this.context = context;
        this.resolver = context.getContentResolver();
        this.directory = new File(context.getFilesDir(), "export-receipts-v1");
    }

    /**
     * Streams the file through SHA-256 in 262144-byte chunks (1 << 18) and returns 64 lowercase
     * hex characters; a byte of -1 becomes 255 after masking and prints as ff.
     */
    static String fingerprint(File source) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(source)) {
            byte[] buffer = new byte[1 << 18];
            for (int count; (count = input.read(buffer)) != -1; ) {
                digest.update(buffer, 0, count);
            }
        }
        StringBuilder hash = new StringBuilder();
        for (byte part : digest.digest()) {
            hash.append(String.format(Locale.ROOT, "%02x", part & 0xff));
        }
        return hash.toString();
    }

    private AtomicFile file(String id) throws Exception {
        // Only lowercase hex in 8-4-4-4-12 groups is accepted, which also keeps path separators
        // out of the receipt file name; null or uppercase ids throw.
        if (id == null || !id.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")) {
            throw new IllegalArgumentException("저장 요청을 확인하지 못했어요.");
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IllegalStateException("저장 기록 공간을 확인해주세요.");
        }
        return new AtomicFile(new File(directory, id + ".json"));
    }

    /**
     * Replaces the whole receipt for value's id through AtomicFile, so a reader sees either the
     * old JSON or the new one.
     */
    void write(JSONObject value) throws Exception {
        AtomicFile file = file(value.getString("id"));
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(value.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
        } catch (Exception error) {
            // Discards the partial write so the previous receipt stays in place, then rethrows.
            file.failWrite(output);
            throw error;
        }
    }

    JSONObject prepare(File source, String displayName, String mime, String id) throws Exception {
        return prepare(source, displayName, mime, id, false);
    }

    /**
     * Returns the receipt for id, creating it from the source on the first call; later calls must
     * see the same hash, byte length, mime and titled flag, or they throw.
     */
    JSONObject prepare(File source, String displayName, String mime, String id, boolean titled) throws Exception {
        AtomicFile file = file(id);
        String hash = fingerprint(source);
        // A receipt exists if either the file or AtomicFile's backup is present.
        if (!file.getBaseFile().exists() && !new File(file.getBaseFile() + ".bak").exists()) {
            JSONObject value = new JSONObject();
            value.put("id", id);
            value.put("hash", hash);
            value.put("sourceBytes", source.length());
            value.put("mime", mime);
            // The extension runs from the last dot, so clip.final.mp4 gives .mp4; a name without a
            // dot gets none, and one longer than 8 characters, such as .verylongext, is dropped
            // and stays in baseName.
            String extension = displayName.contains(".")
                    ? displayName.substring(displayName.lastIndexOf('.')) : "";
            if (extension.length() > 8) extension = "";
            String baseName = displayName.substring(
                    0, displayName.length() - extension.length());
            // Trim whole code points until the name fits in 180 UTF-8 bytes.
            while ((baseName + extension).getBytes(StandardCharsets.UTF_8).length > 180) {
                // For 70 Hangul characters plus .mp4, the name is 214 bytes at 3 bytes each; the
                // loop drops 12 code points, stopping at 58 characters and 178 bytes.
                baseName = baseName.substring(
                        0, baseName.offsetByCodePoints(baseName.length(), -1));
            }
            // The id prefix keeps names of different requests apart and lets findOrCreate look the
            // row up by name; titleName keeps the unprefixed name to show once the file is
            // published.
            value.put("name", id + "-" + baseName + extension);
            if (titled) value.put("titleName", baseName + extension);
            write(value);
            return value;
        }
        // An existing receipt may already hold uri, publishedBytes and other fields from an
        // earlier run; these are returned unchanged.
        JSONObject value = new JSONObject(new String(file.readFully(), StandardCharsets.UTF_8));
        if (!id.equals(value.getString("id")) || !hash.equals(value.getString("hash"))
                || source.length() != value.getLong("sourceBytes")
                || !mime.equals(value.getString("mime"))
                || titled != value.has("titleName")) {
            throw new IllegalStateException("이 저장 요청의 영상이 달라졌어요. 결과를 다시 만들어주세요.");
        }
        return value;
    }

    Uri findOrCreate(JSONObject value) throws Exception {
        // A published titled row no longer carries the prefixed name, so it is checked through its
        // stored uri instead of a name query.
        if (value.has("titleName") && value.has("uri")) {
            Uri uri = Uri.parse(value.getString("uri"));
            verifyTitledFile(value, uri);
            return uri;
        }
        Uri match = null;
        // setIncludePending makes rows still marked pending visible, so a row inserted by an
        // interrupted run is found again.
        Cursor cursor = resolver.query(
                MediaStore.setIncludePending(MediaStore.Downloads.EXTERNAL_CONTENT_URI),
                new String[]{MediaStore.Downloads._ID},
                MediaStore.Downloads.OWNER_PACKAGE_NAME + "=? AND "
                        + MediaStore.Downloads.RELATIVE_PATH + "=? AND "
                        + MediaStore.Downloads.DISPLAY_NAME + "=?",
                new String[]{context.getPackageName(), FOLDER, value.getString("name")},
                null);
        try (cursor) {
            if (cursor != null && cursor.moveToFirst()) {
                match = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                        cursor.getLong(0));
                // Two rows with the same owner, folder and name make the match ambiguous, so
                // nothing is written.
                if (cursor.moveToNext()) {
                    throw new IllegalStateException("같은 저장 요청의 파일이 여러 개예요. 저장 목록을 확인해주세요.");
                }
            }
        }
        // Once a uri is recorded, the row found by name must be that same row; a missing or
        // different row throws instead of creating a second file.
        if (value.has("uri")) {
            if (match == null || !match.toString().equals(value.getString("uri"))) {
                throw new IllegalStateException("이전에 저장한 파일을 찾지 못했어요. 새 결과를 만들어 저장해주세요.");
            }
            return match;
        }
        if (match == null) {
            ContentValues pending = new ContentValues();
            pending.put(MediaStore.Downloads.DISPLAY_NAME, value.getString("name"));
            pending.put(MediaStore.Downloads.MIME_TYPE, value.getString("mime"));
            pending.put(MediaStore.Downloads.RELATIVE_PATH, FOLDER);
            // The row starts pending, so the file stays hidden from other apps until save fills it
            // and clears the flag.
            pending.put(MediaStore.Downloads.IS_PENDING, 1);
            match = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, pending);
            if (match == null) throw new IllegalStateException("영상 저장 공간을 확인해주세요.");
        }
        // Recording the uri before any bytes are copied lets a retry reuse this row instead of
        // inserting another.
        value.put("uri", match.toString());
        write(value);
        return match;
    }

    Uri save(File source, File trimmed, String displayName, String mime, String id) throws Exception {
        return save(source, trimmed, displayName, mime, id, false);
    }

    /**
     * Checks the owner, folder and mime of the row at uri and returns its current display name. A
     * pending row must still carry the prefixed name. A published row must match publishedName,
     * and while none is recorded, any name is accepted.
     */
    private String verifyTitledFile(JSONObject value, Uri uri) throws Exception {
        try (Cursor row = resolver.query(uri, new String[]{
                MediaStore.Downloads.OWNER_PACKAGE_NAME,
                MediaStore.Downloads.RELATIVE_PATH,
                MediaStore.Downloads.DISPLAY_NAME,
                MediaStore.Downloads.MIME_TYPE,
                MediaStore.Downloads.IS_PENDING
        }, null, null, null)) {
            if (row == null || !row.moveToFirst()
                    || !context.getPackageName().equals(row.getString(0))
                    || !FOLDER.equals(row.getString(1))
                    || !value.getString("mime").equals(row.getString(3))) {
                throw new IllegalStateException(
                        "이전에 저장한 파일을 찾지 못했어요. 저장 목록을 확인해주세요.");
            }
            String name = row.getString(2);
            String expected = row.getInt(4) != 0
                    ? value.getString("name") : value.optString("publishedName", "");
            if (!expected.isEmpty() && !expected.equals(name)) {
                throw new IllegalStateException("저장 파일 이름이 변경됐어요. 저장 목록을 확인해주세요.");
            }
            return name;
        }
    }

    /**
     * Same digest as the file variant, but read through the content resolver so it hashes what
     * MediaStore actually holds; a null stream throws.
     */
    private String fingerprint(Uri uri) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = resolver.openInputStream(uri)) {
            if (input == null) throw new IllegalStateException("저장 파일을 읽지 못했어요.");
            byte[] buffer = new byte[1 << 18];
            for (int count; (count = input.read(buffer)) != -1; ) {
                digest.update(buffer, 0, count);
            }
        }
        StringBuilder hash = new StringBuilder();
        for (byte part : digest.digest()) {
            hash.append(String.format(Locale.ROOT, "%02x", part & 0xff));
        }
        return hash.toString();
    }

    Uri save(File source, File trimmed, String displayName, String mime, String id,
             boolean titled) throws Exception {
        synchronized (LOCK) {
            JSONObject receipt = prepare(source, displayName, mime, id, titled);
            Uri uri = findOrCreate(receipt);
            boolean pending;
            try (Cursor row = resolver.query(uri, new String[]{
                    MediaStore.Downloads.IS_PENDING,
                    MediaStore.Downloads.MIME_TYPE
            }, null, null, null)) {
                if (row == null || !row.moveToFirst() || !mime.equals(row.getString(1))) {
                    throw new IllegalStateException("저장 파일을 확인하지 못했어요.");
                }
                pending = row.getInt(0) != 0;
            }
            // A published row passes only when its size equals publishedBytes; that field is
            // absent if an earlier run never got that far.
            if (!pending) {
                try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, "r")) {
                    if (descriptor == null || !receipt.has("publishedBytes")
                            || descriptor.getStatSize() <= 0
                            || descriptor.getStatSize() != receipt.getLong("publishedBytes")) {
                        throw new IllegalStateException("이전에 저장한 파일이 변경됐어요. 저장 목록을 확인해주세요.");
                    }
                }
                // Titled saves also compare the content hash and refresh publishedName from the
                // row.
                if (titled) {
                    if (!receipt.getString("publishedHash").equals(fingerprint(uri))) {
                        throw new IllegalStateException(
                                "이전에 저장한 영상이 변경됐어요. 저장 목록을 확인해주세요.");
                    }
                    receipt.put("publishedName", verifyTitledFile(receipt, uri));
                    write(receipt);
                }
                return uri;
            }
            // Mode wt truncates, so a retry over a partly written pending row starts from an empty
            // file.
            try (OutputStream output = resolver.openOutputStream(uri, "wt")) {
                if (output == null) throw new IllegalStateException("영상 파일을 쓸 수 없어요.");
                Files.copy(trimmed.toPath(), output);
                output.flush();
                // Forces the bytes to disk when the provider returns a plain file stream, before
                // the receipt claims them.
                if (output instanceof FileOutputStream file) file.getFD().sync();
            }
            // An empty trimmed file throws here, leaving the row pending and the receipt without
            // publishedBytes.
            if (trimmed.length() <= 0) throw new IllegalStateException("완성 영상이 비어 있어요.");
            receipt.put("publishedBytes", trimmed.length());
            if (titled) receipt.put("publishedHash", fingerprint(trimmed));
            // The receipt is written before the pending flag is cleared. If the process dies after
            // update, the next run finds a published row with matching publishedBytes. If it dies
            // before, the row is still pending and gets rewritten.
            write(receipt);
            ContentValues complete = new ContentValues();
            complete.put(MediaStore.Downloads.IS_PENDING, 0);
            if (titled) complete.put(MediaStore.Downloads.DISPLAY_NAME,
                    receipt.getString("titleName"));
            // Exactly one row must change; anything else throws, and the next run sees whatever
            // state the row was left in.
            if (resolver.update(uri, complete, null, null) != 1) {
                throw new IllegalStateException("영상 저장 완료를 확인하지 못했어요.");
            }
            if (titled) {
                // The name MediaStore actually stored is read back and kept as publishedName for
                // later checks.
                receipt.put("publishedName", verifyTitledFile(receipt, uri));
                write(receipt);
            }
            return uri;
        }
    }
}
