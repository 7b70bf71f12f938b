package talnerio;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * 表示メッセージクラス. ラベルリソースが決定されなかった場合、「!」で囲った英数字のキーをそのまま表示する。
 *
 *
 */
public class Messages {
  /** バンドル名. */
  private static final String BUNDLE_NAME = "messages"; //$NON-NLS-1$
  /** リソースバンドル. */
  private static ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
  /** 選択された言語. */
  private static String LANGUAGE;

  private Messages() {
  }

  /**
   * 言語指定で使用するBundleファイルを初期化する。<br />
   * 指定可能な言語は「{@link Config#getLanguage()}」を参照。<br />
   * 無指定の場合は自動で決定される。
   *
   * @param language 言語指定文字列
   */
  public static void init(String language) {
    // The language is stored even when null or empty; in that case the bundle loaded for the
    // default locale stays in use.
    LANGUAGE = language;
    if (language != null && !language.isEmpty()) {
      RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME, new Locale(LANGUAGE));
    }
  }

  /**
   * キーを指定してメッセージを取得する.
   *
   * @param key キー
   * @return メッセージ
   */
  public static String getString(String key) {
    // The cast passes a null array, so no placeholder substitution happens.
    return getString(key, (String[]) null);
  }

  /**
   * キーを指定して引数付きメッセージを取得する.<br />
   * プレースホルダーは「{連番}」で指定すること。「{0}」などと。<br />
   * このメソッドで取得するMessageProperties値には<br />
   * プレースホルダー指定以外の「{」、「'」等は入れないこと。
   *
   * @param key キー
   * @param params プレースホルダーと置換する値
   * @return メッセージ
   */
  public static String getString(String key, String... params) {
    try {
      String message = RESOURCE_BUNDLE.getString(key);
      if (params != null) {
        for (int i = 0; i < params.length; i++) {
          // "{0}" becomes params[0], and so on. Placeholders without a matching param stay as
          // written. Each param is copied literally, "$" and "\" included.
          message = message.replace("{" + i + "}", params[i]);
        }
      }
      return message;
    } catch (MissingResourceException e) {
      // A missing key never throws; the caller gets "!key!" instead.
      return '!' + key + '!';
    }
  }

  /**
   * リソースバンドルを返す.
   *
   * @return リソースバンドル
   */
  public static ResourceBundle getResourceBundle() {
    return RESOURCE_BUNDLE;
  }

  /**
   * 使用されている言語を返す.
   *
   * @return 言語
   */
  public static String getLanguage() {
    return LANGUAGE;
  }
}
