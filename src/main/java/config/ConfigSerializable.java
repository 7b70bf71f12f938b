/*
 * Keeps one static registry of participants; load and save hand one Config to each in registration
 * order, and do nothing for a null Config.
 */
package config;

import java.util.ArrayList;
import java.util.List;

public interface ConfigSerializable {
  void loadConfig(Config config);

  void saveConfig(Config config);

  static <T extends ConfigSerializable> void add(T serializable) {
    serializables.add(serializable);
  }

  static <T extends ConfigSerializable> void remove(T serializable) {
    serializables.remove(serializable);
  }

  public static void load(Config config) {
    if (config == null) return;
    serializables.forEach(s -> s.loadConfig(config));
  }

  public static void save(Config config) {
    if (config == null) return;
    serializables.forEach(s -> s.saveConfig(config));
  }

  /**
   * Interface fields are implicitly public static final, so all callers share this one list.
   */
  static List<ConfigSerializable> serializables = new ArrayList<>();
}
