/*
 * Exposes a Capacitor plugin whose only network-backed method, metadata, checks an 11-character
 * video ID, then on a pooled background thread fetches the public oEmbed JSON and resolves the
 * title and channel, with views and duration set to null. The search methods resolve an empty
 * page, cancel and cleanup resolve with no data, and captions, start, status and readChunk always
 * reject with one fixed message. No state is shared between calls apart from the thread pool.
 */
package com.lorvitia.studio;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@CapacitorPlugin(name = "YouTubeOriginal")
public class YouTubeOriginalPlugin extends Plugin {
    private static final String STORE_POLICY_MSG =
        "Play 스토어 버전에서는 기기에 저장된 로컬 영상 파일을 선택해 편집할 수 있습니다.";
    /**
     * A cached pool creates threads on demand and reuses idle ones, so the blocking HTTP read runs
     * off the thread that invoked the plugin method.
     */
    private final ExecutorService worker = Executors.newCachedThreadPool();

    @PluginMethod
    public void metadata(PluginCall call) {
        String videoId = call.getString("videoId", "");
        // Only letters, digits, underscore and hyphen are allowed, so the ID needs no URL encoding
        // before it is concatenated into the query string; the empty default fails this check.
        if (!videoId.matches("[A-Za-z0-9_-]{11}")) {
            call.reject("원본 영상 ID를 확인해주세요.");
            return;
        }
        worker.execute(() -> {
            HttpURLConnection connection = null;
            try {
                String endpoint =
                    "https://www.youtube.com/oembed?url=https://www.youtube.com/watch?v=" +
                    videoId +
                    "&format=json";
                connection = (HttpURLConnection) new URL(endpoint).openConnection();
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                connection.setRequestMethod("GET");
                // Any status other than 200 rejects without reading the body, and the finally
                // block still disconnects.
                if (connection.getResponseCode() != 200) {
                    call.reject("원본 영상 정보를 확인하지 못했어요.");
                    return;
                }
                StringBuilder builder = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)
                )) {
                    String line;
                    // readLine drops line breaks, which is harmless because JSON strings cannot
                    // contain raw newlines.
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                }
                JSONObject raw = new JSONObject(builder.toString());
                JSObject item = new JSObject();
                item.put("videoId", videoId);
                // oEmbed supplies neither value, so both are always null; title and channel are
                // added only when the response has them.
                item.put("views", JSONObject.NULL);
                item.put("duration", JSONObject.NULL);
                if (raw.has("title")) item.put("title", raw.optString("title", ""));
                if (raw.has("author_name")) item.put("channel", raw.optString("author_name", ""));
                call.resolve(item);
            } catch (Exception e) {
                call.reject("원본 영상 정보를 확인하지 못했어요.");
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    @PluginMethod
    public void searchMetadata(PluginCall call) {
        // Resolves the same empty result whatever arguments the call carries.
        JSObject result = new JSObject();
        result.put("items", new JSArray());
        result.put("hasNextPage", false);
        result.put("page", 0);
        call.resolve(result);
    }

    @PluginMethod
    public void search(PluginCall call) {
        searchMetadata(call);
    }

    @PluginMethod
    public void captions(PluginCall call) {
        call.reject(STORE_POLICY_MSG);
    }

    @PluginMethod
    public void start(PluginCall call) {
        call.reject(STORE_POLICY_MSG);
    }

    @PluginMethod
    public void status(PluginCall call) {
        call.reject(STORE_POLICY_MSG);
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        // Resolves immediately because start never begins any work that could be cancelled.
        call.resolve();
    }

    @PluginMethod
    public void cleanup(PluginCall call) {
        call.resolve();
    }

    @PluginMethod
    public void readChunk(PluginCall call) {
        call.reject(STORE_POLICY_MSG);
    }
}
