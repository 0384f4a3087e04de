/*
 * Turns one byte into two lowercase hex digits for joinToString; negative bytes wrap, so -1
 * becomes "ff" and 10 becomes "0a".
 */
package com.quabelor.kdpdf;

final class ActualHashHexFormatter extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public static final ActualHashHexFormatter INSTANCE = new ActualHashHexFormatter(1);

    @Override
    public Object invoke(Object value) {
        byte byteValue = ((Number) value).byteValue();
        String format = String.format("%02x", byteValue);
        return format;
    }

    public ActualHashHexFormatter(int i) {
        super(i);
    }
}
