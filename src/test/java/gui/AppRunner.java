package gui;

import com.google.api.services.youtube.model.LiveChatMessage;
import com.google.api.services.youtube.model.LiveChatMessageAuthorDetails;
import com.google.api.services.youtube.model.LiveChatMessageSnippet;
import com.google.api.services.youtube.model.LiveChatTextMessageDetails;

import config.ConfigSerializable;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;

import stubs.YouTubeStub;
import talnerio.Main;

/**
 * Starts the program as the README does, against the YouTube stand-in, once per test class (each
 * test class runs in a JVM of its own).
 */
final class AppRunner {
  static YouTubeStub stub;
  static Thread launcher;

  private AppRunner() {
  }

  /** Writes youtube.properties and config.yml to the working directory and launches Main. */
  static void launch(String configYaml, String... args) throws Exception {
    stub = new YouTubeStub(0, Paths.get(System.getProperty("basedir"), "stubs"));
    Files.writeString(Paths.get("youtube.properties"),
        "apiKey=test-key\nrootUrl=" + stub.rootUrl() + "\n");
    Files.writeString(Paths.get("config.yml"), configYaml);
    launcher = new Thread(() -> Application.launch(Main.class, args));
    launcher.start();
  }

  /** Launches Main and waits until its start has finished with the main window showing. */
  static Stage start(String configYaml, String... args) throws Exception {
    launch(configYaml, args);
    return started();
  }

  /** Waits until Main.start has finished with the main window showing. */
  static Stage started() throws Exception {
    waitFor(() -> ConfigSerializable.serializables.size() == 3, 20_000);
    return fx(() -> {
      Platform.setImplicitExit(false);
      return (Stage) Window.getWindows().stream()
          .filter(w -> w.getScene().getRoot().getId() != null).findFirst().get();
    });
  }

  /** Waits for the update dialog that Main.checkVersion shows while it starts. */
  static DialogPane dialog() throws Exception {
    waitFor(() -> {
      try {
        return fx(() -> Window.getWindows().stream()
            .anyMatch(w -> w.getScene().getRoot() instanceof DialogPane));
      } catch (Exception e) {
        return false;
      }
    }, 20_000);
    return fx(() -> (DialogPane) Window.getWindows().stream()
        .filter(w -> w.getScene().getRoot() instanceof DialogPane).findFirst().get()
        .getScene().getRoot());
  }

  /** Ends the program, so that JavaFX's own shutdown hook finds nothing left to stop. */
  static void stop() throws InterruptedException {
    Platform.exit();
    launcher.join(20_000);
  }

  /** The texts of the overlay window's panels that are showing. */
  static List<String> overlayTexts(NicoEnquate overlay) throws Exception {
    return fx(() -> ((Pane) overlay.getScene().getRoot().getChildrenUnmodifiable().get(0))
        .getChildren().stream().map(p -> ((Label) ((Pane) p).getChildren().get(0)).getText())
        .collect(Collectors.toList()));
  }

  static <T> T get(Class<T> type) {
    return ConfigSerializable.serializables.stream().filter(type::isInstance).map(type::cast)
        .findFirst().get();
  }

  static <T> T fx(Callable<T> task) throws Exception {
    FutureTask<T> future = new FutureTask<>(task);
    Platform.runLater(future);
    return future.get(20, TimeUnit.SECONDS);
  }

  static void fx(Runnable task) throws Exception {
    fx(() -> {
      task.run();
      return null;
    });
  }

  static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      Thread.sleep(50);
    }
  }

  /** Posts a chat message to the stand-in through the program's own YouTube client. */
  static void chat(String liveChatId, String viewer, String text) throws Exception {
    LiveChatMessage message = new LiveChatMessage()
        .setSnippet(new LiveChatMessageSnippet().setLiveChatId(liveChatId)
            .setType("textMessageEvent")
            .setTextMessageDetails(new LiveChatTextMessageDetails().setMessageText(text)))
        .setAuthorDetails(new LiveChatMessageAuthorDetails().setChannelId("UC" + viewer)
            .setDisplayName(viewer).setChannelUrl("https://www.youtube.com/channel/UC" + viewer));
    Main.youtube.liveChatMessages().insert(List.of("snippet"), message).execute();
  }
}
