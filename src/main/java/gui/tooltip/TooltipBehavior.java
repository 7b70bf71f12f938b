package gui.tooltip;

import javafx.scene.Node;
import javafx.scene.control.Tooltip;
import javafx.util.Duration;

/**
 * Sets when a tooltip opens and closes, and installs it on a node. The timing is done by the
 * Tooltip's own delays.
 */
public class TooltipBehavior {
    /** Hover time before the tooltip opens. */
    private Duration openDuration = Duration.millis(1000);
    /** Time the tooltip stays open; INDEFINITE keeps it while the pointer stays. */
    private Duration hideDuration = Duration.millis(5000);
    /** Time the tooltip stays after the pointer leaves. */
    private Duration leftDuration = Duration.millis(200);

    public void setOpenDuration(Duration openDuration) {
        this.openDuration = openDuration;
    }

    public void setHideDuration(Duration hideDuration) {
        this.hideDuration = hideDuration;
    }

    public void setLeftDuration(Duration leftDuration) {
        this.leftDuration = leftDuration;
    }

    public void install(Node node, Tooltip tooltip) {
        tooltip.setShowDelay(openDuration);
        tooltip.setShowDuration(hideDuration);
        tooltip.setHideDelay(leftDuration);
        Tooltip.install(node, tooltip);
    }
}
