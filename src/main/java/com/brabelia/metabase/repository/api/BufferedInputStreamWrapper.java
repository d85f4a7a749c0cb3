package com.brabelia.metabase.repository.api;

import java.io.InputStream;

/**
 * The content of a named file, as a stream.
 */
public interface BufferedInputStreamWrapper {

    /**
     * @return the content, or null where there is none
     */
    InputStream getInputStream();

    /**
     * The name can be given while getInputStream returns null.
     */
    String getFileName();
}
