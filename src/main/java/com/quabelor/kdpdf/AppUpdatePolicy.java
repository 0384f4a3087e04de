/*
 * Holds the shared version pattern: three dotted numbers, optionally followed by a numbered
 * prerelease such as -beta.4.
 */
package com.quabelor.kdpdf;

public final class AppUpdatePolicy {
    public static final java.util.regex.Pattern versionPattern;

    static {
        versionPattern = java.util.regex.Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)(?:-(?:[A-Za-z]+\\.?)?(\\d+))?");
    }
}
