/*
 * Holds two permission name strings as constants, each prefixed with the application package name.
 */
package com.renrevia.cloudsynergy;

public final class Manifest {
  /**
   * Nesting lets callers refer to these as Manifest.permission.NAME.
   */
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.renrevia.cloudsynergy.permission.JPUSH_MESSAGE";
    public static final String PROCESS_PUSH_MSG="com.renrevia.cloudsynergy.permission.PROCESS_PUSH_MSG";
  }
}
