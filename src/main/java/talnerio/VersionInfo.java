/*
 * Holds the three strings read from one application entry of the version document. VersionChecker
 * fills it through the builder and returns it from check, and Main places its fields in the update
 * dialog. Values are stored exactly as given and never change after construction. Any of them may
 * be null when the document lacks the matching key, since VersionChecker passes map lookups
 * straight through.
 */
package talnerio;

/**
 * バージョン情報クラス.<br />
 * ダウンロードサイトから取得したバージョンファイルの内容を保持する。
 *
 */
public class VersionInfo {
  private final String version;
  private final String date;
  private final String desc;

  /**
   * The constructor is package-private, so code outside this package creates instances only
   * through VersionInfoBuilder.build.
   */
  VersionInfo(String version, String date, String desc) {
    this.version = version;
    this.date = date;
    this.desc = desc;
  }

  /**
   * 新しいビルダーオブジェクトを生成して返す.
   *
   * @return ビルダーオブジェクト
   */
  public static VersionInfoBuilder builder() {
    return new VersionInfoBuilder();
  }

  /**
   * バージョン番号 x.y.z形式.
   *
   * @return バージョン番号 x.y.z形式
   */
  public String getVersion() {
    return this.version;
  }

  /**
   * バージョンのリリース年月日を記述した形式自由の文字列.
   *
   * @return バージョンのリリース年月日を記述した形式自由の文字列
   */
  public String getDate() {
    return this.date;
  }

  /**
   * バージョンの変更点などを記述した形式自由の文字列.
   *
   * @return バージョンの変更点などを記述した形式自由の文字列
   */
  public String getDesc() {
    return this.desc;
  }

  @Override
  public String toString() {
    // VersionChecker logs this form right after download, and null fields print as "null".
    return new StringBuilder().append("VersionInfo(").append("version=").append(getVersion())
        .append(", ").append("date=").append(getDate()).append(", ").append("desc=")
        .append(getDesc()).append(")").toString();
  }

  /**
   * バージョン情報ビルダークラス.<br />
   *
   *
   */
  public static class VersionInfoBuilder {
    /**
     * The builder fields start as null, and no setter is required before build, so an unset value
     * becomes a null getter result.
     */
    private String version;
    private String date;
    private String desc;

    VersionInfoBuilder() {
    }

    /**
     * バージョン番号 x.y.z形式.
     *
     * @param version バージョン番号 x.y.z形式
     * @return ビルダーオブジェクト
     */
    public VersionInfoBuilder version(String version) {
      this.version = version;
      return this;
    }

    /**
     * バージョンのリリース年月日を記述した形式自由の文字列.
     *
     * @param date バージョンのリリース年月日を記述した形式自由の文字列
     * @return ビルダーオブジェクト
     */
    public VersionInfoBuilder date(String date) {
      this.date = date;
      return this;
    }

    /**
     * バージョンの変更点などを記述した形式自由の文字列.
     *
     * @param desc バージョンの変更点などを記述した形式自由の文字列
     * @return ビルダーオブジェクト
     */
    public VersionInfoBuilder desc(String desc) {
      this.desc = desc;
      return this;
    }

    /**
     * Each call creates a new instance from the builder's current values, so the builder can be
     * changed and reused afterwards.
     */
    public VersionInfo build() {
      return new VersionInfo(this.version, this.date, this.desc);
    }

    @Override
    public String toString() {
      return new StringBuilder().append("VersionInfo.VersionInfoBuilder(").append("version=")
          .append(this.version).append(", ").append("date=").append(this.date).append(", ")
          .append("desc=").append(this.desc).append(")").toString();
    }
  }
}
