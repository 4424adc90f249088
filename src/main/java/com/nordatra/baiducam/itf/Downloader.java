/*
 * Downloads one URL into a file on a Freighter pool thread and reports progress, then completion
 * or cancellation, to a Listener through the handler from Freighter's mainHandler(). start() moves
 * the state from idle to running and submits run(). cancel() moves it to shutting, which the read
 * loop and onProgressUpdate both check. Each normal exit of run() posts onTerminate(), which
 * returns to idle and picks onEnd or onCanceled from the state it leaves. Progress values are
 * queued by OnProgressUpdateReporter and replayed in order on that handler, and the host name can
 * optionally be swapped for its resolved address first.
 */
package com.nordatra.baiducam.itf;

import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

public class Downloader implements Runnable {
	private static final String TAG = Downloader.class.getSimpleName();
	private static final boolean DEBUG = true;
	/**
	 * Timed progress reports come at most once per 1000 * 4 / 5 = 800 ms of uptime; the initial 0
	 * and the final full-size report bypass this limit.
	 */
	private static final long MINIMUM_PROGRESS_REPORT_INTERVAL = 1000 * 4/ 5;
	private static final int STATE_IDLE = 0;
	private static final int STATE_RUNNING = 1;
	private static final int STATE_SHUTTING = 2;
	
	/**
	 * All callbacks are posted through mainHandler(). Progress arrives only while running, and
	 * onEnd or onCanceled is chosen by onTerminate.
	 */
	public interface Listener {
		void onProgressUpdate(Downloader downloader, long currentSize, long totalSize);
		void onEnd(Downloader downloader, boolean isOK);
		void onCanceled(Downloader downloader);
	}
	
	private String mUrlString;
	private HttpClient mHttpClient;
	private String mPath;
	/**
	 * Set from Content-Length before the first progress report and passed as totalSize in every
	 * report.
	 */
	private long mTotalSize;
	private Listener mListener;
	/**
	 * Volatile because cancel() writes it on the caller's thread while run() polls it on a pool
	 * thread.
	 */
	private volatile int mState;
	/**
	 * Reset to false at the top of run(); true only when the bytes read equal Content-Length
	 * exactly.
	 */
	private boolean mIsOK;
	private boolean mResolveDomain;
	private OnProgressUpdateReporter mOnProgressUpdateReporter = new OnProgressUpdateReporter();
	private Runnable mReportOnTerminateRunnable = new Runnable() {
		@Override
		public void run() {
			onTerminate();
		}
	};
	
	/**
	 * Only an existing directory is rejected here; an existing regular file is deleted later by
	 * run().
	 */
	public Downloader(String urlString, String path) {
		mUrlString = urlString;
		mPath = path;
		mState = STATE_IDLE;
		
		File file = new File(mPath);
		if(file.exists() && file.isDirectory()) {
			throw new IllegalArgumentException("Path : "+path+" is a directory");
		}
	}
	
	public void setListener(Listener listener) {
		mListener = listener;
	}
	
	public void setResolveDomain(boolean enable) {
		mResolveDomain = enable;
	}
	
	/**
	 * Allowed only from idle, so a second start is refused until onTerminate has run. A fresh
	 * client is built each time because run() shuts the previous one's connection manager down.
	 */
	public void start() {
		if(mState != STATE_IDLE) {
			throw new IllegalStateException("current state is " + mState);
		}
		mState = STATE_RUNNING;
		
		mHttpClient = new DefaultHttpClient();
		Freighter.instance().pool().submit(this);
	}
	
	/**
	 * Allowed only while running. Setting shutting makes the read loop stop before its next read
	 * and makes onTerminate report onCanceled instead of onEnd.
	 */
	public void cancel() {
		if(mState != STATE_RUNNING) {
			throw new IllegalStateException("current state is " + mState);
		}
		mState = STATE_SHUTTING;
		
		Freighter.instance().pool().submit(new Runnable() {
			@Override
			public void run() {
				mHttpClient.getConnectionManager().closeExpiredConnections();
			}
		});
	}
	
	private static String resolveDomain(String urlString) throws ParseException, UnknownHostException {
		final String SEP = "://";
		int index = urlString.indexOf(SEP);
		if(index < 0) {
			throw new ParseException("Could not find index of \"" + SEP + "\"", 0);
		}
		String urlStringNoProtocol = urlString.substring(index + SEP.length());
		// A port colon is searched first, then the first slash; if neither is found, the whole
		// remainder is the host.
		index = urlStringNoProtocol.indexOf(":");
		if(index < 0) {
			index = urlStringNoProtocol.indexOf("/");
		}
		String domain;
		if(index == -1) {
			domain = urlStringNoProtocol;
		} else {
			domain = urlStringNoProtocol.substring(0, index);
		}
		InetAddress address = InetAddress.getByName(domain);
		return urlString.substring(0, urlString.length() - urlStringNoProtocol.length())
				+ address.getHostAddress() + urlStringNoProtocol.substring(domain.length());
	}
	
	/**
	 * Dropped once cancel() or onTerminate has changed the state, so no progress follows a cancel.
	 */
	private void onProgressUpdate(long currentSize) {
		if(mState != STATE_RUNNING) return;
		if(mListener != null) {
			mListener.onProgressUpdate(this, currentSize, mTotalSize);
		}
	}
	
	/**
	 * Runs on the handler after run() exits. Returning to idle lets start() be called again, and
	 * an already-idle state throws.
	 */
	private void onTerminate() {
		int lastState = mState;
		mState = STATE_IDLE;
		
		if(lastState == STATE_RUNNING) {
			if(mListener != null) {
				mListener.onEnd(this, mIsOK);
			}
		} else if(lastState == STATE_SHUTTING) {
			if(mListener != null) {
				mListener.onCanceled(this);
			}
		} else {
			throw new IllegalStateException("lastState : " + lastState);
		}
	}

	@Override
	public void run() {
		final String path = mPath;
		String urlString = mUrlString;
		mIsOK = false;
		// A parse or lookup failure ends the download as failed, with no request sent.
		if(mResolveDomain) {
			try {
				urlString = resolveDomain(urlString);
			} catch (ParseException | UnknownHostException e) {
				Log.d(TAG, "Could not resolve domain", e);
				Freighter.instance().mainHandler().post(mReportOnTerminateRunnable);
				return;
			}
		}
		
		// A cancel that arrived before this point ends the download without touching the file.
		if(mState != STATE_RUNNING) {
			Freighter.instance().mainHandler().post(mReportOnTerminateRunnable);
			return;
		} else {
			File file = new File(path);
			// The download always writes into a newly created empty file; failure to delete or
			// create the file ends the download as failed.
			if(file.exists() && !file.delete()) {
				Log.d(TAG, "Failed to delete the existing file : " + path);
				Freighter.instance().mainHandler().post(mReportOnTerminateRunnable);
				return;
			} else {
				boolean isCreateNew = false;
				try {
					isCreateNew = file.createNewFile();
				} catch (IOException e) {
					Log.d(TAG, "Create Failed ", e);
				}
				if(!isCreateNew) {
					Log.d(TAG, "Failed to create file : " + path);
					Freighter.instance().mainHandler().post(mReportOnTerminateRunnable);
					return;
				} else {
					OutputStream outputStream;
					try {
						outputStream = new FileOutputStream(file);
					} catch (IOException e) {
						Log.d(TAG, "Failed to create outputStream ", e);
						Freighter.instance().mainHandler().post(mReportOnTerminateRunnable);
						return;
					}
					// Both the connect timeout and the socket read timeout are 20000 ms.
					mHttpClient.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
					mHttpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);
					InputStream inputStream = null;
					boolean hasRequested = false;
					// A do-while(false) block, so each break jumps straight to the finally cleanup
					// and then to the single termination post below.
					do {
						if(mState != STATE_RUNNING) {
							break;
						}
						HttpGet http = new HttpGet(urlString);
						try {
							HttpResponse httpResponse = mHttpClient.execute(http);
							// An error page is not the file.
							if(httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
								Log.d(TAG, "Status : " + httpResponse.getStatusLine());
								break;
							}
							Header[] headers = httpResponse.getAllHeaders();
							Header targetHeader = null;
							for(Header h : headers) {
								// Header names match in any case. Without the header the download
								// ends as failed.
								if(h.getName().equalsIgnoreCase("Content-Length")) {
									targetHeader = h;
									break;
								}
							}
							if(targetHeader == null) {
								Log.d(TAG, "Could not found Content-Length");
								break;
							}
							long contentLength = Long.valueOf(targetHeader.getValue());
							hasRequested = true;
							inputStream = httpResponse.getEntity().getContent();

							byte[] buf = new byte[4096];
							long alreadyReadSize = 0;
							// Starting the clock here means the first timed report comes at least
							// 800 ms after the initial 0.
							long lastReportProgress = SystemClock.uptimeMillis();
							long now = lastReportProgress;
							mTotalSize = contentLength;
							mOnProgressUpdateReporter.postProgress(0);
							// Stops on cancel, on end of stream, or once Content-Length bytes have
							// been written.
							while(mState == STATE_RUNNING && alreadyReadSize < contentLength) {
								int readOutNBytes = inputStream.read(buf);
								if(readOutNBytes == -1){
									break;
								}
								// A zero-byte read writes nothing and simply reads again.
								if(readOutNBytes == 0) {
									continue;
								}
								outputStream.write(buf, 0, readOutNBytes);
								alreadyReadSize += readOutNBytes;
								/// trigger update progress head
								if(((now = SystemClock.uptimeMillis()) >= lastReportProgress + MINIMUM_PROGRESS_REPORT_INTERVAL)) {
									lastReportProgress = now;
									/// never report more than the content length
									if(alreadyReadSize <= contentLength) {
										mOnProgressUpdateReporter.postProgress(alreadyReadSize);
									} else {
										mOnProgressUpdateReporter.postProgress(contentLength);
									}
								}
							}
							// With Content-Length 10000 and three 4096-byte reads, the total is
							// 12288: the last timed report would be capped at 10000, but mIsOK
							// stays false because the sizes differ; a stream ending early also
							// leaves it false.
							if(alreadyReadSize == contentLength) {
								mIsOK = true;
							} else {
								mIsOK = false;
							}
							if(mIsOK) {
								mOnProgressUpdateReporter.postProgress(contentLength);
							}
						} catch (IOException e) {
							/// noop
						} finally {
							try {
								outputStream.close();
							} catch (IOException e) {
								/// noop
							}
							if(hasRequested && inputStream != null) {
								try {
									inputStream.close();
								} catch (IOException e) {
									/// noop
								}
							}
							// The connection manager is shut down on every path through the
							// request block, which is why start() needs a new client for each
							// download.
							mHttpClient.getConnectionManager().shutdown();
						}
					} while(false);
				}
			}
		}
		// Reached after success, failure or cancel, so onTerminate decides which callback to fire
		// from the state.
		Freighter.instance().mainHandler().post(mReportOnTerminateRunnable);
	}
	
	/**
	 * Each postProgress queues one value and one handler post, and each run() takes the oldest
	 * value, so reports arrive in order. removeAll() drops both the queued values and the pending
	 * posts, and a run() that finds the queue empty does nothing.
	 */
	private class OnProgressUpdateReporter implements Runnable {
		final List<Long> mPendingProgressReports = new LinkedList<>();
		void postProgress(long currentSize) {
			synchronized(mPendingProgressReports) {
				mPendingProgressReports.add(currentSize);
				Freighter.instance().mainHandler().post(this);
			}
		}
		void removeAll() {
			synchronized(mPendingProgressReports) {
				Freighter.instance().mainHandler().removeCallbacks(this);
				mPendingProgressReports.clear();
			}
		}
		@Override 
		public void run() {
			long currentSize;
			synchronized(mPendingProgressReports) {
				if(mPendingProgressReports.size() == 0) {
					/// There have already been removed
					return;
				}
				currentSize = mPendingProgressReports.remove(0);
			}
			onProgressUpdate(currentSize);
		}
	}

}
