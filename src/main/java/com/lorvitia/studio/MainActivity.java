/*
 * Hosts the Capacitor web app. It registers the native plugins, clears one stored preferences file
 * on each creation, and routes the back button through a page-side hook, sending the task to the
 * background when the hook does not handle it.
 */
package com.lorvitia.studio;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge that exposes them.
        registerPlugin(ShareInboxPlugin.class);
        registerPlugin(YouTubeOriginalPlugin.class);
        registerPlugin(AudioChunksPlugin.class);
        registerPlugin(LocalExportsPlugin.class);
        registerPlugin(ChannelFeedsPlugin.class);
        registerPlugin(SocialPublishPlugin.class);
        registerPlugin(AccountAuthPlugin.class);
        registerPlugin(PlayBillingPlugin.class);
        registerPlugin(OnDeviceLlmPlugin.class);
        registerPlugin(OnDeviceTtsPlugin.class);
        registerPlugin(SupertonicTtsPlugin.class);
        registerPlugin(AppUpdatePlugin.class);
        // Cleared on every activity creation, before the bridge starts.
        getSharedPreferences("youtube-catalog", MODE_PRIVATE).edit().clear().apply();
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        getBridge().getWebView().getSettings().setMinimumFontSize(1);
        getBridge().getWebView().getSettings().setMinimumLogicalFontSize(1);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The script yields the string "true" only when the page hook exists and returns a
                // truthy value; any other result backgrounds the app instead of finishing it.
                getBridge().getWebView().evaluateJavascript("Boolean(window.lorvitiaBack && window.lorvitiaBack())", result -> {
                    if (!"true".equals(result)) moveTaskToBack(true);
                });
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Stores the new intent first, so getIntent returns it during and after delivery.
        setIntent(intent);
        super.onNewIntent(intent);
    }
}
