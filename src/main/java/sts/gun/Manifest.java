/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package sts.gun;

public final class Manifest 
{
  public static final class permission 
  {
    public static final String C2D_MESSAGE = "sts.gun.permission.C2D_MESSAGE";
  }
}
