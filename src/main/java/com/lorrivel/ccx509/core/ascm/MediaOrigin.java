package com.lorrivel.ccx509.core.ascm;

/**
 * Походження носія: чиїм форматом записані ключі на ньому.
 */
public enum MediaOrigin {
    /** Походження не визначено. */
    UNKNOWN,
    /** Носій у форматі Cipher. */
    CIPHER,
    /** Носій з ключами, виробленими програмами ІІТ. */
    IIT
}
