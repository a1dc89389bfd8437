package com.jalrarel.greatwhitelabel;

/**
 * Two consecutive fixed int constants; refer to them by name.
 */
public final class IdsPair {
  public static final int first = 0x7f0e0036;

  public static final int second = 0x7f0e0037;
}
