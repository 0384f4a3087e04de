package com.quabelor.kdpdf;

public final class AppUpdatePolicy {
    /**
     * The version pattern shared by request validation and the same-release comparison.
     */
    public static final H0.g_2 versionPattern;

    static {
        versionPattern = new H0.g_2(1);
    }
}
