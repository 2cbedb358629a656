/*
 * Capacitor plugin that downloads ONNX text-to-speech models and voice-style files into app
 * storage, then turns timed cuts of text into one 16 kHz mono WAV, returned as Base64 with a cue
 * time range for each text. The download, synthesis and delete requests all run on one
 * single-thread executor, so they execute one after another in submission order, while status
 * answers directly on the caller's thread. synthesize downloads missing assets and loads the four
 * ONNX sessions and the character index once through ensureEngineLoaded. It then picks a voice
 * style and runs synthesizeSingle for each text: duration predictor, text encoder, TOTAL_STEPS
 * vector-estimator passes over seeded noise, then the vocoder, followed by trimming and resampling
 * to 16 kHz. The session fields, index table and style cache are shared state guarded by
 * engineLock, and closeSessions empties them on delete and on destroy so the next synthesis
 * reloads them.
 */
package com.lorvitia.studio;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OnnxValue;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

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
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.LongBuffer;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * On-device AI TTS via Supertone Supertonic-2 (ONNX).
 *
 * After the one-time HuggingFace download the model lives in filesDir/supertonic2
 * and synthesis runs on the device.
 *
 * Each cut is rendered into a contiguous 16 kHz WAV, and cue-level [start,end] marks
 * are returned for every text so callers can follow the synthesized speech position.
 */
@CapacitorPlugin(name = "SupertonicTts")
public class SupertonicTtsPlugin extends Plugin {

    /**
     * Base location for downloads; each REQUIRED_FILES path is appended to it as is, so the local
     * layout under modelRoot mirrors the remote one.
     */
    private static final String HF_BASE =
        "https://huggingface.co/Supertone/supertonic-2/resolve/main/";

    /** Every asset the engine needs. */
    private static final String[] REQUIRED_FILES = {
        "onnx/unicode_indexer.json",
        "onnx/duration_predictor.onnx",
        "onnx/text_encoder.onnx",
        "onnx/vector_estimator.onnx",
        "onnx/vocoder.onnx",
        "voice_styles/F3.json",
        "voice_styles/F2.json",
        "voice_styles/M3.json",
        "voice_styles/M1.json",
    };

    /**
     * Synthesis produces audio at MODEL_SAMPLE_RATE and every clip is resampled to OUT_SAMPLE_RATE
     * before placement; all cue times and the WAV header use the 16000 rate.
     */
    private static final int OUT_SAMPLE_RATE = 16000;
    private static final int MODEL_SAMPLE_RATE = 44100;
    /**
     * The latent passed between vector estimator and vocoder has shape [1, LATENT_DIM, latentLen],
     * with one latent frame per CHUNK_SIZE model samples rounded up; TOTAL_STEPS sets how many
     * vector-estimator passes refine it.
     */
    private static final int LATENT_DIM = 144;
    private static final int CHUNK_SIZE = 3072;
    private static final int TOTAL_STEPS = 5;

    /**
     * One worker thread, so download, synthesis and delete requests queue up and never overlap
     * each other.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Filled together by ensureEngineLoaded and set back to null by closeSessions; in the shown
     * code they are read and written while engineLock is held.
     */
    private OrtEnvironment ortEnv;
    private OrtSession dpSession;
    private OrtSession textEncSession;
    private OrtSession vectorEstSession;
    private OrtSession vocoderSession;
    private int[] unicodeIndexer;

    /**
     * Guards the session fields, unicodeIndexer and styleCache, and makes closing the sessions
     * wait for any inference in progress.
     */
    private final Object engineLock = new Object();
    /**
     * Parsed voice styles keyed by style name such as "F3", so each JSON file is parsed once per
     * engine load.
     */
    private final Map<String, VoiceStyle> styleCache = new HashMap<>();

    /**
     * Flattened style arrays read from a voice_styles JSON: ttl holds 50*256 floats fed as a [1,
     * 50, 256] tensor, dp holds 8*16 floats fed as [1, 8, 16].
     */
    private static final class VoiceStyle {
        final float[] ttl;
        final float[] dp;
        VoiceStyle(float[] ttl, float[] dp) {
            this.ttl = ttl;
            this.dp = dp;
        }
    }

    // ---------- paths & state ----------

    private File modelRoot() {
        // Everything lives in app-private files storage under "supertonic2"; deleteModel removes
        // this whole directory.
        return new File(getContext().getFilesDir(), "supertonic2");
    }

    /**
     * Files shorter than 128 bytes count as missing, so an empty or truncated leftover triggers a
     * new download; one missing file makes the whole set incomplete.
     */
    private boolean isAllDownloaded() {
        File root = modelRoot();
        for (String rel : REQUIRED_FILES) {
            File f = new File(root, rel);
            if (!f.isFile() || f.length() < 128) return false;
        }
        return true;
    }

    // ---------- status / delete ----------

    @PluginMethod
    public void status(PluginCall call) {
        // Applies the same 128-byte rule as isAllDownloaded and sums only the sizes of files that
        // pass, so downloadedBytes leaves out undersized files.
        File root = modelRoot();
        int ready = 0;
        long bytes = 0;
        for (String rel : REQUIRED_FILES) {
            File f = new File(root, rel);
            if (f.isFile() && f.length() >= 128) { ready++; bytes += f.length(); }
        }
        JSObject ret = new JSObject();
        ret.put("downloaded", ready == REQUIRED_FILES.length);
        ret.put("readyFiles", ready);
        ret.put("totalFiles", REQUIRED_FILES.length);
        ret.put("downloadedBytes", bytes);
        call.resolve(ret);
    }

    @PluginMethod
    public void deleteModel(PluginCall call) {
        // Queued behind any running download or synthesis; closing under engineLock clears the
        // loaded sessions and cached styles, so the next synthesize reloads them and first
        // re-downloads the now-missing files.
        executor.execute(() -> {
            synchronized (engineLock) {
                closeSessions();
                deleteRecursive(modelRoot());
            }
            JSObject ret = new JSObject();
            ret.put("deleted", true);
            call.resolve(ret);
        });
    }

    // ---------- download ----------

    @PluginMethod
    public void downloadModel(PluginCall call) {
        // Resolves only after every file is present; any failure rejects with the exception
        // message, or a fixed fallback text when the exception has none.
        executor.execute(() -> {
            try {
                downloadAllAssets();
                JSObject ret = new JSObject();
                ret.put("ok", true);
                ret.put("downloaded", true);
                call.resolve(ret);
            } catch (Exception e) {
                call.reject("Supertonic-2 모델 다운로드 실패: " + (e.getMessage() != null ? e.getMessage() : "네트워크 확인 필요"), e);
            }
        });
    }

    /**
     * Fetches files one at a time in REQUIRED_FILES order; a failure on one file throws and stops
     * the loop, but files already finished stay on disk and are skipped on the next attempt.
     */
    private void downloadAllAssets() throws Exception {
        File root = modelRoot();
        int total = REQUIRED_FILES.length;
        for (int fi = 0; fi < total; fi++) {
            String rel = REQUIRED_FILES[fi];
            File target = new File(root, rel);
            if (target.isFile() && target.length() >= 128) {
                // already present — still report progress so the bar moves through all files
                emitProgress(rel, fi + 1, total, Math.round((fi + 1) * 100f / total));
                continue;
            }
            File parent = target.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            // Data goes to a ".part" sibling and is renamed to the target only after its stream is
            // read to the end; the finally block removes any .part left behind.
            File part = new File(parent, target.getName() + ".part");

            HttpURLConnection conn = (HttpURLConnection) new URL(HF_BASE + rel).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", "");
            try {
                // A status outside 200–299, checked after redirects are followed, throws with the
                // code and path and ends the whole download.
                int code = conn.getResponseCode();
                if (code < 200 || code >= 300) throw new RuntimeException("HTTP " + code + " (" + rel + ")");
                long contentLength = conn.getContentLengthLong();
                long read = 0;
                long lastEmit = 0;
                try (InputStream in = conn.getInputStream();
                     FileOutputStream out = new FileOutputStream(part)) {
                    byte[] buf = new byte[32768];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        read += n;
                        long now = System.currentTimeMillis();
                        // Progress events are throttled to at most one per 350 ms. The percent
                        // blends finished files with the fraction of the current one: file fi = 2
                        // of 9, half read, gives round(2.5 * 100 / 9) = 28; an unknown length
                        // counts as half, and the value is capped at 99 until the file completes.
                        if (now - lastEmit >= 350) {
                            lastEmit = now;
                            float within = contentLength > 0 ? Math.min(1f, read / (float) contentLength) : 0.5f;
                            int pct = Math.min(99, Math.round(((fi + within) * 100f) / total));
                            emitProgress(rel, fi, total, pct);
                        }
                    }
                }
                // Any older target is removed first; a failed rename throws, so the file is not
                // reported as done.
                if (target.exists()) target.delete();
                if (!part.renameTo(target)) throw new RuntimeException("" + rel);
                emitProgress(rel, fi + 1, total, Math.round((fi + 1) * 100f / total));
            } finally {
                conn.disconnect();
                // Runs on success and failure alike; after a successful rename the .part no longer
                // exists, so this only removes partial data left by an error.
                if (part.exists()) part.delete();
            }
        }
    }

    /**
     * Sends the "supertonicDownloadProgress" event to JS listeners; doneFiles counts completed
     * files, so it stays at fi while file fi is still streaming.
     */
    private void emitProgress(String file, int doneFiles, int totalFiles, int pct) {
        JSObject ev = new JSObject();
        ev.put("file", file);
        ev.put("doneFiles", doneFiles);
        ev.put("totalFiles", totalFiles);
        ev.put("percent", pct);
        notifyListeners("supertonicDownloadProgress", ev);
    }

    // ---------- engine load ----------

    private void ensureEngineLoaded() throws Exception {
        // The early return needs all four sessions and the index table, so any null field, such as
        // after closeSessions, leads to a full reload.
        synchronized (engineLock) {
            if (dpSession != null && textEncSession != null
                && vectorEstSession != null && vocoderSession != null
                && unicodeIndexer != null) {
                return;
            }
            File root = modelRoot();
            ortEnv = OrtEnvironment.getEnvironment();
            OrtSession.SessionOptions opts = new OrtSession.SessionOptions();
            // Clamps the ONNX intra-op thread count to 2..4: 8 cores gives 4, and 1 core still
            // gives 2.
            int threads = Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors()));
            opts.setIntraOpNumThreads(threads);
            opts.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT);

            dpSession = ortEnv.createSession(new File(root, "onnx/duration_predictor.onnx").getAbsolutePath(), opts);
            textEncSession = ortEnv.createSession(new File(root, "onnx/text_encoder.onnx").getAbsolutePath(), opts);
            vectorEstSession = ortEnv.createSession(new File(root, "onnx/vector_estimator.onnx").getAbsolutePath(), opts);
            vocoderSession = ortEnv.createSession(new File(root, "onnx/vocoder.onnx").getAbsolutePath(), opts);
            // The options are only needed while the four sessions are created.
            opts.close();

            String indexerJson = readFileText(new File(root, "onnx/unicode_indexer.json"));
            JSONArray arr = new JSONArray(indexerJson);
            // The table maps a UTF-16 code unit to a model token id; entries that are not integers
            // become -1, which synthesizeSingle replaces with id 0.
            unicodeIndexer = new int[arr.length()];
            for (int i = 0; i < arr.length(); i++) unicodeIndexer[i] = arr.optInt(i, -1);
        }
    }

    /**
     * Reads voice_styles/<style>.json on first request and caches it; a missing file or missing
     * "style_ttl"/"style_dp" data throws, which rejects the synthesize call.
     */
    private VoiceStyle loadVoiceStyle(String style) throws Exception {
        synchronized (engineLock) {
            VoiceStyle cached = styleCache.get(style);
            if (cached != null) return cached;
            File f = new File(modelRoot(), "voice_styles/" + style + ".json");
            String json = readFileText(f);
            JSONObject root = new JSONObject(json);
            JSONArray ttlData = root.getJSONObject("style_ttl").getJSONArray("data");
            JSONArray dpData = root.getJSONObject("style_dp").getJSONArray("data");
            // Nested arrays are flattened to exactly 50*256 = 12800 and 8*16 = 128 floats,
            // matching the tensor shapes built in synthesizeSingle.
            float[] ttl = flattenJsonFloats(ttlData, 50 * 256);
            float[] dp = flattenJsonFloats(dpData, 8 * 16);
            VoiceStyle vs = new VoiceStyle(ttl, dp);
            styleCache.put(style, vs);
            return vs;
        }
    }

    /**
     * Any speaker not listed, including the default "Sohee" and null, falls back to style F3.
     */
    private static String mapSpeakerToStyle(String speaker) {
        if ("Ono_Anna".equals(speaker)) return "F2";
        if ("Aiden".equals(speaker)) return "M3";
        if ("Ryan".equals(speaker)) return "M1";
        return "F3";
    }

    // ---------- synthesis ----------

    @PluginMethod
    public void synthesize(PluginCall call) {
        // language and cuts are checked on the calling thread, so bad requests reject at once
        // without queueing work.
        String language = call.getString("language", "ko");
        String speaker = call.getString("speaker", "Sohee");
        JSArray cuts = call.getArray("cuts");

        if (!"ko".equals(language) && !"en".equals(language)) {
            call.reject("Supertonic-2 폰 AI 음성은 한국어·영어를 지원해요. 일본어는 Qwen3-TTS 또는 폰 내장 TTS를 선택해주세요.");
            return;
        }
        if (cuts == null || cuts.length() == 0) {
            call.reject("음성을 넣을 구간이 없어요.");
            return;
        }

        // Everything after validation runs on the executor: assets are downloaded if needed, the
        // engine and voice style are loaded, each cut becomes a fixed-length buffer, and all
        // buffers are joined into one WAV.
        executor.execute(() -> {
            long start = System.currentTimeMillis();
            try {
                if (!isAllDownloaded()) {
                    // auto-download on first use; the JS bar drives via supertonicDownloadProgress event
                    downloadAllAssets();
                }
                ensureEngineLoaded();
                VoiceStyle voiceStyle = loadVoiceStyle(mapSpeakerToStyle(speaker));

                JSArray cues = new JSArray();
                List<short[]> chunks = new ArrayList<>();
                for (int ci = 0; ci < cuts.length(); ci++) {
                    JSONObject cut = cuts.getJSONObject(ci);
                    // A cut without "end" ends at its start; the span is floored at 0.2 s, so the
                    // buffer holds at least 3200 samples, and a cut with no texts stays silence of
                    // that length.
                    double s = cut.optDouble("start", 0);
                    double e = cut.optDouble("end", s);
                    double span = Math.max(0.2, e - s);
                    JSONArray texts = cut.optJSONArray("texts");
                    int cutSamples = Math.max(1, (int) Math.round(span * OUT_SAMPLE_RATE));
                    short[] wav = new short[cutSamples];

                    if (texts != null && texts.length() > 0) {
                        int textCount = texts.length();
                        List<short[]> rendered = new ArrayList<>();
                        int renderedSamples = 0;
                        // Blank texts keep an empty entry so indexes in rendered still line up
                        // with texts in the placement loop below, where they still receive a cue.
                        for (int ti = 0; ti < textCount; ti++) {
                            String text = texts.optString(ti, "").trim();
                            if (text.isEmpty()) {
                                rendered.add(new short[0]);
                                continue;
                            }
                            short[] pcm;
                            // The lock keeps handleOnDestroy from closing the sessions mid-inference.
                            synchronized (engineLock) { pcm = synthesizeSingle(text, language, voiceStyle); }
                            rendered.add(pcm);
                            renderedSamples += pcm.length;
                        }
                        // Leftover room is split evenly as a gap between texts, capped at 0.14 s
                        // (2240 samples); a single text gets no gap. Example: a 2 s cut (32000
                        // samples) with clips of 12000 and 10000 samples gives min(2240, 10000 / 2
                        // = 5000) = 2240.
                        int gapSamples = textCount > 1 ? Math.min((int)(OUT_SAMPLE_RATE * 0.14),
                            Math.max(0, (cutSamples - renderedSamples) / textCount)) : 0;
                        // When the clips together exceed the cut, every clip is shrunk by the same
                        // factor: 40000 rendered samples in a 32000-sample cut gives scale 0.8,
                        // and the gap above is then 0 because the leftover is negative.
                        double scale = renderedSamples > cutSamples && renderedSamples > 0 ? cutSamples / (double) renderedSamples : 1;
                        int cursor = 0;
                        for (int ti = 0; ti < textCount; ti++) {
                            String text = texts.optString(ti, "").trim();
                            short[] pcm = rendered.get(ti);
                            // Scales within 0.5% of 1 are left unresampled.
                            if (scale < 0.995 && pcm.length > 0) {
                                pcm = resampleLinear(pcm, Math.max(1, (int) Math.floor(pcm.length * scale)));
                            }
                            // A cursor past the end is pulled back to the last sample, so later
                            // texts get at most one sample of audio and a cue squeezed at the
                            // cut's end.
                            int safeStart = Math.min(cursor, Math.max(0, cutSamples - 1));
                            int placeable = Math.max(0, cutSamples - safeStart);
                            int copyLen = Math.min(pcm.length, placeable);
                            if (copyLen > 0) System.arraycopy(pcm, 0, wav, safeStart, copyLen);
                            // The cue covers at least 0.25 s (4000 samples) even for short or
                            // empty clips, bounded by the cut length. In the example above with s
                            // = 1.0, the first cue is 1.0–1.75 s; the next starts at 12000 + 2240
                            // = 14240 samples (1.89 s) and ends at 24240 (2.515 s).
                            int clipEnd = Math.min(cutSamples, safeStart + Math.max(copyLen, (int)(OUT_SAMPLE_RATE * 0.25)));
                            double cueStart = s + (safeStart / (double) OUT_SAMPLE_RATE);
                            double cueEnd = s + (clipEnd / (double) OUT_SAMPLE_RATE);
                            // Times are rounded to microseconds and the end is clipped to e; if
                            // that leaves a zero or negative span, the end becomes start + 0.05 s,
                            // still limited by e.
                            cueStart = Math.round(cueStart * 1000000) / 1000000.0;
                            cueEnd = Math.round(Math.min(e, cueEnd) * 1000000) / 1000000.0;
                            if (cueEnd <= cueStart) cueEnd = Math.round(Math.min(e, cueStart + 0.05) * 1000000) / 1000000.0;
                            JSObject cue = new JSObject();
                            cue.put("start", cueStart);
                            cue.put("end", cueEnd);
                            cue.put("text", text);
                            cues.put(cue);
                            // The next text starts after this cue's end plus the gap, not after
                            // the copied audio, so the 0.25 s minimum also spaces short clips
                            // apart.
                            cursor = clipEnd + gapSamples;
                        }
                    }
                    chunks.add(wav);
                }

                // Cuts are joined back to back from zero, while cue times are offset by each cut's
                // own start value s.
                int total = 0;
                for (short[] w : chunks) total += w.length;
                short[] merged = new short[total];
                int pos = 0;
                for (short[] w : chunks) { System.arraycopy(w, 0, merged, pos, w.length); pos += w.length; }

                byte[] wavBytes = encodeWav16kMono(merged, OUT_SAMPLE_RATE);
                JSObject ret = new JSObject();
                // duration is the merged sample count divided by 16000.
                ret.put("duration", total / (double) OUT_SAMPLE_RATE);
                ret.put("sampleRate", OUT_SAMPLE_RATE);
                ret.put("cues", cues);
                ret.put("audioBase64", Base64.encodeToString(wavBytes, Base64.NO_WRAP));
                ret.put("elapsedMs", System.currentTimeMillis() - start);
                call.resolve(ret);
            } catch (Exception e) {
                call.reject("" + (e.getMessage() != null ? e.getMessage() : "다시 시도해주세요."), e);
            }
        });
    }

    private short[] synthesizeSingle(String text, String language, VoiceStyle voiceStyle) throws Exception {
        // Text goes through KoreanSpeechNormalizer with the language, then
        // preprocessSupertonicText, and each UTF-16 char of the result becomes one token id; the
        // mask is all ones because a single unpadded sequence is sent.
        String normalized = KoreanSpeechNormalizer.normalize(text, language);
        String processed = preprocessSupertonicText(normalized, language);
        int textLen = processed.length();
        long[] textIdsLong = new long[textLen];
        float[] textMask = new float[textLen];
        for (int i = 0; i < textLen; i++) {
            char cp0 = processed.charAt(i);
            int idx;
            if (cp0 < 0 || cp0 >= unicodeIndexer.length || (idx = unicodeIndexer[cp0]) < 0) {
                idx = 0;
            }
            textIdsLong[i] = idx;
            textMask[i] = 1.0f;
        }

        // These four input tensors are shared by the duration predictor, the text encoder and
        // every vector-estimator step, and are closed together when this block ends.
        try (OnnxTensor textIdsTensor = OnnxTensor.createTensor(ortEnv, LongBuffer.wrap(textIdsLong), new long[]{1, textLen});
             OnnxTensor textMaskTensor = OnnxTensor.createTensor(ortEnv, FloatBuffer.wrap(textMask), new long[]{1, 1, textLen});
             OnnxTensor styleDpTensor = OnnxTensor.createTensor(ortEnv, FloatBuffer.wrap(voiceStyle.dp), new long[]{1, 8, 16});
             OnnxTensor styleTtlTensor = OnnxTensor.createTensor(ortEnv, FloatBuffer.wrap(voiceStyle.ttl), new long[]{1, 50, 256})) {

            float durationSeconds;
            try (OrtSession.Result dpRes = dpSession.run(new HashMap<String, OnnxTensor>() {{
                put("text_ids", textIdsTensor);
                put("style_dp", styleDpTensor);
                put("text_mask", textMaskTensor);
            }})) {
                // The first float of "duration" is taken as seconds and then clamped to 0.35–25 s;
                // if the output is not a float tensor, 2.0 s is used.
                durationSeconds = extractFirstFloat(dpRes.get("duration").get());
            }
            durationSeconds = Math.max(0.35f, Math.min(25f, durationSeconds));

            try (OrtSession.Result teRes = textEncSession.run(new HashMap<String, OnnxTensor>() {{
                put("text_ids", textIdsTensor);
                put("style_ttl", styleTtlTensor);
                put("text_mask", textMaskTensor);
            }})) {
                OnnxTensor textEncOut = (OnnxTensor) teRes.get("text_emb").get();
                // Target length in model samples, at least 4410 (0.1 s at 44100 Hz). Example: 2.0
                // s gives 88200 samples, latentLen = ceil(88200 / 3072) = 29, and a latent of 144
                // * 29 = 4176 floats.
                int wavLen = Math.max(4410, (int) Math.floor(durationSeconds * MODEL_SAMPLE_RATE));
                int latentLen = (wavLen + CHUNK_SIZE - 1) / CHUNK_SIZE;
                int latentSize = LATENT_DIM * latentLen;

                // A fixed seed gives the same starting noise on every call, so the same text and
                // style produce the same audio.
                Random rng = new Random(105);
                float[] latent = new float[latentSize];
                for (int i = 0; i < latentSize; i++) {
                    latent[i] = (float) rng.nextGaussian();
                }

                float[] latentMask = new float[latentLen];
                for (int i = 0; i < latentLen; i++) latentMask[i] = 1f;

                try (OnnxTensor latentMaskTensor = OnnxTensor.createTensor(ortEnv, FloatBuffer.wrap(latentMask), new long[]{1, 1, latentLen});
                     OnnxTensor totalStepTensor = OnnxTensor.createTensor(ortEnv, FloatBuffer.wrap(new float[]{TOTAL_STEPS}), new long[]{1})) {

                    // Each pass feeds the current latent and step number, and the output
                    // overwrites latent in place, so step k + 1 refines the result of step k; a
                    // fresh input tensor is built from the updated array each pass.
                    for (int step = 0; step < TOTAL_STEPS; step++) {
                        try (OnnxTensor noisyLatentTensor = OnnxTensor.createTensor(ortEnv, FloatBuffer.wrap(latent),
                                new long[]{1, LATENT_DIM, latentLen});
                             OnnxTensor currentStepTensor = OnnxTensor.createTensor(ortEnv, FloatBuffer.wrap(new float[]{step}), new long[]{1})) {
                            try (OrtSession.Result veRes = vectorEstSession.run(new HashMap<String, OnnxTensor>() {{
                                put("noisy_latent", noisyLatentTensor);
                                put("text_emb", textEncOut);
                                put("style_ttl", styleTtlTensor);
                                put("text_mask", textMaskTensor);
                                put("latent_mask", latentMaskTensor);
                                put("total_step", totalStepTensor);
                                put("current_step", currentStepTensor);
                            }})) {
                                copyOnnxFloats(veRes.get("denoised_latent").get(), latent);
                            }
                        }
                    }

                    float[] wavOut;
                    try (OnnxTensor latentTensorForVoc = OnnxTensor.createTensor(ortEnv, FloatBuffer.wrap(latent),
                            new long[]{1, LATENT_DIM, latentLen});
                         OrtSession.Result vocRes = vocoderSession.run(new HashMap<String, OnnxTensor>() {{
                             put("latent", latentTensorForVoc);
                         }})) {
                        wavOut = extractAllFloats(vocRes.get("wav_tts").get());
                    }

                    // Trim near-silent head and tail, keeping a short padding around the speech.
                    int wavAvail = Math.min(wavOut.length, wavLen);
                    int fs = 0;
                    int fe = wavAvail - 1;
                    float noiseGate = 0.002f;
                    while (fs < wavAvail && Math.abs(wavOut[fs]) < noiseGate) fs++;
                    while (fe > fs && Math.abs(wavOut[fe]) < noiseGate) fe--;
                    // The pad is round(0.06 * 44100) = 2646 samples on each side; if every sample
                    // is below the gate, fs ends at wavAvail and the output is the last 2646
                    // samples.
                    int pad = Math.round(0.06f * MODEL_SAMPLE_RATE);
                    int startAt = Math.max(0, fs - pad);
                    int endAt = Math.min(wavAvail - 1, fe + pad);
                    int modelLen = Math.max(1, endAt - startAt + 1);
                    short[] out16 = new short[modelLen];
                    for (int i = 0; i < modelLen; i++) {
                        float v = wavOut[startAt + i];
                        // Samples are clipped to [-1, 1] before scaling to 16-bit, so over-range
                        // values saturate instead of wrapping.
                        float c = Math.max(-1f, Math.min(1f, v));
                        out16[i] = (short) Math.round(c * 32767f);
                    }
                    // Converts from 44100 to 16000 Hz by target length: 44100 samples become
                    // round(44100 * 16000 / 44100) = 16000.
                    out16 = resampleLinear(out16, Math.max(1, (int) Math.round(out16.length * (double) OUT_SAMPLE_RATE / MODEL_SAMPLE_RATE)));
                    return out16;
                }
            }
        }
    }

    /**
     * Null becomes empty and input is trimmed. Two matcher passes rebuild the string with
     * appendReplacement and appendTail; matched groups are parsed as integers and rewritten only
     * when month is 1–12 and day 1–31, otherwise the match is kept verbatim through
     * quoteReplacement so any $ or \ in it is not read as a group reference.
     */
    private static String normalizeForSpeech(String text, String language) {
        String cleaned = text == null ? "" : text.trim();
        if (cleaned.isEmpty()) return cleaned;
        if (!"".equals(language)) return cleaned;
        Matcher iso = Pattern.compile("")
                .matcher(cleaned);
        StringBuffer withDates = new StringBuffer();
        while (iso.find()) {
            int month = Integer.parseInt(iso.group(2));
            int day = Integer.parseInt(iso.group(3));
            if (month >= 1 && month <= 12 && day >= 1 && day <= 31) {
                iso.appendReplacement(withDates, iso.group(1) + "" + month + "" + day + "");
            } else {
                iso.appendReplacement(withDates, Matcher.quoteReplacement(iso.group(0)));
            }
        }
        iso.appendTail(withDates);
        Matcher slash = Pattern.compile("").matcher(withDates.toString());
        StringBuffer normalized = new StringBuffer();
        while (slash.find()) {
            int month = Integer.parseInt(slash.group(1));
            int day = Integer.parseInt(slash.group(2));
            if (month >= 1 && month <= 12 && day >= 1 && day <= 31) {
                slash.appendReplacement(normalized, month + "" + day + "");
            } else {
                slash.appendReplacement(normalized, Matcher.quoteReplacement(slash.group(0)));
            }
        }
        slash.appendTail(normalized);
        return normalized.toString()
                .replaceAll("", "")
                .replaceAll("", "")
                .replaceAll("", "")
                .replaceAll("", "")
                .replaceAll("", "")
                .replaceAll("", "")
                .replaceAll("", "")
                .replaceAll("", "")
                .replaceAll("", " ")
                .trim();
    }

    /**
     * NFKD splits composed characters, including Hangul syllables into conjoining jamo, before the
     * replacements below.
     */
    private static String preprocessSupertonicText(String text, String lang) {
        String t = Normalizer.normalize(text == null ? "" : text, Normalizer.Form.NFKD);
        // Map punctuation the model's vocabulary may lack to supported marks or spaces,
        // then drop the remaining unsupported symbols.
        t = t.replace("\u2013", "-").replace("\u2014", "-").replace("\u2212", "-")
                .replace("_", " ").replace("\u201c", "\"").replace("\u201d", "\"")
                .replace("\u2018", "'").replace("\u2019", "'").replace("\u201b", "'")
                .replace("`", "'").replace("[", " ").replace("]", " ")
                .replace("|", " ").replace("/", " ").replace("#", " ")
                .replace("{", " ").replace("}", " ");
        // Keeps letters, combining marks, digits, whitespace and . , ! ? ; : ' " ( ) -, then
        // collapses whitespace runs to one space. Example: "Hi — there" becomes "<en>Hi -
        // there.</en>".
        t = t.replaceAll("[^\\p{L}\\p{M}\\p{N}\\s.,!?;:'\"()\\-]", "")
                .replace("@", "")
                .replaceAll("\\s+", " ")
                .trim();
        // Empty text becomes "." so at least one token reaches the model; text not ending in . !
        // or ? gets a trailing period before the language tags are added.
        if (t.isEmpty()) t = ".";
        if (!t.matches(".*[.!?]$")) t = t + ".";
        return "<" + lang + ">" + t + "</" + lang + ">";
    }

    /**
     * Returns 2.0 when the value is not a tensor or holds no floats, so synthesis continues with a
     * default duration.
     */
    private static float extractFirstFloat(OnnxValue value) throws Exception {
        if (value instanceof OnnxTensor) {
            FloatBuffer fb = ((OnnxTensor) value).getFloatBuffer();
            if (fb != null && fb.hasRemaining()) return fb.get(0);
        }
        return 2.0f;
    }

    /**
     * Copies at most dst.length floats from index 0; a shorter output leaves the tail of dst
     * holding values from the previous step.
     */
    private static void copyOnnxFloats(OnnxValue value, float[] dst) throws Exception {
        OnnxTensor t = (OnnxTensor) value;
        FloatBuffer fb = t.getFloatBuffer();
        fb.rewind();
        int limit = Math.min(dst.length, fb.remaining());
        fb.get(dst, 0, limit);
    }

    /**
     * The rewind makes the copy start at index 0 and cover the whole buffer.
     */
    private static float[] extractAllFloats(OnnxValue value) throws Exception {
        OnnxTensor t = (OnnxTensor) value;
        FloatBuffer fb = t.getFloatBuffer();
        fb.rewind();
        float[] out = new float[fb.remaining()];
        fb.get(out);
        return out;
    }

    /**
     * pos is a one-element array so recursive calls share one write index; nesting is read
     * depth-first, non-numeric entries are skipped, values past expected are ignored, and short
     * data leaves trailing zeros.
     */
    private static float[] flattenJsonFloats(JSONArray root, int expected) throws Exception {
        float[] out = new float[expected];
        int[] pos = new int[]{0};
        flattenRec(root, out, pos);
        return out;
    }

    private static void flattenRec(JSONArray arr, float[] out, int[] pos) throws Exception {
        for (int i = 0; i < arr.length() && pos[0] < out.length; i++) {
            Object v = arr.get(i);
            if (v instanceof JSONArray) {
                flattenRec((JSONArray) v, out, pos);
            } else if (v instanceof Number) {
                out[pos[0]++] = ((Number) v).floatValue();
            }
        }
    }

    /**
     * Reads the whole file into memory and decodes it as UTF-8.
     */
    private static String readFileText(File f) throws Exception {
        try (FileInputStream fis = new FileInputStream(f);
             ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] buf = new byte[16384];
            int n;
            while ((n = fis.read(buf)) > 0) bos.write(buf, 0, n);
            return bos.toString("UTF-8");
        }
    }

    /**
     * Linear interpolation that maps first to first and last to last sample, with ratio = (in - 1)
     * / (out - 1): 5 samples to 3 picks indexes 0, 2 and 4. Equal lengths return the same array
     * without copying; empty input or a non-positive target gives an empty array.
     */
    private static short[] resampleLinear(short[] input, int targetLen) {
        if (input.length == 0 || targetLen <= 0) return new short[0];
        if (input.length == targetLen) return input;
        short[] out = new short[targetLen];
        double ratio = (input.length - 1) / (double) Math.max(1, targetLen - 1);
        for (int i = 0; i < targetLen; i++) {
            double src = i * ratio;
            int lo = (int) src;
            int hi = Math.min(lo + 1, input.length - 1);
            double frac = src - lo;
            out[i] = (short) Math.round(input[lo] + (input[hi] - input[lo]) * frac);
        }
        return out;
    }

    /**
     * Writes a 44-byte little-endian RIFF/WAVE header for 16-bit PCM mono: RIFF size 36 + data
     * bytes, fmt size 16, format 1, one channel, byte rate sampleRate * 2 (32000 at 16 kHz), block
     * align 2, then the raw samples.
     */
    private static byte[] encodeWav16kMono(short[] pcm, int sampleRate) {
        int dataSize = pcm.length * 2;
        ByteBuffer buf = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        buf.put(new byte[]{'R', 'I', 'F', 'F'});
        buf.putInt(36 + dataSize);
        buf.put(new byte[]{'W', 'A', 'V', 'E', 'f', 'm', 't', ' '});
        buf.putInt(16);
        buf.putShort((short) 1);
        buf.putShort((short) 1);
        buf.putInt(sampleRate);
        buf.putInt(sampleRate * 2);
        buf.putShort((short) 2);
        buf.putShort((short) 16);
        buf.put(new byte[]{'d', 'a', 't', 'a'});
        buf.putInt(dataSize);
        for (short s : pcm) buf.putShort(s);
        return buf.array();
    }

    /**
     * Each close is tried on its own and its exception dropped, so one failure does not stop the
     * rest; nulling the fields and clearing styleCache makes ensureEngineLoaded and loadVoiceStyle
     * start over. Both callers hold engineLock.
     */
    private void closeSessions() {
        try { if (dpSession != null) dpSession.close(); } catch (Exception ignored) {}
        try { if (textEncSession != null) textEncSession.close(); } catch (Exception ignored) {}
        try { if (vectorEstSession != null) vectorEstSession.close(); } catch (Exception ignored) {}
        try { if (vocoderSession != null) vocoderSession.close(); } catch (Exception ignored) {}
        dpSession = null;
        textEncSession = null;
        vectorEstSession = null;
        vocoderSession = null;
        unicodeIndexer = null;
        styleCache.clear();
    }

    /**
     * Children are deleted before their directory because File.delete only removes empty
     * directories; failed deletes are not reported.
     */
    private static void deleteRecursive(File f) {
        if (f == null || !f.exists()) return;
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) deleteRecursive(k);
        }
        f.delete();
    }

    @Override
    protected void handleOnDestroy() {
        synchronized (engineLock) { closeSessions(); }
        executor.shutdownNow();
        super.handleOnDestroy();
    }
}
