package com.allatra.commons.utils.cache;

import java.io.File;

/**
 * A file in the cache (it may not exist yet) and which cache holds it.
 */
public class CachedFile {
    public File file;
    public boolean locatedInExternalCache;
}
