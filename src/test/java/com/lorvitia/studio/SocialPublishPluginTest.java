/*
 * Tests the SocialPublish plugin's openChannel and upload methods on a launched app, using
 * ShareInboxPluginTest.install to make an app or browser resolvable. openChannel answers report
 * where the link opened and which URL was used, and each started intent is read back from the
 * activity's shadow. The upload test writes generated audio bytes into the cache's exports folder
 * and hands them to the YouTube app through a send intent. It then reads the shared content URI
 * back through the content resolver.
 */
package com.lorvitia.studio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SocialPublishPluginTest {
    private static JSObject channel(String platform, String url) {
        return new JSObject().put("platform", platform).put("url", url);
    }

    @Test
    public void opensASocialChannelKeepingOnlyThePlatformsOwnLinks() {
        ShareInboxPluginTest.install("com.instagram.android", "https");
        StartedApp app = StartedApp.launch();

        // An https link on the platform's own host opens in the installed app with its package
        // set.
        JSObject own = app.call("SocialPublish", "openChannel", channel("instagram", "https://instagram.com/lorvitia")).data;
        assertEquals("app", own.getString("opened"));
        assertEquals("https://instagram.com/lorvitia", own.getString("url"));
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("com.instagram.android", intent.getPackage());
        assertEquals("https://instagram.com/lorvitia", intent.getDataString());

        // A link on another host is replaced by the platform's home URL, even with the platform's
        // domain in its path.
        JSObject foreign = app.call("SocialPublish", "openChannel", channel("instagram", "https://evil.example/instagram.com")).data;
        assertEquals("https://www.instagram.com/", foreign.getString("url"));
        // This http link is likewise replaced by the https home page.
        assertEquals("https://www.facebook.com/",
                app.call("SocialPublish", "openChannel", channel("facebook", "http://www.facebook.com/x")).data.getString("url"));
        // For tiktok with an empty URL, the call is rejected with a message.
        assertEquals("채널 앱을 열 수 없어요. 설치된 앱을 확인해주세요.",
                app.call("SocialPublish", "openChannel", channel("tiktok", "")).message());
    }

    @Test
    public void opensStudioLinksAndAppLessChannelsInABrowser() {
        StartedApp app = StartedApp.launch();
        // With checkActivities on, a start fails unless something resolves, and only a browser is
        // installed here.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ShareInboxPluginTest.install("org.example.browser", "https");

        // No creator app: the studio link goes to any browser.
        JSObject studio = app.call("SocialPublish", "openChannel", channel("youtube", "https://studio.youtube.com/channel/x")).data;
        // The browser intent carries no package.
        assertEquals("browser", studio.getString("opened"));
        assertNull(shadowOf(app.activity).getNextStartedActivity().getPackage());
        // No YouTube app: the app intent fails and is retried without a package.
        JSObject fallback = app.call("SocialPublish", "openChannel", channel("youtube", "")).data;
        assertEquals("browser", fallback.getString("opened"));
        // An empty YouTube URL falls back to the plugin's default channel address.
        assertEquals("https://www.youtube.com/@ExampleStudioChannel", fallback.getString("url"));
    }

    @Test
    public void handsAFinishedVideoToASocialApp() throws Exception {
        MediaStack.install();
        ShareInboxPluginTest.install("com.google.android.youtube", "https");
        StartedApp app = StartedApp.launch();
        File exports = new File(app.activity.getCacheDir(), "exports");
        exports.mkdirs();
        File video = new File(exports, "clip.mp4");
        // The tone bytes are written under an .mp4 name, and later checks compare the shared copy
        // with these bytes.
        byte[] wav = MediaStack.tone(8_000, 1, 0.25, 300, 0.4);
        Files.write(video.toPath(), wav);

        // A path in the files directory, where no clip exists, is refused with a message.
        assertEquals("업로드할 영상 파일을 준비하지 못했어요.", app.call("SocialPublish", "upload", new JSObject()
                .put("platform", "youtube").put("path", "file://" + app.activity.getFilesDir() + "/clip.mp4")).message());
        // A real file in exports is sent to the YouTube app, with the title as EXTRA_TITLE.
        assertTrue(app.call("SocialPublish", "upload", new JSObject().put("platform", "youtube")
                .put("path", "file://" + video.getPath()).put("title", "My clip")).ok());
        Intent send = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.google.android.youtube", send.getPackage());
        assertEquals("My clip", send.getStringExtra(Intent.EXTRA_TITLE));
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The video is shared through the app's FileProvider authority, not as a file URI.
        assertEquals("com.lorvitia.studio.fileprovider", shared.getAuthority());
        // After the upload the source file in exports no longer exists.
        assertFalse(video.exists());
        try (InputStream in = app.activity.getContentResolver().openInputStream(shared)) {
            // Reading through the content resolver gives the tone's bytes from offset 44 on.
            assertArrayEquals(Arrays.copyOfRange(wav, 44, wav.length), in.readAllBytes());
        }
    }
}
