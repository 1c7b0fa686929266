/*
 * Permission name that both broadcast receivers require of any sender.
 */
package com.zaldetia.screenon.always.on;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.zaldetia.screenon.always.on.permission.C2D_MESSAGE";
  }
}
