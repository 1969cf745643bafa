/*
 * Prints a fixed greeting; Caller reaches it by forwarding its arguments here.
 */
package test.version;

/**
 *  Mock callee.
 */
public class Callee {
  public static void main(String args[]) {
    System.out.println("Hello World");
  }
}
