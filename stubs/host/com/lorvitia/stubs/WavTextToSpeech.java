/*
 * Stand-in for the device's text-to-speech engine, in place of Robolectric's shadow, which neither
 * reports that it is ready nor writes audio. This engine is ready at once and writes each text as
 * a 22.05 kHz 16-bit mono WAV tone, 50 ms a character, then reports the utterance done.
 */
package com.lorvitia.stubs;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

@Implements(TextToSpeech.class)
public class WavTextToSpeech extends ShadowTextToSpeech {
    private static final int SAMPLE_RATE = 22_050;
    private static final int SAMPLES_PER_CHARACTER = SAMPLE_RATE / 20;
    /** Every text the engine was given, in order. */
    public static final List<String> texts = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void __constructor__(Context context, TextToSpeech.OnInitListener listener, String engine,
            String packageName, boolean useFallback) {
        super.__constructor__(context, listener, engine, packageName, useFallback);
        if (listener != null) listener.onInit(TextToSpeech.SUCCESS);
    }

    @Implementation
    @Override
    protected int synthesizeToFile(CharSequence text, Bundle params, File file, String utteranceId) throws IOException {
        texts.add(text.toString());
        int samples = text.length() * SAMPLES_PER_CHARACTER;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.putInt(0x46464952).putInt(36 + samples * 2).putInt(0x45564157).putInt(0x20746d66).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                .putShort((short) 2).putShort((short) 16).putInt(0x61746164).putInt(samples * 2);
        for (int i = 0; i < samples; i++) wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 220 * i / SAMPLE_RATE)));
        Files.write(file.toPath(), wav.array());
        getUtteranceProgressListener().onStart(utteranceId);
        getUtteranceProgressListener().onDone(utteranceId);
        return TextToSpeech.SUCCESS;
    }
}
