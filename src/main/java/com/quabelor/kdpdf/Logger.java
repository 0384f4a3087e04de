/*
 * Builds user-agent strings: buildUserAgent("a", "b") gives "Tauri/a/b", and no segments gives
 * just "Tauri".
 */
package com.quabelor.kdpdf;

import android.text.TextUtils;

public final class Logger {

    public static final class Companion {
        public static String buildUserAgent(String... segments) {
            if (segments.length == 0) {
                return "Tauri";
            }
            return "Tauri" + "/" + TextUtils.join("/", segments);
        }
    }
}
