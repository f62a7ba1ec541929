package com.allatra.commons.utils.cache;

import java.io.File;

/**
 * A cache directory and whether it lies on external storage.
 */
public class CacheDirectory {
    public File file;
    public boolean isExternal;
}
