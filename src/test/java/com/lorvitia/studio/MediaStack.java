package com.lorvitia.studio;

import android.provider.MediaStore;

import com.lorvitia.stubs.MediaStoreDownloads;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaCodec;

/** The device's media store and media stack as the tests give them: sources the tests make. */
final class MediaStack {
    /** Runs on each buffer the decoder passes, so a test can act in the middle of a decode. */
    static volatile Runnable onDecode = () -> {};

    static void install() {
        Robolectric.setupContentProvider(MediaStoreDownloads.class, MediaStore.AUTHORITY);
        // A pass-through decoder for the extractor's raw PCM.
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> {
            onDecode.run();
            out.put(in);
        }));
        onDecode = () -> {};
    }

    /** A 16-bit PCM WAV of a sine tone at the given rate and amplitude (0..1), the same on every channel. */
    static byte[] tone(int rate, int channels, double seconds, double frequency, double amplitude) {
        int frames = (int) Math.round(rate * seconds);
        ByteBuffer wav = ByteBuffer.allocate(44 + frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.putInt(0x46464952).putInt(36 + frames * channels * 2).putInt(0x45564157)
                .putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) channels).putInt(rate)
                .putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16)
                .putInt(0x61746164).putInt(frames * channels * 2);
        for (int i = 0; i < frames; i++) {
            short value = (short) Math.round(amplitude * 32767 * Math.sin(2 * Math.PI * frequency * i / rate));
            for (int c = 0; c < channels; c++) wav.putShort(value);
        }
        return wav.array();
    }
}
