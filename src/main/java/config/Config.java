/*
 * Holds the settings values and their defaults; Lombok @Data generates the getters, setters,
 * equals and toString.
 */
package config;

import lombok.Data;

/** 設定ファイルの基準クラス。 */
@Data
public class Config {

  /** ライブ配信サイトのURL。 */
  private String url = "";

  /** ChartVoteをアップデートチェックした最後の日付。 */
  private String lastVersionCheck = "1970/01/01";

  /** 言語設定。 */
  private String language = "ja";

  private Vote vote = new Vote();
}
