/*
 * Forwards its arguments to Callee.main, so running it resolves and runs Callee.
 */
package test.version;

/**
 *  Mock caller.
 */
public class Caller {
  public static void main(String args[]) {
    Callee.main(args);
  }
}
