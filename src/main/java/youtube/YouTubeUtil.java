/*
 * Builds a YouTube Data API client from youtube.properties and turns a channel or watch URL into a
 * LiveBean. getLive first resolves the URL to a video ID, searching the channel for a live video
 * and then an upcoming one when needed. It then reads the video's streaming details and its
 * channel's snippet and branding. The failures it checks, and IOException from the API, come back
 * as a LiveBean with a Messages text under a YouTubeUtil.error key instead of being thrown.
 */
package youtube;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.YouTubeRequestInitializer;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Video;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import talnerio.Consts;
import talnerio.Messages;

/** YouTube Data API v3 の呼び出し。 */
public class YouTubeUtil {
  private static final Logger log = LoggerFactory.getLogger("DEFAULT");
  /** APIキーと接続先を書く設定ファイル。config.ymlと同じ作業ディレクトリに置く。 */
  public static final String SETTINGS_FILE_NAME = "youtube.properties";

  /**
   * Accepts a channel page path ending in /live, with optional www and trailing slash; group 1 is
   * the channel ID of word characters and hyphens.
   */
  private static final Pattern CHANNEL_URL =
      Pattern.compile("^https?://(?:www\\.)?youtube\\.com/channel/([\\w-]+)/live/?$");
  /**
   * Accepts a watch URL whose first query parameter is v; group 1 is the video ID, and anything
   * after a following & is ignored.
   */
  private static final Pattern WATCH_URL =
      Pattern.compile("^https?://(?:www\\.)?youtube\\.com/watch\\?v=([\\w-]+)(?:&.*)?$");

  private YouTubeUtil() {
  }

  /**
   * youtube.propertiesのapiKey(必須)とrootUrl(任意)でクライアントを作る.
   *
   * @return YouTubeオブジェクト
   * @throws IOException 設定ファイルが読めない、またはapiKeyが無い
   */
  public static YouTube getYoutube() throws IOException {
    Properties settings = new Properties();
    // A missing or unreadable file comes out of here as an IOException.
    try (InputStream in = Files.newInputStream(Paths.get(SETTINGS_FILE_NAME))) {
      settings.load(in);
    }
    String apiKey = settings.getProperty("apiKey");
    if (apiKey == null || apiKey.isEmpty()) {
      throw new IOException("apiKey is missing in " + SETTINGS_FILE_NAME);
    }
    // The initializer adds the API key to every request; no HTTP request initializer is given.
    YouTube.Builder builder = new YouTube.Builder(new NetHttpTransport(),
        GsonFactory.getDefaultInstance(), null).setApplicationName(Consts.APP_TITLE)
        .setYouTubeRequestInitializer(new YouTubeRequestInitializer(apiKey));
    String rootUrl = settings.getProperty("rootUrl");
    if (rootUrl != null && !rootUrl.isEmpty()) {
      // A slash is appended when missing, so a rootUrl ending in :8080 and one ending in :8080/
      // give the same base.
      builder.setRootUrl(rootUrl.endsWith("/") ? rootUrl : rootUrl + "/");
    }
    return builder.build();
  }

  /**
   * チャンネルURL(…/channel/ID/live)か配信URL(…/watch?v=ID)から配信情報を取得する.
   *
   * @param youtube YouTubeオブジェクト
   * @param url URL
   * @return 配信情報。失敗時はhasError()がtrue
   */
  public static LiveBean getLive(YouTube youtube, String url) {
    try {
      String videoId;
      Matcher channel = CHANNEL_URL.matcher(url.trim());
      Matcher watch = WATCH_URL.matcher(url.trim());
      // The channel form is checked first; no URL can match both patterns.
      if (channel.matches()) {
        // 配信中、なければ予定の配信
        videoId = findVideoId(youtube, channel.group(1), "live");
        if (videoId == null) {
          videoId = findVideoId(youtube, channel.group(1), "upcoming");
        }
        if (videoId == null) {
          return error("YouTubeUtil.error.noLive");
        }
      } else if (watch.matches()) {
        videoId = watch.group(1);
      } else {
        return error("YouTubeUtil.error.url");
      }

      List<Video> videos = youtube.videos().list(List.of("snippet", "liveStreamingDetails"))
          .setId(List.of(videoId)).execute().getItems();
      if (videos == null || videos.isEmpty()) {
        return error("YouTubeUtil.error.noVideo");
      }
      Video video = videos.get(0);
      // Without an active chat ID there is nothing for the poller to read, so the lookup fails as
      // noChat.
      if (video.getLiveStreamingDetails() == null
          || video.getLiveStreamingDetails().getActiveLiveChatId() == null) {
        return error("YouTubeUtil.error.noChat");
      }

      LiveBean bean = new LiveBean();
      bean.setChannelID(video.getSnippet().getChannelId());
      bean.setVideoTitle(video.getSnippet().getTitle());
      bean.setLiveChatID(video.getLiveStreamingDetails().getActiveLiveChatId());
      // Stays null when the video has no scheduled start.
      bean.setStartTime(video.getLiveStreamingDetails().getScheduledStartTime());

      // A second request is needed because the title, logo and banner belong to the channel, not
      // the video.
      List<Channel> channels = youtube.channels().list(List.of("snippet", "brandingSettings"))
          .setId(List.of(bean.getChannelID())).execute().getItems();
      if (channels == null || channels.isEmpty()) {
        return error("YouTubeUtil.error.noChannel");
      }
      Channel ch = channels.get(0);
      bean.setChannelTitle(ch.getSnippet().getTitle());
      bean.setChannelThumbURL(ch.getSnippet().getThumbnails().getDefault().getUrl());
      bean.setChannelBannerURL(ch.getBrandingSettings().getImage().getBannerExternalUrl());
      return bean;
    } catch (IOException e) {
      log.error("YouTube API error.", e);
      return error("YouTubeUtil.error.api");
    }
  }

  private static String findVideoId(YouTube youtube, String channelId, String eventType)
      throws IOException {
    List<SearchResult> items = youtube.search().list(List.of("snippet")).setChannelId(channelId)
        .setEventType(eventType).setType(List.of("video")).execute().getItems();
    // Gives null when the search has no items; otherwise the first hit's video ID.
    return items == null || items.isEmpty() ? null : items.get(0).getId().getVideoId();
  }

  /**
   * Only errorMessage is set, so hasError is true and every other field is null.
   */
  private static LiveBean error(String key) {
    LiveBean bean = new LiveBean();
    bean.setErrorMessage(Messages.getString(key));
    return bean;
  }
}
