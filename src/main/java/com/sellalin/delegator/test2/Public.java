package com.sellalin.delegator.test2;

/**
 * A public interface from a second package, for the proxy tests.
 */
public interface Public
{
  public void doNothing();
}
