/*
 * Launches the program with a last version check dated 2000/01/01, which brings up the update
 * dialog, then checks the dialog's header and content texts, that Messages inserts arguments into
 * the header literally, and that answering No opens the main window. The class's AfterAll stops
 * the program once the test is done.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import talnerio.Main;
import talnerio.Messages;

/** The version file is stubs/files/version.yml, offering 1.1.0 (pom.xml sets the setting). */
class UpdateCheckTest {
  @AfterAll
  static void stop() throws Exception {
    AppRunner.stop();
  }

  @Test
  void noOpensTheMainWindowAndAsksAgainNextStart() throws Exception {
    AppRunner.launch("lastVersionCheck: '2000/01/01'\n");
    DialogPane dialog = AppRunner.dialog();
    assertTrue(dialog.getHeaderText().contains("1.0.2"));
    assertTrue(dialog.getHeaderText().contains("1.1.0"));
    assertTrue(dialog.getContentText().startsWith("2026/12/01\nA newer version"));
    // values are copied as they are, "\" and "$" included
    assertTrue(Messages.getString("Main.newVersion.header", "C:\\v1", "$1")
        .endsWith("C:\\v1  新: $1"));

    AppRunner.fx(() -> ((Button) dialog.lookupButton(ButtonType.NO)).fire());
    assertTrue(AppRunner.started().isShowing());
    // No leaves the stored date at its old value, which is why the check is due again at the next
    // start.
    assertEquals("2000/01/01", Main.config.getLastVersionCheck());
  }
}
