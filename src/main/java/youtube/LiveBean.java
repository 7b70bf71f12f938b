/*
 * Holds the result of one stream lookup; Lombok's @Data generates its accessors, equals and
 * hashCode, and a set errorMessage marks a failed lookup.
 */
package youtube;

import com.google.api.client.util.DateTime;

import lombok.Data;

/** 配信一件の検索結果。エラー時はerrorMessageだけが入る。 */
@Data
public class LiveBean {
  private String channelID;
  private String channelTitle;
  private String videoTitle;
  /** 予定開始日時。予定が無ければnull。 */
  private DateTime startTime;
  private String channelThumbURL;
  private String channelBannerURL;
  private String liveChatID;
  private String errorMessage;

  public boolean hasError() {
    return errorMessage != null;
  }
}
