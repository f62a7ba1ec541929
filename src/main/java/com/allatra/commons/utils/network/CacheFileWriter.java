/*
 * Stages a downloaded body in a temporary file and then renames it into the cache under the hash
 * of the URL. The constructor looks up that hash in the cache and, unless the request asks to skip
 * cached data, exposes the existing file's path. Calls follow a fixed order: openFileForWriting
 * creates the stream that write needs, finalizeWriting closes it and moves the result, and cleanup
 * closes and deletes any temp file that remains.
 */
package com.allatra.commons.utils.network;

import android.content.Context;

import com.allatra.commons.LibCommonsCore;
import com.allatra.commons.bridge.pojo.GetFilePojo;
import com.allatra.commons.utils.IOUtils;
import com.allatra.commons.utils.StrUtils;
import com.allatra.commons.utils.cache.CacheDirectory;
import com.allatra.commons.utils.cache.CacheUtils;
import com.allatra.commons.utils.cache.CachedFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CacheFileWriter {
    private CachedFile dataFile;
    private File tmpFile = null;
    private FileOutputStream fos = null;
    private String hash = "";
    private String filePath = "";
    private boolean cachedFileExists = false;

    private Context context;

    public CacheFileWriter(GetFilePojo pojo) {
        context = LibCommonsCore.getGlobalContext();
        hash = StrUtils.getHash(pojo.url);
        dataFile = CacheUtils.getFileFromCache(context, hash);

        //Check whether the requested file exists in cached directory
        cachedFileExists = dataFile.file != null && dataFile.file.exists();
        // With skipCached set, or with no file on disk, filePath stays empty while
        // cachedFileExists still reports what is on disk.
        if (!pojo.skipCached && cachedFileExists) {
            filePath = dataFile.file.getAbsolutePath();
        }
    }

    public boolean cachedFileExists() {
        return cachedFileExists;
    }

    public String getFilePath() {
        return filePath;
    }

    public FileOutputStream openFileForWriting(boolean preferInternal) throws IOException {
        filePath = "";
        fos = null;

        final CacheDirectory cacheDir = CacheUtils.getAvailableCacheDir(context);
        final File directory = cacheDir.file;
        dataFile.file = new File(directory, hash);

        // The temp file goes into the cache directory itself when that directory is external or
        // internal storage is not preferred; otherwise it is the app-private file hash.tmp.
        boolean writeToCacheDirectly = cacheDir.isExternal || !preferInternal;

        String tmpFileName = hash + ".tmp";
        if (writeToCacheDirectly) {
            tmpFile = File.createTempFile(hash, "", directory);
            fos = new FileOutputStream(tmpFile);
        } else {
            tmpFile = context.getFileStreamPath(tmpFileName);
            fos = context.openFileOutput(tmpFileName, Context.MODE_PRIVATE);
        }

        return fos;
    }

    public void write(byte[] buffer, int len) throws IOException {
        fos.write(buffer, 0, len);
    }

    /**
     * Returns true if the written file is empty or could not be moved to the cache dir
     */
    public boolean finalizeWriting() {
        IOUtils.closeQuietly(fos);

        // An empty temp file counts as failure, so true here means nothing usable was stored.
        if (tmpFile.length() == 0) {
            return true;
        }

        //Rename file in tmp dir to file in cache dir
        if (tmpFile.renameTo(dataFile.file.getAbsoluteFile())) {
            filePath = dataFile.file.getAbsolutePath();
            return false;
        } else {
            return true;
        }
    }

    public void cleanup() {
        IOUtils.closeQuietly(fos);
        // After a successful rename the temp path no longer exists, so this delete only removes an
        // unmoved file.
        if (tmpFile != null) {
            tmpFile.delete();
        }
    }
}
