/*
 * Runs the SupertonicTts plugin in a Robolectric-launched app, with a local web server serving the
 * nine model files at their Hugging Face download paths. Each test drives the plugin through
 * app.call and checks either its answer data or its error message. Together they cover downloading
 * with progress events, synthesizing timed cuts into a WAV with cues, deleting the model, refusing
 * bad input and failed downloads, and answering a synthesis that an app destroy interrupts.
 */
package com.lorvitia.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SupertonicTtsPluginTest {
    /**
     * The nine files that a download fetches under the repository's resolve/main/ path; after a
     * full download, status reports readyFiles as 9, one per entry.
     */
    private static final String[] FILES = {"onnx/unicode_indexer.json", "onnx/duration_predictor.onnx",
        "onnx/text_encoder.onnx", "onnx/vector_estimator.onnx", "onnx/vocoder.onnx", "voice_styles/F3.json",
        "voice_styles/F2.json", "voice_styles/M3.json", "voice_styles/M1.json"};
    private LocalWeb web;
    private StartedApp app;

    @Before
    public void start() throws Exception {
        web = new LocalWeb();
        // The stand-in model set that the build wrote (stubs/supertonic).
        for (String file : FILES) {
            web.serve("https://huggingface.co/Supertone/supertonic-2/resolve/main/" + file,
                    Files.readAllBytes(new File("target/supertonic", file).toPath()));
        }
        app = StartedApp.launch();
    }

    @After
    public void stop() {
        web.close();
    }

    /**
     * The folder under the activity's files dir where the plugin keeps its model; the tests check
     * it to see what download and delete left on disk.
     */
    private File modelRoot() {
        return new File(app.activity.getFilesDir(), "supertonic2");
    }

    @Test
    public void downloadsVoicesTwoLanguagesAndDeletesTheModel() throws Exception {
        List<JSObject> progress = app.listen("SupertonicTts", "supertonicDownloadProgress");
        JSObject downloaded = app.call("SupertonicTts", "downloadModel", new JSObject()).data;
        assertEquals(Boolean.TRUE, downloaded.getBool("ok"));
        assertEquals(100, (int) progress.get(progress.size() - 1).getInteger("percent"));
        JSObject status = app.call("SupertonicTts", "status", new JSObject()).data;
        assertEquals(Boolean.TRUE, status.getBool("downloaded"));
        assertEquals(9, (int) status.getInteger("readyFiles"));

        for (String language : new String[] {"ko", "en"}) {
            // Two cuts: the first holds two texts in 0–2 s and the second holds one text in 2–3.5
            // s, so three cues are expected, and the first two must fall inside the first cut.
            JSObject track = app.call("SupertonicTts", "synthesize", OnDeviceTtsPluginTest.cuts(language,
                    OnDeviceTtsPluginTest.cut(0, 2, "안녕하세요 여러분", "Hello there"),
                    OnDeviceTtsPluginTest.cut(2, 3.5, "“Good” — day!")).put("speaker", "Ryan")).data;
            // 56 000 samples at 16 kHz is 3.5 s, so the track runs to the end of the last cut,
            // matching the reported duration.
            assertEquals(56_000, OnDeviceTtsPluginTest.samplesOf16kMonoWav(track.getString("audioBase64")));
            assertEquals(3.5, track.getDouble("duration"), 0);
            OnDeviceTtsPluginTest.assertCuesInside(track.getJSONArray("cues"), new double[][] {{0, 2}, {0, 2}, {2, 3.5}});
        }

        assertEquals(Boolean.TRUE, app.call("SupertonicTts", "deleteModel", new JSObject()).data.getBool("deleted"));
        assertFalse(modelRoot().exists());
        assertEquals(0, (int) app.call("SupertonicTts", "status", new JSObject()).data.getInteger("readyFiles"));
    }

    @Test
    public void scalesDownTextLongerThanItsCut() throws Exception {
        JSObject track = app.call("SupertonicTts", "synthesize", OnDeviceTtsPluginTest.cuts("en",
                OnDeviceTtsPluginTest.cut(1, 1.5, "This sentence takes far longer than half a second to say."))).data;
        // 8 000 samples at 16 kHz is 0.5 s, the length of the cut, so the long sentence is
        // squeezed into its cut rather than overrunning it.
        assertEquals(8_000, OnDeviceTtsPluginTest.samplesOf16kMonoWav(track.getString("audioBase64")));
        OnDeviceTtsPluginTest.assertCuesInside(track.getJSONArray("cues"), new double[][] {{1, 1.5}});
    }

    @Test
    public void answersASynthesisThatTheAppsDestroyInterrupts() throws Exception {
        // Two hundred texts, each five long sentences, in one 600-second cut keep inference busy
        // long enough for the destroy to land during it.
        String[] texts = new String[200];
        Arrays.fill(texts, "This sentence takes far longer than half a second to say. ".repeat(5));
        // The download that each synthesis starts shows when it runs, and the app's destroy then
        // closes the engine. A close under a running inference crashes the runtime, and one round
        // does not always hit one.
        for (int round = 0; round < 8; round++) {
            // Round 0 reuses the app from the setup; each later round launches a new one, because
            // the previous one was destroyed.
            StartedApp running = round == 0 ? app : StartedApp.launch();
            List<JSObject> progress = running.listen("SupertonicTts", "supertonicDownloadProgress");
            // Deleting first makes this round's synthesis start with a download, even in rounds
            // after the first.
            running.call("SupertonicTts", "deleteModel", new JSObject());
            StartedApp.Answer answer = running.send("SupertonicTts", "synthesize",
                    OnDeviceTtsPluginTest.cuts("en", OnDeviceTtsPluginTest.cut(0, 600, texts)));
            // The 100 ms sleep after the last progress event gives inference time to start before
            // the destroy.
            StartedApp.waitFor(() -> !progress.isEmpty() && progress.get(progress.size() - 1).getInteger("percent") == 100);
            Thread.sleep(100);
            running.controller.pause().stop().destroy();
            // The round passes only if the interrupted call still gets an answer.
            answer.await();
        }
    }

    @Test
    public void refusesOtherLanguagesEmptyCutsAndFailedDownloads() {
        assertEquals("Supertonic-2 폰 AI 음성은 한국어·영어를 지원해요. 일본어는 Qwen3-TTS 또는 폰 내장 TTS를 선택해주세요.",
                app.call("SupertonicTts", "synthesize", OnDeviceTtsPluginTest.cuts("ja", OnDeviceTtsPluginTest.cut(0, 1, "x"))).message());
        assertEquals("음성을 넣을 구간이 없어요.",
                app.call("SupertonicTts", "synthesize", new JSObject().put("cuts", new JSArray())).message());

        // Removing the vocoder's page makes its request answer 404, as the expected message shows.
        web.pages.remove("/huggingface.co/Supertone/supertonic-2/resolve/main/onnx/vocoder.onnx");
        assertEquals("Supertonic-2 모델 다운로드 실패: HTTP 404 (onnx/vocoder.onnx)",
                app.call("SupertonicTts", "downloadModel", new JSObject()).message());
        // A file that was fetched before the failure stays on disk, while the failed file leaves
        // neither its .part nor a final copy.
        assertTrue(new File(modelRoot(), "onnx/vector_estimator.onnx").isFile());
        assertFalse(new File(modelRoot(), "onnx/vocoder.onnx.part").exists());
        assertFalse(new File(modelRoot(), "onnx/vocoder.onnx").exists());
    }
}
