package gui;

import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

/**
 * Lets an undecorated stage be resized by dragging its edges and corners. The stage must have its
 * scene before addResizeListener is called.
 */
public class ResizeHelper {
    /** Width in px of the band along each edge that starts a resize. */
    private static final int BORDER = 6;

    private ResizeHelper() {
    }

    public static void addResizeListener(Stage stage) {
        ResizeListener listener = new ResizeListener(stage);
        Scene scene = stage.getScene();
        scene.addEventFilter(MouseEvent.MOUSE_MOVED, listener);
        scene.addEventFilter(MouseEvent.MOUSE_PRESSED, listener);
        scene.addEventFilter(MouseEvent.MOUSE_DRAGGED, listener);
    }

    private static class ResizeListener implements EventHandler<MouseEvent> {
        private final Stage stage;
        private Cursor cursor = Cursor.DEFAULT;
        /** Distance from the pointer to the right and bottom edges when pressed. */
        private double rightGap, bottomGap;

        ResizeListener(Stage stage) {
            this.stage = stage;
        }

        @Override
        public void handle(MouseEvent e) {
            Scene scene = stage.getScene();
            double x = e.getSceneX(), y = e.getSceneY();
            double w = scene.getWidth(), h = scene.getHeight();
            if (MouseEvent.MOUSE_MOVED.equals(e.getEventType())) {
                boolean west = x < BORDER, east = x > w - BORDER;
                boolean north = y < BORDER, south = y > h - BORDER;
                if (north && west) cursor = Cursor.NW_RESIZE;
                else if (north && east) cursor = Cursor.NE_RESIZE;
                else if (south && west) cursor = Cursor.SW_RESIZE;
                else if (south && east) cursor = Cursor.SE_RESIZE;
                else if (west) cursor = Cursor.W_RESIZE;
                else if (east) cursor = Cursor.E_RESIZE;
                else if (north) cursor = Cursor.N_RESIZE;
                else if (south) cursor = Cursor.S_RESIZE;
                else cursor = Cursor.DEFAULT;
                scene.setCursor(cursor);
            } else if (MouseEvent.MOUSE_PRESSED.equals(e.getEventType())) {
                rightGap = stage.getWidth() - x;
                bottomGap = stage.getHeight() - y;
            } else if (MouseEvent.MOUSE_DRAGGED.equals(e.getEventType()) && cursor != Cursor.DEFAULT) {
                // The drag resizes, so it must not also move the window.
                e.consume();
                double min = Math.max(stage.getMinWidth(), BORDER * 2);
                double minH = Math.max(stage.getMinHeight(), BORDER * 2);
                if (cursor == Cursor.W_RESIZE || cursor == Cursor.NW_RESIZE || cursor == Cursor.SW_RESIZE) {
                    double width = stage.getX() + stage.getWidth() - e.getScreenX();
                    if (width >= min) {
                        stage.setX(e.getScreenX());
                        stage.setWidth(width);
                    }
                }
                if (cursor == Cursor.E_RESIZE || cursor == Cursor.NE_RESIZE || cursor == Cursor.SE_RESIZE) {
                    stage.setWidth(Math.max(min, x + rightGap));
                }
                if (cursor == Cursor.N_RESIZE || cursor == Cursor.NW_RESIZE || cursor == Cursor.NE_RESIZE) {
                    double height = stage.getY() + stage.getHeight() - e.getScreenY();
                    if (height >= minH) {
                        stage.setY(e.getScreenY());
                        stage.setHeight(height);
                    }
                }
                if (cursor == Cursor.S_RESIZE || cursor == Cursor.SW_RESIZE || cursor == Cursor.SE_RESIZE) {
                    stage.setHeight(Math.max(minH, y + bottomGap));
                }
                // On GTK a pulse that sets only the width or only the height leaves the window's
                // size as it was, so both are set in every resizing drag.
                stage.setWidth(stage.getWidth());
                stage.setHeight(stage.getHeight());
            }
        }
    }
}
