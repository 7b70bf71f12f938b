/*
 * Fetches a YAML version document from a URL and decides whether it names a newer release than the
 * installed one. The builder collects the application name, the current version and the URL, and
 * build passes them to the constructor. check reads the entry under apps and then the application
 * name, wraps its version, date and description in a VersionInfo, and returns it only when that
 * version is strictly higher. It returns null for an equal or older version and for any failure.
 */
package talnerio;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * バージョンチェッカークラス.<br />
 * ダウンロードサイトにあるversion情報をテキストダウンロードし、バージョン比較する。
 *
 */
public class VersionChecker {
  /** ロガー. */
  private static final Logger log = LoggerFactory.getLogger("DEFAULT"); //$NON-NLS-1$
  /** アプリ名. URLのバージョン確認ファイル内のキーとなる */
  private final String appName;
  /** インストールされているアプリのバージョン. */
  private final String currentVer;
  /** ダウンロードサイトのversionファイルのURL. */
  private final String url;

  /**
   * バージョンチェックをする.<br />
   *
   * @return null=何もなし。1件でもあるときはバージョン情報
   */
  public VersionInfo check() {
    try (InputStream in = new URL(url).openStream();
        Reader bufin = new InputStreamReader(in, StandardCharsets.UTF_8)) {

      @SuppressWarnings("unchecked")
      Map<String, Map<String, Map<String, String>>> ret =
          new Yaml(new SafeConstructor()).load(bufin);
      // The document must have the shape apps, then the app name, then the version, date and desc
      // keys. A missing level yields null and a NullPointerException, which the catch turns into a
      // null result.
      Map<String, String> root = ret.get("apps").get(appName);
      VersionInfo v = VersionInfo.builder().version(root.get("version")).date(root.get("date"))
          .desc(root.get("desc")).build();
      log.info("downloaded version info.\t" + v.toString());

      // 1.2.3でチェックしている。
      double old = 0.0;
      double _new = 0.0;
      // Each dotted part is weighted by 10000 raised to its distance from the end. For example,
      // 1.0.2 gives 1×10000² + 0×10000 + 2 = 100000002, and 1.1.0 gives 100010000, so 1.1.0 counts
      // as newer. A non-numeric part throws NumberFormatException and makes the result null.
      String[] oldVers = currentVer.split("\\.");
      String[] newVers = v.getVersion().split("\\.");
      boolean isNew = true;
      for (int i = 0; i < oldVers.length; i++) {
        old += Double.parseDouble(oldVers[i]) * Math.pow(10000.0, oldVers.length - i - 1);
      }
      for (int i = 0; i < newVers.length; i++) {
        _new += Double.parseDouble(newVers[i]) * Math.pow(10000.0, newVers.length - i - 1);
      }

      // The comparison is strict, so a remote version equal to the installed one returns null.
      isNew = _new - old > 0;
      if (isNew) {
        log.info("new version found.");
      }
      return isNew ? v : null;
    } catch (Exception e) {
      log.error("バージョンチェックに失敗", e); //$NON-NLS-1$
      return null;
    }
  }

  /**
   * The constructor is package-private, so code outside this package must go through builder().
   * Fields the builder never set arrive as null.
   */
  VersionChecker(String appName, String currentVer, String url) {
    this.appName = appName;
    this.currentVer = currentVer;
    this.url = url;
  }

  /**
   * 新しいビルダーオブジェクトを生成して返す.
   *
   * @return ビルダーオブジェクト
   */
  public static VersionCheckerBuilder builder() {
    return new VersionCheckerBuilder();
  }

  /**
   * バージョンチェッカービルダークラス.<br />
   *
   */
  public static class VersionCheckerBuilder {
    private String appName;
    private String currentVer;
    private String url;

    VersionCheckerBuilder() {
    }

    /**
     * アプリ名を指定。<br />
     * URLのバージョン確認ファイル内のキーとなる<br />
     *
     * @param appName アプリ名
     * @return ビルダーオブジェクト
     */
    public VersionCheckerBuilder appName(String appName) {
      this.appName = appName;
      return this;
    }

    /**
     * 現在利用されているバージョンを指定.
     *
     * @param currentVer 現在利用されているバージョン
     * @return ビルダーオブジェクト
     */
    public VersionCheckerBuilder currentVer(String currentVer) {
      this.currentVer = currentVer;
      return this;
    }

    /**
     * バージョン確認ファイルのURL.
     *
     * @param url バージョン確認ファイルのURL
     * @return ビルダーオブジェクト
     */
    public VersionCheckerBuilder url(String url) {
      this.url = url;
      return this;
    }

    /**
     * build does not validate the fields. A null URL or version only fails later inside check,
     * where the failure is logged and turned into null.
     */
    public VersionChecker build() {
      return new VersionChecker(this.appName, this.currentVer, this.url);
    }

    @Override
    public String toString() {
      return new StringBuilder().append("VersionChecker.VersionCheckerBuilder(").append("appName=")
          .append(this.appName).append(", ").append("currentVer=").append(this.currentVer)
          .append(", ").append("url=").append(this.url).append(")").toString();
    }
  }

}
