package com.allatra.libui.storage.batch;

/**
 * The content of a vector image file. Compile-only until libui part 2: the file format is not in
 * the sources.
 */
public class Batch {
}
