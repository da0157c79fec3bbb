package net.brineza.demos.qtws2019;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public static final class permission {
    /**
     * Custom permission name, scoped under the app's package name.
     */
    public static final String C2D_MESSAGE="net.brineza.demos.qtws2019.permission.C2D_MESSAGE";
  }
}
