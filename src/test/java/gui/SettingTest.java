/*
 * Drives the settings panel on the JavaFX thread and checks that the vote chart, the banner and
 * the overlay window follow each change. One launch of the program serves every test in the class,
 * and the controllers are taken from ConfigSerializable's registry after start. The overlay test
 * fires synthetic mouse events to drive ResizeHelper's edge resize and then a move of the window
 * by its top bar.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javafx.event.EventType;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SettingTest {
  static MainController main;
  static VoteController vote;
  static SettingController setting;

  @BeforeAll
  static void start() throws Exception {
    AppRunner.start("lastVersionCheck: '2099/01/01'\n");
    // The three controllers are the objects the started program registered, not new ones.
    main = AppRunner.get(MainController.class);
    vote = AppRunner.get(VoteController.class);
    setting = AppRunner.get(SettingController.class);
    // the sample values are filled in shortly after the start
    AppRunner.waitFor(() -> vote.pieChart.getData().get(1).getPieValue() == 584, 5_000);
  }

  @AfterAll
  static void stop() throws Exception {
    AppRunner.stop();
  }

  @Test
  void chartSettingsChangeLabelsValuesAndCentre() throws Exception {
    AppRunner.fx(() -> setting.voteRatioRadio.setSelected(true));
    // Ratio mode labels slice 1 with its share of the total: 584 of 2434 rounds to 24%.
    assertEquals("[2]\n24%", vote.pieChart.getData().get(1).getName());
    AppRunner.fx(() -> setting.voteCountRadio.setSelected(true));
    assertEquals("[2]\n584", vote.pieChart.getData().get(1).getName());

    AppRunner.fx(() -> setting.singleVoteCheck.setSelected(true));
    // With single votes counted, slice 0 holds 584; without them, its value is 0.
    assertEquals(584.0, vote.pieChart.getData().get(0).getPieValue());
    AppRunner.fx(() -> setting.singleVoteCheck.setSelected(false));
    assertEquals(0.0, vote.pieChart.getData().get(0).getPieValue());

    AppRunner.fx(() -> setting.showVoteCountCheck.setSelected(true));
    // The centre text shows the total of all votes only while this box is checked.
    assertEquals("2434", vote.centerText.getText());
    AppRunner.fx(() -> setting.showVoteCountCheck.setSelected(false));
    assertNotEquals("2434", vote.centerText.getText());

    AppRunner.fx(() -> setting.showBannerCheck.setSelected(false));
    assertFalse(main.bannerView.isVisible());
  }

  @Test
  void chartWidthAndBackgroundColour() throws Exception {
    AppRunner.fx(() -> setting.chartWidthSlider.setValue(100));
    // At full width the centre circle's radius is 0; at 0% it grows past 50 px and equals
    // getChartRadius.
    assertEquals(0.0, vote.circle.getRadius(), 0.001);
    AppRunner.fx(() -> setting.chartWidthSlider.setValue(0));
    assertTrue(vote.circle.getRadius() > 50);
    assertEquals(vote.getChartRadius().get(), vote.circle.getRadius());
    assertEquals("0%", setting.chartWidthLabel.getText());

    AppRunner.fx(() -> setting.backColorPicker.setValue(Color.NAVY));
    assertEquals(Color.NAVY, vote.circle.getFill());
    // The colour reaches both the circle and the chart box's first background fill, and the reset
    // action brings back #f4f4f4.
    assertEquals(Color.NAVY, vote.chartBox.getBackground().getFills().get(0).getFill());
    AppRunner.fx(setting::onBackColorResetAction);
    assertEquals(Color.web("#f4f4f4"), vote.circle.getFill());
  }

  private static MouseEvent mouse(EventType<MouseEvent> type, double x, double y, double screenX,
      double screenY) {
    // The primary button counts as held for every type except MOUSE_MOVED, as during a real press
    // and drag.
    return new MouseEvent(type, x, y, screenX, screenY, MouseButton.PRIMARY, 1, false, false,
        false, false, type != MouseEvent.MOUSE_MOVED, false, false, false, false, false, null);
  }

  @Test
  void overlayMirrorsTheChartAndMovesResizesAndCloses() throws Exception {
    AppRunner.fx(setting::onOpenNicoEnquateAction);
    NicoEnquate overlay = vote.getNicoEnquate();
    assertTrue(overlay.isShowing());
    List<String> texts = AppRunner.overlayTexts(overlay);
    // The overlay starts with four panels, and the second one mirrors slice 1's label.
    assertEquals(4, texts.size());
    assertEquals(vote.pieChart.getData().get(1).getName(), texts.get(1));

    HBox topBar = (HBox) overlay.getScene().getRoot().getChildrenUnmodifiable().get(1);
    List<Node> controls = topBar.getChildren();
    // Picking the fifth entry of the first choice box gives six panels.
    AppRunner.fx(() -> ((ChoiceBox<?>) controls.get(1)).getSelectionModel().select(4));
    assertEquals(6, AppRunner.overlayTexts(overlay).size());
    String style = overlay.getScene().getRoot().getStyle();
    AppRunner.fx(() -> ((CheckBox) controls.get(0)).fire());
    assertFalse(style.equals(overlay.getScene().getRoot().getStyle()));

    // drag the right edge 100 px
    double width = overlay.getWidth();
    double height = overlay.getHeight();
    Node root = overlay.getScene().getRoot();
    AppRunner.fx(() -> {
      // Two px inside the right edge lies within ResizeHelper's 6 px band, so this move sets
      // E_RESIZE.
      root.fireEvent(mouse(MouseEvent.MOUSE_MOVED, width - 2, height / 2, 0, 0));
      assertEquals(Cursor.E_RESIZE, overlay.getScene().getCursor());
      root.fireEvent(mouse(MouseEvent.MOUSE_PRESSED, width - 2, height / 2, 0, 0));
      // The press stores rightGap = stage width − (w − 2). Dragging to w + 98 sets the width to (w
      // + 98) + rightGap, the stage width plus 100. The east edge reads only scene x, so screen
      // positions 0 are unused.
      root.fireEvent(mouse(MouseEvent.MOUSE_DRAGGED, width + 98, height / 2, 0, 0));
    });
    assertEquals(width + 100, overlay.getWidth(), 0.5);

    // drag the top bar 50 px to the right
    double x = overlay.getX();
    AppRunner.fx(() -> {
      // A move at (200, 20), away from the edges, sets the cursor back to DEFAULT. ResizeHelper
      // ignores drags while the cursor is DEFAULT, so these events reach the top bar.
      root.fireEvent(mouse(MouseEvent.MOUSE_MOVED, 200, 20, 0, 0));
      topBar.fireEvent(mouse(MouseEvent.MOUSE_PRESSED, 200, 20, 500, 300));
      // Screen x goes from 500 to 550, and the test expects the window's x to follow by 50 px.
      topBar.fireEvent(mouse(MouseEvent.MOUSE_DRAGGED, 250, 20, 550, 300));
    });
    // the window system may still report the resize's old position before the move's
    AppRunner.waitFor(() -> Math.abs(overlay.getX() - (x + 50)) < 0.5, 5_000);

    // The third top-bar control closes the overlay.
    AppRunner.fx(() -> ((Button) controls.get(2)).fire());
    assertFalse(overlay.isShowing());
  }
}
