/*
 * Drives the vote screen of one program instance, started once for the whole class with English, a
 * live channel URL and a last version check in the future, unlike the update tests. Chat is posted
 * through AppRunner to "chat-live-1", and results are read from the pie chart. The eight slices
 * stand for options 1 to 8, and each slice's name is checked. The controllers, the chat and the
 * settings are static and shared, so a setting one test leaves selected is still selected in the
 * next.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import talnerio.Main;

class VoteTest {
  static VoteController vote;
  static SettingController setting;

  @BeforeAll
  static void start() throws Exception {
    AppRunner.start("lastVersionCheck: '2099/01/01'\nlanguage: en\nurl: "
        + "https://www.youtube.com/channel/UCliveChannel0000000000a/live\n");
    vote = AppRunner.get(VoteController.class);
    setting = AppRunner.get(SettingController.class);
  }

  /**
   * Reads each slice's value on the FX thread in chart order, so index 0 is option 1 and index 7
   * is option 8.
   */
  private static List<Integer> slices() throws Exception {
    return AppRunner.fx(() -> vote.pieChart.getData().stream()
        .map(d -> (int) d.getPieValue()).collect(Collectors.toList()));
  }

  private static void startVote(String seconds) throws Exception {
    // Sets the duration and presses the button in one FX call, so the vote is already open before
    // any chat that follows is posted.
    AppRunner.fx(() -> {
      vote.secondsField.setText(seconds);
      vote.startButton.fire();
    });
  }

  /** Waits for onVoteClosed, which enables the start button again. */
  private static void awaitClosed() throws Exception {
    AppRunner.waitFor(() -> {
      try {
        return AppRunner.fx(() -> !vote.startButton.isDisable()
            && vote.startButton.getText().equals("Start"));
      } catch (Exception e) {
        // A failed FX call counts as not yet closed, so polling goes on until the 20-second limit.
        return false;
      }
    }, 20_000);
  }

  @AfterAll
  static void stop() throws Exception {
    AppRunner.stop();
  }

  @Test
  void questionAndOptionsAreEditedInPlace() throws Exception {
    // The focus requests below only take effect in a focused window, so the test first waits up to
    // 5 seconds for focus.
    AppRunner.fx(() -> vote.startButton.getScene().getWindow().requestFocus());
    AppRunner.waitFor(() -> vote.startButton.getScene().getWindow().isFocused(), 5_000);
    AppRunner.fx(() -> {
      // Focusing a label brings up its hidden text field. The ActionEvent stands in for pressing
      // Enter, which commits the text to the label.
      vote.optionLabel_2.requestFocus();
      assertTrue(vote.optionField_2.isVisible());
      vote.optionField_2.setText("Apple");
      vote.optionField_2.fireEvent(new ActionEvent(vote.optionField_2, vote.optionField_2));
    });
    // The hidden field gives up its focus at the next pulse, as it would before a user's click.
    AppRunner.waitFor(() -> !vote.optionField_2.isFocused(), 5_000);
    AppRunner.fx(() -> {
      vote.questionLabelBox.requestFocus();
      assertTrue(vote.questionField.isVisible());
      vote.questionField.setText("Best fruit?");
      vote.questionField.fireEvent(new ActionEvent(vote.questionField, vote.questionField));
      // The text legend makes overlay entries start with the bracketed option text, which is
      // checked below. The number legend is selected again afterwards so that later name checks
      // see "[3]".
      setting.textLegendRadio.setSelected(true);
    });
    assertEquals("Best fruit?", vote.questionLabel.getText());
    assertEquals("Apple", vote.optionLabel_2.getText());
    assertFalse(vote.optionField_2.isVisible());
    assertTrue(AppRunner.overlayTexts(vote.getNicoEnquate()).get(1).startsWith("[Apple]\n"));
    AppRunner.fx(() -> setting.numLegendRadio.setSelected(true));
  }

  @Test
  void aVoteCountsTheDigitsPostedWhileItIsOpen() throws Exception {
    // This message is posted before the vote starts, so its 7 is never counted and slice 7 stays
    // 0.
    AppRunner.chat("chat-live-1", "early", "7");
    startVote("3");
    assertEquals("Stop", vote.startButton.getText());
    // Counted: a's 1, b's and c's 2, a's later 3, d's full-width 3 and the leading 8 of "8
    // please". "hello" and the empty text add nothing. That gives 1, 2, 2 and 1 for options 1, 2,
    // 3 and 8.
    for (String[] m : new String[][] {{"a", "1"}, {"b", "2"}, {"c", "2"}, {"a", "3"},
        {"d", "\uff13"}, {"e", "hello"}, {"f", "8 please"}, {"g", ""}}) {
      AppRunner.chat("chat-live-1", m[0], m[1]);
    }
    awaitClosed();
    assertEquals(List.of(1, 2, 2, 0, 0, 0, 0, 1), slices());
    // Option 3 holds 2 of the 6 counted votes: 2 / 6 is shown as 33%.
    assertEquals("[3]\n33%", vote.pieChart.getData().get(2).getName());
    // With one vote per author, option 3 drops from 2 to 1 while option 1 keeps a's 1, so only a's
    // first vote stays. The count radio puts the raw count "1" in the name instead of a
    // percentage.
    AppRunner.fx(() -> {
      setting.singleVoteCheck.setSelected(true);
      setting.voteCountRadio.setSelected(true);
    });
    assertEquals(List.of(1, 2, 1, 0, 0, 0, 0, 1), slices());
    assertEquals("[3]\n1", vote.pieChart.getData().get(2).getName());
    AppRunner.fx(() -> setting.singleVoteCheck.setSelected(false));
  }

  @Test
  void stopClosesEarlyAndBadSecondsStartNothing() throws Exception {
    // A duration of 0 opens no vote, and the button still reads Start.
    startVote("0");
    assertEquals("Start", vote.startButton.getText());
    // An empty duration does open a vote: the 4 posted next is counted. Firing the button stops it
    // early, so the 5 posted after that is not counted, leaving only option 4 with 1.
    startVote("");
    AppRunner.chat("chat-live-1", "a", "4");
    AppRunner.fx(vote.startButton::fire);
    AppRunner.chat("chat-live-1", "b", "5");
    awaitClosed();
    assertEquals(List.of(0, 0, 0, 1, 0, 0, 0, 0), slices());
  }

  @Test
  void demoModeCountsAnyMessage() throws Exception {
    // isDemo is static and shared, so the finally block resets it even when an assertion fails.
    Main.isDemo = true;
    try {
      startVote("2");
      AppRunner.chat("chat-live-1", "a", "hello");
      awaitClosed();
      // 'h' is 104: 1 + 104 % 8 = 1
      assertEquals(List.of(1, 0, 0, 0, 0, 0, 0, 0), slices());
    } finally {
      Main.isDemo = false;
    }
  }
}
