package diagnostics;

import kotlin.KotlinVersion;

public abstract class RuntimeInfo {
   // Returns null when the runtime version class is not on the classpath.
   public static String describe() {
      String version;
      // Catching the linkage error lets callers test for null instead of crashing when the class
      // is absent.
      try {
         version = KotlinVersion.CURRENT.toString();
      } catch (NoClassDefFoundError e) {
         version = null;
      }

      return version;
   }
}
