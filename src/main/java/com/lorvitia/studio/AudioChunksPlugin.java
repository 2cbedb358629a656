/*
 * Exposes an "AudioChunks" Capacitor plugin that stages an audio source and then decodes time
 * ranges of it, either into 16 kHz mono 16-bit PCM or into per-bin peak levels for a waveform. A
 * caller first calls create with a requestId and a byte size. It either names a local file of
 * exactly that size or gets an empty cache file, which append then fills in strict offset order
 * from Base64 chunks. Once the file reaches the declared size, read or peaks decode a range
 * through MediaExtractor and MediaCodec and return Base64 bytes. Sessions sit in a concurrent map
 * keyed by requestId, and close cancels one, with any read in flight finishing the cleanup.
 */
package com.lorvitia.studio;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

@CapacitorPlugin(name = "AudioChunks")
public class AudioChunksPlugin extends Plugin {
    /**
     * Ceiling for the declared source size: 2 GiB, that is 2,147,483,648 bytes.
     */
    static final long MAX_BYTES = 2L * 1024L * 1024L * 1024L;
    /**
     * Rate of the PCM that decode produces, also sent back to the caller as sampleRate by read.
     */
    static final int SAMPLE_RATE = 16_000;
    /**
     * Latest range end either decoder accepts: six hours, or 21,600 seconds, checked with 0.01 s
     * of slack.
     */
    static final double MAX_DURATION_SECONDS = 6.0 * 60.0 * 60.0;

    /**
     * Keyed by the caller's requestId, and shared by the plugin calls, which may run on different
     * threads.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    /**
     * State of one staged source, kept from create until close or a deferred cleanup removes it.
     */
    private static class Session {
        final File file;
        /**
         * Declared byte size from create; reads are refused until the file length equals it, and
         * append never writes past it.
         */
        final long expected;
        /**
         * True only for the cache file that create made, so only that file is deleted on cleanup;
         * a caller-supplied path is left on disk.
         */
        final boolean owned;
        /**
         * Set by close; the decoders poll it through their BooleanSupplier and stop, and session()
         * then refuses the id.
         */
        volatile boolean cancelled;
        /**
         * Set while read or peaks is decoding, so a second decode is refused and close leaves
         * deletion to the running call.
         */
        volatile boolean reading;

        Session(File file, long expected, boolean owned) {
            this.file = file;
            this.expected = expected;
            this.owned = owned;
        }
    }

    /**
     * Resolves the call's requestId to a live session, and throws when the id is unknown or
     * already closed, so append, read and peaks all fail alike after close.
     */
    private Session session(PluginCall call) throws IOException {
        Session value = sessions.get(call.getString("requestId", ""));
        if (value == null || value.cancelled) {
            throw new IOException("음성 읽기 작업을 다시 시작해주세요.");
        }
        return value;
    }

    /**
     * Registers a session before any data moves, either over an existing local file or over a new
     * empty cache file for append to fill.
     */
    @PluginMethod
    public void create(PluginCall call) {
        try {
            String id = call.getString("requestId", "");
            long size = call.getData().optLong("size", 0);
            // The id must be 16 to 64 letters, digits or hyphens, and the size must be within 1
            // byte and 2 GiB; a third session is refused while two are open.
            if (!id.matches("[a-zA-Z0-9-]{16,64}") || size <= 0 || size > MAX_BYTES || sessions.size() >= 2) {
                throw new IOException("6시간·2GB 이하 원본을 확인해주세요.");
            }
            String path = call.getString("path", null);
            // A non-blank path skips copying entirely, so the session counts as complete at once
            // and read or peaks can follow.
            if (path != null && !path.trim().isEmpty()) {
                String raw = path.trim();
                File source = raw.startsWith("file://")
                    ? new File(Uri.parse(raw).getPath())
                    : new File(raw);
                // The length must match the declared size exactly, because read and peaks compare
                // the two to decide whether copying is done.
                if (!source.isFile() || source.length() != size) {
                    throw new IOException("단말 로컬 원본 파일을 확인해주세요.");
                }
                sessions.put(id, new Session(source, size, false));
                call.resolve();
                return;
            }
            // Copied sources go under the app cache in an audio-chunks folder, created on first
            // use.
            File directory = new File(getContext().getCacheDir(), "audio-chunks");
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("임시 저장 공간을 만들지 못했어요.");
            }
            // Requires 50 MiB of headroom beyond the source itself; for example, a 100 MiB source
            // needs 150 MiB of usable space.
            if (directory.getUsableSpace() < size + 50L * 1024L * 1024L) {
                throw new IOException("음성 분석용 폰 저장 공간이 부족해요.");
            }
            File file = new File(directory, id + ".media");
            // createNewFile fails when the id's file already exists, which rejects reuse of an id
            // whose copy is still on disk.
            if (!file.createNewFile()) {
                throw new IOException("음성 읽기 작업 ID가 중복됐어요.");
            }
            sessions.put(id, new Session(file, size, true));
            call.resolve();
        } catch (Exception error) {
            call.reject(error.getMessage());
        }
    }

    /**
     * Appends one Base64 chunk to an owned session's file; chunks have to arrive one after another
     * with no gap or overlap.
     */
    @PluginMethod
    public void append(PluginCall call) {
        // The decode and file write run as a task on the bridge's execute rather than directly in
        // the call handler.
        getBridge().execute(() -> {
            try {
                Session value = session(call);
                String data = call.getString("data", "");
                // Caps the encoded text before decoding; 3 MiB of Base64 characters is more than a
                // 2 MiB payload needs, which is about 2.8 MiB.
                if (data.length() > 3 * 1024 * 1024) {
                    throw new IOException("원본 복사 조각이 너무 커요.");
                }
                byte[] bytes = Base64.decode(data, Base64.DEFAULT);
                long offset = call.getData().optLong("offset", -1);
                // The offset must equal the current file length, and a missing offset defaults to
                // -1 and fails. For example, after two 2 MiB chunks the next offset must be
                // 4,194,304.
                if (bytes.length > 2 * 1024 * 1024 || offset != value.file.length() || offset + bytes.length > value.expected) {
                    throw new IOException("원본 복사 순서를 확인해주세요.");
                }
                // Opens in append mode for each chunk and closes it again, so the file length
                // stays the source of truth for the next offset.
                try (FileOutputStream output = new FileOutputStream(value.file, true)) {
                    output.write(bytes);
                }
                call.resolve();
            } catch (Exception error) {
                call.reject(error.getMessage());
            }
        });
    }

    // 구간을 디코딩해 16kHz 모노 16비트 PCM으로 선형 보간 리샘플한다.
    static byte[] decode(File file, double start, double end, BooleanSupplier cancelled) throws Exception {
        // Allows a non-negative, finite range of at most 25.01 s that ends within six hours; at 16
        // kHz that is at most 400,160 output samples.
        if (!Double.isFinite(start) || !Double.isFinite(end) || start < 0 || end <= start || end - start > 25.01 || end > MAX_DURATION_SECONDS + 0.01) {
            throw new IOException("음성 읽기 구간을 확인해주세요.");
        }
        // Sizes the output up front; for example, 0 to 25 s gives ceil(25 × 16000) = 400,000
        // shorts, and any slot no buffer covers stays 0, which is silence.
        int outputSamples = (int) Math.ceil((end - start) * SAMPLE_RATE);
        short[] output = new short[outputSamples];
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try {
            extractor.setDataSource(file.getAbsolutePath());
            int track = -1;
            // Uses the first track whose MIME type starts with audio/ and ignores all others.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    track = i;
                    break;
                }
            }
            if (track < 0) {
                throw new IOException("원본에서 소리 트랙을 찾지 못했어요.");
            }
            MediaFormat input = extractor.getTrackFormat(track);
            extractor.selectTrack(track);
            // Seeks to the sync sample at or before start, so decoding can begin early; frames
            // before start are dropped later by the firstOutput clamp.
            extractor.seekTo((long) (start * 1_000_000), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            codec = MediaCodec.createDecoderByType(input.getString(MediaFormat.KEY_MIME));
            codec.configure(input, null, null, 0);
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean outputDone = false;
            // Gives the whole range a 60-second wall-clock budget, checked once per loop pass
            // together with cancellation.
            long deadline = System.nanoTime() + 60_000_000_000L;
            // Starts from the container's rate and channel count and the 16-bit default; a
            // format-change event from the codec replaces them.
            int sampleRate = input.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = input.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            int encoding = AudioFormat.ENCODING_PCM_16BIT;

            while (!outputDone) {
                if (cancelled.getAsBoolean()) {
                    throw new IOException("음성 분석을 중지했어요.");
                }
                if (System.nanoTime() > deadline) {
                    throw new IOException("이 구간의 음성을 읽는 데 시간이 너무 오래 걸려요.");
                }
                // Feeds compressed samples until the source ends or a sample starts more than 100
                // ms past end, then queues an empty end-of-stream buffer so the codec drains.
                if (!inputDone) {
                    int index = codec.dequeueInputBuffer(10_000);
                    if (index >= 0) {
                        ByteBuffer buffer = codec.getInputBuffer(index);
                        int size = extractor.readSampleData(buffer, 0);
                        long time = extractor.getSampleTime();
                        if (size < 0 || time > (long) (end * 1_000_000) + 100_000) {
                            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(index, 0, size, time, 0);
                            extractor.advance();
                        }
                    }
                }
                int outputIndex = codec.dequeueOutputBuffer(info, 10_000);
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat format = codec.getOutputFormat();
                    sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                        encoding = format.getInteger(MediaFormat.KEY_PCM_ENCODING);
                    }
                    continue;
                }
                // Other negative indices, such as a timeout, simply loop again so input feeding
                // continues.
                if (outputIndex < 0) continue;

                ByteBuffer pcm = codec.getOutputBuffer(outputIndex).order(ByteOrder.LITTLE_ENDIAN);
                // Any encoding other than float is read as 2-byte samples here, and encodings
                // other than float or 16-bit are rejected just below.
                int bytesPerSample = encoding == AudioFormat.ENCODING_PCM_FLOAT ? 4 : 2;
                int frames = info.size / (bytesPerSample * channels);
                if (encoding == AudioFormat.ENCODING_PCM_FLOAT || encoding == AudioFormat.ENCODING_PCM_16BIT) {
                    double bufferStart = info.presentationTimeUs / 1_000_000.0;
                    // Maps the buffer onto output indices. For example, a 1024-frame 44.1 kHz
                    // buffer at 0.9 s with start 0 covers ceil(14,400) up to ceil(0.9232 × 16000)
                    // = 14,772.
                    int firstOutput = Math.max(0, (int) Math.ceil((bufferStart - start) * SAMPLE_RATE));
                    int lastOutput = Math.min(
                        outputSamples,
                        (int) Math.ceil((bufferStart + (double) frames / sampleRate - start) * SAMPLE_RATE)
                    );
                    for (int index = firstOutput; index < lastOutput; index++) {
                        // Gives the fractional source frame for this output instant; for output
                        // 14,500 that is (0.90625 - 0.9) × 44100 = 275.6, so frames 275 and 276
                        // are blended at ratio 0.6.
                        double sourceFrame = (start + (double) index / SAMPLE_RATE - bufferStart) * sampleRate;
                        // Clamped into the buffer, so at its last frame second equals first and
                        // the value is held rather than blended with the next buffer.
                        int first = Math.max(0, Math.min(frames - 1, (int) Math.floor(sourceFrame)));
                        int second = Math.min(frames - 1, first + 1);
                        double ratio = Math.max(0, Math.min(1, sourceFrame - first));
                        double sum = 0;
                        // Each channel is interpolated separately, and the results are averaged,
                        // so stereo becomes mono.
                        for (int channel = 0; channel < channels; channel++) {
                            int firstOffset = info.offset + (first * channels + channel) * bytesPerSample;
                            int secondOffset = info.offset + (second * channels + channel) * bytesPerSample;
                            // Float samples are scaled by 32767 to share the 16-bit range; a float
                            // 0.5 becomes 16383.5 before averaging.
                            double firstValue = encoding == AudioFormat.ENCODING_PCM_FLOAT
                                ? pcm.getFloat(firstOffset) * Short.MAX_VALUE
                                : pcm.getShort(firstOffset);
                            double secondValue = encoding == AudioFormat.ENCODING_PCM_FLOAT
                                ? pcm.getFloat(secondOffset) * Short.MAX_VALUE
                                : pcm.getShort(secondOffset);
                            sum += (firstValue + (secondValue - firstValue) * ratio) / channels;
                        }
                        long rounded = Math.round(sum);
                        // Rounds, then clamps to the short range, so float input beyond ±1.0
                        // saturates instead of wrapping.
                        output[index] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, rounded));
                    }
                    // Stops at end-of-stream or at the first buffer starting at or after end,
                    // since later buffers could only map past outputSamples.
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                        || bufferStart >= end;
                    codec.releaseOutputBuffer(outputIndex, false);
                } else {
                    throw new IOException("이 기기의 음성 출력 형식을 지원하지 않아요.");
                }
            }
            // Packs the samples as little-endian 16-bit, 2 bytes per sample, ready for Base64 in
            // read.
            ByteBuffer bytes = ByteBuffer.allocate(output.length * 2).order(ByteOrder.LITTLE_ENDIAN);
            for (short value : output) bytes.putShort(value);
            return bytes.array();
        } finally {
            // Runs on success, failure and cancellation alike; errors from stop are swallowed so
            // that release is still reached.
            extractor.release();
            if (codec != null) {
                try {
                    codec.stop();
                } catch (Exception ignored) {
                }
                codec.release();
            }
        }
    }

    // 구간을 bins칸으로 나눠 칸마다 최대 진폭을 구한다. 90초를 넘으면 짧은 창만 표본으로 읽고
    // 비어 있는 칸은 이웃 칸 값을 줄여 채운다.
    static byte[] decodePeaks(File file, double start, double end, int bins, BooleanSupplier cancelled) throws Exception {
        // Same bounds as decode, but with no 25 s cap on the span; bins must be between 1 and
        // 4096.
        if (!Double.isFinite(start) || !Double.isFinite(end) || start < 0 || end <= start
            || end > MAX_DURATION_SECONDS + 0.01 || bins < 1 || bins > 4096) {
            throw new IOException("음성 파형 구간을 확인해주세요.");
        }
        // Holds one peak per bin in the range 0 to 1; a bin no frame lands in stays 0.
        float[] output = new float[bins];
        double duration = end - start;
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try {
            extractor.setDataSource(file.getAbsolutePath());
            int track = -1;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    track = i;
                    break;
                }
            }
            if (track < 0) throw new IOException("원본에서 소리 트랙을 찾지 못했어요.");
            MediaFormat input = extractor.getTrackFormat(track);
            extractor.selectTrack(track);
            extractor.seekTo((long) (start * 1_000_000), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            codec = MediaCodec.createDecoderByType(input.getString(MediaFormat.KEY_MIME));
            codec.configure(input, null, null, 0);
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int sampleRate = input.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = input.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            int encoding = AudioFormat.ENCODING_PCM_16BIT;
            long deadline = System.nanoTime() + 60_000_000_000L;
            // Ranges longer than 90 s are sampled with short windows instead of being decoded in
            // full; shorter ones use a single window covering the whole range.
            boolean represent = duration > 90.0;
            // For example, a two-hour range with 360 bins gets 360 windows spaced 20 s apart; a
            // 10-minute range gets 240 windows, or fewer when bins is smaller.
            int windows = represent
                ? Math.min(bins, duration > 3600.0 ? 360 : 240)
                : 1;
            double windowSpan = duration / windows;
            // Each window is 12% of its spacing, kept between 0.08 s and a cap of 0.2 s for ranges
            // over an hour or 0.25 s otherwise; a 20 s spacing gives 0.2 s.
            double windowDuration = represent
                ? Math.min(duration > 3600.0 ? 0.2 : 0.25, Math.max(0.08, windowSpan * 0.12))
                : duration;

            for (int windowIndex = 0; windowIndex < windows; windowIndex++) {
                // The last window is moved to the range's end and made at least 0.25 s long, so
                // the final bins get real samples.
                double emitStart = represent && windowIndex == windows - 1
                    ? Math.max(start, end - Math.max(windowDuration, 0.25))
                    : start + windowIndex * windowSpan;
                double emitEnd = represent && windowIndex == windows - 1
                    ? end
                    : Math.min(end, emitStart + windowDuration);
                // Windows after the first seek directly and flush the codec, discarding its queued
                // state before new input is fed.
                if (windowIndex > 0) {
                    extractor.seekTo((long) (emitStart * 1_000_000), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    codec.flush();
                }
                boolean inputDone = false;
                boolean outputDone = false;
                while (!outputDone) {
                    if (cancelled.getAsBoolean()) throw new IOException("음성 분석을 중지했어요.");
                    if (System.nanoTime() > deadline) {
                        throw new IOException("이 구간의 음성을 읽는 데 시간이 너무 오래 걸려요.");
                    }
                    if (!inputDone) {
                        int index = codec.dequeueInputBuffer(10_000);
                        if (index >= 0) {
                            ByteBuffer buffer = codec.getInputBuffer(index);
                            int size = extractor.readSampleData(buffer, 0);
                            long time = extractor.getSampleTime();
                            // Input for a window stops 50 ms after its emitEnd, and the
                            // end-of-stream flag then ends that window's output loop.
                            if (size < 0 || time > (long) (emitEnd * 1_000_000) + 50_000) {
                                codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                inputDone = true;
                            } else {
                                codec.queueInputBuffer(index, 0, size, time, 0);
                                extractor.advance();
                            }
                        }
                    }
                    int outputIndex = codec.dequeueOutputBuffer(info, 10_000);
                    if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat format = codec.getOutputFormat();
                        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                            encoding = format.getInteger(MediaFormat.KEY_PCM_ENCODING);
                        }
                        continue;
                    }
                    if (outputIndex < 0) continue;
                    ByteBuffer pcm = codec.getOutputBuffer(outputIndex).order(ByteOrder.LITTLE_ENDIAN);
                    int bytesPerSample = encoding == AudioFormat.ENCODING_PCM_FLOAT ? 4 : 2;
                    int frames = info.size / (bytesPerSample * channels);
                    if (encoding != AudioFormat.ENCODING_PCM_FLOAT && encoding != AudioFormat.ENCODING_PCM_16BIT) {
                        throw new IOException("이 기기의 음성 출력 형식을 지원하지 않아요.");
                    }
                    double bufferStart = info.presentationTimeUs / 1_000_000.0;
                    // Skips up to 7 frames out of 8 when a window has many frames per bin. A 0.2 s
                    // window at 48 kHz with one bin per window gives floor(400) = 400, capped to
                    // 8; 1 s at 16 kHz over 360 bins gives 1.
                    int step = Math.max(1, Math.min(8, (int) Math.floor(windowDuration * sampleRate / (Math.max(1, bins / windows) * 24.0))));
                    for (int frame = 0; frame < frames; frame += step) {
                        double time = bufferStart + frame / (double) sampleRate;
                        // Frames decoded from before the seek point or after the window are
                        // ignored.
                        if (time < emitStart || time >= emitEnd) continue;
                        // The bin comes from the frame's position within the whole range; at 30 s
                        // into a 60 s range with 360 bins, that is bin 180.
                        int bucket = (int) Math.min(bins - 1, Math.max(0, Math.floor(bins * ((time - start) / duration))));
                        int offset = info.offset + frame * channels * bytesPerSample;
                        double sum = 0;
                        for (int channel = 0; channel < channels; channel++) {
                            int sample = offset + channel * bytesPerSample;
                            // 16-bit samples are divided by 32768 and floats are used as they are,
                            // so both scales read as -1 to 1 before the channels are averaged.
                            double value = encoding == AudioFormat.ENCODING_PCM_FLOAT
                                ? pcm.getFloat(sample)
                                : pcm.getShort(sample) / 32768.0;
                            sum += value / channels;
                        }
                        // The absolute value of the mono sample, capped at 1, and a bin keeps the
                        // largest value seen.
                        float loudness = (float) Math.min(1, Math.abs(sum));
                        if (loudness > output[bucket]) output[bucket] = loudness;
                    }
                    // Ends the window at end-of-stream or at the first buffer starting at or after
                    // emitEnd.
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 || bufferStart >= emitEnd;
                    codec.releaseOutputBuffer(outputIndex, false);
                }
            }
            // Only sampled ranges are filled in, and a bin whose peak is exactly 0 counts as empty
            // the same as an unsampled one.
            if (represent) {
                float previous = 0;
                // The forward pass gives each empty bin 0.78 of the last real peak before it,
                // without decaying further; [0, 0, 0.5, 0, 0, 0.4] becomes [0, 0, 0.5, 0.39, 0.39,
                // 0.4].
                for (int index = 0; index < bins; index++) {
                    if (output[index] > 0) previous = output[index];
                    else if (previous > 0) output[index] = previous * 0.78f;
                }
                float next = 0;
                // Filled bins are non-zero by now, so the backward pass only reaches leading empty
                // bins; in the example, bins 0 and 1 get 0.39 from the 0.5 at index 2.
                for (int index = bins - 1; index >= 0; index--) {
                    if (output[index] > 0) next = output[index];
                    else if (next > 0) output[index] = Math.max(output[index], next * 0.78f);
                }
            }
            // Packs the peaks as little-endian 32-bit floats, 4 bytes per bin.
            ByteBuffer bytes = ByteBuffer.allocate(bins * 4).order(ByteOrder.LITTLE_ENDIAN);
            for (float value : output) bytes.putFloat(value);
            return bytes.array();
        } finally {
            extractor.release();
            if (codec != null) {
                try { codec.stop(); } catch (Exception ignored) {}
                codec.release();
            }
        }
    }

    /**
     * Returns waveform peaks for a range of a fully staged source; it runs as a task on the
     * bridge's execute, as append does.
     */
    @PluginMethod
    public void peaks(PluginCall call) {
        getBridge().execute(() -> {
            String id = call.getString("requestId", "");
            Session value = null;
            try {
                value = session(call);
                // Refuses the call until the file has reached the declared size, and while another
                // read or peaks holds the session.
                if (value.file.length() != value.expected || value.reading) {
                    throw new IOException("원본 복사가 끝나지 않았어요.");
                }
                value.reading = true;
                Double start = call.getDouble("start");
                Double end = call.getDouble("end");
                // bins defaults to 360 and is echoed back, so the caller knows how many floats the
                // peaks bytes hold.
                int bins = call.getInt("bins", 360);
                if (start == null || end == null) throw new IOException("음성 구간이 없어요.");
                // A final copy for the lambda, because value is reassigned and cannot be captured
                // directly.
                Session current = value;
                byte[] bytes = decodePeaks(value.file, start, end, bins, () -> current.cancelled);
                JSObject result = new JSObject();
                result.put("peaks", Base64.encodeToString(bytes, Base64.NO_WRAP));
                result.put("bins", bins);
                call.resolve(result);
            } catch (Exception error) {
                call.reject(error.getMessage());
            } finally {
                // Clears the busy flag. If close came in while decoding, this call does the
                // owned-file deletion and map removal that close left for it.
                if (value != null) {
                    value.reading = false;
                    if (value.cancelled) {
                        if (value.owned) value.file.delete();
                        sessions.remove(id);
                    }
                }
            }
        });
    }

    /**
     * Returns 16 kHz mono PCM for a range of at most 25 s, with the same completeness check, busy
     * flag and deferred cleanup as peaks.
     */
    @PluginMethod
    public void read(PluginCall call) {
        getBridge().execute(() -> {
            String id = call.getString("requestId", "");
            Session value = null;
            try {
                value = session(call);
                if (value.file.length() != value.expected || value.reading) {
                    throw new IOException("원본 복사가 끝나지 않았어요.");
                }
                value.reading = true;
                Double start = call.getDouble("start");
                Double end = call.getDouble("end");
                if (start == null || end == null) throw new IOException("음성 구간이 없어요.");
                Session current = value;
                byte[] pcm = decode(value.file, start, end, () -> current.cancelled);
                JSObject result = new JSObject();
                result.put("pcm", Base64.encodeToString(pcm, Base64.NO_WRAP));
                // Reports the fixed output rate, so the caller can read the little-endian 16-bit
                // bytes without knowing the source's own rate.
                result.put("sampleRate", SAMPLE_RATE);
                call.resolve(result);
            } catch (Exception error) {
                call.reject(error.getMessage());
            } finally {
                if (value != null) {
                    value.reading = false;
                    if (value.cancelled) {
                        if (value.owned) value.file.delete();
                        sessions.remove(id);
                    }
                }
            }
        });
    }

    /**
     * Cancels a session; an unknown id is not an error, and the call always resolves.
     */
    @PluginMethod
    public void close(PluginCall call) {
        String id = call.getString("requestId", "");
        Session value = sessions.get(id);
        if (value != null) {
            value.cancelled = true;
            // With no decode running, the owned file and the map entry go at once; otherwise the
            // cancelled flag stops the decoder, and read or peaks cleans up in its finally block.
            if (!value.reading) {
                if (value.owned) value.file.delete();
                sessions.remove(id);
            }
        }
        call.resolve();
    }
}
