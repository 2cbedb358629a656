/*
 * Opens social platforms and hands exported videos to their apps as the SocialPublish plugin.
 * target maps the names youtube, instagram and facebook to app package names and throws for
 * anything else, which both plugin methods turn into a rejection. openChannel opens a
 * caller-supplied https link only when its host is on the chosen platform's list, otherwise a
 * default page, preferring the platform app and falling back to the browser. upload runs on the
 * bridge's executor, requires the file to lie inside the exports cache, may rewrite MP4s with
 * LocalExportsPlugin.finalizeMp4, and sends the result through a FileProvider URI with read
 * permission granted.
 */
package com.lorvitia.studio;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

@CapacitorPlugin(name = "SocialPublish")
public class SocialPublishPlugin extends Plugin {
    /**
     * Throws IllegalArgumentException for any other name, including empty or null; callers rely on
     * their catch blocks to reject.
     */
    private String target(String platform) {
        if ("youtube".equals(platform)) {
            return "com.google.android.youtube";
        }
        if ("instagram".equals(platform)) {
            return "com.instagram.android";
        }
        if ("facebook".equals(platform)) {
            return "com.facebook.katana";
        }
        throw new IllegalArgumentException();
    }

    @PluginMethod
    public void openChannel(PluginCall call) {
        String platform = call.getString("platform", "");
        String supplied = call.getString("url", "");
        try {
            String packageName = target(platform);
            // target has already thrown for unknown names, so the last branch here means facebook.
            String fallback = platform.equals("youtube")
                    ? "https://www.youtube.com/@ExampleStudioChannel"
                    : platform.equals("instagram")
                    ? "https://www.instagram.com/"
                    : "https://www.facebook.com/";
            String url = fallback;
            // Only https links are considered; anything else keeps the fallback URL without an
            // error.
            if (supplied != null && supplied.startsWith("https://")) {
                Uri parsed = Uri.parse(supplied);
                // The host is compared against an exact list, so an unlisted subdomain such as
                // music.youtube.com falls back to the default page.
                String host = parsed.getHost() == null ? "" : parsed.getHost().toLowerCase();
                // Only accept links that point at the selected platform's own hosts.
                boolean safe = (platform.equals("youtube")
                        && (host.equals("www.youtube.com")
                        || host.equals("youtube.com")
                        || host.equals("m.youtube.com")
                        || host.equals("studio.youtube.com")))
                        || (platform.equals("instagram")
                        && (host.equals("www.instagram.com") || host.equals("instagram.com")))
                        || (platform.equals("facebook")
                        && (host.equals("www.facebook.com")
                        || host.equals("facebook.com")
                        || host.equals("m.facebook.com")));
                if (safe) url = supplied;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .setPackage(packageName);
            // Studio links go to the creator app when installed; getApplicationInfo throws when it
            // is absent, and the package is then cleared so any handler can open the link.
            if (url.startsWith("https://studio.youtube.com/")) {
                try {
                    getContext().getPackageManager().getApplicationInfo("com.google.android.apps.youtube.creator", 0);
                    intent.setPackage("com.google.android.apps.youtube.creator");
                } catch (Exception ignored) {
                    intent.setPackage(null);
                }
            }
            // Reported as app whenever a package is set at this point, and changed to browser only
            // if the pinned launch fails below.
            String opened = intent.getPackage() != null ? "app" : "browser";
            try {
                getActivity().startActivity(intent);
            } catch (ActivityNotFoundException missing) {
                // If the pinned app is missing, the launch is retried with no package; if that
                // also fails, the outer catch rejects the call.
                intent.setPackage(null);
                getActivity().startActivity(intent);
                opened = "browser";
            }
            JSObject result = new JSObject();
            result.put("opened", opened);
            result.put("url", url);
            call.resolve(result);
        } catch (Exception error) {
            call.reject("채널 앱을 열 수 없어요. 설치된 앱을 확인해주세요.");
        }
    }

    @PluginMethod
    public void upload(PluginCall call) {
        // Runs on the bridge's background executor; the share intent itself is launched back on
        // the UI thread.
        getBridge().execute(() -> {
            try {
                String packageName = target(call.getString("platform", ""));
                String path = call.getString("path", "");
                Uri uri = Uri.parse(path);
                // Only file: URIs with a path are accepted; content: or http links reject.
                if (!"file".equals(uri.getScheme()) || uri.getPath() == null) throw new IllegalArgumentException();
                // Both paths are canonicalized so .. segments and symlinks resolve before the
                // prefix check; the trailing separator keeps a sibling such as exports2/clip.mp4
                // from matching.
                File source = new File(uri.getPath()).getCanonicalFile();
                File root = new File(getContext().getCacheDir(), "exports").getCanonicalFile();
                String rootPath = root.getPath() + File.separator;
                // Only files inside the exports cache may be shared.
                if (!source.getPath().startsWith(rootPath) || !source.isFile()) throw new IllegalArgumentException();

                String mime = call.getString("mime", "video/mp4");
                // The mime defaults to video/mp4; any non-video type rejects.
                if (!mime.startsWith("video/")) throw new IllegalArgumentException();
                // Removes only upload- prefixed copies older than one hour (3,600,000 ms), never
                // the file being shared.
                for (File stale : root.listFiles() == null ? new File[0] : root.listFiles()) {
                    if (!stale.equals(source) && stale.getName().startsWith("upload-")
                            && stale.lastModified() < System.currentTimeMillis() - 3600000L) {
                        stale.delete();
                    }
                }

                // MP4s, matched by mime or extension, are rewritten into a new upload- file; on
                // success the source export is deleted and replaced, otherwise the new file is
                // removed and the original is shared unchanged.
                if ("video/mp4".equals(mime) || source.getName().toLowerCase().endsWith(".mp4")) {
                    File shareable = new File(root, "upload-" + System.currentTimeMillis() + ".mp4");
                    try {
                        LocalExportsPlugin.finalizeMp4(source, shareable);
                        if (shareable.isFile() && shareable.length() > 0) {
                            try { source.delete(); } catch (Exception ignored) {}
                            source = shareable;
                        } else {
                            shareable.delete();
                        }
                    } catch (Exception ignored) {
                        shareable.delete();
                    }
                }

                // The authority is the app's package name plus .fileprovider and must match the
                // declared provider; getUriForFile throws for a file it cannot map, which rejects
                // the call.
                Uri shared = FileProvider.getUriForFile(
                        getContext(),
                        getContext().getPackageName() + ".fileprovider",
                        source);
                String title = call.getString("title", "lorvitia");
                getActivity().runOnUiThread(() -> {
                    Intent intent = new Intent(Intent.ACTION_SEND)
                            .setType(mime)
                            .setPackage(packageName)
                            .putExtra(Intent.EXTRA_STREAM, shared)
                            .putExtra(Intent.EXTRA_TITLE, title);
                    // ClipData carries the same URI as EXTRA_STREAM so the read-permission flag
                    // applies to it for the receiving app.
                    intent.setClipData(ClipData.newRawUri("video", shared));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        getActivity().startActivity(intent);
                        call.resolve();
                    } catch (ActivityNotFoundException missing) {
                        call.reject("선택한 SNS 앱의 업로드 화면을 열 수 없어요. 앱 설치를 확인하거나 다른 앱으로 공유해주세요.");
                    }
                });
            } catch (Exception error) {
                // Any validation or preparation failure, including an unknown platform, ends in
                // this single rejection.
                call.reject("업로드할 영상 파일을 준비하지 못했어요.");
            }
        });
    }
}
