/*
 * Connects the main window's top bar to YouTube. It registers itself and both child controllers
 * for config load and save, and starts a ChatPoller whose listener writes each arriving chat
 * message as one tab-separated log line. Clicking the top bar swaps the stream display for the URL
 * field; committing the field, by Enter or by losing focus, runs onUrlFieldAction, which fills
 * labels and images and points the poller at that stream's chat. setup runs after initialize, and
 * both the listener and saveConfig read the liveBean that onUrlFieldAction sets.
 */
package gui;

import com.google.common.base.Strings;

import config.Config;
import config.ConfigSerializable;

import java.math.BigDecimal;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import youtube.ChatPoller;
import youtube.LiveBean;
import youtube.YouTubeUtil;

import talnerio.Consts;
import talnerio.Main;
import talnerio.Messages;

public class MainController extends MainNodes implements Initializable, ConfigSerializable {
  /**
   * Chat lines go to the fixed logger name MESSAGE rather than this class's name.
   */
  private static final Logger messageLog = LoggerFactory.getLogger("MESSAGE");

  @FXML private SettingController settingController;

  @FXML private VoteController voteController;

  private static final String START_TIME_FORMAT = "yyyy/MM/dd HH:mm:ss";
  /**
   * Shown while no stream is resolved; setupTopBox disables the start button whenever the label
   * equals it.
   */
  private static final String DEFAULT_STREAMNAME = Messages.getString("Gui.3");

  /**
   * Result of the last non-empty URL commit; null before the first one, and an empty LiveBean
   * after a failed lookup.
   */
  private LiveBean liveBean;
  private ChatPoller poller;

  /** 自身と各コントローラーを設定の読込・保存の対象として登録する。 */
  @Override
  public void initialize(URL url, ResourceBundle resources) {
    // Registration order is the order load and save visit: this controller, then settings, then
    // vote.
    ConfigSerializable.add(this);
    ConfigSerializable.add(settingController);
    ConfigSerializable.add(voteController);
  }

  public void setup(Stage stage) {
    // ここで返されるChatPollerはポーリングを開始しない状態で返される。
    poller = new ChatPoller(Main.youtube);
    poller.start();
    // Each message becomes ten tab-separated fields: the resolved stream's channel ID, publish
    // time, author name, the display message twice, moderator and sponsor flags, author channel
    // URL, and Super Chat currency and amount, both empty for ordinary messages.
    poller.addArrivedListner(
        message -> {
          String channelID = liveBean.getChannelID();
          String datetime =
              new SimpleDateFormat(START_TIME_FORMAT)
                  .format(new Date(message.getSnippet().getPublishedAt().getValue()));
          String displayName = message.getAuthorDetails().getDisplayName();
          String plainDisplayMessage = message.getSnippet().getDisplayMessage();
          String displayMessage = message.getSnippet().getDisplayMessage();
          String isModerator = message.getAuthorDetails().getIsChatModerator() ? "moderator" : "";
          String isSponsor = message.getAuthorDetails().getIsChatSponsor() ? "sponsor" : "";
          String channelURL = message.getAuthorDetails().getChannelUrl();
          String currency = "";
          String value = "";
          if (message.getSnippet().getSuperChatDetails() != null) {
            currency = message.getSnippet().getSuperChatDetails().getCurrency();
            // amountMicros counts millionths of the currency unit, so 1500000 becomes 1.5;
            // toPlainString avoids exponent notation.
            value =
                new BigDecimal(message.getSnippet().getSuperChatDetails().getAmountMicros())
                    .divide(BigDecimal.valueOf(1000000))
                    .toPlainString();
          }

          String log =
              String.join(
                  "\t",
                  channelID,
                  datetime,
                  displayName,
                  plainDisplayMessage,
                  displayMessage,
                  isModerator,
                  isSponsor,
                  channelURL,
                  currency,
                  value);
          messageLog.info(log);
        });
    voteController.setup(stage, poller, settingController);
    settingController.setup(stage, voteController);

    setupTopBox();

    // Once the window stops showing, n is false and the poller is shut down.
    stage.showingProperty().addListener((p, o, n) -> {
      if(!n && poller != null) { poller.shutdown(); }
    });
    voteController.chartBox.requestFocus();
  }

  private void setupTopBox() {
    super.streamNameLabel
        .textProperty()
        .addListener(
            (p, o, n) -> {
              // Disabled while the default text shows, that is until a stream has been resolved.
              voteController.startButton.setDisable(DEFAULT_STREAMNAME.equals(n));
            });

    super.urlField
        .focusedProperty()
        .addListener(
            (p, o, n) -> {
              // Only the focused-to-unfocused change commits the field, so clicking away acts like
              // pressing Enter.
              if (o && !n) {
                super.urlField.fireEvent(new ActionEvent());
              }
            });

    // バナー表示の明度を上げる。
    ColorAdjust banner = new ColorAdjust();
    banner.setBrightness(0.7);
    super.bannerView.setEffect(banner);
    super.bannerView.visibleProperty().bind(settingController.showBannerCheck.selectedProperty());
  }

  /** URL欄編集。 */
  @FXML
  public void onTopBoxClicked() {
    super.urlField.setVisible(true);
    // Focusing the field arms the focus listener, so leaving it commits the edit.
    super.urlField.requestFocus();
    super.streamNameBox.setVisible(false);
    super.streamNameLabel.setVisible(false);
  }

  /** URL欄決定。 */
  @FXML
  public void onUrlFieldAction() {
    String url = super.urlField.getText();
    super.urlField.setVisible(false);
    super.streamNameBox.setVisible(true);
    super.streamNameLabel.setVisible(true);

    // An empty field restores the default name and the bundled logo and banner.
    if (Strings.isNullOrEmpty(url)) {
      // URL空欄：デフォルト値に戻す。
      super.channelNameLabel.setText("");
      super.streamNameLabel.setText(DEFAULT_STREAMNAME);
      super.streamDatetimeLabel.setText("");
      super.logoView.setImage(
          new Image(getClass().getResource(Consts.LOGO_PATH).toExternalForm()));
      super.bannerView.setImage(
          new Image(getClass().getResource(Consts.BANNER_PATH).toExternalForm()));
    } else { // URL有り
      liveBean = YouTubeUtil.getLive(Main.youtube, url);
      if (liveBean.hasError()) {
        // liveBeanエラー：エラー表示やデフォルト値に戻す。
        super.channelNameLabel.setText(liveBean.getErrorMessage());
        super.streamNameLabel.setText(DEFAULT_STREAMNAME);
        super.streamDatetimeLabel.setText("");
        super.logoView.setImage(
            new Image(getClass().getResource(Consts.LOGO_PATH).toExternalForm()));
        super.bannerView.setImage(
            new Image(getClass().getResource(Consts.BANNER_PATH).toExternalForm()));
        // The failed result is replaced, so saveConfig does not store it, and the previous chat is
        // no longer polled.
        liveBean = new LiveBean();
        poller.setLiveChatId(null);
      } else {
        // liveBean結果有り：
        super.channelNameLabel.setText(liveBean.getChannelTitle());
        super.streamNameLabel.setText(liveBean.getVideoTitle());
        if (liveBean.getStartTime() != null) {
          // スケジュール表示済み
          long epoch = liveBean.getStartTime().getValue();
          SimpleDateFormat formatter = new SimpleDateFormat(START_TIME_FORMAT);
          // The full-width tilde marks the time as a start with no end.
          String startDatetime = formatter.format(new Date(epoch)) + "\uff5e";
          super.streamDatetimeLabel.setText(startDatetime);
        } else {
          // スケジュール表示無し
          super.streamDatetimeLabel.setText("");
        }
        // Images now come from the channel's own thumbnail and banner URLs.
        super.logoView.setImage(new Image(liveBean.getChannelThumbURL()));
        super.bannerView.setImage(new Image(liveBean.getChannelBannerURL()));
        // チャットログポーリング用に、設定しておく。
        poller.setLiveChatId(liveBean.getLiveChatID());
      }
    }
    voteController.chartBox.requestFocus();
  }

  /*
   * イベント・ハンドラ群ここまで
   */

  /*
   * ConfigSerializable実装
   */
  @Override
  public void loadConfig(Config prop) {
    super.urlField.setText(prop.getUrl());
    // Firing an action runs the same commit path as the user, so a saved URL is looked up on load.
    super.urlField.fireEvent(new ActionEvent());
  }

  @Override
  public void saveConfig(Config prop) {
    // Stores a URL rebuilt from the channel ID rather than the text typed; with no channel ID it
    // stores an empty URL.
    if (liveBean != null && !Strings.isNullOrEmpty(liveBean.getChannelID()))
      prop.setUrl(
          String.format("https://www.youtube.com/channel/%s/live", liveBean.getChannelID()));
    else prop.setUrl("");
  }
}
