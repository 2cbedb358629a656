/*
 * Turns a channel ID, channel or RSS URL, handle-style path or video ID into a 24-character
 * YouTube channel ID, then reads that channel's Atom feed into a JSObject with a title, a URL, up
 * to 30 items and a check time. Each plugin method checks its cheap input on the calling thread
 * and then does its network work inside getBridge().execute, where it resolves or rejects the
 * call. Every page and feed comes through getPublic, which limits hosts, redirects and body size.
 * When the ID cannot be read from the URL itself, resolve and resolveFromVideoId search page HTML
 * for it. Playlists reuse parseFeed with an empty channel ID.
 */
package com.lorvitia.studio;

import android.net.Uri;
import android.util.Xml;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

@CapacitorPlugin(name = "ChannelFeeds")
public class ChannelFeedsPlugin extends Plugin {
    /**
     * Namespace URIs that parseFeed compares with each start tag's namespace; because namespace
     * processing is on, only these URIs matter, not the prefixes the feed uses.
     */
    private static final String ATOM = "http://www.w3.org/2005/Atom";
    private static final String YT = "http://www.youtube.com/xml/schemas/2015";
    private static final String MEDIA = "http://search.yahoo.com/mrss/";

    /**
     * True only for "UC" followed by exactly 22 letters, digits, underscores or hyphens, 24
     * characters in all; null gives false.
     */
    private boolean channelId(String value) {
        return value != null && value.matches("UC[A-Za-z0-9_-]{22}");
    }

    // Fetches a YouTube page, following up to four redirects that are each re-checked against the allowed hosts.
    private String getPublic(String value, int limit) throws Exception {
        String current = value;
        for (int redirect = 0; redirect < 4; redirect++) {
            Uri uri = Uri.parse(current);
            String host = uri.getHost();
            // Port -1 means no port was written, so only that or 443 passes, and any user-info
            // part is refused before a connection is opened.
            if (!"https".equals(uri.getScheme()) || (!"www.youtube.com".equals(host) && !"youtube.com".equals(host) && !"m.youtube.com".equals(host)) || (uri.getPort() != -1 && uri.getPort() != 443) || uri.getUserInfo() != null) throw new IllegalArgumentException();
            HttpURLConnection connection = (HttpURLConnection) new URL(current).openConnection();
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(15000);
            // Automatic following is off so that each hop comes back to the loop and goes through
            // the host check, instead of being followed by the connection itself.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "lorvitia/2.5 (channel-feed-reader)");
            connection.setRequestProperty("Accept-Language", "ko,en;q=0.8");
            try {
                int status = connection.getResponseCode();
                if (status >= 300 && status < 400) {
                    String next = connection.getHeaderField("Location");
                    if (next == null) throw new IllegalStateException();
                    current = new URL(new URL(current), next).toString();
                    continue;
                }
                if (status != 200) throw new IllegalStateException("Public channel unavailable");
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // The size is checked before each write: with a limit of 1048576 and
                        // 1048000 bytes held, an 8192-byte read throws rather than growing the
                        // buffer.
                        if (output.size() + read > limit) throw new IllegalStateException("Response too large");
                        output.write(buffer, 0, read);
                    }
                }
                // The body is decoded as UTF-8 whatever charset the response declares.
                return output.toString(StandardCharsets.UTF_8.name());
            } finally { connection.disconnect(); }
        }
        // Reached only when every loop pass ended in a redirect.
        throw new IllegalStateException("Channel redirect unavailable");
    }

    private String resolve(String input) throws Exception {
        if (channelId(input)) return input;
        Uri uri = Uri.parse(input);
        String host = uri.getHost();
        // Anything that is not a bare ID must be an https URL on one of the three hosts before any
        // part of it is used.
        if (!"https".equals(uri.getScheme()) || (!"www.youtube.com".equals(host) && !"youtube.com".equals(host) && !"m.youtube.com".equals(host)) || uri.getUserInfo() != null || (uri.getPort() != -1 && uri.getPort() != 443)) throw new IllegalArgumentException();
        String rss = uri.getQueryParameter("channel_id");
        // An RSS URL counts only if its path is exactly /feeds/videos.xml and its channel_id is a
        // valid ID; otherwise the path checks below decide.
        if (channelId(rss) && "/feeds/videos.xml".equals(uri.getPath())) return rss;
        String path = uri.getPath();
        // A path such as /channel/UC…/videos also matches; the group keeps only the ID.
        Matcher channel = Pattern.compile("^/channel/(UC[A-Za-z0-9_-]{22})(?:/.*)?$").matcher(path == null ? "" : path);
        if (channel.matches()) return channel.group(1);
        // Only a single handle, /c/ or /user/ segment of at most 160 characters is fetched:
        // "/@name" passes, but "/@name/videos" throws.
        if (path == null || !path.matches("^/(?:@[^/]+|(?:c|user)/[^/]+)$") || path.length() > 160) throw new IllegalArgumentException();
        String html = getPublic(input, 4 * 1024 * 1024);
        // Three patterns are tried in turn, from the identifier meta tag to the RSS link tag to an
        // ID inside script JSON; the first match wins.
        Matcher meta = Pattern.compile("<meta\\s+[^>]*itemprop=[\"\']identifier[\"\'][^>]*content=[\"\']" + "(UC[A-Za-z0-9_-]{22})[\"\']", Pattern.CASE_INSENSITIVE).matcher(html);
        if (meta.find()) return meta.group(1);
        Matcher link = Pattern.compile("<link\\s+[^>]*type=[\"\']application/rss\\+xml[\"\'][^>]*href=[\"\']" + "https://www\\.youtube\\.com/feeds/videos\\.xml\\?channel_id=(UC[A-Za-z0-9_-]{22})[\"\']", Pattern.CASE_INSENSITIVE).matcher(html);
        if (link.find()) return link.group(1);
        Matcher inline = Pattern.compile("\"(?:externalId|channelId)\"\\s*:\\s*\"" + "(UC[A-Za-z0-9_-]{22})\"").matcher(html);
        if (inline.find()) return inline.group(1);
        throw new IllegalStateException("Channel id unavailable");
    }

    private JSObject feed(String id) throws Exception {
        try {
            // The feed body is limited to 1 MiB, and any failure here, whether network, size,
            // parsing or a missing title, falls through to the page fallback.
            return parseFeed(getPublic("https://www.youtube.com/feeds/videos.xml?channel_id=" + id, 1024 * 1024), id);
        } catch (Exception error) {
            // Feed unavailable: fall back to the channel page title with no items.
            String html = getPublic("https://www.youtube.com/channel/" + id, 4 * 1024 * 1024);
            Matcher title = Pattern.compile("<title>([^<]+)</title>", Pattern.CASE_INSENSITIVE).matcher(html);
            // For example, "Some Channel - YouTube" becomes "Some Channel"; with no title tag, or
            // an empty result, the ID is used instead.
            String channelTitle = title.find() ? title.group(1).replaceAll("\\s*-\\s*YouTube\\s*$", "").trim()
                    : id;
            if (channelTitle.isEmpty()) channelTitle = id;
            JSObject result = new JSObject();
            result.put("id", id);
            result.put("title", channelTitle);
            result.put("url", "https://www.youtube.com/channel/" + id);
            result.put("items", new JSArray());
            result.put("checkedAt", System.currentTimeMillis());
            return result;
        }
    }

    /**
     * Walks the feed once, building an item for each Atom entry and taking the feed title from the
     * top-level title element.
     */
    private JSObject parseFeed(String payload, String channelId) throws Exception {
        // Refuse DTDs so no entities can be declared or expanded.
        if (payload.contains("<!DOCTYPE") || payload.contains("<!ENTITY")) throw new IllegalArgumentException();
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(payload));
        JSArray items = new JSArray();
        JSObject current = null;
        String feedTitle = "";
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                String namespace = parser.getNamespace();
                // An Atom title at depth 2 is the feed's own title and at depth 3 an entry's
                // title; tags seen while no entry is open fall into the empty branch and are
                // ignored.
                if (ATOM.equals(namespace) && name.equals("entry")) current = new JSObject();
                else if (ATOM.equals(namespace) && name.equals("title") && parser.getDepth() == 2) feedTitle = parser.nextText();
                else if (current == null) {
                }
                else if (YT.equals(namespace) && name.equals("videoId")) current.put("id", parser.nextText());
                else if (YT.equals(namespace) && name.equals("channelId")) current.put("channelId", parser.nextText());
                else if (ATOM.equals(namespace) && name.equals("name")) current.put("channel", parser.nextText());
                else if (ATOM.equals(namespace) && name.equals("title") && parser.getDepth() == 3) current.put("title", parser.nextText());
                else if (ATOM.equals(namespace) && name.equals("published")) current.put("publishedAt", parser.nextText());
                else if (MEDIA.equals(namespace) && name.equals("thumbnail")) current.put("thumbnail", parser.getAttributeValue(null, "url"));
                else if (MEDIA.equals(namespace) && name.equals("statistics")) current.put("views", parser.getAttributeValue(null, "views"));
            } else if (event == XmlPullParser.END_TAG && ATOM.equals(parser.getNamespace()) && parser.getName().equals("entry") && current != null) {
                // An item is kept only if it has an 11-character video ID, and only the first 30
                // are kept; parsing goes on to the end regardless.
                if (current.optString("id").matches("[A-Za-z0-9_-]{11}") && items.length() < 30) {
                    // A non-empty caller ID overrides the entry's own yt:channelId; playlists pass
                    // "" and keep each entry's value.
                    if (!channelId.isEmpty()) current.put("channelId", channelId);
                    // If an entry has no author name, the feed title stands in for it.
                    if (current.optString("channel").isEmpty()) current.put("channel", feedTitle);
                    items.put(current);
                }
                // Clearing current keeps tags that appear between entries from being written into
                // the last item.
                current = null;
            }
            event = parser.next();
        }
        // A document with no top-level Atom title is rejected, and inside feed() this triggers the
        // channel-page fallback.
        if (feedTitle.isEmpty()) throw new IllegalStateException("Not a channel feed");
        JSObject feed = new JSObject();
        feed.put("id", channelId);
        feed.put("title", feedTitle);
        feed.put("url", "https://www.youtube.com/channel/" + channelId);
        feed.put("items", items);
        feed.put("checkedAt", System.currentTimeMillis());
        return feed;
    }

    private String resolveFromVideoId(String videoId) throws Exception {
        // The format check is repeated here even though resolveVideoChannel checks first, since
        // this method builds the watch URL from the value.
        if (videoId == null || !videoId.matches("[A-Za-z0-9_-]{11}")) throw new IllegalArgumentException();
        String html = getPublic("https://www.youtube.com/watch?v=" + videoId, 4 * 1024 * 1024);
        // The same ordered search as in resolve, but with the watch page's channelId meta tag, any
        // feed URL in the page, and channelId or externalChannelId keys.
        Matcher meta = Pattern.compile("<meta\\s+[^>]*itemprop=[\"\']channelId[\"\'][^>]*content=[\"\']" + "(UC[A-Za-z0-9_-]{22})[\"\']", Pattern.CASE_INSENSITIVE).matcher(html);
        if (meta.find()) return meta.group(1);
        Matcher link = Pattern.compile("https://www\\.youtube\\.com/feeds/videos\\.xml\\?channel_id=" + "(UC[A-Za-z0-9_-]{22})", Pattern.CASE_INSENSITIVE).matcher(html);
        if (link.find()) return link.group(1);
        Matcher inline = Pattern.compile("\"(?:channelId|externalChannelId)\"\\s*:\\s*\"" + "(UC[A-Za-z0-9_-]{22})\"").matcher(html);
        if (inline.find()) return inline.group(1);
        throw new IllegalStateException("Video channel id unavailable");
    }

    @PluginMethod
    public void resolveVideoChannel(PluginCall call) {
        String videoId = call.getString("videoId", "").trim();
        // A bad ID is rejected on the calling thread, before any background work is queued.
        if (!videoId.matches("[A-Za-z0-9_-]{11}")) { call.reject("올바른 영상 ID가 아니에요."); return; }
        getBridge().execute(() -> {
            // Two sequential fetches, the watch page and then the feed, run on the bridge's
            // executor; either failing rejects with the same message.
            try { call.resolve(feed(resolveFromVideoId(videoId))); }
            catch (Exception error) { call.reject("영상의 채널 정보를 확인하지 못했어요. 인터넷 연결을 확인하고 다시 시도해주세요."); }
        });
    }

    @PluginMethod
    public void resolveChannel(PluginCall call) {
        getBridge().execute(() -> {
            // No early check here: an empty or malformed input makes resolve throw, which ends in
            // the reject below.
            try { call.resolve(feed(resolve(call.getString("input", "").trim()))); }
            catch (Exception error) { call.reject("채널을 확인하지 못했어요. 주소를 확인하거나 채널 ID(UC로 시작)·RSS 주소로 다시 시도해주세요."); }
        });
    }

    @PluginMethod
    public void fetchPlaylist(PluginCall call) {
        String id = call.getString("id", "");
        // Playlist IDs of 10 to 150 letters, digits, underscores or hyphens are accepted.
        if (!id.matches("[A-Za-z0-9_-]{10,150}")) { call.reject("공개 재생목록 주소를 확인해주세요."); return; }
        getBridge().execute(() -> {
            // An empty channel ID keeps each entry's own channel, and playlistId is added after
            // parsing so the caller can match the result.
            try { JSObject result = parseFeed(getPublic("https://www.youtube.com/feeds/videos.xml?playlist_id=" + id, 1024 * 1024), ""); result.put("playlistId", id); call.resolve(result); }
            catch (Exception error) { call.reject("공개 목록을 읽지 못했어요. 비공개 목록은 내보낸 CSV 파일이나 개별 영상 링크로 가져와주세요."); }
        });
    }

    @PluginMethod
    public void fetchChannel(PluginCall call) {
        String id = call.getString("id", "");
        // Only a full UC ID is accepted here; URLs and handles go through resolveChannel.
        if (!channelId(id)) { call.reject("올바른 채널 ID가 아니에요."); return; }
        getBridge().execute(() -> {
            // feed() may still return a result with no items when only the channel page could be
            // read.
            try { call.resolve(feed(id)); }
            catch (Exception error) { call.reject("채널의 새 영상을 확인하지 못했어요. 인터넷 연결을 확인하고 다시 시도해주세요."); }
        });
    }
}
