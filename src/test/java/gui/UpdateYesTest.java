/*
 * Answers Yes to the update dialog. The program must then end by itself, store today's date in
 * yyyy/MM/dd form as the last check and leave no ConfigSerializable registered.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;

import org.junit.jupiter.api.Test;

import talnerio.Main;

class UpdateYesTest {
  @Test
  void yesRecordsTodayAndEndsTheProgram() throws Exception {
    AppRunner.launch("lastVersionCheck: '2000/01/01'\n");
    Button yes = (Button) AppRunner.dialog().lookupButton(ButtonType.YES);
    AppRunner.fx(yes::fire);
    // join waits at most 20 seconds, so a program that keeps running fails the state check instead
    // of hanging the run.
    AppRunner.launcher.join(20_000);
    assertEquals(Thread.State.TERMINATED, AppRunner.launcher.getState());
    assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(new Date()),
        Main.config.getLastVersionCheck());
    assertEquals(0, config.ConfigSerializable.serializables.size());
  }
}
