package com.allatra.libui.storage.batchdata;

/**
 * Kept by LibUICore; nothing in the sources uses it yet (compile-only until libui part 2).
 */
public class BatchDataStorage {
}
