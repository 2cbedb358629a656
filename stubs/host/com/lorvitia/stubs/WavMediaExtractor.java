/*
 * Stand-in for the device's media extractor, in place of Robolectric's shadow, which has no sample
 * times, sizes or seeking. It demuxes a 16-bit PCM WAV file as one "audio/raw" track read in
 * samples of 1024 frames, each a sync sample with its presentation time.
 */
package com.lorvitia.stubs;

import android.media.AudioFormat;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaExtractor.class)
public class WavMediaExtractor {
    private static final int FRAMES = 1024;
    private ByteBuffer wav;
    private int dataOffset;
    private int dataLength;
    private int sampleRate;
    private int channels;
    private boolean selected;
    private int sample;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        wav = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
        if (wav.limit() < 12 || wav.getInt(0) != 0x46464952 || wav.getInt(8) != 0x45564157) throw new IOException("Not a WAV file");
        for (int chunk = 12; chunk + 8 <= wav.limit(); chunk += 8 + wav.getInt(chunk + 4) + (wav.getInt(chunk + 4) & 1)) {
            int id = wav.getInt(chunk);
            if (id == 0x20746d66) {
                // Bits per sample are never read: this stub treats every file as 16-bit, where the
                // device's extractor follows the format chunk.
                channels = wav.getShort(chunk + 10);
                sampleRate = wav.getInt(chunk + 12);
            } else if (id == 0x61746164) {
                dataOffset = chunk + 8;
                dataLength = Math.min(wav.getInt(chunk + 4), wav.limit() - dataOffset);
            }
        }
        if (sampleRate <= 0 || channels <= 0 || dataOffset == 0) throw new IOException("Not a PCM WAV file");
    }

    private int frameBytes() {
        return channels * 2;
    }

    private int sampleCount() {
        return (dataLength / frameBytes() + FRAMES - 1) / FRAMES;
    }

    private boolean atSample() {
        return selected && sample < sampleCount();
    }

    @Implementation
    protected int getTrackCount() {
        return wav == null ? 0 : 1;
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", sampleRate, channels);
        format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
        format.setLong(MediaFormat.KEY_DURATION, (long) dataLength / frameBytes() * 1_000_000L / sampleRate);
        return format;
    }

    @Implementation
    protected void selectTrack(int index) {
        selected = true;
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        // The mode is ignored, and the time always rounds down to its 1024-frame sample: 100 000
        // µs at 16 kHz is 1 600 frames, so sample 1, even where the device's extractor would move
        // to the next sync sample.
        sample = (int) Math.max(0, Math.min(sampleCount(), timeUs * sampleRate / 1_000_000L / FRAMES));
    }

    @Implementation
    protected boolean advance() {
        if (atSample()) sample++;
        return atSample();
    }

    @Implementation
    protected int getSampleTrackIndex() {
        return atSample() ? 0 : -1;
    }

    @Implementation
    protected long getSampleTime() {
        return atSample() ? (long) sample * FRAMES * 1_000_000L / sampleRate : -1;
    }

    @Implementation
    protected long getSampleSize() {
        return atSample() ? Math.min(FRAMES * frameBytes(), dataLength - sample * FRAMES * frameBytes()) : -1;
    }

    @Implementation
    protected int getSampleFlags() {
        return atSample() ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (!atSample()) return -1;
        int size = (int) getSampleSize();
        buffer.clear();
        buffer.position(offset);
        buffer.put(wav.array(), dataOffset + sample * FRAMES * frameBytes(), size);
        buffer.position(offset);
        buffer.limit(offset + size);
        return size;
    }

    @Implementation
    protected void release() {
        wav = null;
    }
}
