package com.allatra.commons.utils.cache;

import android.content.Context;
import android.text.TextUtils;

import com.allatra.commons.LibCommonsCore;
import com.allatra.commons.utils.StrUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class CacheUtils {
	/**
	 * Returns the path of an existing cached file, trying the hash before the encoded name; null
	 * when neither exists or both inputs are empty.
	 */
	public static String getFilePath(String originalFileName, String fileHash) {
		if (!TextUtils.isEmpty(originalFileName)) {
			// URL-encoding escapes '/' and similar characters, so the name stays one file inside
			// the cache directory.
			originalFileName = normalizeFileName(originalFileName);
		}

		String hash;
		if (!TextUtils.isEmpty(fileHash)) {
			hash = StrUtils.getHash(fileHash);
		} else {
			hash = null;
		}

		// try to get file by hash first
		if (!TextUtils.isEmpty(hash)) {
			CachedFile checkFile = getFileFromCache(hash);
			if (checkFile.file.exists()) {
				return checkFile.file.getPath();
			}
		}

		// if not found, look it up by the normalized original file name.
		if (!TextUtils.isEmpty(originalFileName)) {
			CachedFile checkFile = getFileFromCache(originalFileName);
			if (checkFile.file.exists()) {
				return checkFile.file.getPath();
			}
		}

			return null;
	}

	public static String normalizeFileName(String fileName) {
		try {
			// UTF-8 is always supported, so the catch is not expected to run.
			fileName = URLEncoder.encode(fileName, StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException e) {
			// Keep the original file name.
		}
		return fileName;
	}

	public static CachedFile getFileFromCache(String filename) {
		return getFileFromCache(LibCommonsCore.getGlobalContext(), filename);
	}

	/**
	 * The returned file may not exist; when neither cache has it, it points to the internal cache.
	 */
	public static CachedFile getFileFromCache(Context context, String filename) {
		CachedFile outFile = new CachedFile();

		// first try looking for a usable external cache directory
		if (context.getExternalCacheDir() != null) {
			outFile.file = new java.io.File(context.getExternalCacheDir(), filename);
			outFile.locatedInExternalCache = true;
		}

		// if we don't have an external cache dir, or the file isn't found there, try internal
		if (outFile.file == null || !outFile.file.exists()) {
			outFile.file = new java.io.File(context.getCacheDir(), filename);
			outFile.locatedInExternalCache = false;
		}

		return outFile;
	}

	/**
	 * Prefers the external cache and falls back to internal when external storage is unavailable
	 * (null).
	 */
	public static CacheDirectory getAvailableCacheDir(Context context) {
		CacheDirectory outCacheDir = new CacheDirectory();

		// first try looking for a usable external cache directory
		outCacheDir.file = context.getExternalCacheDir();
		outCacheDir.isExternal = true;

		if (outCacheDir.file == null) {
			outCacheDir.file = context.getCacheDir();
			outCacheDir.isExternal = false;
		}
		return outCacheDir;
	}

}
