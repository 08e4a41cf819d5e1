package com.jalsalix.aussom.stdlib;

/**
 * Compression format choice: a ZIP archive or a single GZIP stream.
 */
public enum AussomZipFormat {
    /** ZIP archive. */
    ZIP,

    /** GZIP compressed stream. */
    GZIP
}
