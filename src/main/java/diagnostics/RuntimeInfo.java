package diagnostics;

import kotlin.KotlinVersion;

public abstract class RuntimeInfo {
   // Returns null when the runtime version class is not on the classpath.
   public static String describe() {
      String s;
      // Catching the linkage error lets callers test for null instead of crashing when the class
      // is absent.
      try {
         s = KotlinVersion.CURRENT.toString();
      } catch (NoClassDefFoundError e) {
         s = null;
      }

      return s;
   }
}
