/*
 * Drives the AudioChunks plugin through its page-facing calls on a Robolectric-started app. A
 * source is copied in by create and ordered append calls, then read either as 16 kHz mono PCM
 * spans or as float peak bins, and close ends the session. Read and peak answers are decoded from
 * Base64 as little-endian values and checked against the sine that MediaStack generates. Other
 * cases read a local file without copying it, break the copy order, session and span rules, and
 * close a session from inside a running decode.
 */
package com.lorvitia.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioChunksPluginTest {
    /**
     * Twenty-one characters long. The test expects "short-id" to be refused, while the
     * twenty-character ids later in the file are accepted.
     */
    private static final String ID = "read-0123456789abcdef";
    /**
     * Three seconds of a 440 Hz tone at half scale, 44.1 kHz stereo. That is 132,300 frames, or
     * 529,244 bytes including the 44-byte header.
     */
    private final byte[] source = MediaStack.tone(44_100, 2, 3.0, 440, 0.5);
    private StartedApp app;

    @Before
    public void start() {
        // Installed before launch so the plugins find the test media store and the raw decoder
        // from the start; install also resets the decode hook.
        MediaStack.install();
        app = StartedApp.launch();
    }

    private StartedApp.Answer append(String id, byte[] chunk, long offset) {
        return app.call("AudioChunks", "append", new JSObject().put("requestId", id)
                .put("data", Base64.getEncoder().encodeToString(chunk)).put("offset", offset));
    }

    private StartedApp.Answer create(String id, long size) {
        return app.call("AudioChunks", "create", new JSObject().put("requestId", id).put("size", size));
    }

    /**
     * Copies the source in two appends, where each offset equals the bytes already written. For
     * 529,244 bytes the second half starts at 264,622.
     */
    private void copySource() {
        assertTrue(create(ID, source.length).ok());
        int half = source.length / 2;
        assertTrue(append(ID, Arrays.copyOfRange(source, 0, half), 0).ok());
        assertTrue(append(ID, Arrays.copyOfRange(source, half, source.length), half).ok());
    }

    private static JSObject span(double start, double end) {
        return new JSObject().put("requestId", ID).put("start", start).put("end", end);
    }

    @Test
    public void readsA16kMonoSpanAndPeaksOfACopiedSource() throws Exception {
        copySource();

        JSObject read = app.call("AudioChunks", "read", span(1.0, 1.5)).data;
        assertEquals(16_000, (int) read.getInteger("sampleRate"));
        ByteBuffer pcm = ByteBuffer.wrap(Base64.getDecoder().decode(read.getString("pcm"))).order(ByteOrder.LITTLE_ENDIAN);
        // Half a second at 16 kHz mono is 8,000 samples of two bytes each.
        assertEquals(8_000 * 2, pcm.limit());
        for (int i = 0; i < 8_000; i++) {
            // Sample i sits at 1.0 + i/16000 seconds of the source. The tolerance of 700, about 4%
            // of the 16,383 peak, absorbs the downmix and resampling error.
            double expected = 0.5 * 32767 * Math.sin(2 * Math.PI * 440 * (1.0 + i / 16_000.0));
            assertEquals("sample " + i, expected, pcm.getShort(i * 2), 700);
        }

        // Three seconds in six bins gives half-second bins. Each bin is a little-endian float
        // whose peak should match the 0.5 amplitude.
        JSObject peaks = app.call("AudioChunks", "peaks", span(0, 3).put("bins", 6)).data;
        assertEquals(6, (int) peaks.getInteger("bins"));
        ByteBuffer bins = ByteBuffer.wrap(Base64.getDecoder().decode(peaks.getString("peaks"))).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 6; i++) assertEquals(0.5, bins.getFloat(i * 4), 0.01);

        assertTrue(app.call("AudioChunks", "close", new JSObject().put("requestId", ID)).ok());
        // Close removes the cached copy, and a later read with the same id gets the restart
        // message.
        assertFalse(new File(app.activity.getCacheDir(), "audio-chunks/" + ID + ".media").exists());
        assertEquals("음성 읽기 작업을 다시 시작해주세요.", app.call("AudioChunks", "read", span(0, 1)).message());
    }

    @Test
    public void readsALocalFileInPlace() throws Exception {
        File local = new File(app.activity.getFilesDir(), "local.wav");
        Files.write(local.toPath(), source);
        assertTrue(app.call("AudioChunks", "create", new JSObject().put("requestId", ID).put("size", source.length)
                .put("path", "file://" + local.getPath())).ok());
        assertEquals(16_000 * 2, Base64.getDecoder().decode(app.call("AudioChunks", "read", span(2, 3)).data.getString("pcm")).length);
        app.call("AudioChunks", "close", new JSObject().put("requestId", ID));
        // Closing leaves the person's own file in place.
        assertTrue(local.exists());
        // A bare path without the file scheme, with a size that does not match the file, is
        // refused with the local-file message.
        assertEquals("단말 로컬 원본 파일을 확인해주세요.", app.call("AudioChunks", "create", new JSObject()
                .put("requestId", ID).put("size", 1).put("path", local.getPath())).message());
    }

    @Test
    public void refusesBadCopiesSessionsAndSpans() {
        String order = "원본 복사 순서를 확인해주세요.";
        assertTrue(create(ID, 4 * 1024 * 1024).ok());
        // Nothing has been written yet, so offset 5 is out of order. The 2 MiB + 1 byte chunk at
        // offset 0 draws the same message.
        assertEquals(order, append(ID, new byte[10], 5).message());
        assertEquals(order, append(ID, new byte[2 * 1024 * 1024 + 1], 0).message());
        // A Base64 text of 3 MiB + 4 characters is refused as too large, with a message of its
        // own.
        assertEquals("원본 복사 조각이 너무 커요.", app.call("AudioChunks", "append", new JSObject().put("requestId", ID)
                .put("data", "A".repeat(3 * 1024 * 1024 + 4)).put("offset", 0)).message());
        // The session was made for 4 MiB and nothing has been copied, so reads are refused until
        // the copy is complete.
        assertEquals("원본 복사가 끝나지 않았어요.", app.call("AudioChunks", "read", span(0, 1)).message());

        String refused = "6시간·2GB 이하 원본을 확인해주세요.";
        // The too-short id draws the same limit message as the third session below.
        assertEquals(refused, create("short-id", 10).message());
        assertEquals("음성 읽기 작업 ID가 중복됐어요.", create(ID, 10).message());
        assertTrue(create("second-0123456789abc", 10).ok());
        // With ID and the second session still open, a third create is refused.
        assertEquals(refused, create("third-0123456789abcd", 10).message());

        // Closing frees the id, so copySource can create it again.
        app.call("AudioChunks", "close", new JSObject().put("requestId", ID));
        copySource();
        // An empty span and a 26-second span over the three-second source are both refused.
        assertEquals("음성 읽기 구간을 확인해주세요.", app.call("AudioChunks", "read", span(1, 1)).message());
        assertEquals("음성 읽기 구간을 확인해주세요.", app.call("AudioChunks", "read", span(0, 26)).message());
        assertEquals("음성 파형 구간을 확인해주세요.", app.call("AudioChunks", "peaks", span(0, 1).put("bins", 0)).message());
    }

    @Test
    public void closeDuringAReadStopsItAndRemovesTheCopy() {
        copySource();
        AudioChunksPlugin plugin = app.plugin("AudioChunks");
        // The hook runs on the first decoded buffer and clears itself so close is called only
        // once, closing the session in the middle of the read.
        MediaStack.onDecode = () -> {
            MediaStack.onDecode = () -> {};
            plugin.close(new PluginCall(app, "AudioChunks", "close", "close", new JSObject().put("requestId", ID)));
        };

        assertEquals("음성 분석을 중지했어요.", app.call("AudioChunks", "read", span(0, 2)).message());
        // The copy is removed after the read has been answered, hence the wait. Afterwards the id
        // can be used again.
        StartedApp.waitFor(() -> !new File(app.activity.getCacheDir(), "audio-chunks/" + ID + ".media").exists());
        assertTrue(create(ID, 10).ok());
    }
}
