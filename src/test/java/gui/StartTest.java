/*
 * Launches the program in demo mode with a config naming a stream URL, a chart width, single-vote
 * counting and a black background, and checks that each is applied. It then closes the main window
 * and reads config.yml back. Next it changes the live values, reloads the saved file through
 * Main's private loadConfig and ConfigSerializable.load, and checks the saved values come back.
 * Last, it checks that an empty file gives a default Config.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import config.Config;
import config.ConfigSerializable;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import javafx.scene.layout.BackgroundFill;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

import talnerio.Consts;
import talnerio.Main;

class StartTest {
  private static final String LIVE_CHANNEL =
      "https://www.youtube.com/channel/UCliveChannel0000000000a/live";

  @AfterAll
  static void stop() throws Exception {
    AppRunner.stop();
  }

  @Test
  void startsFromConfigAndSavesItOnClose() throws Exception {
    // The demo argument is what the isDemo check below expects.
    Stage stage = AppRunner.start("lastVersionCheck: '2099/01/01'\nurl: " + LIVE_CHANNEL
        + "\nvote: {chartWidth: 60.0, countSingleVote: 1, backgroundColor: '#000000ff'}\n", "demo");
    MainController main = AppRunner.get(MainController.class);
    VoteController vote = AppRunner.get(VoteController.class);
    SettingController setting = AppRunner.get(SettingController.class);

    assertTrue(Main.isDemo);
    assertEquals(Consts.APP_TITLE, stage.getTitle());
    assertEquals(1, stage.getIcons().size());
    // no language in config.yml: Japanese
    assertEquals("開始", vote.startButton.getText());
    assertEquals("Live vote night", main.streamNameLabel.getText());
    assertEquals(60.0, setting.chartWidthSlider.getValue());
    assertTrue(setting.singleVoteCheck.isSelected());
    assertEquals(Color.BLACK, vote.chartBox.getBackground().getFills().get(0).getFill());

    // a dark colour whose red part is under 0x10
    AppRunner.fx(() -> setting.backColorPicker.setValue(Color.web("#0a2040")));
    AppRunner.fx(stage::close);
    Config saved = new Yaml().loadAs(Files.readString(Paths.get("config.yml")), Config.class);
    assertEquals(LIVE_CHANNEL, saved.getUrl());
    // The saved colour keeps two hex digits per channel, so red 0x0a stays 0a, followed by an
    // alpha of ff.
    assertEquals("#0a2040ff", saved.getVote().getBackgroundColor());
    assertEquals(60.0, saved.getVote().getChartWidth());
    // Closing writes back lastVersionCheck as it was read.
    assertEquals("2099/01/01", saved.getLastVersionCheck());

    // the next start reads it back
    AppRunner.fx(() -> {
      // The values are moved away from the saved ones, so each assert after the reload shows a
      // value coming back from the file.
      setting.backColorPicker.setValue(Color.WHITE);
      main.urlField.setText("");
      main.onUrlFieldAction();
    });
    // loadConfig is private and is reached by reflection; it refills Main.config from config.yml,
    // which ConfigSerializable.load then applies on the JavaFX thread.
    Method loadConfig = Main.class.getDeclaredMethod("loadConfig");
    loadConfig.setAccessible(true);
    loadConfig.invoke(new Main());
    AppRunner.fx(() -> ConfigSerializable.load(Main.config));
    assertEquals(Color.web("#0a2040"), setting.backColorPicker.getValue());
    BackgroundFill fill = vote.chartBox.getBackground().getFills().get(0);
    assertEquals(Color.web("#0a2040"), fill.getFill());
    assertEquals("Live vote night", main.streamNameLabel.getText());
    assertFalse(vote.startButton.isDisable());

    // an empty config.yml gives the defaults
    Files.writeString(Paths.get("config.yml"), "");
    loadConfig.invoke(new Main());
    // An empty file must yield a Config equal to a freshly built one.
    assertEquals(new Config(), Main.config);
  }
}
