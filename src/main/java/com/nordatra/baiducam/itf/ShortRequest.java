/*
 * Base for one-shot requests whose transport is supplied by subclasses through requestBegin and
 * requestCancel. A listener must be set before request(). The subclass reports completion by
 * calling dispatchShortRequestResult, which delivers the result once and then detaches the request
 * from its group. Cancelling clears the listener, so later results are dropped.
 */
package com.nordatra.baiducam.itf;

public abstract class ShortRequest {

	private Listener mListener;

	private int mId;
	private Object mTag;
	private int mType;
	private boolean mIsRequesting;
	private ShortRequestGroup mGroup;

	/**
	 * Grows on each failed result and is kept across requests until clearFailedCount is called.
	 */
	private int mFailedCount = 0;

	public abstract ShortRequest setTimeout(int timeout);

	protected abstract void requestBegin();

	protected abstract void requestCancel();

	public abstract byte[] getData();

	public abstract String getErrorMsg();

	public abstract int getError();

	public abstract int getDataLength();

	public abstract boolean isSuccess();

	public final int getId() {
		return mId;
	}

	public final ShortRequest setId(int id) {
		mId = id;
		return this;
	}

	@SuppressWarnings("unchecked")
	public final <T> T getTag() {
		return (T) mTag;
	}

	public final ShortRequest setTag(Object tag) {
		mTag = tag;
		return this;
	}

	public final int getType() {
		return mType;
	}

	public final void setType(int type) {
		mType = type;
	}

	public final ShortRequest addToGroup(ShortRequestGroup group) {
		group.add(this);
		mGroup = group;
		return this;
	}

	/**
	 * A request with no listener set yet also counts as cancelled.
	 */
	public final boolean isCanceled() {
		return mListener == null;
	}

	public final ShortRequest.Listener getListener() {
		return mListener;
	}

	public final ShortRequest setListener(Listener listener) {
		mListener = listener;
		return this;
	}

	public final ShortRequest request() {
		if (mListener == null)
			throw new IllegalStateException(
					"Request with setting any listener");
		if (mIsRequesting)
			throw new IllegalStateException("Duplicate requesting");

		mIsRequesting = true;

		requestBegin();

		return this;
	}

	public final ShortRequest request(ShortRequest.Listener callback) {
		setListener(callback);
		return request();
	}

	public final boolean isRequesting() {
		return mIsRequesting;
	}

	public final void cancel() {
		mListener = null;
		if (mGroup != null) {
			mGroup.remove(this);
			mGroup = null;
		}
		mIsRequesting = false;
		requestCancel();
	}

	public interface Listener {
		void onShortRequestResult(ShortRequest req);
	}

	public final int getFailedCount() {
		return mFailedCount;
	}

	public final void clearFailedCount() {
		mFailedCount = 0;
	}

	protected final void dispatchShortRequestResult() {
		// Results arriving after cancel, or a second time, are ignored. The requesting flag is
		// cleared before the callback so the listener may call request() again, and in that case
		// the request stays in its group.
		if (!isCanceled() && mIsRequesting) {
			mIsRequesting = false;
			if (!isSuccess())
				mFailedCount++;
			getListener().onShortRequestResult(this);
			if (mGroup != null && !isRequesting()) {
				mGroup.remove(this);
				mGroup = null;
			}
		}
	}
}
