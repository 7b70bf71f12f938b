/*
 * Holds the top-bar nodes that FXML injects by field name; MainController extends it and reaches
 * them through super. Fields are package-private, visible across the gui package.
 */
package gui;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

public class MainNodes {
    @FXML AnchorPane rootPane;

    @FXML HBox topBox;

    @FXML ImageView logoView;
    @FXML ImageView bannerView;

    @FXML Label channelNameLabel;
    @FXML Label streamDatetimeLabel;
    @FXML HBox streamNameBox;
    @FXML Label streamNameLabel;
    @FXML TextField urlField;

}
