/*
 * Holds the FXML-injected controls of the vote view: the question field and label, a seconds field
 * and label, a start button, eight numbered option field and label pairs, and the chart area with
 * a pie chart, a circle and a center label. The class has no logic; each field is filled by the
 * FXML loader by matching its name to an fx:id.
 */
package gui;

import javafx.fxml.FXML;
import javafx.scene.chart.PieChart;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;

public class VoteNodes {
    //Question view
    @FXML
    AnchorPane questionBox;
    @FXML
    VBox questionLabelBox;
    @FXML
    TextField questionField;
    @FXML
    Label questionLabel;
    //Time view
    @FXML
    TextField secondsField;
    @FXML
    Label secondsLabel;
    //Button
    @FXML
    Button startButton;
    //Options view
    @FXML
    TitledPane optionsPane;
    @FXML
    VBox optionsBox;
    /**
     * Options come as eight fixed field and label pairs, numbered 1 to 8.
     */
    @FXML
    TextField optionField_1;
    @FXML
    Label optionLabel_1;
    @FXML
    TextField optionField_2;
    @FXML
    Label optionLabel_2;
    @FXML
    TextField optionField_3;
    @FXML
    Label optionLabel_3;
    @FXML
    TextField optionField_4;
    @FXML
    Label optionLabel_4;
    @FXML
    TextField optionField_5;
    @FXML
    Label optionLabel_5;
    @FXML
    TextField optionField_6;
    @FXML
    Label optionLabel_6;
    @FXML
    TextField optionField_7;
    @FXML
    Label optionLabel_7;
    @FXML
    TextField optionField_8;
    @FXML
    Label optionLabel_8;
    //Chart
    @FXML
    StackPane chartBox;
    @FXML
    PieChart pieChart;
    /**
     * Circle and centerText sit in chartBox together with the pie chart.
     */
    @FXML
    Circle circle;
    @FXML
    Label centerText;
}
