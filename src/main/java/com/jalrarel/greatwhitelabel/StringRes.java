package com.jalrarel.greatwhitelabel;

/**
 * Two consecutive fixed int constants; refer to them by name.
 */
public final class StringRes {
  public static final int narrativeAccountId = 0x7f0e0036;

  public static final int narrativeUid = 0x7f0e0037;
}
