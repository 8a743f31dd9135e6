/*
 * Declares an empty abstract base type with no members or behavior.
 */
package secret.hide.calculator;

public abstract class CalculatorBase {
}
