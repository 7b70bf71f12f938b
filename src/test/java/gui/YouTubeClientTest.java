/*
 * Runs the youtube package's client against an in-process YouTubeStub. The client is configured
 * through a youtube.properties file written into the working directory. Polling must survive a 404
 * for an unknown chat and deliver each posted message exactly once. A missing settings file must
 * throw, and an unreachable server must be reported in the returned LiveBean.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import stubs.YouTubeStub;
import talnerio.Main;
import talnerio.Messages;
import youtube.ChatPoller;
import youtube.LiveBean;
import youtube.YouTubeUtil;

/** The youtube package's client, settings file and chat polling, without the screens. */
class YouTubeClientTest {
  @Test
  void pollingGoesOnAfterAFailedCallAndReadsEachMessageOnce() throws Exception {
    // Port 0 picks a free port, which is why the root URL is read back from the stub. The stubs
    // folder is located through the basedir system property.
    YouTubeStub stub = new YouTubeStub(0, Paths.get(System.getProperty("basedir"), "stubs"));
    Files.writeString(Paths.get("youtube.properties"), "apiKey=k\nrootUrl=" + stub.rootUrl());
    Main.youtube = YouTubeUtil.getYoutube();
    List<String> got = new CopyOnWriteArrayList<>();
    ChatPoller poller = new ChatPoller(Main.youtube);
    poller.addArrivedListner(m -> got.add(m.getSnippet().getDisplayMessage()));
    poller.start();
    // an unknown chat answers 404
    poller.setLiveChatId("no-such-chat");
    // Leaves time for failed polls against the unknown chat before a known chat is set.
    Thread.sleep(1500);
    AppRunner.chat("chat-upcoming-1", "a", "one");
    poller.setLiveChatId("chat-upcoming-1");
    AppRunner.waitFor(() -> got.size() == 1, 5_000);
    AppRunner.chat("chat-upcoming-1", "b", "two");
    AppRunner.waitFor(() -> got.size() == 2, 5_000);
    // Waits through more polls (the stub's interval is one second), so a message delivered twice
    // would appear in got.
    Thread.sleep(2500);
    assertEquals(List.of("one", "two"), got);
    poller.shutdown();
    stub.stop();
  }

  @Test
  void aMissingSettingsFileOrAFailedCallIsAnError() throws Exception {
    Files.deleteIfExists(Paths.get("youtube.properties"));
    assertThrows(IOException.class, YouTubeUtil::getYoutube);

    // nothing listens on port 1
    Files.writeString(Paths.get("youtube.properties"), "apiKey=k\nrootUrl=http://127.0.0.1:1/");
    // The call fails, and getLive reports the failure in the bean, with the API error message,
    // instead of throwing.
    LiveBean bean = YouTubeUtil.getLive(YouTubeUtil.getYoutube(),
        "https://www.youtube.com/watch?v=liveVideo01");
    assertTrue(bean.hasError());
    assertEquals(Messages.getString("YouTubeUtil.error.api"), bean.getErrorMessage());
  }
}
