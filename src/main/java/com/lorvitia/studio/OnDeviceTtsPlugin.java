/*
 * Turns a list of timed script cuts into one 16 kHz mono 16-bit WAV using the device's built-in
 * text-to-speech engine, and returns it as Base64 together with per-text cue timings. The plugin
 * method checks its input on the calling thread, then hands all work to a single background
 * thread. That thread initializes the engine, sets language, pitch and rate, and walks the cuts in
 * order. For each text, synthesizeSingle writes a temporary WAV, readWavPcm parses it, and
 * downmixing and linear resampling bring it to the shared output rate before it is laid into the
 * cut's silent buffer. Cut buffers are appended into one stream and wrapped by buildWav; the
 * engine and temporary files are released in a finally block whether the call resolves or rejects.
 */
package com.lorvitia.studio;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Android 내장 TTS 엔진으로 컷 리스트를 음성(WAV)으로 합성하는 Capacitor 플러그인.
 *
 * 각 컷 구간 길이만큼의 16kHz 모노 무음 버퍼에 텍스트별 합성 음성을 배치해
 * 이어 붙이고, 텍스트별 큐(start/end/text)와 함께 반환한다.
 *
 * Capacitor PluginCall을 resolve/reject로 응답한다.
 */
@CapacitorPlugin(name = "OnDeviceTts")
public class OnDeviceTtsPlugin extends Plugin {

    /** TTS 합성은 오래 걸려 UI(메인) 스레드에서 돌리면 안 되므로 백그라운드에서 처리. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Rate shared by every cut buffer, every resampled clip, the cue time conversion and the WAV
     * header, so one second is 16000 samples.
     */
    private static final int OUT_SAMPLE_RATE = 16000;

    /**
     * Reads "language", "speaker" and "cuts" from the call, where each cut has numeric start and
     * end and an optional "texts" array, and answers with audioBase64, duration, cues and engine.
     */
    @PluginMethod
    public void synthesize(final PluginCall call) {
        // Defaults to "ko", and is lowercased so values like "EN" still select the English locale
        // below.
        final String language = call.getString("language", "ko").trim().toLowerCase(Locale.ROOT);
        final String speaker = call.getString("speaker", "Sohee").trim();
        final JSArray cuts = call.getArray("cuts");
        // Rejects at once, before any work is queued, when cuts is absent or empty.
        if (cuts == null || cuts.length() == 0) {
            call.reject("음성을 만들 대본 구간이 없어요.");
            return;
        }

        // Because the executor has one thread, overlapping synthesize calls run strictly one after
        // another and never share an engine.
        worker.execute(() -> {
            TextToSpeech tts = null;
            final List<File> tempFiles = new ArrayList<>();
            try {
                CountDownLatch initLatch = new CountDownLatch(1);
                // Holds -1 until the init callback stores the engine status, so a timeout leaves a
                // value that is never SUCCESS.
                final AtomicInteger init = new AtomicInteger(-1);
                // Assigned to the outer variable right away so the finally block can shut the
                // engine down even when initialization fails.
                tts = new TextToSpeech(getContext().getApplicationContext(), status -> {
                    init.set(status);
                    initLatch.countDown();
                });
                // Returning here still runs the finally block, which stops the engine and deletes
                // nothing, since no files exist yet.
                if (!initLatch.await(10, TimeUnit.SECONDS) || init.get() != TextToSpeech.SUCCESS) {
                    call.reject("폰 내장 음성 엔진(TTS)을 초기화하지 못했어요. 기기 설정에서 텍스트 음성 변환 엔진을 확인해주세요.");
                    return;
                }

                // Only "en" and "ja" are mapped specially; "ko" and any other code fall through to
                // Korean.
                int langResult = tts.setLanguage("en".equals(language) ? Locale.US
                    : "ja".equals(language) ? Locale.JAPANESE : Locale.KOREAN);
                if (langResult == TextToSpeech.LANG_MISSING_DATA
                    || langResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                    // 요청 언어 음성이 없으면 기기 기본 언어로 최선 시도.
                    tts.setLanguage(Locale.getDefault());
                }

                // 보이스별 톤 보정.
                float pitch = 1.0f;
                // Defaults used for any speaker name not matched below.
                float rate = 1.02f;
                if ("Sohee".equals(speaker)) {
                    pitch = 1.06f;
                    rate = 1.0f;
                } else if ("Ono_Anna".equals(speaker)) {
                    pitch = 1.12f;
                    rate = 1.05f;
                } else if ("Aiden".equals(speaker)) {
                    pitch = 0.88f;
                    rate = 1.0f;
                } else if ("Ryan".equals(speaker)) {
                    pitch = 0.94f;
                    rate = 1.06f;
                }
                tts.setPitch(pitch);
                tts.setSpeechRate(rate);

                File ttsDir = new File(getContext().getCacheDir(), "ondevice-tts");
                // Temporary per-text WAV files go under the app cache directory.
                if (!ttsDir.exists()) ttsDir.mkdirs();

                ByteArrayOutputStream pcmOut = new ByteArrayOutputStream();
                JSArray cueList = new JSArray();
                double totalDuration = 0.0;

                for (int i = 0; i < cuts.length(); i++) {
                    JSONObject cut = cuts.getJSONObject(i);
                    double start = cut.getDouble("start");
                    double end = cut.getDouble("end");
                    // Clamped to at least 0.1 s, so a cut whose end is at or before its start
                    // still gets 1600 samples of audio.
                    double duration = Math.max(0.1, end - start);
                    totalDuration += duration;

                    // 컷 구간 길이만큼의 무음 16k 모노 버퍼에 각 텍스트를 누적 배치한다.
                    JSONArray texts = cut.optJSONArray("texts");
                    // Cut buffers are written back to back with no padding between cuts. Audio
                    // position is therefore the sum of earlier durations, while cue times are
                    // offset from each cut's own start value.
                    int cutSamples = (int) Math.round(duration * OUT_SAMPLE_RATE);
                    short[] pcm = new short[cutSamples];
                    if (texts != null && texts.length() > 0) {
                        int n = texts.length();
                        List<short[]> renderedTexts = new ArrayList<>();
                        int totalTtsSamples = 0;
                        for (int k = 0; k < n; k++) {
                            String text = texts.optString(k, "").trim();
                            // Empty texts keep their slot as a zero-length clip, so the indexes of
                            // renderedTexts stay aligned with texts for the second pass.
                            if (text.isEmpty()) {
                                renderedTexts.add(new short[0]);
                                continue;
                            }
                            File singleFile = new File(ttsDir, "utt-" + UUID.randomUUID() + ".wav");
                            // Recorded before synthesis so the file is deleted in finally even if
                            // synthesis throws.
                            tempFiles.add(singleFile);
                            short[] single = synthesizeSingle(tts, KoreanSpeechNormalizer.normalize(text, language), singleFile);
                            renderedTexts.add(single);
                            totalTtsSamples += single.length;
                        }

                        // Spreads leftover room evenly between texts, capped at 2400 samples (0.15
                        // s). Example: a 3 s cut (48000 samples) with clips of 20000 and 16000
                        // gives min(2400, 12000/2) = 2400. If the clips overflow the cut, the
                        // leftover is negative and the gap becomes 0.
                        int gap = n > 1 ? Math.min(2400, Math.max(0, (cutSamples - totalTtsSamples) / n)) : 0;
                        // When the clips are longer than the cut, every clip is shrunk by the same
                        // factor; for example, 60000 samples in a 48000-sample cut gives scale
                        // 0.8.
                        double scale = (totalTtsSamples > cutSamples && totalTtsSamples > 0)
                            ? ((double) cutSamples / totalTtsSamples)
                            : 1.0;
                        int cursor = 0;
                        for (int k = 0; k < n; k++) {
                            String text = texts.optString(k, "").trim();
                            short[] single = renderedTexts.get(k);
                            // Shrinks of less than half a percent are skipped, and zero-length
                            // clips are never resampled.
                            if (scale < 0.995 && single.length > 0) {
                                int nextLength = Math.max(1, (int) Math.floor(single.length * scale));
                                single = resampleLinear(single, nextLength);
                            }
                            // Keeps the write position inside the buffer, at most its last index,
                            // so cue starts never pass the cut end.
                            int allowedStart = Math.min(cursor, Math.max(0, cutSamples - 1));
                            int writable = Math.min(single.length, Math.max(0, cutSamples - allowedStart));
                            if (writable > 0) {
                                System.arraycopy(single, 0, pcm, allowedStart, writable);
                            }
                            // The cue spans at least 4000 samples (0.25 s), clamped to the cut
                            // end, so very short or empty texts still get a visible span. Tracing
                            // the 3 s cut starting at 2.0: the first clip covers 0 to 20000,
                            // giving cue 2.0 to 3.25, and the cursor moves to 22400. The second
                            // clip covers 22400 to 38400, giving cue 3.4 to 4.4.
                            int consumed = Math.min(cutSamples, allowedStart + Math.max(writable, 4000));
                            double cueStart = start + ((double) allowedStart / OUT_SAMPLE_RATE);
                            double cueEnd = start + ((double) consumed / OUT_SAMPLE_RATE);
                            if (cueEnd > end) cueEnd = end;
                            // Guarantees a positive span of up to 0.1 s, but never beyond the cut
                            // end.
                            if (cueEnd <= cueStart) cueEnd = Math.min(end, cueStart + 0.1);
                            JSObject cueObj = new JSObject();
                            // Rounds to millisecond precision.
                            cueObj.put("start", Math.round(cueStart * 1000d) / 1000d);
                            cueObj.put("end", Math.round(cueEnd * 1000d) / 1000d);
                            cueObj.put("text", text);
                            cueList.put(cueObj);
                            // The next text starts after the samples actually written plus the
                            // gap, not after the padded cue end.
                            cursor = Math.min(cutSamples, allowedStart + writable + gap);
                        }
                    }
                    pcmOut.write(shortsToLittleEndianBytes(pcm));
                }

                // Audio is 16-bit mono PCM at the output rate.
                byte[] wavBytes = buildWav(pcmOut.toByteArray(), OUT_SAMPLE_RATE, 1, 16);
                String audioBase64 = Base64.encodeToString(wavBytes, Base64.NO_WRAP);
                JSObject result = new JSObject();
                result.put("audioBase64", audioBase64);
                // Reports the sum of clamped cut durations, which matches the length of the
                // concatenated audio.
                result.put("duration", Math.round(totalDuration * 1000d) / 1000d);
                result.put("cues", cueList);
                result.put("engine", "android-tts");
                call.resolve(result);
            } catch (Exception e) {
                // Any exception, such as a cut missing start or end, a synthesis failure or a
                // timeout, ends in this single rejection.
                call.reject("폰 내장 음성 생성에 실패했어요: " + (e.getMessage() != null ? e.getMessage() : "알 수 없는 오류"));
            } finally {
                if (tts != null) {
                    // Stopped and shut down on every path, because each call creates its own
                    // engine.
                    try { tts.stop(); tts.shutdown(); } catch (Exception ignored) {}
                }
                for (File tmp : tempFiles) {
                    try { if (tmp.exists()) tmp.delete(); } catch (Exception ignored) {}
                }
            }
        });
    }

    /**
     * For Korean only, rewrites numeric dates and percent signs into spoken forms and collapses
     * whitespace; other languages get only the trim.
     */
    private static String normalizeForSpeech(String input, String language) {
        String text = input == null ? "" : input.trim();
        if (text.isEmpty() || !"ko".equals(language)) return text;

        // Matches a four-digit year beginning 19 or 20, then month and day separated by slash, dot
        // or hyphen. The lookarounds reject matches that continue a longer number or a dotted
        // sequence. Month and day are parsed as ints, so leading zeros are dropped in the output.
        Pattern isoDate = Pattern.compile("(?<![0-9.])((?:19|20)\\d{2})[/.\\-](\\d{1,2})[/.\\-](\\d{1,2})(?![0-9.])");
        Matcher matcher = isoDate.matcher(text);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            int month = Integer.parseInt(matcher.group(2));
            int day = Integer.parseInt(matcher.group(3));
            // Out-of-range values such as month 13 or day 0 are copied back unchanged.
            if (month < 1 || month > 12 || day < 1 || day > 31) {
                matcher.appendReplacement(out, Matcher.quoteReplacement(matcher.group(0)));
                continue;
            }
            matcher.appendReplacement(out, matcher.group(1) + "년 " + month + "월 " + day + "일");
        }
        matcher.appendTail(out);
        text = out.toString();

        // Runs after the full-date pass and handles bare month/day pairs; the lookarounds stop it
        // from matching pieces of longer slash-separated numbers.
        Pattern shortDate = Pattern.compile("(?<![0-9/])(\\d{1,2})/(\\d{1,2})(?![0-9/])");
        matcher = shortDate.matcher(text);
        out = new StringBuffer();
        while (matcher.find()) {
            int month = Integer.parseInt(matcher.group(1));
            int day = Integer.parseInt(matcher.group(2));
            if (month < 1 || month > 12 || day < 1 || day > 31) {
                matcher.appendReplacement(out, Matcher.quoteReplacement(matcher.group(0)));
                continue;
            }
            matcher.appendReplacement(out, month + "월 " + day + "일");
        }
        matcher.appendTail(out);
        text = out.toString();

        // A digit followed by optional spaces and a percent sign becomes the digit plus the Korean
        // word for percent, so "50 %" becomes "50퍼센트".
        text = text.replaceAll("(\\d)\\s*%", "$1퍼센트");
        text = text.replaceAll("\\s+", " ").trim();
        return text;
    }

    /** 한 텍스트를 임시 파일로 합성한 뒤 16k 모노 short PCM으로 반환한다. */
    private short[] synthesizeSingle(final TextToSpeech tts, String text, File target) throws Exception {
        // Random id so the listener can tell this utterance's callbacks apart from any others.
        final String utteranceId = "l2s-" + UUID.randomUUID();
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicBoolean success = new AtomicBoolean(false);
        // Replaces the engine's listener on every call; this works because texts are synthesized
        // one at a time on the worker thread.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String id) {}

            @Override
            public void onDone(String id) {
                if (utteranceId.equals(id)) {
                    success.set(true);
                    done.countDown();
                }
            }

            @Override
            public void onError(String id) {
                if (utteranceId.equals(id)) {
                    success.set(false);
                    done.countDown();
                }
            }

            @Override
            public void onError(String id, int errorCode) {
                if (utteranceId.equals(id)) {
                    success.set(false);
                    done.countDown();
                }
            }
        });
        // Only queues the request; completion is signaled asynchronously through the listener.
        int r = tts.synthesizeToFile(text, new Bundle(), target, utteranceId);
        if (r != TextToSpeech.SUCCESS) {
            throw new IllegalStateException("TTS 합성 요청 실패");
        }
        // Waits up to 20 s per text, and requires a reported success and a file at least as large
        // as a 44-byte WAV header.
        if (!done.await(20, TimeUnit.SECONDS) || !success.get() || !target.exists() || target.length() < 44) {
            throw new IllegalStateException("TTS 파일 생성 시간 초과");
        }
        WavPcm pcm = readWavPcm(target);
        short[] mono = pcm.channels > 1 ? downmixToMono(pcm.samples, pcm.channels) : pcm.samples;
        // Otherwise the length is scaled by the rate ratio; for example, 22050 samples at 22050 Hz
        // become round(22050 × 16000 / 22050) = 16000.
        if (pcm.sampleRate == OUT_SAMPLE_RATE) return mono;
        return resampleLinear(mono, Math.max(1, (int) Math.round((double) mono.length * OUT_SAMPLE_RATE / pcm.sampleRate)));
    }

    /**
     * Holds the parsed samples, still interleaved when channels is greater than 1, with the rate
     * and channel count read from the fmt chunk.
     */
    private static class WavPcm {
        final short[] samples;
        final int sampleRate;
        final int channels;
        WavPcm(short[] s, int r, int c) { samples = s; sampleRate = r; channels = c; }
    }

    /** RIFF/WAVE를 직접 파싱해 16-bit PCM short 배열과 메타데이터를 읽는다 (fmt/data 청크 탐색). */
    private static WavPcm readWavPcm(File wav) throws Exception {
        byte[] all;
        try (FileInputStream in = new FileInputStream(wav)) {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] tmp = new byte[8192];
            int len;
            while ((len = in.read(tmp)) != -1) bout.write(tmp, 0, len);
            all = bout.toByteArray();
        }
        // Files shorter than a minimal header are refused before parsing.
        if (all.length < 44) throw new IllegalStateException("Invalid WAV");
        ByteBuffer whole = ByteBuffer.wrap(all).order(ByteOrder.LITTLE_ENDIAN);
        // Fallbacks used when no fmt chunk is found: 22050 Hz mono, with data assumed to start
        // right after a 44-byte header.
        int sampleRate = 22050;
        int channels = 1;
        int dataOffset = 44;
        int dataLength = all.length - 44;
        int pos = 12; // RIFF(4)+size(4)+WAVE(4)
        // Walks chunks from after the RIFF/WAVE preamble, stopping at the data chunk or when no
        // 8-byte chunk header fits.
        while (pos + 8 <= all.length) {
            String chunkId = new String(all, pos, 4);
            int chunkSize = whole.getInt(pos + 4);
            int body = pos + 8;
            // The channel count is at offset 2 and the sample rate at offset 4 of the fmt body;
            // the bit depth is not read, and samples are always taken as 16-bit.
            if ("fmt ".equals(chunkId) && body + 16 <= all.length) {
                channels = whole.getShort(body + 2) & 0xffff;
                sampleRate = whole.getInt(body + 4);
            } else if ("data".equals(chunkId)) {
                dataOffset = body;
                // Clamped to the bytes actually present, so a truncated file still yields what it
                // holds.
                dataLength = Math.min(chunkSize, all.length - body);
                break;
            }
            pos = body + chunkSize + (chunkSize % 2); // 청크는 2바이트 정렬
        }
        // An odd trailing byte is dropped by the integer division.
        int sampleCount = Math.max(0, dataLength / 2);
        short[] samples = new short[sampleCount];
        ((Buffer) whole).position(dataOffset);
        for (int i = 0; i < sampleCount; i++) {
            samples[i] = whole.getShort();
        }
        // Non-positive header values fall back to 22050 Hz and one channel.
        return new WavPcm(samples, sampleRate > 0 ? sampleRate : 22050, channels > 0 ? channels : 1);
    }

    private static short[] downmixToMono(short[] interleaved, int channels) {
        // Trailing samples that do not fill a whole frame are dropped.
        int frames = interleaved.length / channels;
        short[] mono = new short[frames];
        for (int i = 0; i < frames; i++) {
            int sum = 0;
            for (int c = 0; c < channels; c++) {
                sum += interleaved[i * channels + c];
            }
            // Averages channels with integer division that truncates toward zero; for example, the
            // stereo pair (1000, -3001) becomes -1000.
            mono[i] = (short) (sum / channels);
        }
        return mono;
    }

    /**
     * Linear interpolation that maps the first and last output samples exactly onto the first and
     * last input samples.
     */
    private static short[] resampleLinear(short[] input, int outLen) {
        if (input.length == 0 || outLen <= 0) return new short[0];
        // Returns the same array, not a copy, when no length change is needed.
        if (input.length == outLen) return input;
        short[] out = new short[outLen];
        // Example: 5 input samples and 3 output samples give ratio 4/2 = 2, so the output takes
        // input positions 0, 2 and 4.
        double ratio = (double) (input.length - 1) / Math.max(1, outLen - 1);
        for (int i = 0; i < outLen; i++) {
            double src = i * ratio;
            int a = (int) Math.floor(src);
            // Clamped so the final output sample does not read past the input end.
            int b = Math.min(input.length - 1, a + 1);
            double frac = src - a;
            double sample = input[a] * (1.0 - frac) + input[b] * frac;
            out[i] = (short) Math.round(sample);
        }
        return out;
    }

    private static byte[] shortsToLittleEndianBytes(short[] pcm) {
        // Two bytes per sample, low byte first, as WAV PCM requires.
        ByteBuffer buf = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (short s : pcm) {
            buf.putShort(s);
        }
        return buf.array();
    }

    /**
     * Builds a canonical 44-byte PCM header followed by the data; at 16000 Hz mono 16-bit,
     * byteRate is 32000 and blockAlign is 2.
     */
    private static byte[] buildWav(byte[] pcmBytes, int sampleRate, int channels, int bitsPerSample) {
        int byteRate = sampleRate * channels * (bitsPerSample / 8);
        int blockAlign = channels * (bitsPerSample / 8);
        int dataLen = pcmBytes.length;
        ByteBuffer header = ByteBuffer.allocate(44 + dataLen).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes());
        // The RIFF size counts everything after this field: 36 header bytes plus the data.
        header.putInt(36 + dataLen);
        header.put("WAVE".getBytes());
        header.put("fmt ".getBytes());
        header.putInt(16);
        // Format code 1 means uncompressed PCM.
        header.putShort((short) 1);
        header.putShort((short) channels);
        header.putInt(sampleRate);
        header.putInt(byteRate);
        header.putShort((short) blockAlign);
        header.putShort((short) bitsPerSample);
        header.put("data".getBytes());
        header.putInt(dataLen);
        header.put(pcmBytes);
        return header.array();
    }
}
