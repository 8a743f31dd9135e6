/*
 * Untyped three-argument callback that also counts as a Kotlin function type.
 */
package callbacks;

import kotlin.Function;

public interface TernaryCallback extends Function {
   Object invoke(Object first, Object second, Object third);
}
