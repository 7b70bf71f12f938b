/*
 * Starts the JavaFX application and runs its startup sequence. start loads the YAML config file or
 * falls back to defaults, initializes the message bundle from the configured language, and may run
 * a version check that ends startup early. Otherwise it authenticates against YouTube, loads the
 * FXML layout with the same bundle, shows the stage, hands it to the controller and applies the
 * stored settings. The config, YouTube client and demo flag live in public static fields, and the
 * config is written back to the file when the window stops showing.
 */
package talnerio;

import com.google.api.services.youtube.YouTube;

import config.Config;
import config.ConfigSerializable;

import gui.MainController;

import java.beans.IntrospectionException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Optional;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

import youtube.YouTubeUtil;

/**
 * エントリポイント.
 *
 */
public class Main extends Application {
  /** ロガー. */
  private static final Logger log = LoggerFactory.getLogger("DEFAULT");
  /** メッセージボードのフルパス. 環境変数TALNERIO_MESSAGE_BOARDがあればそちらを使う. */
  private static final String MESSAGE_BOARD = System.getenv()
      .getOrDefault("TALNERIO_MESSAGE_BOARD", "https://files.example/version.yml");
  /** ダウンロードページのURL. */
  private static final String DOWNLOAD_URL =
      "https://appsite.example/apps/ytl-toolbox";
  /** 日付フォーマット. */
  private static final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");

  /** デモ起動. */
  public static boolean isDemo = false;

  /** 設定オブジェクト. */
  public static Config config = null;

  /** YouTubeオブジェクト. */
  public static YouTube youtube;

  @Override
  public void start(Stage stage) {
    // This must run first, because checkVersion reads the stored check date from config and every
    // Messages.getString call needs the bundle that loadConfig initializes.
    loadConfig(); // 設定ファイル読み込み

    boolean doesUpdate = checkVersion();
    // When the user chose to update, start returns before any window is built or shown, so the app
    // ends without showing its main screen. The new check date is saved first.
    if (doesUpdate) {
      // アップデート
      saveConfigFile();
      return;
    }
    // Demo mode is on when the demo argument appears in either the raw argument list or the
    // unnamed parameters.
    isDemo = getParameters().getRaw().contains(Consts.ARG_DEMO)
        || getParameters().getUnnamed().contains(Consts.ARG_DEMO);

    // YouTube API認証
    try {
      // If authentication throws IOException, the process exits with -1 before any window is
      // built.
      youtube = YouTubeUtil.getYoutube();
    } catch (IOException e) {
      String message = Messages.getString("Main.error.getYoutube"); //$NON-NLS-1$
      log.error(message, e);
      System.exit(-1);
    }

    // JavaFX
    FXMLLoader loader = new FXMLLoader();
    // loadFXML sets the location and resource bundle before loading, and the controller exists
    // only after the load, so getController must follow it.
    Parent root = loadFXML(loader);
    MainController controller = loader.getController();

    // レイアウトロード
    stage.setScene(new Scene(root, 561, 570));

    // アプリ名
    stage.setTitle(Consts.APP_TITLE);

    // アイコン
    stage.getIcons().add(new Image(getClass().getResourceAsStream(Consts.LOGO_PATH)));

    // 表示
    stage.show();

    // 画面表示動作目後、実際の処理開始
    controller.setup(stage);

    // 設定ファイルに登録されている値を設定
    ConfigSerializable.load(config);

    // 閉じるときに設定保存
    stage.showingProperty().addListener((obs, oldVal, newVal) -> {
      // The listener fires when the window stops showing. Settings are first pulled back into
      // config and only then written to the file, so the file holds the latest values.
      if (!newVal) {
        ConfigSerializable.save(config);
        saveConfigFile();
      }
    });
  }

  /**
   * 定期でユーザが求めればバージョンチェックをする.<br />
   *
   * @return true=ユーザがアップデートを選択した, false=それ以外
   */
  private boolean checkVersion() {
    try {
      Calendar calLastVerCK = Calendar.getInstance();
      // The stored date is parsed as yyyy/MM/dd, and three days are added. For a stored day D, a
      // check runs only once the current time is after midnight of D+3. An unparseable or missing
      // date throws and ends up in the catch below, which returns false without changing the
      // stored date.
      calLastVerCK.setTime(dateFormat.parse(config.getLastVersionCheck()));
      calLastVerCK.add(Calendar.DATE, Consts.VERCHECK_DAYS);
      if (Calendar.getInstance().after(calLastVerCK)) {
        VersionChecker checker = VersionChecker.builder().appName(Consts.APP_TITLE)
            .currentVer(Consts.APP_VERSION).url(MESSAGE_BOARD).build();
        VersionInfo ver = checker.check();
        // A null result means either no newer version or a failed check. In both cases the date is
        // moved to today, so the next check waits another three days.
        if (ver == null) {
          config.setLastVersionCheck(dateFormat.format(new Date()));
          return false;
        }

        String header = Messages.getString("Main.newVersion.header", //$NON-NLS-1$
            Consts.APP_VERSION, ver.getVersion());
        String section1 = ver.getDate();
        String section2 = ver.getDesc();
        String section3 = Messages.getString("Main.newVersion.message"); //$NON-NLS-1$
        // The dialog body is the release date, then the description, then a blank line and the
        // update prompt.
        String content = String.format("%s\n%s\n\n%s", section1, section2, section3); //$NON-NLS-1$

        Alert alert = new Alert(AlertType.NONE, "", ButtonType.YES, ButtonType.NO); //$NON-NLS-1$
        alert.setTitle(Consts.APP_TITLE);
        alert.getDialogPane().setHeaderText(header);
        alert.getDialogPane().setContentText(content);
        ((Stage) alert.getDialogPane().getScene().getWindow()).getIcons()
            .add(new Image(getClass().getResourceAsStream(Consts.LOGO_PATH)));
        Optional<ButtonType> opt = alert.showAndWait();
        // Closing the dialog without pressing a button gives an empty Optional, which is treated
        // as NO.
        ButtonType bt = opt.orElse(ButtonType.NO);
        // Declining leaves the stored date unchanged, so the dialog appears again on the next
        // launch.
        if (ButtonType.YES != bt) {
          return false;
        }
        config.setLastVersionCheck(dateFormat.format(new Date()));
        // The date is recorded before the browser opens. On a true result, start saves the file
        // and returns without showing the main window.
        MyUtil.openBrowser(DOWNLOAD_URL);
        return true;
      }
    } catch (Exception e) {
      log.error("version check error.", e); //$NON-NLS-1$
    }
    return false;
  }

  /**
   * 設定ファイルを読み込む.<br />
   *
   * なければ作成.
   */
  private void loadConfig() {
    // 設定ファイルがあれば読み込み、なければ作成
    if (new File(Consts.CONFIG_FILE_NAME).exists()) {
      try (Reader in = new InputStreamReader(new FileInputStream(Consts.CONFIG_FILE_NAME),
            StandardCharsets.UTF_8)) {
        // The loaded object is copied into a fresh Config; copy skips nulls, so keys missing from
        // the file keep Config's defaults. An empty file loads as null and gives the defaults.
        Config c = new Yaml().loadAs(in, Config.class);
        config = new Config();
        if (c != null) {
          MyUtil.copy(c, config);
        }
      } catch (IOException | IllegalArgumentException | IllegalAccessException
          | InvocationTargetException | IntrospectionException e) {
        e.printStackTrace();
        // 読めなければ既定値で起動する
        config = new Config();
      }
    } else {
      config = new Config();
    }

    // メッセージリソース初期化
    Messages.init(config.getLanguage());
  }

  /**
   * 設定ファイルを書き出す.<br />
   *
   * 読み込み時と同じUTF-8で書き出す。失敗はログに残すだけ。
   */
  private void saveConfigFile() {
    // FileOutputStream truncates any existing file, so the whole Config object is rewritten on
    // each save.
    try (Writer out = new OutputStreamWriter(
        new FileOutputStream(Consts.CONFIG_FILE_NAME), StandardCharsets.UTF_8)) {
      new Yaml().dump(config, out);
    } catch (IOException e) {
      String message = Messages.getString("Main.error.dumpConfig"); //$NON-NLS-1$
      log.error(message, e);
    }
  }

  /**
   * FXMLをロードする.<br />
   *
   * @param loader ローダー
   * @return FXMLの中身
   */
  private Parent loadFXML(FXMLLoader loader) {
    // Giving the loader the same bundle that Messages.init selected lets the FXML's resource keys
    // resolve in the configured language.
    loader.setLocation(getClass().getResource(Consts.MAIN_FXML_PATH));
    loader.setResources(Messages.getResourceBundle());
    Parent root = null;
    try {
      root = loader.load();
    } catch (IOException e) {
      String message = Messages.getString("Main.error.loadFxml"); //$NON-NLS-1$
      log.error(message, e);
      System.exit(-1);
    }
    return root;
  }

  /**
   * エントリポイント.
   *
   * @param args 引数
   */
  public static void main(String[] args) {
    // launch creates the Application instance and calls start on the JavaFX application thread.
    launch(args);
  }
}
