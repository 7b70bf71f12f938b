/*
 * Groups vote settings with defaults, nested in Config's vote field; Lombok @Data generates the
 * accessors.
 */
package config;

import lombok.Data;

@Data
public class Vote {
  private int optionLabelName = 1;
  private int optionLabelValue = 2;
  private int countSingleVote = 0;
  private int showVoteTotal = 0;
  private int showBanner = 1;
  private double chartWidth = 25.0;
  private String backgroundColor = "#f4f4f4";
}
