/*
 * Declares an unchecked exception that can be built with or without a message.
 */
package org.mvel2;

public class ScriptRuntimeException extends RuntimeException {
   public ScriptRuntimeException() {
    super();
  }

  public ScriptRuntimeException(final String msg) {
    super(msg);
  }
}
