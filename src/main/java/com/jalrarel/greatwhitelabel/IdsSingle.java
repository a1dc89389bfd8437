package com.jalrarel.greatwhitelabel;

/**
 * Holds one fixed int under the name id; refer to it by name.
 */
public final class IdsSingle {
  public static final int id = 0x7f050064;
}
