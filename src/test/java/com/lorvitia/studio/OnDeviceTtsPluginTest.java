/*
 * Drives the OnDeviceTts plugin's synthesize method through a launched app, and checks four
 * things: the WAV track it returns, the cue timings, the text handed to the speech engine, and the
 * refusal of an empty script. The cut and cuts helpers build the request the plugin reads: a
 * language plus a list of cuts, each with start and end seconds and the texts to speak.
 * samplesOf16kMonoWav checks the header and turns the data length into a sample count, so audio
 * length can be compared with cut times. assertCuesInside checks that each returned cue lies
 * within the cut its text came from.
 */
package com.lorvitia.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.lorvitia.stubs.WavTextToSpeech;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnDeviceTtsPluginTest {
    /**
     * Texts keep their argument order in the list, and a call with no texts gives an empty list.
     */
    static JSObject cut(double start, double end, String... texts) {
        JSArray list = new JSArray();
        for (String text : texts) list.put(text);
        return new JSObject().put("start", start).put("end", end).put("texts", list);
    }

    static JSObject cuts(String language, JSObject... cuts) {
        JSArray list = new JSArray();
        for (JSObject cut : cuts) list.put(cut);
        return new JSObject().put("language", language).put("cuts", list);
    }

    /** Checks a 16 kHz mono 16-bit WAV and gives its sample count. */
    static int samplesOf16kMonoWav(String base64) {
        // Little-endian order is needed because WAV header integers are stored that way; with the
        // default big-endian order every field check below would fail.
        ByteBuffer wav = ByteBuffer.wrap(Base64.getDecoder().decode(base64)).order(ByteOrder.LITTLE_ENDIAN);
        // The four-byte tags at offsets 0, 8, 12 and 36 are compared with fixed values, so a
        // header laid out in the wrong place fails before any field is read.
        assertEquals(0x46464952, wav.getInt(0));
        assertEquals(0x45564157, wav.getInt(8));
        assertEquals(0x20746d66, wav.getInt(12));
        // Channel count, sample rate and bits per sample sit at offsets 22, 24 and 34 of the
        // standard 44-byte header.
        assertEquals(1, wav.getShort(22));
        assertEquals(16_000, wav.getInt(24));
        assertEquals(16, wav.getShort(34));
        assertEquals(0x61746164, wav.getInt(36));
        // The data size at offset 40 must equal everything after the 44-byte header, so a
        // truncated body or extra trailing bytes fail here.
        assertEquals(wav.limit() - 44, wav.getInt(40));
        // Each 16-bit mono sample is two bytes, so 112_000 data bytes give 56_000 samples, which
        // is 3.5 s at 16 kHz.
        return wav.getInt(40) / 2;
    }

    /** Each cue lies inside its cut, in order. */
    static void assertCuesInside(JSONArray cues, double[][] cutOfCue) throws Exception {
        // cutOfCue holds one [start, end] pair per expected cue, in the order the texts were
        // given, so the cue count must match exactly.
        assertEquals(cutOfCue.length, cues.length());
        for (int i = 0; i < cues.length(); i++) {
            JSONObject cue = cues.getJSONObject(i);
            assertTrue(cue.toString(), cue.getDouble("start") >= cutOfCue[i][0] && cue.getDouble("end") <= cutOfCue[i][1]);
            // Zero-length or reversed cues fail even when both ends sit inside the cut.
            assertTrue(cue.toString(), cue.getDouble("start") < cue.getDouble("end"));
        }
    }

    @Test
    public void voicesTwoCutsIntoOneTrack() throws Exception {
        StartedApp app = StartedApp.launch();
        JSObject track = app.call("OnDeviceTts", "synthesize",
                cuts("ko", cut(0, 2, "안녕하세요", "반가워요"), cut(2, 3.5, "좋아요"))).data;
        // 3.5 s × 16_000 = 56_000 samples, which agrees with the reported duration.
        assertEquals(56_000, samplesOf16kMonoWav(track.getString("audioBase64")));
        assertEquals(3.5, track.getDouble("duration"), 0);
        assertEquals("android-tts", track.getString("engine"));
        JSONArray cues = track.getJSONArray("cues");
        // Both texts of the first cut get cues within 0 to 2 s, and the third text's cue stays
        // within 2 to 3.5 s.
        assertCuesInside(cues, new double[][] {{0, 2}, {0, 2}, {2, 3.5}});
        // 5 characters at 50 ms each take 0.25 s.
        assertEquals(0.25, cues.getJSONObject(0).getDouble("end"), 0.001);
        assertEquals("반가워요", cues.getJSONObject(1).getString("text"));
    }

    @Test
    public void scalesDownTextsLongerThanTheirCut() throws Exception {
        StartedApp app = StartedApp.launch();
        // Both texts share a 0.5 s cut, far shorter than their speaking time, so the plugin must
        // compress them.
        JSObject track = app.call("OnDeviceTts", "synthesize", cuts("en", cut(1, 1.5, "a sentence that is far too long", "and more"))).data;
        // 0.5 s × 16_000 = 8_000 samples, so the audio keeps the cut's length instead of growing
        // with the text.
        assertEquals(8_000, samplesOf16kMonoWav(track.getString("audioBase64")));
        JSONArray cues = track.getJSONArray("cues");
        assertCuesInside(cues, new double[][] {{1, 1.5}, {1, 1.5}});
        // After scaling, the last cue ends at the cut's end of 1.5 s, within a millisecond.
        assertEquals(1.5, cues.getJSONObject(1).getDouble("end"), 0.001);
    }

    @Test
    public void speaksKoreanDatesWeekdaysPercentsAndEnglishWords() {
        StartedApp app = StartedApp.launch();
        // WavTextToSpeech.texts is static and outlives each app launch, so it is cleared first to
        // make index 0 this call's text.
        WavTextToSpeech.texts.clear();
        app.call("OnDeviceTts", "synthesize", cuts("ko", cut(0, 5, "2026-03-05(목) costco 50 % 할인")));
        // The date becomes year, month and day words, and the weekday in parentheses becomes its
        // full name. "50 %" loses its space and becomes the word for percent, and the English word
        // is expected in the escaped Hangul spelling.
        assertEquals("2026년 3월 5일 목요일 \ucf54\uc2a4\ud2b8\ucf54 50퍼센트 할인", WavTextToSpeech.texts.get(0));
    }

    @Test
    public void refusesAnEmptyCutList() {
        StartedApp app = StartedApp.launch();
        // A request with an empty cut list and no language is rejected with a message, not
        // answered with an empty track.
        assertEquals("음성을 만들 대본 구간이 없어요.", app.call("OnDeviceTts", "synthesize", new JSObject().put("cuts", new JSArray())).message());
    }
}
