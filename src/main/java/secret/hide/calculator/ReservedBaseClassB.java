/*
 * Declares an empty abstract class with no fields or methods.
 */
package secret.hide.calculator;

public abstract class ReservedBaseClassB {
}
