/*
 * Tests the ChannelFeeds plugin against Atom feeds and pages that LocalWeb serves in answer to the
 * app's https requests. The entry and feed builders write feed XML with the yt and media
 * namespaces, and each test registers its pages before launching the app. The cases cover reading
 * channel and playlist feeds into item lists and resolving a channel from several kinds of input.
 * They also check keeping thirty entries, refusing a DTD, falling back to the channel page when
 * the feed is too large, and refusing foreign hosts and malformed ids with the plugin's messages.
 */
package com.lorvitia.studio;

import static org.junit.Assert.assertEquals;

import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelFeedsPluginTest {
    /**
     * "UC" plus 22 characters, 24 in all. "UCshort" below is refused as a channel id.
     */
    private static final String CHANNEL = "UCabcdefghijklmnopqrstuv";
    private static final String FEED = "https://www.youtube.com/feeds/videos.xml?channel_id=" + CHANNEL;

    /**
     * Builds one entry with a video id, channel id, title, author, thumbnail and a view count held
     * in media:statistics.
     */
    static String entry(String videoId, String channelId, String title) {
        return "<entry><yt:videoId>" + videoId + "</yt:videoId><yt:channelId>" + channelId + "</yt:channelId>"
                + "<title>" + title + "</title><published>2026-01-0" + title.length() % 9 + "T00:00:00+00:00</published>"
                + "<author><name>Author " + title + "</name></author><media:group>"
                + "<media:thumbnail url=\"https://i.ytimg.com/vi/" + videoId + "/hq.jpg\"/>"
                + "<media:community><media:statistics views=\"42\"/></media:community></media:group></entry>";
    }

    static String feed(String title, String entries) {
        return "<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\" "
                + "xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\" xmlns:media=\"http://search.yahoo.com/mrss/\">"
                + "<title>" + title + "</title>" + entries + "</feed>";
    }

    private static JSONArray items(StartedApp.Answer answer) throws Exception {
        return answer.data.getJSONArray("items");
    }

    @Test
    public void followsAChannelAndAPlaylist() throws Exception {
        try (LocalWeb web = new LocalWeb()) {
            // The first entry names another channel, yet the channel answer reports CHANNEL for
            // it. The playlist answer, by contrast, keeps each entry's own channel id.
            web.serve(FEED, feed("Studio", entry("aaaaaaaaaaa", "UCother00000000000000000", "First")
                    + entry("bbbbbbbbbbb", CHANNEL, "Second")));
            web.serve("https://www.youtube.com/feeds/videos.xml?playlist_id=PLlist12345", feed("Mix",
                    entry("ccccccccccc", "UCfromentry0000000000000", "Own") + entry("ddddddddddd", CHANNEL, "Two")));
            StartedApp app = StartedApp.launch();

            StartedApp.Answer channel = app.call("ChannelFeeds", "fetchChannel", new JSObject().put("id", CHANNEL));
            assertEquals("Studio", channel.data.getString("title"));
            // The channel url is built from the id, not read from the feed.
            assertEquals("https://www.youtube.com/channel/" + CHANNEL, channel.data.getString("url"));
            JSONObject first = items(channel).getJSONObject(0);
            assertEquals("aaaaaaaaaaa", first.getString("id"));
            assertEquals("First", first.getString("title"));
            assertEquals(CHANNEL, first.getString("channelId"));
            assertEquals("Author First", first.getString("channel"));
            assertEquals("https://i.ytimg.com/vi/aaaaaaaaaaa/hq.jpg", first.getString("thumbnail"));
            // The view count comes back as a string taken from the statistics attribute.
            assertEquals("42", first.getString("views"));
            assertEquals("bbbbbbbbbbb", items(channel).getJSONObject(1).getString("id"));

            StartedApp.Answer playlist = app.call("ChannelFeeds", "fetchPlaylist", new JSObject().put("id", "PLlist12345"));
            // Playlist answers echo the id under playlistId.
            assertEquals("PLlist12345", playlist.data.getString("playlistId"));
            assertEquals("UCfromentry0000000000000", items(playlist).getJSONObject(0).getString("channelId"));
            assertEquals(2, items(playlist).length());
        }
    }

    @Test
    public void resolvesChannelsFromLinksHandlesAndVideos() throws Exception {
        try (LocalWeb web = new LocalWeb()) {
            web.serve(FEED, feed("Studio", entry("aaaaaaaaaaa", CHANNEL, "First")));
            // The handle redirects with a relative location to a page whose itemprop identifier
            // meta carries the channel id.
            web.redirect("https://www.youtube.com/@studio", "/c/studio");
            web.serve("https://www.youtube.com/c/studio",
                    "<html><meta itemprop=\"identifier\" content=\"" + CHANNEL + "\"></html>");
            // The watch page gives the channel through an itemprop channelId meta, which
            // resolveVideoChannel returns as id.
            web.serve("https://www.youtube.com/watch?v=aaaaaaaaaaa",
                    "<html><meta itemprop=\"channelId\" content=\"" + CHANNEL + "\"></html>");
            StartedApp app = StartedApp.launch();

            // A bare id, the feed url, a mobile channel url with a trailing /videos and a
            // redirecting handle must all reach the same feed title.
            for (String input : new String[] {CHANNEL, FEED, "https://m.youtube.com/channel/" + CHANNEL + "/videos",
                    "https://www.youtube.com/@studio"}) {
                assertEquals(input, "Studio", app.call("ChannelFeeds", "resolveChannel", new JSObject().put("input", input)).data.getString("title"));
            }
            StartedApp.Answer byVideo = app.call("ChannelFeeds", "resolveVideoChannel", new JSObject().put("videoId", "aaaaaaaaaaa"));
            assertEquals(CHANNEL, byVideo.data.getString("id"));
        }
    }

    @Test
    public void keepsThirtyEntriesWithVideoIdsAndRefusesDtds() throws Exception {
        // "no-id" is not an eleven-character video id. The 32 ids after it are "video" plus six
        // digits, eleven characters each.
        StringBuilder entries = new StringBuilder(entry("no-id", CHANNEL, "Broken"));
        for (int i = 0; i < 32; i++) entries.append(entry(String.format("video%06d", i), CHANNEL, "V" + i));
        try (LocalWeb web = new LocalWeb()) {
            web.serve("https://www.youtube.com/feeds/videos.xml?playlist_id=PLmany12345", feed("Many", entries.toString()));
            // This feed declares an internal entity and uses it in its title. The plugin answers
            // with its public-list message instead of expanding it.
            web.serve("https://www.youtube.com/feeds/videos.xml?playlist_id=PLdtd123456",
                    "<!DOCTYPE feed [<!ENTITY x \"y\">]>" + feed("&x;", ""));
            StartedApp app = StartedApp.launch();

            JSONArray kept = items(app.call("ChannelFeeds", "fetchPlaylist", new JSObject().put("id", "PLmany12345")));
            // Only the first thirty of the 32 valid entries are kept, in feed order, and the
            // broken entry is skipped.
            assertEquals(30, kept.length());
            assertEquals("video000000", kept.getJSONObject(0).getString("id"));
            assertEquals("공개 목록을 읽지 못했어요. 비공개 목록은 내보낸 CSV 파일이나 개별 영상 링크로 가져와주세요.",
                    app.call("ChannelFeeds", "fetchPlaylist", new JSObject().put("id", "PLdtd123456")).message());
        }
    }

    @Test
    public void fallsBackToTheChannelPageWhenTheFeedFails() throws Exception {
        try (LocalWeb web = new LocalWeb()) {
            // The feed is over its 1 MiB limit, so the channel page's title stands in.
            web.serve(FEED, feed("Big", entry("aaaaaaaaaaa", CHANNEL, "x".repeat(1024 * 1024))));
            // The page title's " - YouTube" suffix is cut, giving "Studio Name", and no items are
            // returned.
            web.serve("https://www.youtube.com/channel/" + CHANNEL, "<title>Studio Name - YouTube</title>");
            StartedApp app = StartedApp.launch();

            StartedApp.Answer answer = app.call("ChannelFeeds", "fetchChannel", new JSObject().put("id", CHANNEL));
            assertEquals("Studio Name", answer.data.getString("title"));
            assertEquals(0, items(answer).length());
        }
    }

    @Test
    public void refusesForeignHostsAndBadIds() throws Exception {
        try (LocalWeb web = new LocalWeb()) {
            // The foreign page is served too, so a failed fetch alone cannot explain the refusal.
            web.redirect("https://www.youtube.com/@away", "https://evil.example/@away");
            web.serve("https://evil.example/@away", "<meta itemprop=\"identifier\" content=\"" + CHANNEL + "\">");
            web.serve(FEED, feed("Studio", ""));
            StartedApp app = StartedApp.launch();

            String refused = "채널을 확인하지 못했어요. 주소를 확인하거나 채널 ID(UC로 시작)·RSS 주소로 다시 시도해주세요.";
            // A redirect off the host, a foreign host, plain http and a watch url carrying
            // channel_id in its query are each refused with the same message.
            for (String input : new String[] {"https://www.youtube.com/@away", "https://evil.example/@away",
                    "http://www.youtube.com/@studio", "https://www.youtube.com/watch?channel_id=" + CHANNEL}) {
                assertEquals(input, refused, app.call("ChannelFeeds", "resolveChannel", new JSObject().put("input", input)).message());
            }
            // The short channel id, the playlist id with an ampersand and the one-letter video id
            // are each refused with a message of their own.
            assertEquals("올바른 채널 ID가 아니에요.", app.call("ChannelFeeds", "fetchChannel", new JSObject().put("id", "UCshort")).message());
            assertEquals("공개 재생목록 주소를 확인해주세요.", app.call("ChannelFeeds", "fetchPlaylist", new JSObject().put("id", "PL&x")).message());
            assertEquals("올바른 영상 ID가 아니에요.", app.call("ChannelFeeds", "resolveVideoChannel", new JSObject().put("videoId", "x")).message());
        }
    }
}
