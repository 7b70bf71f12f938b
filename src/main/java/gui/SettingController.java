/*
 * Builds the settings panel's behaviour on top of the controls injected through SettingNodes.
 * setup stores the VoteController and then builds the bindings, so it must run before any handler
 * that touches the vote controller. A slider-driven percentage label is wired up, then two clipped
 * circles in sampleCirclePane preview the vote chart's ring, their radii following the vote
 * controller's chart and circle radii. The action handlers reset the background color from a fresh
 * Config, open web pages in the system browser, or show a window the vote controller supplies.
 */
package gui;

import config.Config;
import config.ConfigSerializable;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javafx.beans.binding.DoubleBinding;
import javafx.fxml.FXML;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;

public class SettingController extends SettingNodes implements ConfigSerializable{
    private VoteController vote;

    public void setup(Stage stage, VoteController vote){
        // Assigned before setupSettingNodes, because the bindings built there read vote.
        this.vote = vote;
        
        setupSettingNodes();
    }

    private void setupSettingNodes(){
        //Chart width setup
        chartWidthLabel.textProperty().bind(
                chartWidthSlider.valueProperty().asString("%.0f").concat("%"));

        // Shared horizontal center for both preview circles, recomputed whenever the chart radius
        // or the pane width changes. For pane width 200 and radius 250 it gives 200-250-10 = -60,
        // moving the circles left; for width 300 it gives 40, which is not negative, so 0.
        DoubleBinding centerXBinding = new DoubleBinding() {
            {
                super.bind(SettingController.this.vote.getChartRadius());
                super.bind(SettingController.this.sampleCirclePane.widthProperty());
            }
            @Override
            protected double computeValue() {
                double chartRadius = SettingController.this.vote.getChartRadius().get();
                double sampleWidth = SettingController.this.sampleCirclePane.widthProperty().get();
                if(sampleWidth - chartRadius - 10 < 0)
                    return sampleWidth - chartRadius - 10;
                else
                    return 0;
            }
        };

        // Clipping to the pane's size keeps a large circle from painting outside the preview area.
        Rectangle outerClip = new Rectangle();
        outerClip.widthProperty().bind(sampleCirclePane.widthProperty());
        outerClip.heightProperty().bind(sampleCirclePane.heightProperty());

        Circle outerCircle = new Circle();
        outerCircle.setClip(outerClip);
        outerCircle.radiusProperty().bind(vote.getChartRadius());
        outerCircle.centerXProperty().bind(centerXBinding);
        outerCircle.setFill(Color.rgb(255,209,209));
        // Each circle gets its own clip rectangle, since one clip node cannot be shared by two
        // nodes.
        Rectangle innerClip = new Rectangle();
        innerClip.widthProperty().bind(sampleCirclePane.widthProperty());
        innerClip.heightProperty().bind(sampleCirclePane.heightProperty());

        Circle innerCircle = new Circle();
        innerCircle.setClip(innerClip);
        innerCircle.radiusProperty().bind(vote.getCircleRadius());
        innerCircle.centerXProperty().bind(centerXBinding);
        innerCircle.setFill(Color.rgb(244, 244, 244));

        Rectangle borderRectangle = new Rectangle();
        borderRectangle.widthProperty().bind(sampleCirclePane.widthProperty());
        borderRectangle.heightProperty().bind(sampleCirclePane.heightProperty());
        borderRectangle.setStroke(Color.rgb(206, 206, 206));
        borderRectangle.setStrokeWidth(1);
        borderRectangle.setFill(Color.TRANSPARENT);

        // Order sets stacking: the inner circle covers the outer one's middle, leaving a ring, and
        // the transparent border is drawn on top.
        sampleCirclePane.getChildren().addAll(outerCircle, innerCircle, borderRectangle);

        //Back color setup
        backColorPicker.setValue(Color.valueOf("#f4f4f4"));
    }

    @FXML
    public void onBackColorResetAction(){
        // A new Config supplies the default background color string.
        Config config = new Config();
        backColorPicker.setValue(Color.valueOf(config.getVote().getBackgroundColor()));
    }
    @FXML
    public void onKujigojiAppAction(){
        Desktop desktop = Desktop.getDesktop();
        String url = "https://app-site.example/home";

        // A bad URI or browser failure is only printed; the user sees nothing.
        try{
            desktop.browse(new URI(url));
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @FXML
    public void onIcooonMonoAction(){
        Desktop desktop = Desktop.getDesktop();
        String url ="http://icooon-mono.com/";

        try {
            desktop.browse(new URI(url));
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void loadConfig(Config config) {
    }

    @Override
    public void saveConfig(Config config) {
    }

    @FXML
    public void onOpenNicoEnquateAction(){
        // Throws NullPointerException if setup has not run yet.
        vote.getNicoEnquate().show();
    }
}
