package com.lorvitia.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.getcapacitor.JSObject;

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

        JSObject own = app.call("SocialPublish", "openChannel", channel("instagram", "https://instagram.com/lorvitia")).data;
        assertEquals("app", own.getString("opened"));
        assertEquals("https://instagram.com/lorvitia", own.getString("url"));
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("com.instagram.android", intent.getPackage());
        assertEquals("https://instagram.com/lorvitia", intent.getDataString());

        JSObject foreign = app.call("SocialPublish", "openChannel", channel("instagram", "https://evil.example/instagram.com")).data;
        assertEquals("https://www.instagram.com/", foreign.getString("url"));
        assertEquals("https://www.facebook.com/",
                app.call("SocialPublish", "openChannel", channel("facebook", "http://www.facebook.com/x")).data.getString("url"));
        assertEquals("채널 앱을 열 수 없어요. 설치된 앱을 확인해주세요.",
                app.call("SocialPublish", "openChannel", channel("tiktok", "")).message());
    }

    @Test
    public void opensStudioLinksAndAppLessChannelsInABrowser() {
        StartedApp app = StartedApp.launch();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ShareInboxPluginTest.install("org.example.browser", "https");

        // No creator app: the studio link goes to any browser.
        JSObject studio = app.call("SocialPublish", "openChannel", channel("youtube", "https://studio.youtube.com/channel/x")).data;
        assertEquals("browser", studio.getString("opened"));
        assertNull(shadowOf(app.activity).getNextStartedActivity().getPackage());
        // No YouTube app: the app intent fails and is retried without a package.
        JSObject fallback = app.call("SocialPublish", "openChannel", channel("youtube", "")).data;
        assertEquals("browser", fallback.getString("opened"));
        assertEquals("https://www.youtube.com/@ExampleStudioChannel", fallback.getString("url"));
    }
}
