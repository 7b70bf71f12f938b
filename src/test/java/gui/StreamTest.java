/*
 * Looks up streams by URL through the main window, in English, and checks what the labels, images
 * and start button show for each result. The URLs are answered by the YouTubeStub that AppRunner
 * points the client at, so the channel IDs, titles and chat IDs here must match that stub's data.
 * The last test posts chat messages through the program's own client and reads them back from
 * message.log, one tab-separated line per message.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.model.LiveChatMessage;
import com.google.api.services.youtube.model.LiveChatMessageAuthorDetails;
import com.google.api.services.youtube.model.LiveChatMessageSnippet;
import com.google.api.services.youtube.model.LiveChatSuperChatDetails;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import talnerio.Main;
import talnerio.Messages;

class StreamTest {
  static MainController main;
  static VoteController vote;

  @BeforeAll
  static void start() throws Exception {
    AppRunner.start("lastVersionCheck: '2099/01/01'\nlanguage: en\n");
    main = AppRunner.get(MainController.class);
    vote = AppRunner.get(VoteController.class);
  }

  /**
   * Clicking the top box shows the URL field, and firing its action runs the lookup. The asserts
   * that follow read the labels right after, with no wait.
   */
  private static void lookUp(String url) throws Exception {
    AppRunner.fx(() -> {
      main.onTopBoxClicked();
      assertTrue(main.urlField.isVisible());
      main.urlField.setText(url);
      main.onUrlFieldAction();
    });
  }

  @AfterAll
  static void stop() throws Exception {
    AppRunner.stop();
  }

  @Test
  void liveAndUpcomingStreamsAreShown() throws Exception {
    lookUp("https://www.youtube.com/channel/UCliveChannel0000000000a/live");
    assertEquals("Live Channel", main.channelNameLabel.getText());
    assertEquals("Live vote night", main.streamNameLabel.getText());
    assertTrue(main.logoView.getImage().getUrl().endsWith("/files/live-logo.png"));
    assertTrue(main.bannerView.getImage().getUrl().endsWith("/files/live-banner.png"));
    assertFalse(vote.startButton.isDisable());

    // An upcoming stream shows its scheduled start in local time as yyyy/MM/dd HH:mm:ss, followed
    // by a fullwidth tilde.
    lookUp("https://www.youtube.com/channel/UCupcomingChannel000000b/live");
    assertEquals("Next week's stream", main.streamNameLabel.getText());
    String start = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
        .format(new DateTime("2027-01-09T12:00:00Z").getValue());
    assertEquals(start + "\uff5e", main.streamDatetimeLabel.getText());

    // The watch form needs no channel search and reaches the same channel.
    lookUp("https://www.youtube.com/watch?v=liveVideo01");
    assertEquals("Live Channel", main.channelNameLabel.getText());
  }

  @Test
  void lookupErrorsAreShownInTheChannelLabel() throws Exception {
    // Each case pairs a URL with the error key suffix expected from getLive: a channel with
    // nothing live or scheduled, a non-YouTube URL, a video with no active chat, and an unknown
    // video ID.
    String[][] cases = {
        {"https://www.youtube.com/channel/UCquietChannel000000000c/live", "noLive"},
        {"https://example.com/not-a-stream", "url"},
        {"https://www.youtube.com/watch?v=oldVideo001", "noChat"},
        {"https://www.youtube.com/watch?v=madeUp00001", "noVideo"}};
    for (String[] c : cases) {
      lookUp(c[0]);
      // On error the channel label shows the message, the stream name falls back to the Gui.3
      // text, and the start button is disabled.
      assertEquals(Messages.getString("YouTubeUtil.error." + c[1]), main.channelNameLabel.getText());
      assertEquals(Messages.getString("Gui.3"), main.streamNameLabel.getText());
      assertTrue(vote.startButton.isDisable());
    }
    // An empty URL clears the labels instead of showing an error.
    lookUp("");
    assertEquals("", main.channelNameLabel.getText());
    assertEquals("", main.streamDatetimeLabel.getText());
  }

  @Test
  void everyChatMessageIsOneLineOfTheChatLog() throws Exception {
    lookUp("https://www.youtube.com/watch?v=liveVideo01");
    AppRunner.chat("chat-live-1", "ann", "hello from ann");
    // A super chat with a comment, from a viewer who is both a moderator and a sponsor.
    LiveChatMessage superChat = new LiveChatMessage()
        .setSnippet(new LiveChatMessageSnippet().setLiveChatId("chat-live-1")
            .setSuperChatDetails(new LiveChatSuperChatDetails().setCurrency("JPY")
                .setAmountMicros(BigInteger.valueOf(1_500_000_000L)).setUserComment("for bob")))
        .setAuthorDetails(new LiveChatMessageAuthorDetails().setChannelId("UCbob")
            .setDisplayName("bob").setChannelUrl("https://www.youtube.com/channel/UCbob")
            .setIsChatModerator(true).setIsChatSponsor(true));
    Main.youtube.liveChatMessages().insert(List.of("snippet"), superChat).execute();

    Path log = Paths.get("message.log");
    // Messages reach the log through the poller thread, so the file is checked again for up to 10
    // s.
    AppRunner.waitFor(() -> read(log).contains("for bob"), 10_000);
    // The last line with the name between tabs is taken, in case several lines match.
    String line = read(log).lines().filter(l -> l.contains("\tbob\t")).reduce((a, b) -> b).get();
    // Limit −1 keeps trailing empty fields, so they still count toward the 10.
    String[] fields = line.split("\t", -1);
    assertEquals(10, fields.length);
    // Field 1 is not checked. Fields 3 and 4 both hold the comment, and 1,500,000,000 micros is
    // logged as 1500.
    assertEquals(List.of("UCliveChannel0000000000a", "bob", "for bob", "for bob", "moderator",
        "sponsor", "https://www.youtube.com/channel/UCbob", "JPY", "1500"),
        List.of(fields[0], fields[2], fields[3], fields[4], fields[5], fields[6], fields[7],
            fields[8], fields[9]));
    // A plain text message leaves the moderator and sponsor fields empty.
    assertTrue(read(log).contains("\tann\thello from ann\thello from ann\t\t\t"));
  }

  private static String read(Path log) {
    try {
      // A missing file reads as empty, so waitFor keeps polling until the log exists.
      return Files.exists(log) ? Files.readString(log) : "";
    } catch (java.io.IOException e) {
      throw new java.io.UncheckedIOException(e);
    }
  }
}
