/*
 * Bridges Android intents and the clipboard to the web layer as the ShareInbox plugin. openYouTube
 * turns a section name, plus country and query, into a URL and launches it, trying the YouTube app
 * first for some sections and falling back to any handler. consume reads the activity's current
 * intent: plain-text shares return text and subject, while video shares are copied on a background
 * thread into a cache folder and returned as a URL the web view can load. The consumed extras are
 * removed from the intent, so a repeated consume call returns empty values. handleOnNewIntent only
 * emits a 'received' event with no data; the payload itself comes from consume.
 */
package com.lorvitia.studio;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

@CapacitorPlugin(name = "ShareInbox")
public class ShareInboxPlugin extends Plugin {
    /**
     * Upper bound for a copied shared video: 2 × 1024³ = 2,147,483,648 bytes, written with long
     * literals because the product exceeds int range.
     */
    private static final long MAX_SHARED_VIDEO_BYTES = 2L * 1024L * 1024L * 1024L;

    @PluginMethod
    public void openYouTube(PluginCall call) {
        String section = call.getString("section", "home");
        String country = call.getString("country", "KR");
        // Any country other than the three listed is silently replaced with KR rather than
        // rejected.
        if (!country.equals("KR") && !country.equals("US") && !country.equals("JP"))
            country = "KR";
        String url;
        // Set only for sections where the YouTube app is tried first; chart, help, takeout and
        // console pages go straight to the generic ACTION_VIEW handler.
        boolean prefersApp = false;
        switch (section) {
            case "home":
                url = "https://www.youtube.com/";
                prefersApp = true;
                break;
            case "music":
                // The music chart path uses the lowercased country (US becomes us), while the
                // movies path below keeps it uppercase.
                url = "https://charts.youtube.com/charts/TrendingVideos/" + country.toLowerCase(Locale.ROOT) + "/weekly";
                break;
            case "movies":
                url = "https://charts.youtube.com/charts/TrendingTrailers/" + country;
                break;
            case "gaming":
                url = "https://www.youtube.com/gaming?gl=" + country + "&hl=ko";
                prefersApp = true;
                break;
            case "watch-later":
                url = "https://www.youtube.com/playlist?list=WL";
                prefersApp = true;
                break;
            case "search":
                // The query is trimmed before checking; an empty or over-120-character query
                // rejects without opening anything.
                String query = call.getString("query", "").trim();
                if (query.isEmpty() || query.length() > 120) {
                    call.reject("검색어를 입력해주세요.");
                    return;
                }
                // Built through Uri.Builder so the query text is percent-encoded instead of
                // concatenated raw.
                url = Uri.parse("https://www.youtube.com/results")
                        .buildUpon()
                        .appendQueryParameter("search_query", query)
                        .appendQueryParameter("gl", country)
                        .build()
                        .toString();
                prefersApp = true;
                break;
            case "video":
                String videoId = call.getString("query", "");
                // Accepts exactly 11 characters from letters, digits, underscore and hyphen;
                // anything else rejects.
                if (!videoId.matches("[A-Za-z0-9_-]{11}")) {
                    call.reject("올바른 유튜브 영상이 아니에요.");
                    return;
                }
                url = "https://www.youtube.com/watch?v=" + videoId;
                prefersApp = true;
                break;
            case "channel":
                String channelId = call.getString("query", "");
                // Channel IDs must be UC followed by exactly 22 such characters, 24 in total.
                if (!channelId.matches("UC[A-Za-z0-9_-]{22}")) {
                    call.reject("올바른 채널이 아니에요.");
                    return;
                }
                url = "https://www.youtube.com/channel/" + channelId;
                prefersApp = true;
                break;
            case "info":
                url = "https://support.google.com/youtube/answer/7239739?hl=ko";
                break;
            case "takeout":
                url = "https://takeout.google.com/";
                break;
            case "api-help":
                url = "https://developers.google.com/youtube/v3/getting-started?hl=ko";
                break;
            case "api-quota":
                url = "https://console.cloud.google.com/apis/api/youtube.googleapis.com/quotas";
                break;
            default:
                call.reject("지원하지 않는 유튜브 메뉴예요.");
                return;
        }
        Intent directIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Pinning the package makes startActivity throw ActivityNotFoundException when that app is
        // not installed, which triggers the fallback below.
        if (prefersApp) {
            directIntent.setPackage("com.google.android.youtube");
        }
        try {
            getActivity().startActivity(directIntent);
            call.resolve();
        } catch (ActivityNotFoundException ignored) {
            // YouTube app missing: let any browser handle the link.
            directIntent.setPackage(null);
            try {
                getActivity().startActivity(directIntent);
                call.resolve();
            } catch (ActivityNotFoundException additionalIgnored) {
                // Reached only when no activity at all can handle the URL.
                call.reject("유튜브를 열 앱이나 브라우저가 없어요.");
            }
        }
    }

    @PluginMethod
    public void writeClipboard(PluginCall call) {
        String text = call.getString("text", "");
        // Empty text and text longer than 240,000 characters are both rejected before the
        // clipboard is touched.
        if (text.isEmpty() || text.length() > 240000) {
            call.reject("복사할 내용을 확인해주세요.");
            return;
        }

        // Clipboard access runs on the UI thread, and the call is settled inside that runnable, so
        // this method returns before the result is known.
        getActivity().runOnUiThread(() -> {
            try {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard == null) {
                    call.reject("클립보드를 사용할 수 없어요.");
                    return;
                }
                clipboard.setPrimaryClip(ClipData.newPlainText("lorvitia 영상 링크", text));
                call.resolve();
            } catch (Exception error) {
                call.reject("링크를 복사하지 못했어요.");
            }
        });
    }

    @PluginMethod
    public void readClipboard(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
                // Only the first clip item is read; a missing clipboard, an empty clip or a
                // non-text item all yield null and become an empty string.
                CharSequence text = clip == null || clip.getItemCount() < 1 ? null : clip.getItemAt(0).getText();
                JSObject result = new JSObject();
                // Truncates to at most 8192 characters, e.g. a 10,000-character clip returns its
                // first 8192.
                result.put("text", text == null ? "" : text.subSequence(0, Math.min(text.length(), 8192)).toString());
                call.resolve(result);
            } catch (Exception error) {
                call.reject("복사한 링크를 읽지 못했어요.");
            }
        });
    }

    /**
     * Returns the provider's DISPLAY_NAME trimmed; if the query fails, finds no row or gives a
     * blank name, it uses the URI's last path segment, and failing that shared-video.mp4.
     */
    private String queryDisplayName(Uri uri) {
        try (Cursor cursor = getContext().getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String value = cursor.getString(0);
                if (value != null && !value.trim().isEmpty()) return value.trim();
            }
        } catch (Exception ignored) {}
        String value = uri.getLastPathSegment();
        return value == null || value.trim().isEmpty() ? "shared-video.mp4" : value.trim();
    }

    @PluginMethod
    public void consume(PluginCall call) {
        Intent intent = getActivity().getIntent();
        String type = intent == null ? null : intent.getType();
        String text = null;
        String subject = null;
        // Only ACTION_SEND with exactly text/plain takes this branch; the extras are removed after
        // reading so the same intent does not deliver the share twice.
        if (intent != null && Intent.ACTION_SEND.equals(intent.getAction()) && "text/plain".equals(type)) {
            text = intent.getStringExtra(Intent.EXTRA_TEXT);
            subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            intent.removeExtra(Intent.EXTRA_TEXT);
            intent.removeExtra(Intent.EXTRA_SUBJECT);
        } else if (intent != null && Intent.ACTION_SEND.equals(intent.getAction()) && type != null && type.startsWith("video/")) {
            Uri source = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            intent.removeExtra(Intent.EXTRA_STREAM);
            // A video share without a stream URI falls through and resolves with empty text and
            // subject.
            if (source != null) {
                String mime = type;
                // Copy the shared video into the cache off the main thread.
                new Thread(() -> {
                    try {
                        // Characters other than ASCII letters, digits, Hangul syllables, dot,
                        // underscore, space and hyphen become underscores, e.g. clip:1.mp4 becomes
                        // clip_1.mp4.
                        String name = queryDisplayName(source).replaceAll("[^a-zA-Z0-9가-힣._ -]", "_");
                        // Names without a listed video extension get .mp4 appended, e.g. holiday
                        // becomes holiday.mp4 and movie.avi becomes movie.avi.mp4.
                        if (!name.toLowerCase(Locale.ROOT).matches(".*\\.(mp4|mov|webm|mkv|m4v)$")) name += ".mp4";
                        File dir = new File(getContext().getCacheDir(), "shared_inbox");
                        if (!dir.isDirectory()) dir.mkdirs();
                        // Drop cached shares older than an hour.
                        for (File old : dir.listFiles() == null ? new File[0] : dir.listFiles()) {
                            // Age is measured from the last-modified time; 3600 × 1000 ms is one
                            // hour.
                            if (System.currentTimeMillis() - old.lastModified() > 3600L * 1000L) old.delete();
                        }
                        // The millisecond timestamp prefix keeps repeated shares with the same
                        // name from overwriting each other.
                        File target = new File(dir, System.currentTimeMillis() + "-" + name);
                        long bytes = 0;
                        try (InputStream input = getContext().getContentResolver().openInputStream(source);
                                FileOutputStream output = new FileOutputStream(target)) {
                            // openInputStream can return null; the thrown message becomes the
                            // rejection text through the catch below.
                            if (input == null) throw new IOException("공유된 영상 파일을 읽지 못했어요.");
                            byte[] buffer = new byte[128 * 1024];
                            int read;
                            while ((read = input.read(buffer)) > 0) {
                                bytes += read;
                                // The running total is checked before each chunk is written, so
                                // the partial file is deleted and the call rejects as soon as the
                                // copy passes 2 GiB.
                                if (bytes > MAX_SHARED_VIDEO_BYTES) {
                                    target.delete();
                                    throw new IOException("2GB 이하의 영상 파일만 공유할 수 있어요.");
                                }
                                output.write(buffer, 0, read);
                            }
                        }
                        String origin = getBridge() != null && getBridge().getLocalUrl() != null
                                ? getBridge().getLocalUrl().replaceAll("/+$", "")
                                : "https://localhost";
                        JSObject result = new JSObject();
                        result.put("text", "");
                        result.put("subject", "");
                        result.put("videoUrl", origin + "/_capacitor_file_" + target.getAbsolutePath());
                        result.put("videoName", name);
                        result.put("videoMime", mime);
                        // Size is the byte count actually copied, not a value reported by the
                        // provider.
                        result.put("videoSize", bytes);
                        call.resolve(result);
                    } catch (Exception error) {
                        // Exception messages, including the two thrown above, go to the web side;
                        // an exception without a message gets the generic text.
                        call.reject(error.getMessage() != null ? error.getMessage() : "공유한 영상 파일을 열지 못했어요.");
                    }
                }).start();
                // Returning here leaves the call to be settled by the background thread.
                return;
            }
        }
        JSObject result = new JSObject();
        // Text is capped at 8192 characters and subject at 512; absent values become empty
        // strings.
        result.put("text", text == null ? "" : text.substring(0, Math.min(text.length(), 8192)));
        result.put("subject", subject == null ? "" : subject.substring(0, Math.min(subject.length(), 512)));
        call.resolve(result);
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        // Only ACTION_SEND intents raise the event, and it carries an empty object.
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            notifyListeners("received", new JSObject());
        }
    }
}
