package com.renritor.jdbc.files.utils;

import java.nio.ByteBuffer;

public final class FFByteUtils {

    private FFByteUtils() {
    }

    /**
     * The eight bytes of the value, most significant first.
     */
    public static byte[] longToBytes(long value) {
        return ByteBuffer.allocate(Long.BYTES).putLong(value).array();
    }
}
