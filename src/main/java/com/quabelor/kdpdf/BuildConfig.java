package com.quabelor.kdpdf;

public final class BuildConfig {
}
