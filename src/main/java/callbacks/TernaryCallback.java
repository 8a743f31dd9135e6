package callbacks;

import core.Callback;

/**
 * Callback that takes exactly three arguments and returns an untyped result.
 */
public interface TernaryCallback extends Callback {
   Object invoke(Object first, Object second, Object third);
}
