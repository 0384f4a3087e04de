/*
 * Checks a downloaded update APK before it is handed to the system installer. verifyUpdate reads
 * the version, path and expected SHA-256 from a plugin JSObject, confirms the file sits in the
 * cache folder for that version and matches the checksum, then compares identities that
 * buildIdentity builds for the installed package and for the archive. The file is returned only if
 * the archive is the same app, newer, not debuggable and signed by the same certificates;
 * createInstallIntent then wraps that file in an install intent. Rejections in verifyUpdate
 * surface as IllegalArgumentException with a short message.
 */
package com.quabelor.kdpdf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import app.tauri.plugin.JSObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.collections.ArraysKt;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class AppUpdateInstaller {
    public final Activity activity;

    public AppUpdateInstaller(Activity activity) {
        this.activity = activity;
    }

    public final File verifyUpdate(JSObject jsObject) 
            throws PackageManager.NameNotFoundException, IOException, IllegalAccessException, InvocationTargetException, NoSuchAlgorithmException {
        Context context = this.activity;
        String requestedVersion = jsObject.getString("version");
        // The version is validated first because it becomes a folder name below; the pattern
        // admits only digits, letters, dots and hyphens, so no path separator can reach the path.
        if (!AppUpdatePolicy.versionPattern.matcher(requestedVersion).matches()) {
            throw new IllegalArgumentException("Invalid update version");
        }
        // Canonical form resolves symbolic links and ".." so the parent comparison below works on
        // real paths, e.g. the cache dir plus app-updates/1.2.3.
        File updateDir = new File(context.getCacheDir(), "app-updates/".concat(requestedVersion)).getCanonicalFile();
        String path = jsObject.getString("path");
        File canonicalFile = new File(path).getCanonicalFile();
        // The APK must sit directly inside the cache folder for the requested version
        if (Intrinsics.areEqual(canonicalFile.getParentFile(), updateDir)) {
            String name = canonicalFile.getName();
            // A wrong folder, a name without .apk, a directory or an out-of-range size all fall
            // through to the final "unavailable" error.
            if (name.endsWith(".apk") && canonicalFile.isFile()) {
                long length = canonicalFile.length();
                // Accepts 1 byte up to 536870912 bytes (512 MiB) inclusive; an empty file is
                // rejected.
                if (1 <= length && length < 536870913) {
                    String originalHashString = jsObject.getString("sha256");
                    // Exactly 64 hex characters in either case, the length of a SHA-256 digest
                    // written in hex.
                    Pattern compile = Pattern.compile("[a-fA-F0-9]{64}");
                    if (!compile.matcher(originalHashString).matches()) {
                        throw new IllegalArgumentException("Invalid update checksum");
                    }
                    MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                    FileInputStream fileInputStream = new FileInputStream(canonicalFile);
                    try {
                        // Streams the file in 64 KiB chunks so a large APK is never loaded whole.
                        byte[] buffer = new byte[65536];
                        for (int read = fileInputStream.read(buffer); read != -1; read = fileInputStream.read(buffer)) {
                            messageDigest.update(buffer, 0, read);
                        }
                    } catch (Throwable error) {
                        try {
                            throw error;
                        } finally {
                            CloseableKt.closeFinally(fileInputStream, error);
                        }
                    }
                    fileInputStream.close();
                    byte[] digest = messageDigest.digest();
                    // No separator and limit -1, so the 32 digest bytes become 64 lowercase hex
                    // characters; equalsIgnoreCase below lets the expected value be uppercase.
                    String actualHash = ArraysKt.joinToString(digest, "", "", "", -1, "...", ActualHashHexFormatter.INSTANCE);
                    if (!actualHash.equalsIgnoreCase(originalHashString)) {
                        throw new IllegalArgumentException("The update checksum does not match");
                    }
                    int sdkInt = Build.VERSION.SDK_INT;
                    // GET_SIGNING_CERTIFICATES on API 28+, GET_SIGNATURES before
                    int flags = sdkInt >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
                    // The same flags are used for both lookups so the installed app and the
                    // archive expose their signers the same way.
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
                    // Null when the file cannot be parsed as a package, which leads to the "not a
                    // valid APK" error.
                    PackageInfo archiveInfo = context.getPackageManager().getPackageArchiveInfo(canonicalFile.getPath(), flags);
                    if (archiveInfo != null) {
                        AppUpdateIdentity installedIdentity = buildIdentity(packageInfo);
                        AppUpdateIdentity updateIdentity = buildIdentity(archiveInfo);
                        Set<String> installedSigners = installedIdentity.signers;
                        String updateVersion = updateIdentity.versionName;
                        if (updateIdentity.packageName.equals(installedIdentity.packageName)) {
                            boolean isNewer = false;
                            // A higher version code counts as newer whatever the version names
                            // say.
                            if (updateIdentity.versionCode > installedIdentity.versionCode) {
                                isNewer = true;
                            } else if (updateIdentity.versionCode == installedIdentity.versionCode) {
                                // Same version code: only a later numeric prerelease of the same release counts as newer
                                String installedVersion = installedIdentity.versionName;
                                if (installedVersion != null) {
                                    Pattern versionRegex = AppUpdatePolicy.versionPattern;
                                    Matcher installedMatcher = versionRegex.matcher(installedVersion);
                                    // Both the Java matcher and the Kotlin Regex require a full
                                    // match; an unparsable version name on either side leaves
                                    // isNewer false.
                                    MatchResult installedMatch = installedMatcher.matches() ? new Regex(versionRegex.pattern()).matchEntire(installedVersion) : null;
                                    if (installedMatch != null && updateVersion != null) {
                                        Matcher updateMatcher = versionRegex.matcher(updateVersion);
                                        MatchResult updateMatch = updateMatcher.matches() ? new Regex(versionRegex.pattern()).matchEntire(updateVersion) : null;
                                        if (updateMatch != null) {
                                            boolean sameRelease = true;
                                            // Groups 1 to 3 are the three dotted numbers; all
                                            // three must be equal for the prerelease rule to
                                            // apply.
                                            IntProgression groupIndices = new IntRange(1, 3);
                                            if (!(groupIndices instanceof Collection) || !((Collection) groupIndices).isEmpty()) {
                                                IntIterator iterator = groupIndices.iterator();
                                                while (iterator.hasNext()) {
                                                    int group = iterator.nextInt();
                                                    if (!Intrinsics.areEqual(installedMatch.getGroupValues().get(group),
                                                            updateMatch.getGroupValues().get(group))) {
                                                        sameRelease = false;
                                                        break;
                                                    }
                                                }
                                            }
                                            if (sameRelease) {
                                                // Group 4 is the prerelease number and is an empty
                                                // string when absent, so toLongOrNull gives null; an
                                                // installed version without a prerelease can never
                                                // be superseded at the same version code.
                                                Long installedPrerelease = StringsKt.toLongOrNull(installedMatch.getGroupValues().get(4));
                                                if (installedPrerelease != null) {
                                                    long installedPrereleaseValue = installedPrerelease;
                                                    Long updatePrerelease = StringsKt.toLongOrNull(updateMatch.getGroupValues().get(4));
                                                    // Example: installed 1.2.3-beta.4 is superseded by
                                                    // 1.2.3-beta.5 (5 > 4) or by plain 1.2.3, but not by
                                                    // 1.2.3-beta.4 or 1.2.3-rc.3; the prerelease label
                                                    // itself is never compared.
                                                    if (updatePrerelease == null || updatePrerelease > installedPrereleaseValue) {
                                                        isNewer = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // The archive's own version name must equal the requested version
                            // exactly, so folder, request and package all agree.
                            if (!Intrinsics.areEqual(updateVersion, requestedVersion) || !isNewer) {
                                throw new IllegalArgumentException("The update version does not match or is not newer");
                            }
                            if (updateIdentity.debuggable) {
                                throw new IllegalArgumentException("A debug APK cannot be installed as an update");
                            }
                            // Set equality demands the same signer digests on both sides; an
                            // installed app with no readable signers rejects every update.
                            if (!installedSigners.isEmpty() && updateIdentity.signers.equals(installedSigners)) {
                                return canonicalFile;
                            }
                            throw new IllegalArgumentException("The update signing certificate does not match this app");
                        }
                        throw new IllegalArgumentException("The update is for a different app");
                    }
                    throw new IllegalArgumentException("The downloaded file is not a valid APK");
                }
            }
        }
        throw new IllegalArgumentException("The downloaded update is unavailable");
    }

    public final Intent createInstallIntent(File file) {
        Activity context = this.activity;
        // Authority is the package name plus ".fileprovider"; the file must lie under a path that
        // provider exposes, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        // Installer action typed as an APK archive, with read access granted on the content URI.
        Intent intent = new Intent("android.intent.action.INSTALL_PACKAGE").setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Asks the installer to report its outcome back to the calling activity.
        intent.putExtra("android.intent.extra.RETURN_RESULT", true);
        // The URI is also placed in ClipData, which the read-grant flag covers as well.
        intent.setClipData(ClipData.newUri(context.getContentResolver(), "KDPify update", uri));
        return intent;
    }

    /**
     * Expects PackageInfo fetched with the signing flags used in verifyUpdate; without that
     * signing data the signer set comes out empty.
     */
    public static AppUpdateIdentity buildIdentity(PackageInfo info) throws IOException, NoSuchAlgorithmException {
        Signature[] signatures;
        long versionCode;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            SigningInfo signingInfo = info.signingInfo;
            // API 28+ reads the current APK content signers, older versions the signatures array;
            // missing data becomes an empty array.
            signatures = signingInfo != null ? signingInfo.getApkContentsSigners() : null;
        } else {
            signatures = info.signatures;
        }
        if (signatures == null) {
            signatures = new Signature[0];
        }
        List signers = new ArrayList(signatures.length);
        for (Signature signature : signatures) {
            // Each certificate becomes its SHA-256 digest in lowercase hex, so identities compare
            // signers as plain strings.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
            signers.add(ArraysKt.joinToString(digest, "", "", "", -1, "...", SignerHexFormatter.INSTANCE));
        }
        int size = signers.size();
        Set signerSet;
        // Duplicates collapse: 0 signers give the empty set, 1 a singleton, more a LinkedHashSet
        // that keeps first-seen order.
        if (size == 0) {
            signerSet = SetsKt.emptySet();
        } else if (size != 1) {
            Iterator it = signers.iterator();
            int capacity = MapsKt.mapCapacity(signers.size());
            Collection linkedHashSet = new LinkedHashSet(capacity);
            while (it.hasNext()) {
                linkedHashSet.add(it.next());
            }
            signerSet = (Set) linkedHashSet;
        } else {
            signerSet = Collections.singleton(signers.get(0));
        }

        String packageName = info.packageName;
        // Fails with an exception if the package name is null.
        Intrinsics.checkNotNullExpressionValue(packageName, "packageName");
        String versionName = info.versionName;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28+ the long code also carries the major version code in its upper 32 bits;
            // older platforms only have the int code.
            versionCode = info.getLongVersionCode();
        } else {
            versionCode = info.versionCode;
        }
        ApplicationInfo applicationInfo = info.applicationInfo;
        // Missing applicationInfo counts as not debuggable.
        boolean debuggable = ((applicationInfo != null ? applicationInfo.flags : 0) & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        return new AppUpdateIdentity(packageName, versionName, versionCode, signerSet, debuggable);
    }
}
