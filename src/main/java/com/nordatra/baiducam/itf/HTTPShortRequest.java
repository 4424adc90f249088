/*
 * Performs one HTTP GET, or POST when body data is set, with HttpURLConnection on a Freighter pool
 * thread. It stores the status code, body and header fields, then posts
 * dispatchShortRequestResult() to the main handler. requestBegin() starts performRequest(), and
 * the getters read the fields it fills, which are all set before the dispatch is posted. Error
 * code, message and success come from overridable hooks; by default success means status 200.
 */
package com.nordatra.baiducam.itf;

import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class HTTPShortRequest extends ShortRequest {
	private static final String TAG = HTTPShortRequest.class.getSimpleName();
	private static final boolean DEBUG = false;
	
	private static final int DEFAULT_TIMEOUT = 8000;
	
	/**
	 * Delegates to the platform's default verifier; it is installed only on SDK versions up to
	 * GINGERBREAD_MR1.
	 */
	static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	};
	
	private String mURLString;
	/**
	 * Zero or a negative value means DEFAULT_TIMEOUT, 8000 ms, for both connect and read.
	 */
	private int mTimeout = 0;
	
	/**
	 * Sent as request headers; adding an existing key replaces its value.
	 */
	private Map<String, String> mProperties = new HashMap<>();
	/**
	 * Non-null switches the request to POST and is written as the whole body.
	 */
	private byte[] mPostData;
	
	private boolean mIsSuccess;
	private int mErrCode;
	private String mErrMsg;
	private int mRespondCode;
	private byte[] mGotData;
	private Map<String, List<String>> mGotHeaderFields;
	
	public void setURLString(String str) {
		mURLString = str;
	}
	public void addProperties(Map<String, String> p) {
		mProperties.putAll(p);
	}
	public void addProperties(String key, String val) {
		mProperties.put(key, val);
	}
	public void setPostData(byte[] data) {
		mPostData = data;
	}
	
	@Override
	public ShortRequest setTimeout(int timeout) {
		mTimeout = timeout;
		return this;
	}
	
	private Runnable mPerformRequestRunnable = new Runnable() {
		@Override
		public void run() {
			performRequest();
		}
	};
	
	@Override
	protected void requestBegin() {
		Freighter.instance().pool().submit(mPerformRequestRunnable);
	}
	
	@Override
	protected void requestCancel() {
		/// Nothing to cancel
	}
	
	@Override
	public boolean isSuccess() {
		return mIsSuccess;
	}
	@Override
	public int getError() {
		return mErrCode;
	}
	public int getRespondCode() {
		return mRespondCode;
	}
	@Override
	public String getErrorMsg() {
		return mErrMsg;
	}
	@Override
	public byte[] getData() {
		return mGotData;
	}
	@Override
	public int getDataLength() {
		return mGotData == null ? 0 : mGotData.length;
	}
	
	public Map<String, List<String>> getHeaderFields() {
		return mGotHeaderFields;
	}
	
	/**
	 * Runs on a pool thread, and every outcome ends in the finally block that fills the error
	 * fields and posts the dispatch.
	 */
	private void performRequest() {
		boolean hasRequested = false;
		HttpURLConnection con = null;
		InputStream in = null;
		try {
			URL url = new URL(mURLString);
			con = (HttpURLConnection)url.openConnection();
			if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
				if(con instanceof HttpsURLConnection) {
					((HttpsURLConnection) con).setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
				}
			}
			final int currentTimeout = mTimeout > 0 ? mTimeout : DEFAULT_TIMEOUT;
			con.setConnectTimeout(currentTimeout);
			con.setReadTimeout(currentTimeout);
			// Each stored property is set as a request header.
			for(String key : mProperties.keySet()) {
				String value = mProperties.get(key);
				con.setRequestProperty(key, value);
			}
			if(mPostData != null) {
				con.setRequestMethod("POST");
				con.setDoOutput(true);
		        con.setUseCaches(false);
		        OutputStream oStream = con.getOutputStream();
		        oStream.write(mPostData);
		        oStream.flush();
		        oStream.close();
			}
			// Marks that the request was sent, so the catch may read a status and error body.
			// Failures before this point, such as a malformed URL or a failed body write, leave
			// mRespondCode and mGotData unchanged.
			hasRequested = true;

			in = con.getInputStream();
			mRespondCode = con.getResponseCode();
			mGotData = readOutAllBytes(in);
			mGotHeaderFields = con.getHeaderFields();
		} catch(IOException e) {
			if(hasRequested && con != null) {
				try {
					mRespondCode = con.getResponseCode();
					// A 200 here means the failure came while reading the body, so it is recorded
					// as -1 to make confirmNoError fail.
					if(mRespondCode == 200) {
						mRespondCode = -1;
					}
					if(in != null) {
						try {
							in.close();
							in = null;
						} catch (IOException e1) {
							// noop
						}
					}
					in = con.getErrorStream();
					// The error stream may be null; when present, its body is kept as the response
					// data.
					if(in != null) {
						mGotData = readOutAllBytes(in);
					}
				} catch (IOException e1) {
					// noop
				}
			}
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// noop
				}
			}
			if(con != null) {
				con.disconnect();
			}
			/// confirm error
			mErrCode = findErrorCode();
			// The hooks run on the pool thread after the connection is closed and before the
			// result is dispatched.
			mErrMsg = findErrorMsg();
			mIsSuccess = confirmNoError();
			Freighter.instance().mainHandler().post(new Runnable() {
				@Override
				public void run() {
					dispatchShortRequestResult();
				}
			});
		}
	}
	/**
	 * Reads whole 4096-byte blocks until end of stream. With 5000 bytes: block one holds 4096 and
	 * block two holds 904 before -1 ends both loops; length is 5000, and the copy takes 4096, then
	 * min(4096, 904) = 904.
	 */
	private byte[] readOutAllBytes(InputStream in) throws IOException {
		/// read out all bytes in <cacheBuf> and store the length in <length>
		List<byte[]> cacheBuf = new LinkedList<byte[]>();
		int length = 0;
		int newByteCount = 0;
		do {
			final byte[] buf = new byte[4096];
			int currentOffset = 0;
			newByteCount = -1;
			while(currentOffset < buf.length) {
				final int count = in.read(buf, currentOffset, buf.length - currentOffset);
				newByteCount = count;
				if(count == -1) {
					break;
				}
				currentOffset += count;
			}
			// An empty final block is not kept, so only the last kept block can be partly filled.
			if(currentOffset > 0) {
				length += currentOffset;
				cacheBuf.add(buf);
			}
		} while(newByteCount != -1);
		
		/// push all byte[] to byte[] data
		int lengthOffset = 0;
		byte[] buffer = new byte[length];
		while(lengthOffset < length) {
			byte[] buf = cacheBuf.remove(0);
			int arrayCopyLength = Math.min(buf.length, length-lengthOffset);
			System.arraycopy(buf, 0, buffer, lengthOffset, arrayCopyLength);
			lengthOffset += arrayCopyLength;
		}
		return buffer;
	}
	/// subclasses may override
	protected byte[] getOutputContent() {
		return null;
	}
	/**
	 * Default is -1 whatever the outcome.
	 */
	protected int findErrorCode() {
		return -1;
	}
	protected String findErrorMsg() {
		return "";
	}
	/**
	 * Default success means status exactly 200, which excludes the -1 set for body read failures.
	 */
	protected boolean confirmNoError() {
		return mRespondCode == 200;
	}
}
