/*
 * Stand-in for the YouTube Data API v3 server (and for the download site's version file), for
 * running and testing the program on a machine that cannot reach them. Not part of the program.
 * It answers the calls the program makes from stubs/youtube-data.json and the chat posted to it,
 * on 127.0.0.1, and serves the files in stubs/files/.
 */
package stubs;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.Key;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.LiveChatMessage;
import com.google.api.services.youtube.model.LiveChatMessageListResponse;
import com.google.api.services.youtube.model.LiveChatSuperChatDetails;
import com.google.api.services.youtube.model.ResourceId;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.SearchResultSnippet;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

public class YouTubeStub {
  private static final JsonFactory JSON = GsonFactory.getDefaultInstance();
  private static final long POLLING_INTERVAL_MILLIS = 1000;

  /** The data file: the channels and videos in the API's own JSON shape. */
  public static class Data extends GenericJson {
    @Key public ChannelListResponse channels;
    @Key public VideoListResponse videos;
  }

  private final Data data;
  private final Path filesDir;
  private final HttpServer server;
  private final Map<String, List<LiveChatMessage>> chats = new HashMap<>();

  /**
   * Starts the stand-in.
   *
   * @param port the port on 127.0.0.1, 0 for any free one
   * @param stubsDir the stubs folder, holding youtube-data.json and files/
   */
  public YouTubeStub(int port, Path stubsDir) throws IOException {
    data = JSON.fromString(Files.readString(stubsDir.resolve("youtube-data.json")), Data.class);
    filesDir = stubsDir.resolve("files");
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/youtube/v3/", this::api);
    server.createContext("/files/", this::file);
    server.start();
  }

  /** The root URL to write as rootUrl in youtube.properties. */
  public String rootUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  public void stop() {
    server.stop(0);
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
    YouTubeStub stub = new YouTubeStub(port, Paths.get("stubs"));
    System.out.println("YouTube stand-in: rootUrl=" + stub.rootUrl());
  }

  private void file(HttpExchange ex) throws IOException {
    Path path = filesDir.resolve(ex.getRequestURI().getPath().substring("/files/".length()))
        .normalize();
    if (!path.startsWith(filesDir) || !Files.isRegularFile(path)) {
      send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8), "text/plain");
      return;
    }
    send(ex, 200, Files.readAllBytes(path), Files.probeContentType(path));
  }

  private synchronized void api(HttpExchange ex) throws IOException {
    try {
      Map<String, String> q = query(ex.getRequestURI().getRawQuery());
      String resource = ex.getRequestURI().getPath().substring("/youtube/v3/".length());
      // Only the presence of a key parameter is checked, so any value passes; the real API rejects
      // a key that is not valid.
      if (q.get("key") == null) {
        error(ex, 403, "The request is missing a valid API key.");
        return;
      }
      // The part, fields and maxResults parameters are ignored, so whole objects and every match
      // come back. The real API returns only the requested parts and pages search results, 5 per
      // page by default.
      Object answer;
      if (resource.equals("channels")) {
        answer = new ChannelListResponse().setItems(data.channels.getItems().stream()
            .filter(c -> ids(q).contains(c.getId())).map(this::withUrls)
            .collect(Collectors.toList()));
      } else if (resource.equals("videos")) {
        answer = new VideoListResponse().setItems(data.videos.getItems().stream()
            .filter(v -> ids(q).contains(v.getId())).collect(Collectors.toList()));
      } else if (resource.equals("search")) {
        answer = new SearchListResponse().setItems(data.videos.getItems().stream()
            .filter(v -> v.getSnippet().getChannelId().equals(q.get("channelId")))
            .filter(v -> q.get("eventType") == null
                || q.get("eventType").equals(v.getSnippet().getLiveBroadcastContent()))
            .map(v -> new SearchResult().setKind("youtube#searchResult")
                .setId(new ResourceId().setKind("youtube#video").setVideoId(v.getId()))
                .setSnippet(new SearchResultSnippet().setChannelId(v.getSnippet().getChannelId())
                    .setTitle(v.getSnippet().getTitle())
                    .setLiveBroadcastContent(v.getSnippet().getLiveBroadcastContent())))
            .collect(Collectors.toList()));
      } else if (resource.equals("liveChat/messages") && ex.getRequestMethod().equals("POST")) {
        InputStream body = "gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))
            ? new GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody();
        // The posted author details are kept and only an API key is needed. The real service
        // requires OAuth for inserting and takes the author from the authorized account.
        answer = insert(JSON.fromInputStream(body, LiveChatMessage.class));
      } else if (resource.equals("liveChat/messages")) {
        List<LiveChatMessage> chat = chat(q.get("liveChatId"));
        if (chat == null) {
          error(ex, 404, "The live chat that you are trying to retrieve cannot be found.");
          return;
        }
        // The page token is simply the number of messages already returned, and the polling
        // interval is a fixed second. The real service gives opaque tokens and intervals that
        // vary.
        int from = q.get("pageToken") == null ? 0 : Integer.parseInt(q.get("pageToken"));
        answer = new LiveChatMessageListResponse()
            .setItems(new ArrayList<>(chat.subList(Math.min(from, chat.size()), chat.size())))
            .setNextPageToken(Integer.toString(chat.size()))
            .setPollingIntervalMillis(POLLING_INTERVAL_MILLIS);
      } else {
        error(ex, 404, "Not found: " + resource);
        return;
      }
      send(ex, 200, JSON.toByteArray(answer), "application/json; charset=UTF-8");
    } catch (RuntimeException e) {
      error(ex, 400, String.valueOf(e));
    }
  }

  /** Keeps a posted message as the real service does: id, time, author and display text set. */
  private LiveChatMessage insert(LiveChatMessage m) {
    String chatId = m.getSnippet().getLiveChatId();
    List<LiveChatMessage> chat = chat(chatId);
    if (chat == null) {
      throw new IllegalArgumentException("unknown liveChatId " + chatId);
    }
    LiveChatSuperChatDetails superChat = m.getSnippet().getSuperChatDetails();
    String display;
    if (superChat != null) {
      m.getSnippet().setType("superChatEvent");
      superChat.setAmountDisplayString(superChat.getCurrency() + " "
          + new BigDecimal(superChat.getAmountMicros()).movePointLeft(6).stripTrailingZeros().toPlainString());
      display = superChat.getUserComment() == null ? "" : superChat.getUserComment();
    } else {
      m.getSnippet().setType("textMessageEvent");
      display = m.getSnippet().getTextMessageDetails().getMessageText();
    }
    m.getAuthorDetails().setIsChatOwner(false).setIsVerified(false)
        .setIsChatModerator(Boolean.TRUE.equals(m.getAuthorDetails().getIsChatModerator()))
        .setIsChatSponsor(Boolean.TRUE.equals(m.getAuthorDetails().getIsChatSponsor()));
    m.setKind("youtube#liveChatMessage").setId(chatId + "." + chat.size());
    m.getSnippet().setAuthorChannelId(m.getAuthorDetails().getChannelId())
        .setPublishedAt(new DateTime(System.currentTimeMillis())).setHasDisplayContent(true)
        .setDisplayMessage(display);
    chat.add(m);
    return m;
  }

  /** The messages of a chat that a video of the data has, or null. */
  private List<LiveChatMessage> chat(String chatId) {
    boolean known = data.videos.getItems().stream().anyMatch(v -> v.getLiveStreamingDetails() != null
        && chatId != null && chatId.equals(v.getLiveStreamingDetails().getActiveLiveChatId()));
    return known ? chats.computeIfAbsent(chatId, k -> new ArrayList<>()) : null;
  }

  /** The channel with its thumbnail and banner paths made into URLs on this server. */
  private Channel withUrls(Channel c) {
    Channel copy = c.clone();
    copy.getSnippet().getThumbnails().getDefault()
        .setUrl(absolute(c.getSnippet().getThumbnails().getDefault().getUrl()));
    copy.getBrandingSettings().getImage()
        .setBannerExternalUrl(absolute(c.getBrandingSettings().getImage().getBannerExternalUrl()));
    return copy;
  }

  private String absolute(String path) {
    return path.startsWith("/") ? rootUrl() + path.substring(1) : path;
  }

  private static List<String> ids(Map<String, String> q) {
    return q.get("id") == null ? List.of() : Arrays.asList(q.get("id").split(","));
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> q = new HashMap<>();
    if (raw != null) {
      for (String pair : raw.split("&")) {
        String[] kv = pair.split("=", 2);
        q.merge(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "",
            (a, b) -> a + "," + b);
      }
    }
    return q;
  }

  private static void error(HttpExchange ex, int code, String message) throws IOException {
    String body = "{\"error\":{\"code\":" + code + ",\"message\":" + JSON.toString(message)
        + ",\"errors\":[{\"message\":" + JSON.toString(message) + "}]}}";
    send(ex, code, body.getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
  }

  private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
    ex.sendResponseHeaders(code, body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }
}
