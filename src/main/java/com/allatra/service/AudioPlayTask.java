/*
 * Resolves an audio path to a playable Uri in the background, then hands it to a MediaPlayer on
 * the UI thread. doInBackground joins the base location with the first argument, passes it through
 * Mvo.toMVO, and looks for a cache file named by the hash of that URL. On a cache miss it
 * downloads the stream into a temp file and renames it to the hashed name. The isLocal flag set in
 * the background tells onPostExecute whether to open the file's descriptor or let the player fetch
 * the remote Uri. Each download reports its events to the web watcher under one request id.
 */
package com.allatra.service;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.allatra.commons.LibCommonsCore;
import com.allatra.commons.utils.NetworkUtils;
import com.allatra.commons.utils.StrUtils;
import com.allatra.commons.utils.cache.CacheUtils;
import com.allatra.commons.utils.cache.CachedFile;
import com.allatra.helper.Mvo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class AudioPlayTask extends AsyncTask<String, Void, Uri> {

    private Context mContext;
    private MediaPlayer mMediaPlayer;
    private String mLocation;
    /**
     * Becomes true only when the Uri returned by doInBackground is an absolute local file path;
     * onPostExecute branches on it.
     */
    private boolean isLocal = false;

    public AudioPlayTask(Context context, MediaPlayer mediaPlayer, String location) {
        mContext = context;
        mMediaPlayer = mediaPlayer;
        mLocation = location;
        isLocal = false;
    }

    @Override
    protected Uri doInBackground(String... params) {
        String audioUrl = mLocation + params[0];
        audioUrl = Mvo.toMVO(audioUrl);
        Log.v("Allatra", "Audio URL: " + audioUrl);

        // The cache key is the hash of the URL after toMVO, so the same converted URL always maps
        // to the same cache file.
        String hash = StrUtils.getHash(audioUrl);
        CachedFile cachedFile = CacheUtils.getFileFromCache(mContext, hash);
        if(cachedFile.file.exists()) {
            audioUrl = cachedFile.file.getAbsolutePath();
            isLocal = true;
            Log.d("Allatra", "Audio file exists: " + audioUrl + " " + cachedFile.file.length());
        } else {
            // This id ties together the watcher calls that follow: connect, first chunk, loaded or
            // error, and finish.
            int requestId = LibCommonsCore.getWebWatcher().onCreate("Audio", audioUrl);

            File tmpFile = null;
            FileOutputStream fos = null;
            InputStream is = null;
            try {
                URL url = new URL(audioUrl);
                URLConnection urlConnection = url.openConnection();

                LibCommonsCore.getWebWatcher().onWillConnect(requestId);
                urlConnection.connect();
                LibCommonsCore.getWebWatcher().onConnected(requestId,
                                                           NetworkUtils.getHeader(urlConnection, "serverProcessingTime"),
                                                           NetworkUtils.getHeader(urlConnection, "Content-Length"));

                File tmpDir = CacheUtils.getAvailableCacheDir(mContext).file;
                // The data is written under a temporary name and renamed only after the whole
                // stream is read, so the exists() check above never sees a half-written file.
                tmpFile = File.createTempFile(hash, "", tmpDir);
                // The target is re-pointed into the same directory as the temp file, so the rename
                // below stays inside one directory.
                cachedFile.file = new File(tmpDir, hash);
                Log.d("Allatra", "Temp file=" + tmpFile.getAbsolutePath());
                fos = new FileOutputStream(tmpFile);

                is = urlConnection.getInputStream();
                byte[] buffer = new byte[1024];
                int len;
                long totalLoadedBytes = 0;

                // The loop stops when read returns -1 at end of stream, and also on a read of 0.
                while ((len = is.read(buffer)) > 0) {
                    // The counter is zero only before the first write, so onFirstChunkReceived
                    // fires once per download.
                    if(totalLoadedBytes == 0) {
                        LibCommonsCore.getWebWatcher().onFirstChunkReceived(requestId);
                    }
                    fos.write(buffer, 0, len);
                    totalLoadedBytes += len;
                }

                LibCommonsCore.getWebWatcher().onLoaded(requestId, totalLoadedBytes);
                // The stream is closed before the rename so that all bytes are flushed. The second
                // close in finally does no further harm.
                fos.close();

                Log.d("Allatra", "Temp file=" + tmpFile.getAbsolutePath() + " " + tmpFile.length());
                // If the rename fails, audioUrl stays the remote URL and isLocal stays false, so
                // the player streams from the network instead.
                if (tmpFile.renameTo(cachedFile.file.getAbsoluteFile())) {
                    audioUrl = cachedFile.file.getAbsolutePath();
                    isLocal = true;
                    Log.d("Allatra", "Temp file is renamed");
                } else {
                    Log.d("Allatra", "Failed to rename tmp file=" + cachedFile.file.getAbsolutePath() + " " + cachedFile.file.length());
                }
                Log.d("Allatra", "Audio file=" + cachedFile.file.getAbsolutePath() + " " + cachedFile.file.length());

            } catch (MalformedURLException e) {
                e.printStackTrace();
                LibCommonsCore.getWebWatcher().onError(requestId, e);
            } catch (IOException e) {
                Log.e("Allatra", e.toString());
                e.printStackTrace();
                LibCommonsCore.getWebWatcher().onError(requestId, e);

            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // After a successful rename the temp path no longer exists. This delete only
                // removes a leftover temp file after a failure.
                if (tmpFile != null) {
                    tmpFile.delete();
                }
            }
            LibCommonsCore.getWebWatcher().onFinish(requestId);
        }
        // Parsing an absolute path gives a Uri without a scheme whose getPath() is that path,
        // which the isLocal branch relies on.
        return Uri.parse(audioUrl);
    }

    @Override
    protected void onPostExecute(Uri uri) {
        Log.v("Allatra", "Set Audio URI: " + uri.toString());
        if (mMediaPlayer != null) {
            try {
                // reset returns the player to the idle state, where setDataSource is allowed
                // whatever it was doing before.
                mMediaPlayer.reset();
                if(isLocal){
                    File f = new File(uri.getPath());
                    FileInputStream fin = new FileInputStream(f);
                    try {
                        // The player does not take ownership of the descriptor, so the stream can
                        // be closed as soon as this call returns.
                        mMediaPlayer.setDataSource(fin.getFD());
                    } finally {
                        fin.close();
                    }
                } else {
                    mMediaPlayer.setDataSource(mContext, uri);
                }
                // prepareAsync returns at once, and this task never starts playback. The
                // exceptions below are only printed, leaving the player unprepared.
                mMediaPlayer.prepareAsync();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
