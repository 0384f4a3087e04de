/*
 * Value object describing a package for update checks: package name, version name and code, the
 * set of signer digests, and the debuggable flag. Equality and hashing cover all five fields, so
 * two identities are equal only when every field agrees.
 */
package com.quabelor.kdpdf;

import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

public final class AppUpdateIdentity {
    public final String packageName;
    public final String versionName;
    /**
     * Compared numerically in verifyUpdate; buildIdentity fills it from the long version code on
     * API 28+ and the int code before.
     */
    public final long versionCode;
    /**
     * Hex SHA-256 digests of the signing certificates; Set equality ignores order.
     */
    public final Set signers;
    public final boolean debuggable;

    public AppUpdateIdentity(String packageName, String versionName, long versionCode, Set signers, boolean debuggable) {
        this.packageName = packageName;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.signers = signers;
        this.debuggable = debuggable;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof AppUpdateIdentity)) return false;
        AppUpdateIdentity appUpdateIdentity = (AppUpdateIdentity) other;
        if (!Intrinsics.areEqual(packageName, appUpdateIdentity.packageName)) return false;
        if (!Intrinsics.areEqual(versionName, appUpdateIdentity.versionName)) return false;
        if (versionCode != appUpdateIdentity.versionCode) return false;
        if (!Intrinsics.areEqual(signers, appUpdateIdentity.signers)) return false;
        return debuggable == appUpdateIdentity.debuggable;
    }

    @Override
    public final int hashCode() {
        // Requires packageName and signers to be non-null; only versionName may be null, and then
        // it contributes 0.
        int hashCode = this.packageName.hashCode() * 31;
        String name = this.versionName;
        return ((this.signers.hashCode() + ((Long.hashCode(this.versionCode) + ((hashCode + (name == null ? 0 : name.hashCode())) * 31)) * 31)) * 31) + Boolean.hashCode(this.debuggable);
    }

    @Override
    public final String toString() {
        return "AppUpdateIdentity(packageName=" + this.packageName + ", versionName=" + this.versionName + ", versionCode=" + this.versionCode + ", signers=" + this.signers + ", debuggable=" + this.debuggable + ")";
    }
}
