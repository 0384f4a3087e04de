/*
 * Formats one byte as two lowercase hex digits when signer certificate digests are joined; for
 * example -86 becomes "aa" and 7 becomes "07".
 */
package com.quabelor.kdpdf;

final class SignerHexFormatter extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public static final SignerHexFormatter INSTANCE = new SignerHexFormatter(1);

    @Override
    public Object invoke(Object value) {
        byte byteValue = ((Number) value).byteValue();
        String format = String.format("%02x", byteValue);
        return format;
    }

    public SignerHexFormatter(int i) {
        super(i);
    }
}
