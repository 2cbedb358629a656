/*
 * Exposes an AppUpdate bridge plugin whose five methods each resolve at once with a fixed answer
 * that reports no support. None of them reads the call's arguments, touches the device or starts
 * any work, so callers get the same result every time: supported false, status unsupported, or
 * false for cancelled and opened.
 */
package com.lorvitia.studio;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {
    @PluginMethod public void getCurrentVersion(PluginCall call) { JSObject r = new JSObject(); r.put("supported", false); call.resolve(r); }
    @PluginMethod public void checkUpdate(PluginCall call) { JSObject r = new JSObject(); r.put("supported", false); r.put("updateAvailable", false); call.resolve(r); }
    @PluginMethod public void downloadAndInstall(PluginCall call) { JSObject r = new JSObject(); r.put("status", "unsupported"); call.resolve(r); }
    @PluginMethod public void cancelDownload(PluginCall call) { JSObject r = new JSObject(); r.put("cancelled", false); call.resolve(r); }
    @PluginMethod public void openInstallPermissionSettings(PluginCall call) { JSObject r = new JSObject(); r.put("opened", false); call.resolve(r); }
}
