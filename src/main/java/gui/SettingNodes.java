/*
 * Holds the FXML-injected controls of the settings view, grouped as legend type, value type,
 * checkboxes, chart width and background color. Fields are package-private so SettingController,
 * which extends this class, reads them directly; each name must match an fx:id in the view's FXML.
 */
package gui;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.Pane;

public class SettingNodes {
    //Chart label setup
    @FXML
    ToggleGroup legendToggleGroup;
    @FXML
    RadioButton numLegendRadio;
    @FXML
    RadioButton textLegendRadio;

    //Chart value setup
    @FXML
    ToggleGroup valueToggleGroup;
    @FXML
    RadioButton voteCountRadio;
    @FXML
    RadioButton voteRatioRadio;
    @FXML
    CheckBox singleVoteCheck;
    @FXML
    CheckBox showVoteCountCheck;

    //Other setup
    @FXML
    CheckBox showBannerCheck;

    //Chart width setup
    @FXML
    Label chartWidthLabel;
    @FXML
    Slider chartWidthSlider;
    /**
     * Container for the ring preview; SettingController adds the circles and border to it.
     */
    @FXML
    Pane sampleCirclePane;

    //Back Color setup
    @FXML
    ColorPicker backColorPicker;

}
