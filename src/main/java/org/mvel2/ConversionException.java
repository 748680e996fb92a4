/*
 * Declares an unchecked exception that carries only a message for conversion failures.
 */
package org.mvel2;

public class ConversionException extends RuntimeException {
  public ConversionException(final String message) {
    super(message);
  }
}
