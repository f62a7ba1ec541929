package com.allatra.libui.storage.batchdata;

/**
 * Kept by LibUICore for the vector images' data; nothing in the sources stores or reads any, so it
 * holds nothing.
 */
public class BatchDataStorage {
}
