/*
 * Runs a live-chat poll shown as an eight-slice pie chart. setup wires the editable question and
 * option labels, builds slices whose values, names and tooltips are bindings over two observable
 * vote lists, and creates a vote manager plus two animation timers. Pressing start opens the
 * manager and runs the voting timer, which shows elapsed and remaining seconds in slices 1 and 2;
 * stopping it closes the manager and starts a counting timer. onVoteClosed then tallies the first
 * character of each chat message per option and restores the start button. Chart settings are read
 * from and written to a Config.
 */
package gui;

import com.google.api.services.youtube.model.LiveChatMessage;

import config.Config;
import config.ConfigSerializable;
import config.Vote;

import gui.tooltip.TooltipBehavior;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.animation.AnimationTimer;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableNumberValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.chart.PieChart;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.util.Duration;

import youtube.ChatPoller;
import youtube.VoteManager;

import talnerio.Main;
import talnerio.Messages;

/**
 * setup must run before any FXML handler or getter is used, because it creates every binding,
 * timer and list those members read.
 */
public class VoteController extends VoteNodes implements ConfigSerializable {

	private Stage stage;
	private SettingController setting;
	private ChatPoller poller;
	
	/**
	 * Per-option counts, one entry per option; the single list counts each chat channel once, the
	 * multi list counts every message. Entries 0 and 1 also carry the timer seconds while a vote
	 * runs.
	 */
	private ObservableList<Integer> o_singleVotes;
	private ObservableList<Integer> o_multiVotes;
	/**
	 * Vote totals used as denominators when slice labels show percentages.
	 */
	private IntegerProperty singleVotesCount;
	private IntegerProperty multiVotesCount;
	/**
	 * One label binding per slice, shared with NicoEnquate so it reads the same text the chart
	 * shows.
	 */
	private List<StringBinding> pieLabelBindings;
	/**
	 * Set when Enter is pressed in a field, so that the next focus gain on its label does not
	 * reopen the editor; any focus change on the label clears it.
	 */
	private boolean isFieldActionFired;
	private DoubleProperty opacity;
	/**
	 * centerTextProperty shows the vote total after counting, while centerTextPropertyNoCount
	 * holds status text; the showVoteCountCheck setting picks which one the centre text displays.
	 */
	private StringProperty centerTextProperty;
	private StringProperty centerTextPropertyNoCount;
	private VoteManager voteManager;
	
	private Timeline opacityTimeLine;
	private AnimationTimer votingAnimation;
	private AnimationTimer countingAnimation;
	
	
	private static final Integer[] INITIAL_MULTI_VALUES = new Integer[] {0, 584, 828, 511, 511, 0, 0, 0};
	private static final Integer[] INITIAL_SINGLE_VALUES = new Integer[] {584, 828, 511, 511, 0, 0, 0, 0};
	/**
	 * Must match the eight option labels and fields and the "[1-8]" pattern used when tallying
	 * messages.
	 */
	public static final int OPTION_SIZE = 8;
	
	private List<Label> opLabels;
	private List<TextField> opFields;
	
	/**
	 * Remembers whether counts or ratios were selected, because the voting timer forces counts
	 * while it runs and onVoteClosed restores ratios afterwards if they were chosen.
	 */
	private boolean voteCountRadioBeforeStart;
	
	private DoubleBinding chartRadius;
	private DoubleBinding circleRadius;
	
	private NicoEnquate nicoEnquate;
	
	public void setup(Stage stage, ChatPoller poller, SettingController setting) {
		this.stage = stage;
		this.setting = setting;
		this.poller = poller;
		
		this.o_singleVotes = FXCollections.observableArrayList(Arrays.asList(0, 0, 0, 0, 0, 0, 0, 0));
		this.o_multiVotes = FXCollections.observableArrayList(Arrays.asList(0, 0, 0, 0, 0, 0, 0, 0));
		this.singleVotesCount = new SimpleIntegerProperty(2434);
		this.multiVotesCount = new SimpleIntegerProperty(2434);
		
		this.isFieldActionFired = false;
		this.opacity = new SimpleDoubleProperty(0);
		this.centerTextProperty = new SimpleStringProperty("2434");
		this.centerTextPropertyNoCount = new SimpleStringProperty();
		
		// setupOptionNodes must run before setupPieChart, whose label bindings read opLabels, and
		// stage and setting must already be assigned because setupPieChart passes them on.
		setupQuestionNodes();
		setupOptionNodes();
		setupPieChart();
		createVoteManager();
		createOpacityTimeline();
		createVotingAnimation();
		createCountingAnimation();
		
		chartBox.requestFocus();
	}
	
	/**
	 * Fades the opacity property from 0 to 1 over 500 ms in one pass; the mouse-exit handler stops
	 * it and snaps back to 0.
	 */
	private void createOpacityTimeline() {
		opacityTimeLine = new Timeline();
		KeyValue v1 = new KeyValue(opacity, 0);
		KeyFrame f1 = new KeyFrame(Duration.ZERO, v1);
		KeyValue v2 = new KeyValue(opacity, 1);
		KeyFrame f2 = new KeyFrame(Duration.millis(500), v2);
		opacityTimeLine.getKeyFrames().addAll(f1, f2);
		opacityTimeLine.setCycleCount(1);
	}
	
	private void setupQuestionNodes() {
		questionLabelBox.setFocusTraversable(true);
		// bind
		questionLabel.textProperty().bind(questionField.textProperty());
		// event  
		questionLabelBox.focusedProperty().addListener((observable, oldValue, newValue) -> {
			// Only a focus gain (false to true) opens the editor, and never directly after Enter
			// was pressed in the field.
			if (!oldValue && newValue && !isFieldActionFired) {
				showField(true, questionField, questionLabelBox, questionLabel);
			}
			isFieldActionFired = false;
		});	
		questionField.focusedProperty().addListener((observable, oldValue, newValue) -> {
			// Losing focus from the field, by clicking elsewhere or tabbing away, swaps back to
			// the label, which already shows the typed text through its binding.
			if (oldValue && !newValue) {
				showField(false, questionField, questionLabelBox, questionLabel);
			}
		});
		// opacity
		secondsField.opacityProperty().bind(opacity);
		secondsLabel.opacityProperty().bind(opacity);
		startButton.opacityProperty().bind(opacity);
	}
	
	private void setupOptionNodes() {
		// setup
		opLabels = Arrays.asList(optionLabel_1, optionLabel_2, optionLabel_3, optionLabel_4,
				optionLabel_5, optionLabel_6, optionLabel_7, optionLabel_8);
		opFields = Arrays.asList(optionField_1, optionField_2, optionField_3, optionField_4, 
				optionField_5, optionField_6, optionField_7, optionField_8);
		
		for (int i = 0; i < opLabels.size(); i++) {
			Label l = opLabels.get(i);
			TextField f = opFields.get(i);
			
			l.setFocusTraversable(true);
			// Each option label mirrors its text field, so editing the field updates the label,
			// the slice legend and the tooltip.
			l.textProperty().bind(f.textProperty());

			// Each listener captures its own label and field pair, so one handler per option
			// toggles only that option's editor.
			l.focusedProperty().addListener((observable, oldValue, newValue) -> {
				if (!oldValue && newValue && !isFieldActionFired) {
					showField(true, f, l);
				}
				isFieldActionFired = false;
			});
			f.focusedProperty().addListener((observable, oldValue, newValue) -> {
				if (oldValue && !newValue) {
					showField(false, f, l);
				}
			});
		}
	}
	
	private void setupPieChart() {
		TooltipBehavior tb = new TooltipBehavior();
		tb.setOpenDuration(new Duration(100));
		tb.setHideDuration(Duration.INDEFINITE);
		tb.setLeftDuration(new Duration(100));
		
		pieLabelBindings = new ArrayList<>();
		for (int i = 0; i < OPTION_SIZE; i++) {
			PieChart.Data data = new PieChart.Data("", 0);
			pieChart.getData().add(data);
			final int idx = i;

			// A slice value follows the single-vote list when singleVoteCheck is selected and the
			// multi-vote list otherwise, and it recomputes when either list or the checkbox
			// changes.
			data.pieValueProperty().bind(new DoubleBinding() {
				{
					super.bind(setting.singleVoteCheck.selectedProperty());
					super.bind(o_singleVotes);
					super.bind(o_multiVotes);
				}

				@Override
				protected double computeValue() {
					return setting.singleVoteCheck.selectedProperty().get()? o_singleVotes.get(idx): o_multiVotes.get(idx);
				}
				
			});
			
			StringBinding labelBinding = new StringBinding() {
				{
					super.bind(data.pieValueProperty());

					for (Label l: opLabels) {
						super.bind(l.textProperty());
					}
					super.bind(o_singleVotes);
					super.bind(o_multiVotes);
					super.bind(setting.numLegendRadio.selectedProperty());
					super.bind(setting.singleVoteCheck.selectedProperty());
					super.bind(setting.voteCountRadio.selectedProperty());
				}
				
				@Override
				protected String computeValue() {
					StringBuilder sb = new StringBuilder();
					
					sb.append("[");
					// The legend name is the option number (idx + 1) when numeric legends are
					// selected or the option text is empty; otherwise it is the option text.
					if (setting.numLegendRadio.selectedProperty().get() || opLabels.get(idx).getText().isEmpty()) {
						sb.append(idx + 1);
					} else {
						sb.append(opLabels.get(idx).getText());
					}
					sb.append("]\n");

					if (setting.singleVoteCheck.selectedProperty().get()) {
						if (setting.voteCountRadio.selectedProperty().get()) {
							sb.append(o_singleVotes.get(idx));
						} else {
							// Percent is the option's share of the total, rounded to whole digits;
							// for 30 of 120 single votes it prints "25%". A zero total prints "0%"
							// rather than dividing by zero.
							double percent = 0;
							if (singleVotesCount.intValue() > 0) {
								percent = (double)o_singleVotes.get(idx) / singleVotesCount.intValue() * 100;
							}
							sb.append(String.format("%.0f", percent));
							sb.append("%");
						}
					} else {
						if (setting.voteCountRadio.selectedProperty().get()) {
							sb.append(o_multiVotes.get(idx));
						} else {
							double percent = 0;
							if (multiVotesCount.intValue() > 0) {
								percent = (double)o_multiVotes.get(idx) / multiVotesCount.intValue() * 100;
							}
							sb.append(String.format("%.0f", percent));
							sb.append("%");
						}
					}
					
					return sb.toString();
				}
				
			};
			
			StringBinding nameBinding = new StringBinding() {
				{
					super.bind(labelBinding);
					super.bind(data.pieValueProperty());
				}
				@Override
				protected String computeValue() {
					// A slice with value 0 gets an empty name, so an unused option shows neither
					// label nor tooltip text.
					if (data.pieValueProperty().get() == 0) {
						return "";
					}
					return labelBinding.get();
				}
			};
			data.nameProperty().bind(nameBinding);
			pieLabelBindings.add(labelBinding);
			
			Tooltip tooltip = new Tooltip("");
			tooltip.textProperty().bind(data.nameProperty());
			// The tooltip text follows the slice name, so it also disappears when the slice value
			// is 0.
			tb.install(data.getNode(), tooltip);
		}
		
		// niconico enquate export 
		this.nicoEnquate = new NicoEnquate(stage, pieLabelBindings);
		
		// pie graph size binding
		List<DoubleProperty> maxXs = new ArrayList<>();
		List<DoubleProperty> maxYs = new ArrayList<>();
		List<DoubleProperty> minXs = new ArrayList<>();
		List<DoubleProperty> minYs = new ArrayList<>();
		List<DoubleProperty> centerXs = new ArrayList<>();
		List<DoubleProperty> centerYs = new ArrayList<>();
		
		for (int i = 0; i < OPTION_SIZE; i++) {
			// Start values are inverted extremes so that, before a slice reports real bounds, it
			// never wins the overall maximum or minimum.
			DoubleProperty maxX = new SimpleDoubleProperty(-Double.MAX_VALUE);
			DoubleProperty maxY = new SimpleDoubleProperty(-Double.MAX_VALUE);
			DoubleProperty minX = new SimpleDoubleProperty(Double.MAX_VALUE);
			DoubleProperty minY = new SimpleDoubleProperty(Double.MAX_VALUE);
			
			DoubleProperty centerX = new SimpleDoubleProperty();
			DoubleProperty centerY = new SimpleDoubleProperty();
			
			maxXs.add(maxX);
			maxYs.add(maxY);
			minXs.add(minX);
			minYs.add(minY);
			
			centerXs.add(centerX);
			centerYs.add(centerY);
			
			centerX.bind(maxX.add(minX).divide(2));
			centerY.bind(maxY.add(minY).divide(2));
			
			pieChart.getData().get(i).getNode().boundsInParentProperty().addListener((observable, oldBound, newBound) -> {
				// Only bounds with positive width or height are stored, so a collapsed slice keeps
				// its last real extent instead of shrinking the chart box.
				if (newBound.getMinX() < newBound.getMaxX()) {
					maxX.set(newBound.getMaxX());
					minX.set(newBound.getMinX());
				}
				if (newBound.getMinY() < newBound.getMaxY()) {
					maxY.set(newBound.getMaxY());
					minY.set(newBound.getMinY());
				}
			});
		}
		
		DoubleProperty maxXBound = new SimpleDoubleProperty();
		DoubleProperty maxYBound = new SimpleDoubleProperty();
		DoubleProperty minXBound = new SimpleDoubleProperty();
		DoubleProperty minYBound = new SimpleDoubleProperty();
		
		bindChartPos(maxXs, maxYs, minXs, minYs, maxXBound, maxYBound, minXBound, minYBound);
		
		// The chart radius is half the horizontal span across all slices' bounds.
		chartRadius = (maxXBound.subtract(minXBound)).multiply(0.5);
		// The circle radius is (100 - slider) / 100 of the chart radius; with a chart radius of
		// 200 and the slider at 40, the circle is 120, leaving a ring 80 wide.
		circleRadius = (setting.chartWidthSlider.valueProperty().subtract(100)).multiply(-0.01).multiply(chartRadius);	
		
		circle.radiusProperty().bind(circleRadius);
		
		// bind center text
		centerTextPropertyNoCount.addListener((observable, oldValue, newValue) -> {
			// Every status text is copied into centerTextProperty as well, so both centre texts
			// agree until onVoteClosed replaces centerTextProperty with the total.
			centerTextProperty.set(newValue);
		});
		centerText.textProperty().bind(new StringBinding() {
			{
				super.bind(setting.showVoteCountCheck.selectedProperty());
				super.bind(centerTextProperty);
				super.bind(centerTextPropertyNoCount);
			}
			
			@Override
			protected String computeValue() {
				if (setting.showVoteCountCheck.selectedProperty().get()) {
					return centerTextProperty.get();
				}
				return centerTextPropertyNoCount.get();
			}
		});
		
		// bind color picker
		setting.backColorPicker.valueProperty().addListener((observable, oldValue, newValue) -> {
			// The centre circle takes the same colour as the background, so it reads as a hole in
			// the chart.
			BackgroundFill fill = new BackgroundFill(newValue, CornerRadii.EMPTY, Insets.EMPTY);
			chartBox.setBackground(new Background(fill));
			circle.fillProperty().set(newValue);
		});
		
		// fill in the initial sample values shortly after startup
		AnimationTimer push = new AnimationTimer() {
			private long start = 0;
			
			@Override
			public void handle(long now) {
				if (start == 0) {
					start = now;
				}
				
				// 50,000,000 ns is 50 ms after the first frame the timer sees.
				if (now - start > 50000000) {
					o_singleVotes.setAll(INITIAL_SINGLE_VALUES);
					o_multiVotes.setAll(INITIAL_MULTI_VALUES);
					this.stop();
				}
			}
		};
		push.start();
	}
	
	// binds the outer bounds of all pie slices
	private void bindChartPos(List<DoubleProperty> maxXs, List<DoubleProperty> maxYs, List<DoubleProperty> minXs,
			List<DoubleProperty> minYs, DoubleProperty maxXBound, DoubleProperty maxYBound, DoubleProperty minXBound,
			DoubleProperty minYBound) {
		maxXBound.bind(DoubleBindingMax(maxXs, true));
		maxYBound.bind(DoubleBindingMax(maxYs, true));
		minXBound.bind(DoubleBindingMax(minXs, false));
		minYBound.bind(DoubleBindingMax(minYs, false));
	}
	
	DoubleBinding maxBase; 
	DoubleBinding minBase;

	private static final DoubleProperty MIN_PROP = new SimpleDoubleProperty(-Double.MAX_VALUE);
	private static final DoubleProperty MAX_PROP = new SimpleDoubleProperty(Double.MAX_VALUE);
	
	/**
	 * Folds Bindings.max (or min) over the list, starting from a constant binding at the opposite
	 * extreme, so the result tracks the largest (or smallest) value and updates when any element
	 * changes.
	 */
	private <T extends ObservableNumberValue> DoubleBinding DoubleBindingMax(List<T> list, boolean isMax) {
		maxBase = Bindings.max(MIN_PROP, -Double.MAX_VALUE);
		minBase = Bindings.min(MAX_PROP, Double.MAX_VALUE);
		
		DoubleBinding result = isMax?maxBase:minBase;
		for (int i = 0; i < list.size(); i++) {
			result = isMax? (DoubleBinding) Bindings.max(result, list.get(i)): (DoubleBinding) Bindings.min(result, list.get(i));
		}
		return result;
	}
	
	/**
	 * Slices 1 and 2 of both vote lists show the seconds left and the seconds passed while the
	 * voting and counting animations run.
	 */
	private void showTimeOnChart(int secLeft, int secPassed) {
		// Entry 0 (option 1) holds seconds left and entry 1 (option 2) seconds passed, in both
		// lists, so the display is the same whichever vote mode is selected.
		o_multiVotes.set(0, secLeft);
		o_multiVotes.set(1, secPassed);
		
		o_singleVotes.set(0, secLeft);
		o_singleVotes.set(1, secPassed);
	}
	
	/**
	 * Shows or hides the editor node, focusing it when shown, and gives the other nodes the
	 * opposite visibility.
	 */
	private void showField(boolean isShow, Node nodeToFocus, Node... nodesToDisappear) {
		nodeToFocus.setVisible(isShow);
		if (isShow) {
			nodeToFocus.requestFocus();
		}
		for (Node n: nodesToDisappear) {
			n.setVisible(!isShow);
		}
	}
	
	@FXML
	public void onQuestionLabelBoxClicked(MouseEvent event) {
		questionLabelBox.requestFocus();
		event.consume();
	}
	
	@FXML
	public void onQuestionFieldAction(ActionEvent event) {
		isFieldActionFired = true;
		// Hides the field and shows the label and its box; setting the flag first keeps the
		// resulting focus gain on the box from reopening the field.
		showField(false, questionField, questionLabel, questionLabelBox);
		event.consume();
	}
	
	@FXML
	public void onQuestionAnchorPaneMouseEntered() {
		opacityTimeLine.play();
	}
	
	@FXML
	public void onQuestionAnchorPaneMouseExited() {
		opacityTimeLine.stop();
		opacity.set(0);
	}
	
	@FXML
	public void onStartButtonAction() {
		// The button text tells the state: the voting timer sets it to the stop text, and
		// onVoteClosed sets it back to the start text.
		if (startButton.getText().equals(Messages.getString("Gui.0"))) {
			startVote();
		}
		else if (startButton.getText().equals(Messages.getString("Gui.30"))) {
			stopVote();
		}
	}
	
	private void stopVote() {
		// The voting timer's stop also closes the vote manager and starts the counting timer.
		votingAnimation.stop();
	}
	
	private void startVote() {
		String text = secondsField.getText();
		// A non-empty entry must be a positive integer with no leading zero, such as "30"; "0",
		// "05" or "abc" leave the vote unstarted without any message.
		if (!text.isEmpty() && !text.matches("^[1-9][0-9]*$")) {
			return;
		}
		else if (text.isEmpty()) {
			// An empty field falls back to the prompt text for the vote manager's duration.
			text = secondsField.getPromptText();
		}
		votingAnimation.start();
		voteManager.open(Integer.parseInt(text));
	}
	
	private void createVoteManager() {
		this.voteManager = new VoteManager(poller) {
			@Override
			public void onVoteClosed(List<LiveChatMessage> chatMessages) {
				int[] multiCounts = new int[OPTION_SIZE];
				int[] singleCounts = new int[OPTION_SIZE];
				Set<String> votedUserChannels = new HashSet<>();
				
				// The message list is locked while it is read, so the loop sees a stable list.
				synchronized (chatMessages) {
					for (LiveChatMessage msg : chatMessages) {
						String comment = msg.getSnippet().getDisplayMessage();
						String channelId = msg.getAuthorDetails().getChannelId();
						// A message with no text, such as a super chat without a comment, is no vote.
						if (comment == null || comment.isEmpty()) {
							continue;
						}
						// NFKC turns compatibility forms such as the full-width digit "１" into "1"
						// before matching.
						String first = Normalizer.normalize(comment.substring(0, 1), Normalizer.Form.NFKC);
						if (Main.isDemo && !first.matches("[1-8]")) {
							// In demo mode any non-digit first character is mapped to option (char
							// code mod 8) + 1; for "a" (97), 97 mod 8 is 1, giving option 2.
							first = "" + (1 + (first.charAt(0)) % OPTION_SIZE);
						}
						if (first.matches("[1-8]")) {
							multiCounts[Integer.parseInt(first) - 1]++;
							// The first valid vote from a channel counts in both tallies; later
							// votes from it count only in the multi tally. Channel A sending "2"
							// then "3" adds to multi options 2 and 3 but only to single option 2.
							if (!votedUserChannels.contains(channelId)) {
								singleCounts[Integer.parseInt(first) - 1]++;
								votedUserChannels.add(channelId);
							}
						}
					}
				}
				System.out.println(Arrays.toString(multiCounts));
				System.out.println(Arrays.toString(singleCounts));
				
				// The counting timer is stopped here if it is still running, so it does not
				// overwrite the results with seconds.
				countingAnimation.stop();
				int multiSum = 0, singleSum = 0;
				for (int i = 0; i < OPTION_SIZE; i++) {
					o_multiVotes.set(i, multiCounts[i]);
					o_singleVotes.set(i, singleCounts[i]);
					multiSum += multiCounts[i];
					singleSum += singleCounts[i];
				}
				multiVotesCount.set(multiSum);
				singleVotesCount.set(singleSum);
					
				// The status text is cleared before the total is set, because its listener copies
				// each new value into centerTextProperty; the reverse order would wipe the total.
				centerTextPropertyNoCount.set("");
				if (setting.singleVoteCheck.isSelected()) {
					centerTextProperty.set(singleSum + "");
				} else {
					centerTextProperty.set(multiSum + "");
				}
				startButton.setDisable(false);
				startButton.setText(Messages.getString("Gui.0"));
				
				if (!voteCountRadioBeforeStart) {
					setting.voteRatioRadio.setSelected(true);
				}
			}
		};
	}
	
	private void createVotingAnimation() {
		votingAnimation = new AnimationTimer() {
			
			// Redraws first immediately, then after one second, then every 250 ms.
			private static final long NORMAL_INTERVAL = 250_000_000;
			private static final long ONE_SEC = 1_000_000_000;
			private static final long FIRST_WAIT = 1_000_000_000;
			private long interval = 0;
			private long startTime = 0;
			private long endTime;
			private long lastUpdate = 0;
			
			@Override
			public void start() {
				interval = 0;
				startTime = 0;
				lastUpdate = 0;
				
				startButton.setText(Messages.getString("Gui.30"));
				
				// Counts are forced on during the vote so that the seconds in slices 1 and 2 show
				// as numbers.
				voteCountRadioBeforeStart = setting.voteCountRadio.isSelected();
				setting.voteCountRadio.setSelected(true);
				
				
				super.start();
			}
			
			
			@Override
			public void handle(long now) {
				if (startTime == 0) {
					startTime = now;
					String text = secondsField.getText();
					// An empty field times the vote at 30 seconds; endTime is in nanoseconds on
					// the same clock as now.
					endTime = now + Long.parseLong(text.isEmpty()? "30": text) * ONE_SEC;
					// Slices 3 to 8 are cleared, leaving only the two timer slices visible.
					for (int i = 2; i < OPTION_SIZE; i++) {
						o_singleVotes.set(i, 0);
						o_multiVotes.set(i, 0);
					}
				}
				else if (endTime < now) {
					this.stop();
				}
				else if (now - lastUpdate >= interval) {
					// Both values are truncated to whole seconds; for a 30-second vote, 10.3 s in
					// gives 19 left and 10 passed.
					int secLeft = (int)((endTime - now) / ONE_SEC);
					int secPassed = (int)((now - startTime) / ONE_SEC);
					
					showTimeOnChart(secLeft, secPassed);
					
					lastUpdate = now;
					centerTextPropertyNoCount.set(Messages.getString("Gui.22") + "\n" + secLeft);
					
					// Raises the redraw interval in steps: 0 to one second after the first redraw,
					// then to NORMAL_INTERVAL after the second.
					if (interval == 0) {
						interval = ONE_SEC;
					}
					else if (interval == ONE_SEC) {
						interval = NORMAL_INTERVAL;
					}
				}
			}
			
			@Override
			public void stop() {
				// The reset endTime makes any later frame fall into the stop branch, and this runs
				// both on timeout and on the stop button.
				endTime = 0;
				voteManager.close();
				countingAnimation.start();
				
				super.stop();
			}
			
		};
	}


	private void createCountingAnimation() {
		countingAnimation = new AnimationTimer() {

			private static final long ONE_SEC = 1_000_000_000L;
			private static final long INTERVAL = 500_000_000;
			private static final String INDICATER_STR = ".....";
			// The counting display runs 12 seconds and then stops itself, unless onVoteClosed
			// stops it first.
			private static final int SECONDS = 12;
			
			private long startTime;
			private long endTime;
			private long lastUpdate;

			@Override
			public void start() {
				lastUpdate = 0;
				centerTextPropertyNoCount.set(Messages.getString("Gui.6"));
				
				
				// The button is disabled while counting; onVoteClosed enables it again.
				startButton.setDisable(true);
				// to lose focus
				chartBox.requestFocus();
				
				super.start();
			}
			
			@Override
			public void handle(long now) {
				// lastUpdate is 0 only on the first frame after start, which fixes the start and
				// end times.
				if (lastUpdate == 0) {
					startTime = now;
					endTime = now + SECONDS * ONE_SEC;
				}
				if (now - lastUpdate >= INTERVAL) {
					int i = (int)(now / ONE_SEC);
					// The indicator cycles by whole seconds from one dot to five: with i mod 5
					// equal to 0, substring(4) gives "."; with 4, substring(0) gives ".....".
					String indicater = INDICATER_STR.substring(INDICATER_STR.length() - 1 - (i % INDICATER_STR.length()));
					startButton.setText(indicater);
					
					// animation
					int secLeft = (int)((endTime - now) / ONE_SEC);
					int secPassed = (int)((now - startTime) / ONE_SEC);
					
					showTimeOnChart(secLeft, secPassed);
					
					lastUpdate = now;
				}
				if (endTime < now) {
					this.stop();
				}
			}

			@Override
			public void stop() {
				super.stop();
			}

		};
	}
	
	@FXML
	public void onOptionLabelClicked(MouseEvent event) {
		((Label)event.getSource()).requestFocus();
		event.consume();
	}
	
	@FXML
	public void onOptionFieldAction(ActionEvent event) {
		TextField f = (TextField)event.getSource();
		// The option index is found by the field's position in opFields, so label and field lists
		// must stay in the same order.
		int idx = opFields.indexOf(f);
		Label l = opLabels.get(idx);
		isFieldActionFired = true;
		showField(false, f, l);
		event.consume();
	}
	
	@FXML
	public void onOptionsBoxClicked(MouseEvent event) {
		((VBox)event.getSource()).requestFocus();
		event.consume();
	}
	
	@FXML
	public void onChartBoxClicked(MouseEvent event) {
		((StackPane)event.getSource()).requestFocus();
		event.consume();
	}
	
	@Override
	public void loadConfig(Config config) {
		Vote vote = config.getVote();
		// Without a saved vote section, the current settings stay as they are.
		if (vote == null) {
			return;
		}
		double chartWidth = vote.getChartWidth();
		setting.chartWidthSlider.setValue(chartWidth);
		
		int countSingleVote = vote.getCountSingleVote();
		setting.singleVoteCheck.setSelected(countSingleVote == 1);
		
		// 1 selects numeric legends or vote counts; any other value selects text legends or
		// ratios, matching the 1 and 2 written by saveConfig.
		if (vote.getOptionLabelName() == 1) {
			setting.numLegendRadio.setSelected(true);
		} else {
			setting.textLegendRadio.setSelected(true);
		}
		
		if (vote.getOptionLabelValue() == 1) {
			setting.voteCountRadio.setSelected(true);
		} else {
			setting.voteRatioRadio.setSelected(true);
		}
		
		int showBanner = vote.getShowBanner();
		setting.showBannerCheck.setSelected(showBanner == 1);
		
		int showVoteTotal = vote.getShowVoteTotal();
		setting.showVoteCountCheck.setSelected(showVoteTotal == 1);
		
		setting.backColorPicker.setValue(Color.valueOf(vote.getBackgroundColor()));
	}

	@Override
	public void saveConfig(Config config) {
		Vote vote = config.getVote();
		// A missing vote section is created and attached before it is filled.
		if (vote == null ) {
			vote = new Vote();
			config.setVote(vote);
		}
		
		vote.setChartWidth(setting.chartWidthSlider.getValue());
		vote.setCountSingleVote(setting.singleVoteCheck.isSelected()? 1: 0);
		// Both radio groups are stored as 1 or 2, which loadConfig maps back to the same buttons.
		vote.setOptionLabelName(setting.numLegendRadio.isSelected()? 1: 2);
		vote.setOptionLabelValue(setting.voteCountRadio.isSelected()? 1: 2);
		vote.setShowBanner(setting.showBannerCheck.isSelected()? 1: 0);
		vote.setShowVoteTotal(setting.showVoteCountCheck.isSelected()? 1: 0);
		// The colour is stored as "#" plus the eight hex digits (RRGGBBAA) of Color.hashCode(), and
		// loadConfig reads it back with Color.valueOf.
		vote.setBackgroundColor(String.format("#%08x", setting.backColorPicker.getValue().hashCode()));
	}

	public DoubleBinding getChartRadius() {
		// chartRadius is assigned only in setupPieChart, so calling this before setup throws.
		if (chartRadius == null) {
			throw new RuntimeException("dependency mistake.");
		}
		return chartRadius;
	}

	public DoubleBinding getCircleRadius() {
		// Like chartRadius, circleRadius exists only after setupPieChart has run.
		if (circleRadius == null) {
			throw new RuntimeException("dependency mistake.");
		}
		return circleRadius;
	}

	public NicoEnquate getNicoEnquate() {
		return nicoEnquate;
	}
	
}
