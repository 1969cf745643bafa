/*
 * Declares a package-private interface with one no-argument method.
 */
package test;

interface PackagePrivate
{
  public void doNothing();
}
