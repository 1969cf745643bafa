package com.sellalin.delegator.test2;

/**
 * A non-public interface outside package test: a proxy cannot join it with test.PackagePrivate.
 */
interface PackagePrivate2
{
  public void doNothing();
}
