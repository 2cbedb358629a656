/*
 * Checks what MainActivity sets up on launch and how it handles the back button and a new share
 * intent. Launch must register the twelve listed plugins by name, clear the youtube-catalog
 * preferences, route volume keys to the music stream and set the WebView's minimum font sizes to
 * 1. Back first asks the page through JavaScript and moves the task back when the page answers
 * false. A new share intent replaces the activity's intent and reaches the page as a ShareInbox
 * event.
 */
package com.lorvitia.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.webkit.WebSettings;

import com.getcapacitor.JSObject;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startLoadsEveryPluginAndSetsUpTheWindow() {
        SharedPreferences catalog = RuntimeEnvironment.getApplication()
                .getSharedPreferences("youtube-catalog", Context.MODE_PRIVATE);
        // A leftover value that launch is expected to remove.
        catalog.edit().putString("cached", "old").commit();

        StartedApp app = StartedApp.launch();

        for (String id : new String[] {"ShareInbox", "YouTubeOriginal", "AudioChunks", "LocalExports",
                "ChannelFeeds", "SocialPublish", "AccountAuth", "PlayBilling", "OnDeviceLlm", "OnDeviceTts",
                "SupertonicTts", "AppUpdate"}) {
            assertNotNull(id, app.bridge.getPlugin(id));
        }
        assertTrue(catalog.getAll().isEmpty());
        assertEquals(AudioManager.STREAM_MUSIC, app.activity.getVolumeControlStream());
        WebSettings settings = app.bridge.getWebView().getSettings();
        assertEquals(1, settings.getMinimumFontSize());
        assertEquals(1, settings.getMinimumLogicalFontSize());
    }

    @Test
    public void backAsksThePageFirst() {
        StartedApp app = StartedApp.launch();
        ShadowWebView webView = shadowOf(app.bridge.getWebView());

        app.activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("Boolean(window.lorvitiaBack && window.lorvitiaBack())", webView.getLastEvaluatedJavascript());
        // The page handled back, so the task stays in front.
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shadowOf(app.activity).isTaskMovedToBack());

        app.activity.getOnBackPressedDispatcher().onBackPressed();
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(shadowOf(app.activity).isTaskMovedToBack());
    }

    @Test
    public void aNewShareReplacesTheIntentAndTellsThePage() {
        StartedApp app = StartedApp.launch();
        List<JSObject> received = app.listen("ShareInbox", "received");
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://youtu.be/abc");

        app.controller.newIntent(share);
        // Runs the looper first, since the share reaches the page through posted work.
        StartedApp.idle();

        assertSame(share, app.activity.getIntent());
        assertEquals(1, received.size());
        assertEquals("https://youtu.be/abc", app.call("ShareInbox", "consume", new JSObject()).data.getString("text"));
    }
}
