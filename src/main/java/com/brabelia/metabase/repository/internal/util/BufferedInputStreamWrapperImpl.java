/*
 * Wraps either a byte array or a stream as a BufferedInputStreamWrapper, turning both into one
 * buffered stream paired with a file name. Null content gives a null stream, not an empty one.
 */
package com.brabelia.metabase.repository.internal.util;

import com.brabelia.metabase.repository.api.BufferedInputStreamWrapper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A BufferedInputStreamWrapper over bytes or over a stream.
 */
public class BufferedInputStreamWrapperImpl implements BufferedInputStreamWrapper {

    private final InputStream stream;

    private final String fileName;

    public BufferedInputStreamWrapperImpl(byte[] content, String fileName) {
        this(content == null ? null : new ByteArrayInputStream(content), fileName);
    }

    public BufferedInputStreamWrapperImpl(InputStream content, String fileName) {
        // Only non-null content is wrapped, so getInputStream returns null exactly when the
        // constructor was given null.
        this.stream = content == null ? null : new BufferedInputStream(content);
        this.fileName = fileName;
    }

    public InputStream getInputStream() {
        return this.stream;
    }

    public String getFileName() {
        return this.fileName;
    }
}
