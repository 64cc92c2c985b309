package com.selnemex;

/**
 * Key-Value data pair
 */
public final class KeyValue {

    String key;
    String value;

    public KeyValue() {
    }
}
