/*
 * Minimal class whose class file AddAttributes reads and rewrites.
 */
package test;

public class GuineaPig
{
  public void jump(int howHigh)
    {
      System.out.println("Jumping " + howHigh);
    }

  public static void main(String[] args)
    {
      System.out.println("Guinea pig reporting for duty");
    }
}
