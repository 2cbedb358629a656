/*
 * Tests the OnDeviceLlm plugin with a sparse model file placed either in app storage or in a Play
 * asset pack directory named by the assetpacks.dir property. A generation answers with the JSON
 * object taken from the engine's output and reports loading and generating progress events.
 * Several tests hold the OnDeviceLlmEngine.INSTANCE monitor so that a generation or the plugin's
 * worker stays blocked. While it is held they send a second request, cancel or delete, then
 * release the monitor and await the results. Other cases cover request validation, pack download
 * with progress, ABI support and cancelling a download.
 */
package com.lorvitia.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class OnDeviceLlmPluginTest {
    private StartedApp app;

    @Before
    public void start() {
        // Each test starts on an arm64 device with no asset pack directory, so only the local
        // model counts until a test sets one.
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        System.clearProperty("assetpacks.dir");
        app = StartedApp.launch();
    }

    /** A model file as big as a real one must be, sparse so that it takes no room. */
    static File model(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (RandomAccessFile model = new RandomAccessFile(file, "rw")) {
            // One byte over 100,000,000. setLength extends the file without writing, so it stays
            // sparse.
            model.setLength(100_000_001L);
        }
        return file;
    }

    private File localModel() throws Exception {
        // The local model sits under files/models, where modelInfo reports it with source "local".
        return model(new File(app.activity.getFilesDir(), "models/ondevice-model.gguf"));
    }

    private static JSObject generate(String requestId, String user) {
        return new JSObject().put("requestId", requestId).put("systemPrompt", "Answer in JSON.").put("userPrompt", user);
    }

    @Test
    public void generatesFromALocalModel() throws Exception {
        localModel();
        JSObject info = app.call("OnDeviceLlm", "modelInfo", new JSObject()).data;
        assertEquals(Boolean.TRUE, info.getBool("installed"));
        assertEquals("local", info.getString("source"));
        List<JSObject> progress = app.listen("OnDeviceLlm", "generateProgress");

        // The prompt wraps a JSON object in plain text. The answer holds just that object and
        // echoes the request id.
        JSObject answer = app.call("OnDeviceLlm", "generate", generate("request-1", "Here: {\"title\": \"Clip\", \"score\": 3} done")).data;
        assertEquals("{\"title\": \"Clip\", \"score\": 3}", answer.getString("content"));
        assertEquals("request-1", answer.getString("requestId"));
        assertEquals("loading", progress.get(0).getString("phase"));
        JSObject last = progress.get(progress.size() - 1);
        assertEquals("generating", last.getString("phase"));
        // The last progress event is in the generating phase, with a count of six tokens.
        assertEquals(6, (int) last.getInteger("tokens"));
        assertEquals(Boolean.TRUE, app.call("OnDeviceLlm", "unload", new JSObject()).data.getBool("unloaded"));
    }

    @Test
    public void refusesASecondGenerationAndCancelsOne() throws Exception {
        localModel();
        StartedApp.Answer first;
        StartedApp.Answer cancelled;
        // Holding the engine keeps the first generation running.
        synchronized (OnDeviceLlmEngine.INSTANCE) {
            first = app.send("OnDeviceLlm", "generate", generate("request-1", "{\"a\": 1}"));
            // While request-1 is held, a second generation is refused with BUSY rather than
            // queued.
            assertEquals("BUSY", app.call("OnDeviceLlm", "generate", generate("request-2", "{\"b\": 2}")).code());
            // Cancelling by id answers at once, even though request-1 is still blocked.
            assertEquals(Boolean.TRUE, app.call("OnDeviceLlm", "cancelGenerate", new JSObject().put("requestId", "request-1")).data.getBool("cancelled"));
            cancelled = app.send("OnDeviceLlm", "generate", generate("request-3", "{\"c\": 3}"));
            // No id cancels whichever generation is active.
            app.call("OnDeviceLlm", "cancelGenerate", new JSObject());
        }
        // Both held generations end CANCELLED, and once the lock is released a new request runs
        // normally.
        assertEquals("CANCELLED", first.await().code());
        assertEquals("CANCELLED", cancelled.await().code());
        assertEquals("{\"d\": 4}", app.call("OnDeviceLlm", "generate", generate("request-4", "{\"d\": 4}")).data.getString("content"));
    }

    @Test
    public void deletesTheModelDuringAGeneration() throws Exception {
        File model = localModel();
        StartedApp.Answer running;
        StartedApp.Answer deleted;
        synchronized (OnDeviceLlmEngine.INSTANCE) {
            running = app.send("OnDeviceLlm", "generate", generate("request-1", "{\"a\": 1}"));
            // deleteModel is sent while the generation still holds the engine.
            deleted = app.send("OnDeviceLlm", "deleteModel", new JSObject());
            // Answered on the plugins' thread after deleteModel has cancelled the generation.
            app.call("OnDeviceLlm", "modelInfo", new JSObject());
        }
        assertEquals("CANCELLED", running.await().code());
        assertEquals(Boolean.FALSE, deleted.await().data.getBool("installed"));
        // After the delete the file is gone, modelInfo reports it as not installed, and generation
        // answers MODEL_NOT_INSTALLED.
        assertFalse(model.exists());
        assertEquals("MODEL_NOT_INSTALLED", app.call("OnDeviceLlm", "generate", generate("request-2", "{}")).code());
    }

    @Test
    public void refusesBadRequests() throws Exception {
        localModel();
        // Refused here: a five-character id, an id with a space and "!", a blank user prompt, and
        // a prompt one character past 120,000.
        assertEquals("INVALID_REQUEST", app.call("OnDeviceLlm", "generate", generate("short", "{}")).code());
        assertEquals("INVALID_REQUEST", app.call("OnDeviceLlm", "generate", generate("bad id!!", "{}")).code());
        assertEquals("INVALID_REQUEST", app.call("OnDeviceLlm", "generate", generate("request-1", "  ")).code());
        assertEquals("INVALID_REQUEST", app.call("OnDeviceLlm", "generate", generate("request-1", "x".repeat(120_001))).code());
    }

    @Test
    public void takesTheJsonObjectOutOfTheEnginesOutput() {
        // The object inside the think block and the one after the end marker are both passed over;
        // {"a":1} between them is taken.
        assertEquals("{\"a\":1}", OnDeviceLlmEngine.INSTANCE.extractJsonObject("<think>{\"t\":0}</think> ok {\"a\":1} x<|im_end|>{\"b\":2}"));
        // With no object present, the trimmed text is returned without the unclosed think tag.
        assertEquals("plain", OnDeviceLlmEngine.INSTANCE.extractJsonObject(" plain <think>"));
    }

    @Test
    public void downloadsTheModelPackFromPlay() throws Exception {
        // With no pack directory set, the download is refused as needing Play.
        assertEquals("PLAY_REQUIRED", app.call("OnDeviceLlm", "downloadModel", new JSObject()).code());

        File packs = Files.createTempDirectory("packs").toFile();
        // The pack holds the model under ondevice_model/assets/models, the layout the test expects
        // the plugin to find.
        model(new File(packs, "ondevice_model/assets/models/ondevice-model.gguf"));
        System.setProperty("assetpacks.dir", packs.getPath());
        List<JSObject> progress = app.listen("OnDeviceLlm", "downloadProgress");
        JSObject installed = app.call("OnDeviceLlm", "downloadModel", new JSObject()).data;
        assertEquals(Boolean.TRUE, installed.getBool("installed"));
        assertEquals("play", installed.getString("source"));
        assertTrue(progress.size() >= 2);
        // At least two progress events arrive, the last at fraction 1.0.
        assertEquals(1.0, progress.get(progress.size() - 1).getDouble("fraction"), 0);

        // On an x86_64 device the pack download is refused as UNSUPPORTED.
        ShadowBuild.setSupportedAbis(new String[] {"x86_64"});
        app.call("OnDeviceLlm", "deleteModel", new JSObject());
        assertEquals("UNSUPPORTED", app.call("OnDeviceLlm", "downloadModel", new JSObject()).code());
    }

    @Test
    public void cancelsADownloadInProgress() throws Exception {
        File packs = Files.createTempDirectory("packs").toFile();
        model(new File(packs, "ondevice_model/assets/models/ondevice-model.gguf"));
        System.setProperty("assetpacks.dir", packs.getPath());
        List<JSObject> progress = app.listen("OnDeviceLlm", "downloadProgress");
        StartedApp.Answer download;
        // Holding the engine keeps the plugin's worker busy, so the finished pack waits behind it.
        synchronized (OnDeviceLlmEngine.INSTANCE) {
            app.send("OnDeviceLlm", "unload", new JSObject());
            download = app.send("OnDeviceLlm", "downloadModel", new JSObject());
            StartedApp.waitFor(() -> !progress.isEmpty() && progress.get(progress.size() - 1).optDouble("fraction") == 1.0);
            // The pack has already reached fraction 1.0, yet cancelling reports no download
            // running, and the waiting download ends CANCELLED.
            JSObject status = app.call("OnDeviceLlm", "cancelDownload", new JSObject()).data;
            assertEquals(Boolean.FALSE, status.getBool("downloading"));
        }
        assertEquals("CANCELLED", download.await().code());
    }
}
