package com.lorvitia.studio;

import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;
import com.getcapacitor.PluginHandle;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on this machine: MainActivity launched under Robolectric, its host here.
 * The host's media store and media stack are the stand-ins in stubs/host. Run with
 * `mvn -q test -Dtest=StartApp`; it prints what started.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        MediaStack.install();
        StartedApp app = StartedApp.launch();
        Field field = Bridge.class.getDeclaredField("plugins");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, PluginHandle> plugins = new TreeMap<>((Map<String, PluginHandle>) field.get(app.bridge));
        System.out.println("MainActivity started; the bridge loaded " + plugins.size() + " plugins:");
        plugins.forEach((id, handle) -> System.out.println("  " + id + " (" + handle.getPluginClass().getName() + ")"));
        System.out.println("WebView loads " + shadowOf(app.bridge.getWebView()).getLastLoadedUrl());
    }
}
