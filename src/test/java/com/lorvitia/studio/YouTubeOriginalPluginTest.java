/*
 * Tests the YouTubeOriginal plugin in a Robolectric-launched app. Metadata lookups go to oEmbed
 * answers served by a local web server and come back mapped into the plugin's own keys. Every
 * other method either answers an empty result or refuses with the store-policy message.
 */
package com.lorvitia.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YouTubeOriginalPluginTest {
    private static final String POLICY = "Play 스토어 버전에서는 기기에 저장된 로컬 영상 파일을 선택해 편집할 수 있습니다.";

    @Test
    public void looksUpAnOriginalVideo() throws Exception {
        try (LocalWeb web = new LocalWeb()) {
            // metadata asks oEmbed about the video's watch URL in JSON; the second id is served an
            // empty object.
            web.serve("https://www.youtube.com/oembed?url=https://www.youtube.com/watch?v=dQw4w9WgXcQ&format=json",
                    "{\"title\":\"Never\",\"author_name\":\"Rick\"}");
            web.serve("https://www.youtube.com/oembed?url=https://www.youtube.com/watch?v=abcdefghijk&format=json", "{}");
            StartedApp app = StartedApp.launch();

            JSObject video = app.call("YouTubeOriginal", "metadata", new JSObject().put("videoId", "dQw4w9WgXcQ")).data;
            assertEquals("Never", video.getString("title"));
            // The answer's author_name comes back as channel, and the requested id is echoed back
            // as videoId.
            assertEquals("Rick", video.getString("channel"));
            assertEquals("dQw4w9WgXcQ", video.getString("videoId"));
            // views is not in the oEmbed answer, yet it comes back as JSON null, while the keys
            // checked below are left out.
            assertEquals(JSONObject.NULL, video.get("views"));
            // Keys the answer lacks are left out.
            assertFalse(app.call("YouTubeOriginal", "metadata", new JSObject().put("videoId", "abcdefghijk")).data.has("title"));
            // Not served: 404.
            assertEquals("원본 영상 정보를 확인하지 못했어요.",
                    app.call("YouTubeOriginal", "metadata", new JSObject().put("videoId", "zzzzzzzzzzz")).message());
            // An id containing a space gets its own message, distinct from the not-found one
            // above.
            assertEquals("원본 영상 ID를 확인해주세요.",
                    app.call("YouTubeOriginal", "metadata", new JSObject().put("videoId", "bad id")).message());
        }
    }

    @Test
    public void answersTheStorePolicyElsewhere() throws Exception {
        StartedApp app = StartedApp.launch();
        // Both search methods answer an empty last page instead of an error.
        for (String method : new String[] {"search", "searchMetadata"}) {
            JSObject page = app.call("YouTubeOriginal", method, new JSObject().put("query", "cats")).data;
            assertEquals(0, page.getJSONArray("items").length());
            assertEquals(Boolean.FALSE, page.getBool("hasNextPage"));
        }
        // These four are refused with the store-policy message, while cancel and cleanup below
        // report success.
        for (String method : new String[] {"captions", "start", "status", "readChunk"}) {
            assertEquals(POLICY, app.call("YouTubeOriginal", method, new JSObject()).message());
        }
        assertTrue(app.call("YouTubeOriginal", "cancel", new JSObject()).ok());
        assertTrue(app.call("YouTubeOriginal", "cleanup", new JSObject()).ok());
    }
}
