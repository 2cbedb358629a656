/*
 * Exercises the ShareInbox plugin in three areas: opening YouTube sections, searches, videos,
 * channels and charts; the clipboard; and shared text and video taken from the launching intent.
 * install registers, in Robolectric's package manager, an activity that answers VIEW intents for a
 * scheme. That registration decides whether an app-targeted intent or a browser fallback can
 * start. Started intents are read back from the activity's shadow, and shared input comes from the
 * Intent passed to StartedApp.launch. SocialPublishPluginTest reuses install for its own app and
 * browser checks.
 */
package com.lorvitia.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ShareInboxPluginTest {
    static void install(String packageName, String scheme) {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // DEFAULT and BROWSABLE are the categories a web-link view intent carries, so the activity
        // resolves for such links.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme(scheme);
        var packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // addActivityIfNotPresent lets a test install the same package more than once.
        packages.addActivityIfNotPresent(component);
        packages.addIntentFilterForActivity(component, filter);
    }

    private static JSObject open(String section, String query, String country) {
        JSObject options = new JSObject().put("section", section).put("query", query);
        // A null country leaves the key out, so the plugin's default applies.
        return country == null ? options : options.put("country", country);
    }

    @Test
    public void opensYouTubeSectionsSearchesVideosAndChannels() {
        // Installing the app for https lets the app-targeted intent resolve, so videos open there
        // with the package set.
        install("com.google.android.youtube", "https");
        StartedApp app = StartedApp.launch();
        ShadowActivity activity = shadowOf(app.activity);

        assertTrue(app.call("ShareInbox", "openYouTube", open("video", "dQw4w9WgXcQ", null)).ok());
        Intent video = activity.getNextStartedActivity();
        assertEquals("com.google.android.youtube", video.getPackage());
        assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ", video.getDataString());

        // The query is trimmed and percent-encoded, with spaces as %20 and & as %26, and the
        // country goes into gl.
        assertTrue(app.call("ShareInbox", "openYouTube", open("search", "  cats & dogs ", "US")).ok());
        assertEquals("https://www.youtube.com/results?search_query=cats%20%26%20dogs&gl=US",
                activity.getNextStartedActivity().getDataString());

        assertTrue(app.call("ShareInbox", "openYouTube", open("channel", "UC1234567890123456789012", null)).ok());
        assertEquals("https://www.youtube.com/channel/UC1234567890123456789012",
                activity.getNextStartedActivity().getDataString());

        // A country outside KR, US and JP falls back to KR; charts open in any browser.
        assertTrue(app.call("ShareInbox", "openYouTube", open("music", "", "FR")).ok());
        Intent music = activity.getNextStartedActivity();
        assertEquals("https://charts.youtube.com/charts/TrendingVideos/kr/weekly", music.getDataString());
        // Charts carry no package, so any browser may take them.
        assertNull(music.getPackage());
    }

    @Test
    public void refusesBadInputBeforeAnyIntent() {
        StartedApp app = StartedApp.launch();
        // Each row holds section, query and expected message: ids that are too short, a blank or
        // 121-character search, and an unknown section.
        String[][] refused = {
            {"video", "short", "올바른 유튜브 영상이 아니에요."},
            {"channel", "UCshort", "올바른 채널이 아니에요."},
            {"search", "   ", "검색어를 입력해주세요."},
            {"search", "x".repeat(121), "검색어를 입력해주세요."},
            {"shorts", "", "지원하지 않는 유튜브 메뉴예요."},
        };
        for (String[] row : refused) {
            assertEquals(row[2], app.call("ShareInbox", "openYouTube", open(row[0], row[1], null)).message());
        }
        // None of the refused rows may start an intent.
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }

    @Test
    public void fallsBackFromTheAppToABrowserThenRejects() {
        StartedApp app = StartedApp.launch();
        // checkActivities(true) makes startActivity fail when nothing resolves; with neither app
        // nor browser installed, home is refused.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals("유튜브를 열 앱이나 브라우저가 없어요.",
                app.call("ShareInbox", "openYouTube", open("home", "", null)).message());

        // Once a browser handles https, the same call succeeds through the fallback without a
        // package.
        install("org.example.browser", "https");
        assertTrue(app.call("ShareInbox", "openYouTube", open("home", "", null)).ok());
        Intent opened = shadowOf(app.activity).getNextStartedActivity();
        assertNull(opened.getPackage());
        assertEquals("https://www.youtube.com/", opened.getDataString());
    }

    @Test
    public void copiesAndReadsLinks() {
        StartedApp app = StartedApp.launch();
        // Writing two links in turn shows that the second write replaces the first.
        for (String link : new String[] {"https://youtu.be/one", "https://youtu.be/two"}) {
            assertTrue(app.call("ShareInbox", "writeClipboard", new JSObject().put("text", link)).ok());
            assertEquals(link, app.call("ShareInbox", "readClipboard", new JSObject()).data.getString("text"));
        }
        // An empty text is refused with a message.
        assertEquals("복사할 내용을 확인해주세요.",
                app.call("ShareInbox", "writeClipboard", new JSObject().put("text", "")).message());
    }

    @Test
    public void takesInSharedTextOnce() {
        // A text share carries both text and subject, and consume returns both.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "look https://youtu.be/abc").putExtra(Intent.EXTRA_SUBJECT, "clip");
        StartedApp app = StartedApp.launch(share);

        JSObject first = app.call("ShareInbox", "consume", new JSObject()).data;
        assertEquals("look https://youtu.be/abc", first.getString("text"));
        assertEquals("clip", first.getString("subject"));
        // A second consume returns empty strings, so a share is delivered only once.
        JSObject second = app.call("ShareInbox", "consume", new JSObject()).data;
        assertEquals("", second.getString("text"));
        assertEquals("", second.getString("subject"));
    }

    @Test
    public void copiesASharedVideoIntoTheCacheUnderACleanName() throws Exception {
        // The name mixes non-ASCII text with a #, to check how the copy is renamed.
        File shared = new File(RuntimeEnvironment.getApplication().getFilesDir(), "내 영상#1.avi");
        Files.write(shared.toPath(), "video bytes".getBytes(StandardCharsets.UTF_8));
        Intent share = new Intent(Intent.ACTION_SEND).setType("video/avi").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
        StartedApp app = StartedApp.launch(share);

        JSObject video = app.call("ShareInbox", "consume", new JSObject()).data;
        // # becomes _ and .mp4 is appended even though the source ends in .avi, while the MIME
        // type stays as shared.
        assertEquals("내 영상_1.avi.mp4", video.getString("videoName"));
        assertEquals("video/avi", video.getString("videoMime"));
        // 11 is the byte length of "video bytes".
        assertEquals(11, (int) video.getInteger("videoSize"));
        String url = video.getString("videoUrl");
        String prefix = "https://localhost/_capacitor_file_";
        assertTrue(url, url.startsWith(prefix));
        // The URL is the copy's file path behind a fixed prefix, so stripping the prefix gives the
        // file inside cache/shared_inbox.
        File copy = new File(url.substring(prefix.length()));
        assertEquals(new File(app.activity.getCacheDir(), "shared_inbox"), copy.getParentFile());
        assertEquals("video bytes", Files.readString(copy.toPath()));
        // A second consume no longer reports a video, as with text.
        assertFalse(app.call("ShareInbox", "consume", new JSObject()).data.has("videoUrl"));
    }
}
