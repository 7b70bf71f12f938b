/*
 * Holds the shared constants: the launch argument that turns on demo mode, the title and version
 * used in update checks, the number of days between checks, and the resource paths for the config
 * file, icon, main layout and banner.
 */
package talnerio;

/**
 * 定数クラス.
 *
 */
public class Consts {


  /**
   * The private constructor keeps the class from being instantiated.
   */
  private Consts() {

  }

  /** デモ起動指定引数. */
  public static final String ARG_DEMO = "demo";
  /** アプリタイトル. */
  public static final String APP_TITLE = "ytl-toolbox";
  /** バージョン番号. */
  public static final String APP_VERSION = "1.0.2";
  /** 前回のバージョンチェック日から何日間隔でバージョンチェックをするか.. */
  public static final int VERCHECK_DAYS = 3;
  /** 設定ファイル名. */
  public static final String CONFIG_FILE_NAME = "config.yml";
  /** アイコンパス. */
  public static final String LOGO_PATH = "/image/kujigoji2.png";
  /** main.fxmlのパス. */
  public static final String MAIN_FXML_PATH = "/fxml/main.fxml";
  /** バナー画像のパス. */
  public static final String BANNER_PATH = "/image/channels4_banner.jpg";
}
