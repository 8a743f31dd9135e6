package callbacks;

import core.Callback;

/**
 * Callback that takes exactly two arguments and returns an untyped result.
 */
public interface BinaryCallback extends Callback {
   Object invoke(Object first, Object second);
}
