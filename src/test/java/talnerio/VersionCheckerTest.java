/*
 * Tests VersionChecker against a version.yml written to a temporary folder and read through a file
 * URI, with 1.0.2 as the current version. check gives null unless the file offers a strictly newer
 * version for the named app; in that case it returns the entry's version, date and notes.
 */
package talnerio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VersionCheckerTest {
  @TempDir Path dir;

  private VersionInfo check(String offered) throws Exception {
    Path file = dir.resolve("version.yml");
    // The YAML nests version, date and desc under apps and then the app title, which is the key
    // the checker looks up.
    Files.writeString(file, "apps:\n  " + Consts.APP_TITLE + ":\n    version: " + offered
        + "\n    date: 2026/12/01\n    desc: notes\n");
    return VersionChecker.builder().appName(Consts.APP_TITLE).currentVer("1.0.2")
        .url(file.toUri().toString()).build().check();
  }

  @Test
  void onlyAStrictlyNewerVersionIsOffered() throws Exception {
    assertNull(check("1.0.2"));
    assertNull(check("1.0.1"));
    // compared part by part as numbers, not as text
    assertEquals("1.0.10", check("1.0.10").getVersion());
    assertEquals("notes", check("2.0.0").getDesc());
  }

  @Test
  void aMissingFileOrAppIsNoUpdate() throws Exception {
    assertNull(VersionChecker.builder().appName(Consts.APP_TITLE).currentVer("1.0.2")
        .url(dir.resolve("none.yml").toUri().toString()).build().check());
    // A valid file is written first, so the null that follows comes from the unknown app name and
    // not from a missing file.
    check("2.0.0");
    assertNull(VersionChecker.builder().appName("other").currentVer("1.0.2")
        .url(dir.toUri().resolve("version.yml").toString()).build().check());
  }
}
