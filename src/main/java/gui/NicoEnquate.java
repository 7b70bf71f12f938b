/*
 * Shows a transparent, resizable, modal window of white-labelled panels in a wrapping grid, each
 * label bound to one supplied string binding. A top bar, shown only while the pointer is near the
 * top, drags the window and holds a background toggle, a 2-to-8 option choice and a close button.
 * The choice drives optionNum, which refills the grid and resizes the panels.
 */
package gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.beans.binding.DoubleBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class NicoEnquate extends Stage {
  /**
   * Needs at least VoteController.OPTION_SIZE entries, since panel i binds to entry i.
   */
  private List<StringBinding> pieLabelBindings;
  private IntegerProperty optionNum;
  private static final int spacing = 20;
  private final String panelStyle =
      "-fx-background-color: #0000ff44;"
          + "-fx-background-radius: 25px;"
          + "-fx-border-color: white;"
          + "-fx-border-width: 5px;"
          + "-fx-border-radius: 20px;";

  public NicoEnquate(Stage owner, List<StringBinding> pieLabelBindings) {
    this.pieLabelBindings = pieLabelBindings;
    optionNum = new SimpleIntegerProperty();

    initModality(Modality.APPLICATION_MODAL);
    initOwner(owner);

    setWidth(700);
    setHeight(400);

    AnchorPane root = new AnchorPane();
    this.setScene(new Scene(root));
    ResizeHelper.addResizeListener(this);
    // TRANSPARENT removes the window decorations, hence ResizeHelper; with a null scene fill only
    // the root's background shows.
    this.initStyle(StageStyle.TRANSPARENT);
    this.getScene().setFill(null);

    FlowPane panelPane = createPanelPane(optionNum);
    AnchorPane.setBottomAnchor(panelPane, 0.0);
    AnchorPane.setLeftAnchor(panelPane, 0.0);
    AnchorPane.setRightAnchor(panelPane, 0.0);
    AnchorPane.setTopAnchor(panelPane, 0.0);

    root.getChildren().add(panelPane);

    HBox topBar = createTopBar();
    CheckBox backgroundCheck = new CheckBox();
    root.styleProperty()
        .bind(
            new StringBinding() {
              {
                super.bind(backgroundCheck.selectedProperty());
              }

              @Override
              protected String computeValue() {
                return backgroundCheck.isSelected()
                    ? "-fx-background-color: #00000088"
                    : "-fx-background-color: #00000001";
              }
            });
    ChoiceBox optionChoice =
        new ChoiceBox(FXCollections.observableList(Arrays.asList(2, 3, 4, 5, 6, 7, 8)));
    optionChoice.setValue(4);
    // The value is set to 4 before binding, so the bind itself changes optionNum from 0 to 4,
    // firing the createPanelPane listener that first fills the grid.
    optionNum.bind(optionChoice.valueProperty());
    Button closeButton = new Button("✕");
    closeButton.setOnAction(e -> this.close());

    AnchorPane.setLeftAnchor(topBar, 0.0);
    AnchorPane.setRightAnchor(topBar, 0.0);
    AnchorPane.setTopAnchor(topBar, 0.0);
    topBar.getChildren().addAll(backgroundCheck, optionChoice, closeButton);

    this.addEventHandler(
        MouseEvent.MOUSE_MOVED,
        new EventHandler<MouseEvent>() {
          @Override
          public void handle(MouseEvent e) {
            if (e.getSceneY() < 65) {
              topBar.setVisible(true);
            } else {
              topBar.setVisible(false);
            }
          }
        });

    // Added after the panel pane so the bar draws above the panels.
    root.getChildren().add(topBar);
  }

  private HBox createTopBar() {
    HBox topBar = new HBox();
    topBar.setAlignment(Pos.CENTER_RIGHT);
    topBar.setPadding(new Insets(10));
    topBar.setSpacing(10);
    topBar.setStyle("-fx-background-color:#f4f4f4");
    // A local class holds the press offset, since lambdas and anonymous classes cannot reassign
    // captured locals.
    class Delta {
      double x, y;
    }
    final Delta dragDelta = new Delta();
    topBar.setOnMousePressed(
        new EventHandler<MouseEvent>() {
          public void handle(MouseEvent e) {
            // Offset from pointer to window corner, kept through the drag: window x 100 and a
            // press at 130 give -30, so dragging to 200 puts the window at 170.
            dragDelta.x = getX() - e.getScreenX();
            dragDelta.y = getY() - e.getScreenY();
          }
        });
    topBar.setOnMouseDragged(
        new EventHandler<MouseEvent>() {
          public void handle(MouseEvent e) {
            setX(e.getScreenX() + dragDelta.x);
            setY(e.getScreenY() + dragDelta.y);
          }
        });
    return topBar;
  }

  private FlowPane createPanelPane(IntegerProperty optionNum) {
    FlowPane panelPane = new FlowPane(spacing / 2, spacing / 2);
    panelPane.setAlignment(Pos.CENTER);
    // Wrapping at the pane's own width makes rows re-break as the window resizes.
    panelPane.prefWrapLengthProperty().bind(panelPane.widthProperty());
    panelPane.setVgap(spacing);
    panelPane.setHgap(spacing);

    DoubleBinding widthBinding =
        new DoubleBinding() {
          {
            // Also depending on optionNum makes sizes update when the option count changes, not
            // only on resize.
            super.bind(panelPane.widthProperty(), optionNum);
          }

          @Override
          protected double computeValue() {
            // Two columns below 5 options, else three; one gap sits beside every column plus one
            // more, e.g. pane width 700 and 4 options give (700 - 60) / 2 = 320.
            int columns = NicoEnquate.this.optionNum.get() < 5 ? 2 : 3;
            return (panelPane.getWidth() - spacing * (columns + 1)) / columns;
          }
        };

    DoubleBinding heightBinding =
        new DoubleBinding() {
          {
            super.bind(panelPane.heightProperty(), optionNum);
          }

          @Override
          protected double computeValue() {
            // Integer math gives 1 row for 2 options, 2 rows for 3 to 6, and 3 rows for 7 or 8;
            // e.g. height 400 with 4 options gives (400 - 60) / 2 = 170.
            int rows = (NicoEnquate.this.optionNum.get() + 1) / 4 + 1;
            return (panelPane.getHeight() - spacing * (rows + 1)) / rows;
          }
        };

    List<VBox> panels = new ArrayList<>();
    for (int i = 0; i < VoteController.OPTION_SIZE; i++) {
      VBox panel = new VBox();
      panel.setStyle(panelStyle);
      panel.prefWidthProperty().bind(widthBinding);
      panel.prefHeightProperty().bind(heightBinding);
      panel.setAlignment(Pos.CENTER);
      Label label = new Label();
      label.textProperty().bind(pieLabelBindings.get(i));
      label.setTextAlignment(TextAlignment.CENTER);
      // fontSizeをstyleで設定するためCSSを当てる
      label.setStyle("-fx-text-fill: white;" + "-fx-font-size: 30px");
      panel.getChildren().add(label);
      panels.add(panel);
    }
    // Each change swaps in the first n prebuilt panels, reusing their labels and bindings.
    optionNum.addListener(
        (p, o, n) -> {
          panelPane.getChildren().clear();
          panelPane.getChildren().addAll(panels.subList(0, n.intValue()));
        });
    return panelPane;
  }
}
