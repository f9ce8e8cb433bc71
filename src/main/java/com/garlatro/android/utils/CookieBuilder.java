/*
 * Collects cookies in call order; build returns the builder's own list, not a copy.
 */
package com.garlatro.android.utils;

import java.util.ArrayList;

// Builds the device cookies as "name=value;" strings
public final class CookieBuilder {
    private final ArrayList<String> cookies = new ArrayList<>();

    public final void add(String name, String value) {
        // Example: add("os", "android") stores "os=android;".
        cookies.add(name + "=" + value + ";");
    }

    public final ArrayList<String> build() {
        return cookies;
    }
}
