package com.valvoza.shop.webcore.core;

/**
 * A login token for the shop page: the cookie name and value that sync sets.
 */
public class XEToken {
    /**
     * Package-private, so only this package, such as sync, reads them.
     */
    final String key;
    final String value;

    public XEToken(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
