/*
 * Plays one video inside a FrameLayout that also holds a WebView, and is driven by JSON commands
 * from the page; results go back to the page as javascript: URLs that call
 * NativeBridge.resultForCallback. The constructor stores the geometry and calls load, which
 * downloads the video with a NetworkTask. When the file arrives, it is shown by one of two back
 * ends, chosen by USE_FFMPEG: a GLSurfaceView_SDL with a DemoRenderer, or a MeasuredVideoView. For
 * the VideoView back end, computeSize and setLayoutParams add the view to the layout, and
 * initPlayer then prepares playback. mState and the two callback flags control when play, playSeek
 * and the finish reports may run.
 */
package com.allatra.platformapi;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.broov.player.AudioThread;
import com.broov.player.DemoRenderer;
import com.broov.player.GLSurfaceView_SDL;
import com.broov.player.Globals;
import com.allatra.helper.Utils;
import com.allatra.libui.views.percent.PercentParams;
import com.allatra.libui.views.percent.PercentParamsFactory;
import com.allatra.libui.views.view.DimensionUnit;
import com.allatra.service.NetworkTask;
import com.allatra.service.Settings;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayer {
	public static final boolean ANY_API = false;
	public static  final boolean IS_OLD_API = true && !ANY_API;
	public static  final boolean IS_NEW_API = !IS_OLD_API;
	/**
	 * With the constants above, this starts out false; the constructor replaces it with the SPID
	 * check before any method reads it.
	 */
	public boolean USE_FFMPEG = IS_NEW_API;
	private FrameLayout mLayout;
	private Context mContext;
	private String url;
	private WebView mWebView;
	private MeasuredVideoView mPlayer;
	private Handler mHandler;
	private Runnable mSeekRunnable;
	private NetworkTask mCurrentVideoTask;
	/**
	 * Created only on the VideoView path, and only when load received a non-zero progressCallback.
	 */
	private CheckPositionTask progressTask;
	private Handler bridgeHandler;
	/**
	 * Callback ids from the JSON; every report to the page passes one of them as the first
	 * argument of resultForCallback.
	 */
	private int loadFinishCallback;
	private int finishCallback;
	private int progressCallback = 0;
	/**
	 * One-shot guards: each allows a single load report per load() call and a single finish report
	 * per play()/playSeek() call.
	 */
	private boolean loadFinishCallbackAllowed = true;
	private boolean finishCallbackAllowed = true;
	private int left;
	private int top;
	private int width;
	private int height;
	private int zOrder;
	private String displayMode;
	private boolean mIsStopped;
	private AudioThread mAudioThread;
	private GLSurfaceView_SDL mSurfaceView;
	private DemoRenderer glRenderer;
	/**
	 * Polling period in milliseconds for progress reports, replaced by the optional
	 * "progressInterval" key.
	 */
	private int intervalReportTime = 1000;

	/**
	 * Cleared by load and set by initPlayer once setVideoPath succeeds; onSystemResume only
	 * resumes playback when it is set.
	 */
	private boolean mIsLoaded;

	public static final int STATE_UNINITIALIZED = 1000;
	public static final int STATE_PRE_READY = 1001;
	public static final int STATE_READY = 1002;
	public static final int STATE_PAUSED = 1003;
	public static final int STATE_KILL = 1004;

	/**
	 * Moves from UNINITIALIZED to PRE_READY in load, then to READY or PAUSED in initPlayer, and
	 * between PAUSED and READY on system pause and resume.
	 */
	private int mState = STATE_UNINITIALIZED;

	public VideoPlayer(Context context, FrameLayout layout, WebView webView, JSONObject json, Handler bridgeHd) {
		super();
		this.mContext = context;
		this.mLayout = layout;
		this.mWebView = webView;
		bridgeHandler = bridgeHd;
		String spid = Settings.getSPID(mContext);
		// USE_FFMPEG is true for only one SPID value; every later branch between the SDL surface
		// and the VideoView follows this flag.
		USE_FFMPEG = spid.equals("1015");
		
		//save json for computing
		try {
			// If a key is missing, reading stops there; the fields after it keep their defaults (0
			// or null), and load still runs.
			left = json.getInt("left");
			top = json.getInt("top");
			width = json.getInt("width");
			height = json.getInt("height");
			zOrder = json.getInt("zOrder");
			displayMode = json.getString("displayMode");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		load(json);
	}

	public void load(JSONObject json) {
		// Re-armed here so that the onPrepared of this load may report once, even if an earlier
		// load already reported.
		loadFinishCallbackAllowed = true;
		// Stays true unless the download task is started; any exception before that point is
		// reported as load status 100.
		boolean errorHappend = true;

		try {
			url = json.getString("url");
			if (json.has("progressInterval")) {
				intervalReportTime = json.getInt("progressInterval");
			}
			
			// Both callback keys are required: a missing one throws JSONException, which ends in
			// an error report of 100.
			loadFinishCallback = json.getInt("loadFinishCallback");
			finishCallback = json.getInt("finishCallback");

			if (json.has("progressCallback")) {
				progressCallback = json.getInt("progressCallback");
			} else {
				Log.i("VIDEO", "No progress callback was given");
			}

			// PRE_READY makes play and playSeek report error 101 until initPlayer moves the state
			// on.
			mState = STATE_PRE_READY;
			mIsLoaded = false;

			// A download from an earlier load that is still running is cancelled before the new
			// one starts.
			if (mCurrentVideoTask != null) {
				mCurrentVideoTask.cancel(true);
			}

			Utils.NetworkResultListener networkResultListener = new Utils.NetworkResultListener() {
				@Override
				public void onError(int error, long bytesReceived) {
					reportLoadErrorResult(error);
				}

				@Override
				public void onDataLoaded(Context context, String path) {
					boolean errorHappend1 = false;
					Log.v("Allatra", "Set Video URI: " + path.toString());

					try {
						if (USE_FFMPEG) {
							// On the SDL path, the downloaded file is handed over through
							// Globals.fileName, not through a view call.
							Globals.fileName = path;
							
							// The first load builds the native libraries, the audio thread and the
							// surface. Later loads shut the renderer down, remove the old surface
							// and attach a new surface to the same renderer before it is added to
							// the layout again.
							if (mSurfaceView == null) {
								initSDL();
								computeSize(path);
							} else {
								//Update path
								glRenderer.exit();
								mLayout.removeView(mSurfaceView);
								
								mSurfaceView = new GLSurfaceView_SDL(mContext);
								mSurfaceView.setRenderer(glRenderer);
								glRenderer.setSurfaceView(mSurfaceView);
								
								computeSize(path);
							}
						} else {
							// The first load creates the view and the progress poller, and
							// computeSize adds the view and calls initPlayer. Later loads reuse
							// the view already in the layout, so they only stop it and call
							// initPlayer again.
							if (mPlayer == null) {
								mPlayer = new MeasuredVideoView(mContext);
								if (progressCallback != 0) {
									mHandler = new Handler();
									progressTask = new CheckPositionTask(mHandler, progressCallback, intervalReportTime, JavaBridge.PROGRESS_VIDEO_CALLBACK);
								}

								computeSize(path);
							}
							else
							{
								mPlayer.stopPlayback();
								initPlayer(path, false);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						errorHappend1 = true;
					}

					// Any exception while the view is set up is reported to loadFinishCallback as
					// status 100.
					if (errorHappend1) {
						reportLoadErrorResult(100);
					}					
				}

				@Override
				public void onProgressChanged(int arg0) {
				}
			};
			
			// Runs asynchronously. The listener above receives either the local file path or an
			// error code, and an error code is passed straight to loadFinishCallback.
			mCurrentVideoTask = new NetworkTask(mContext, url, 152, "", "", networkResultListener, 0, null);
			mCurrentVideoTask.execute();
			
			errorHappend = false;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		if (errorHappend) {
			reportLoadErrorResult(100);
		}
	}
	
	/**
	 * Width and height are always the pixel values from the JSON; displayMode only decides the
	 * margins and gravity, and "pad" replaces them with an aspect-fit box. Every branch ends in
	 * setLayoutParams, which adds the view.
	 */
	private void computeSize(final String path) {
		PercentParams mParam = PercentParamsFactory.create(mLayout, getCurrentView());
			mParam.percent().percent_width = new DimensionUnit(width, "px");
			mParam.percent().percent_height = new DimensionUnit(height, "px");
		// center_horizontal applies only the top margin, center_vertical applies only the left
		// margin, and any unknown mode uses both left and top.
		if (displayMode.equals("center_horizontal")) {
			mParam.percent().margin_top = new DimensionUnit(top, "px");
			mParam.percent().gravity = Gravity.CENTER_HORIZONTAL;
			setLayoutParams(path, mParam, false);
		} else if (displayMode.equals("center_vertical")) {
			mParam.percent().margin_left = new DimensionUnit(left, "px");
			mParam.percent().gravity = Gravity.CENTER_VERTICAL;
			setLayoutParams(path, mParam, false);
		} else if (displayMode.equals("pad")) {
			final PercentParams padParams = computeVideoSize(path);
			setLayoutParams(path, padParams, false);
		} else {
			mParam.percent().margin_top = new DimensionUnit(top, "px");
			mParam.percent().margin_left = new DimensionUnit(left, "px");
			setLayoutParams(path, mParam, false);
		}
	}

	// Initializes the native libraries, the audio thread, then the surface view and renderer
	private void initSDL() {
		// Load the native shared libraries
		Globals.LoadNativeLibraries();
		
		System.out.println("native libraries loaded");
	
		// Initialize the audio thread, passing in the activity
		mAudioThread = new AudioThread((Activity)mContext);		
		System.out.println("Audio thread initialized");

		// Initialize the GLSurfaceView and renderer
		mSurfaceView = new GLSurfaceView_SDL(mContext);
		// The renderer holds both the surface and this player. The reload path in load later gives
		// this same renderer a new surface.
		glRenderer = new DemoRenderer(mSurfaceView, this);
		mSurfaceView.setRenderer(glRenderer);
		System.out.println("Set the surface view renderer");

		// Request focus for the surface view
		mSurfaceView.setFocusable(true);
		mSurfaceView.requestFocus();
	}
	
	private void reportLoadErrorResult(int loadResultStatus) {
		// For example, with loadFinishCallback 7 and status 100, the page runs
		// NativeBridge.resultForCallback(7,[100]).
		final String myUrl = String.format("javascript:NativeBridge.resultForCallback(%s,[%s])", loadFinishCallback, loadResultStatus);
		Log.d("Allatra", "_VIDEO load error callBack " + myUrl);
		mWebView.loadUrl(myUrl);
	}
	
	private void reportPlaybackErrorResult(int loadResultStatus) {
		// Same format as the load error, but sent through finishCallback; status 101 means
		// playback was asked for before the player was ready.
		final String myUrl = String.format("javascript:NativeBridge.resultForCallback(%s,[%s])", finishCallback, loadResultStatus);
		Log.d("Allatra", "_VIDEO playback error callBack " + myUrl);
		mWebView.loadUrl(myUrl);
	}

	/**
	 * On the SDL path this call does nothing and reports no error. On the VideoView path it seeks
	 * to start and plays. It then polls every 50 ms until the position is within 50 ms of end,
	 * pauses, and reports finish status 0. For example, with end 5000, a reading of 4960 gives a
	 * difference of 40 and stops playback.
	 */
	public void playSeek(int start, int end) {
		boolean errorHappend = true;
		finishCallbackAllowed = true;

		try {
			if (USE_FFMPEG) {
				//Ignore
				errorHappend = false;
			} else {
				// A player in PAUSED state passes this check but skips playback, so no error is
				// reported while the system has playback paused.
				if ((mPlayer != null) && (mState != STATE_PRE_READY) && (mState != STATE_UNINITIALIZED)) {
					if (mState == STATE_READY) {
						mPlayer.seekTo(start);
						mIsStopped = false;
						mPlayer.start();

						final int finalEnd = end;
						Runnable run = new Runnable() {
							@Override
							public void run() {
								int duration = Math.abs(mPlayer.getCurrentPosition() - finalEnd);

								if (duration <= 50) {
									try {
										if (mPlayer != null) {
											mPlayer.pause();
											mHandler.removeCallbacks(this);
											// Shares its flag with the completion listener, so
											// either the end of the range or the end of the video
											// reports finish, but only once.
											if (finishCallbackAllowed) {
												finishCallbackAllowed = false;
												raiseFinishCallback(0);
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
										mHandler.removeCallbacks(this);
									}
								} else {
									mHandler.postDelayed(this, 50);
								}
							}
						};

						// mHandler is still null when load got no progress callback, because only
						// the progress setup creates it.
						if (mHandler == null) {
							mHandler = new Handler();
						}
						stopSeekPoller();
						mSeekRunnable = run;
						mHandler.postDelayed(run, 50);
					}
					errorHappend = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (errorHappend) {
			reportPlaybackErrorResult(101);
			return;
		}
	}

	/**
	 * Follows the same rules as playSeek. On the VideoView path, a previous stop() makes playback
	 * restart from 0, while a plain pause() resumes where it stopped.
	 */
	public void play() {
		boolean errorHappend = true;
		finishCallbackAllowed = true;

		try {
			if (USE_FFMPEG) {
				glRenderer.play();
				errorHappend = false;
			} else {
				if ((mPlayer != null) && (mState != STATE_PRE_READY) && (mState != STATE_UNINITIALIZED)) {
					if (mState == STATE_READY) {
						if (mIsStopped) {
							mPlayer.seekTo(0);
						}
						mIsStopped = false;
						mPlayer.start();
					}
					errorHappend = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (errorHappend) {
			reportPlaybackErrorResult(101);
			return;
		}
	}

	public void pause() {
		try {
			if (USE_FFMPEG) {
				glRenderer.pause();
			} else {
				if (mPlayer != null) {
					mPlayer.pause();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * VideoView has no separate stop here: it pauses and sets mIsStopped, so the next play()
	 * rewinds.
	 */
	public void stop() {
		try {
			if (USE_FFMPEG) {
				glRenderer.stop();
			} else {
				if (mPlayer != null) {
					mPlayer.pause();
				}
				stopSeekPoller();
				mIsStopped = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void hide() {
		try {
			if (USE_FFMPEG) {
				if (mSurfaceView != null) {
					mSurfaceView.setVisibility(View.GONE);
				}
			} else {
				if (mPlayer != null) {
					mPlayer.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Values outside 0..100 are ignored. The value reaches the MediaPlayer that onPrepared stored,
	 * so it only works once the video is prepared.
	 */
	public void setVolume(int volume) {
		if (volume < 0 || volume > 100) {
			return;
		}
		if (mPlayer == null || mPlayer.mediaPlayer == null) {
			return;
		}
		mPlayer.setVolume(volume);
	}

	public void unhide() {
		try {
			if (USE_FFMPEG) {
				if (mSurfaceView != null) {
					mSurfaceView.setVisibility(View.VISIBLE);
				}
			} else {
				if (mPlayer != null) {
					mPlayer.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A video that is still loading (PRE_READY) is also marked PAUSED, so initPlayer's state
	 * change is what lets playback continue after resume.
	 */
	public void onSystemPause() {
		if ((mPlayer != null && mPlayer.isPlaying()) || mState == VideoPlayer.STATE_PRE_READY) {
			mState = VideoPlayer.STATE_PAUSED;
			pause();
		}
	}

	/**
	 * Only a PAUSED player is resumed, and playback restarts only if initPlayer has finished
	 * loading.
	 */
	public void onSystemResume() {
		if (mState == VideoPlayer.STATE_PAUSED) {
			mState = VideoPlayer.STATE_READY;
			if (mIsLoaded) {
				play();
			}
		}
	}

	/**
	 * Unlike onDestroy, this also takes the VideoView out of the layout (forceFullDestroy is
	 * true).
	 */
	public void release() {
		if (null != progressTask) {
			progressTask.stop();
		}

		shutdown(true);
	}

	public void onDestroy() {
		if (null != progressTask) {
			progressTask.stop();
		}

		shutdown(false);
	}
	
	/**
	 * Removes the poller that the last playSeek posted, if any.
	 */
	private void stopSeekPoller() {
		if (mHandler != null && mSeekRunnable != null) {
			mHandler.removeCallbacks(mSeekRunnable);
		}
	}

	/**
	 * Cancels any download that is still running before tearing down the active back end; on the
	 * SDL path the surface is always removed from the layout.
	 */
	private void shutdown(boolean forceFullDestroy) {
		try {
			stopSeekPoller();
			if (mCurrentVideoTask != null) {
				mCurrentVideoTask.cancel(true);
			}

			if (USE_FFMPEG) {
				glRenderer.exitApp();
				mLayout.removeView(mSurfaceView);
			} else {
				if (mPlayer != null) {
					mPlayer.stopPlayback();

					if (mLayout != null && forceFullDestroy) {
						mLayout.removeView(mPlayer);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills whatever size the layout gives it instead of keeping the video's aspect ratio.
	 * getDefaultSize with 0 returns the spec size for EXACTLY and AT_MOST, and 0 for UNSPECIFIED.
	 */
	public class MeasuredVideoView extends VideoView {
		private boolean muted = false;
		/**
		 * Assigned in onPrepared; setVolume depends on it being set.
		 */
		private MediaPlayer mediaPlayer;

		public MeasuredVideoView(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = getDefaultSize(0, widthMeasureSpec);
			int height = getDefaultSize(0, heightMeasureSpec);
			setMeasuredDimension(width, height);
		}

		public boolean isMuted() {
			return muted;
		}

		// volume between 0..100, mapped onto a logarithmic curve
		public void setVolume(int mute) {
			// The gain is 1 - ln(100 - v)/ln(100). For example, v=0 gives 0 (silent), v=90 gives 1
			// - ln10/ln100 = 0.5, and v=100 makes logVol 0, which gives full gain 1.
			int logVol = 100 - mute;
			
			// Set the volume
			final double numerator = logVol > 0 ? Math.log(logVol) : 0;
			final double denominator = Math.log(100);
			float volume = (float) (1 - (numerator / denominator));
			mediaPlayer.setVolume(volume, volume);
		}
	}

	/**
	 * Reads the size of a frame from the local file. If no frame comes back, or it has zero size,
	 * 640x480 is used.
	 */
	public PercentParams computeVideoSize(String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		Bitmap bmp;
		try {
			retriever.setDataSource(path);

			bmp = retriever.getFrameAtTime();
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		int realHeight = 0;
		int realWidth = 0;

		if (bmp != null) {
			realHeight = bmp.getHeight();
			realWidth = bmp.getWidth();
		}
		
		if (realWidth == 0 || realHeight == 0) {
			realWidth = 640;
			realHeight = 480;
		}
		
		return computePadParams(realWidth, realHeight);
	}

	/**
	 * Fits the video inside the width×height box while keeping its aspect ratio and centres it on
	 * the short side, using integer division. For example, with a 400x300 box at 10,20 and a
	 * 1280x720 video, tempHeight = 400*720/1280 = 225 and margin_top = 20 + 75/2 = 57. A 480x640
	 * video instead gives tempWidth = 225 and margin_left = 10 + 175/2 = 97.
	 */
	public PercentParams computePadParams(int realWidth, int realHeight) {
		double videoRatio = 0;
		videoRatio = (double) realWidth / realHeight;

		int tempWidth;
		int tempHeight;

		double customRatio = (double) width / height;

		PercentParams mParam;

		mParam = PercentParamsFactory.create(mLayout, getCurrentView());
		// These start values are always replaced by one of the two branches below.
		mParam.percent().percent_width = new DimensionUnit(realWidth, "px");
		mParam.percent().percent_height = new DimensionUnit(realHeight, "px");

		if (videoRatio > customRatio) {
			tempHeight = (width * realHeight) / realWidth;

			mParam.percent().percent_height = new DimensionUnit(tempHeight, "px");
			mParam.percent().percent_width = new DimensionUnit(width, "px");

			mParam.percent().margin_left = new DimensionUnit(left, "px");
			mParam.percent().margin_top = new DimensionUnit(top + (height - tempHeight) / 2, "px");
		} else {
			tempWidth = (height * realWidth) / realHeight;

			mParam.percent().percent_width = new DimensionUnit(tempWidth, "px");
			mParam.percent().percent_height = new DimensionUnit(height, "px");

			mParam.percent().margin_left = new DimensionUnit(left + (width - tempWidth) / 2, "px");
			mParam.percent().margin_top = new DimensionUnit(top, "px");
		}
		
		return mParam;
	}
	
	public void setLayoutParams(String videoPath, PercentParams mParam, boolean isOldAPI) {
		View v = getCurrentView();
		// A zOrder of 0 or less inserts the view at index 0, behind the other children; a higher
		// value appends it and brings it to the front.
		if (zOrder <= 0) {
			mLayout.addView(v, 0, (ViewGroup.LayoutParams) mParam);
		} else {
			mLayout.addView(v, (ViewGroup.LayoutParams) mParam);
			mLayout.bringChildToFront(v);
		}
		
		// Only the VideoView needs initPlayer; the SDL path is driven by the renderer.
		if (!USE_FFMPEG) {
			initPlayer(videoPath, isOldAPI);
		}
	}

	public View getCurrentView() {
		return USE_FFMPEG ? mSurfaceView : mPlayer;
	}
	
	/**
	 * Reports the load result to the web view callback.
	 * 
	 * @param loadFinishResultStatus Status passed to the callback.
	 */
	public void raiseLoadFinishCallback(int loadFinishResultStatus) {
		final String myUrl = String.format("javascript:NativeBridge.resultForCallback(%s,[%s])", loadFinishCallback, loadFinishResultStatus);
		Log.d("Allatra", "_VIDEO load finish callBack" + myUrl);
		mWebView.loadUrl(myUrl);
	}

	/**
	 * Called by the range poller in playSeek and by the completion listener, both guarded by
	 * finishCallbackAllowed.
	 */
	public void raiseFinishCallback(int finishResultStatus) {
		final String myUrl = String.format("javascript:NativeBridge.resultForCallback(%s,[%s])", finishCallback, finishResultStatus);
		Log.d("Allatra", "_VIDEO finish callBack " + myUrl);
		mWebView.loadUrl(myUrl);
	}

	/**
	 * Sets up the listeners, then the path. If setVideoPath succeeds, the state becomes READY (or
	 * PAUSED during a global pause) and mIsLoaded is set. The load result itself is reported later
	 * by onPrepared.
	 */
	public void initPlayer(String videoPath, final boolean isOldAPI) {
		Log.d("Allatra", "_VIDEO initPlayer videoPath=" + videoPath + " isOldAPI=" + isOldAPI);

		boolean errorHappend = true;

		try {
			if (mPlayer != null) {
				mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						// Keeps the MediaPlayer so that MeasuredVideoView.setVolume can reach it.
						mPlayer.mediaPlayer = mp;
						boolean errorHappend1 = false;
						Log.d("Allatra", "_VIDEO onPrepared called, allowed=" + loadFinishCallbackAllowed);

						try {
							if (isOldAPI) {
								PercentParams padParams = computePadParams(mp.getVideoWidth(), mp.getVideoHeight());
								mPlayer.setLayoutParams((ViewGroup.LayoutParams) padParams);
							}
						} catch (Exception e) {
							e.printStackTrace();
							errorHappend1 = true;
						}
						
						// Rewinds to the start before the load result is reported.
						mPlayer.seekTo(0);

						// onPrepared can run again for the same load; the flag keeps it to one
						// report, 0 on success or 100 if re-layout failed.
						if (loadFinishCallbackAllowed) {
							loadFinishCallbackAllowed = false;
							raiseLoadFinishCallback(errorHappend1 ? 100 : 0);
						}
					}
				});

				mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						Log.d("Allatra", "_VIDEO onCompletion called, allowed=" + finishCallbackAllowed);

						if (finishCallbackAllowed) {
							finishCallbackAllowed = false;
							raiseFinishCallback(0);
						}
					}
				});
			}
			
			boolean errorHappend2 = false;
			try {
				mPlayer.setVideoPath(videoPath);
			} catch (Exception ex) {
				ex.printStackTrace();
				errorHappend2 = true;
			}
			
			if (!errorHappend2 && mPlayer != null) {
				mState = STATE_READY;
				// While JavaBridge reports a global pause, the state is PAUSED, so play() does
				// nothing until onSystemResume sets READY.
				if (JavaBridge.isGlobalPaused()) {
					mState = STATE_PAUSED;
				}
				mIsLoaded = true;
				mPlayer.requestFocus();
			}
			
			// The download has finished, so shutdown and the next load have no task to cancel.
			mCurrentVideoTask = null;
			
			errorHappend = errorHappend2;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (errorHappend) {
			reportLoadErrorResult(100);
		}
	}
	
	/**
	 * Starts polling as soon as it is built. Every interval ms, if the video is playing and the
	 * position has changed, it sends {position, duration, callback} to bridgeHandler with
	 * callbackType as the message code. It reschedules itself, even after an exception, until
	 * stop() is called.
	 */
	protected class CheckPositionTask {
		private Handler handler;
		private int callback;
		private int interval;
		/**
		 * Starts at -1 so the first position read always differs and is reported.
		 */
		private int prevPos;
		private int callbackType;

		private Runnable update = new Runnable() {
			@Override
			public void run() {
				try {
					if (mPlayer.isPlaying()) {
						int pos = mPlayer.getCurrentPosition();
						if (pos != prevPos) {
							prevPos = pos;
							int duration = mPlayer.getDuration();
							JSONObject positions = new JSONObject();
							positions.put("position", pos);
							positions.put("duration", duration);
							positions.put("callback", callback);
							bridgeHandler.sendMessage(bridgeHandler.obtainMessage(callbackType, positions));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.postDelayed(this, interval);
			}
		};

		public CheckPositionTask(Handler handler, int callback, int interval, int callbackType) {
			this.handler = handler;
			this.callback = callback;
			this.interval = interval;
			this.prevPos = -1;
			this.callbackType = callbackType;
			handler.postDelayed(update, interval);
		}

		public void stop() {
			handler.removeCallbacks(update);
		}
	}
}
