package com.jalrarel.greatwhitelabel;

/**
 * Three consecutive fixed int constants; refer to them by name.
 */
public final class IdsTriple {
  public static final int articleViewMenu = 0x7f0c0000;

  public static final int FAVOURITES_MENU = 0x7f0c0001;

  public static final int third = 0x7f0c0002;
}
