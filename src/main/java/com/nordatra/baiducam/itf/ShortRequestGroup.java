/*
 * Tracks requests in two sets, so all can be cancelled together or one found by tag. One is a
 * plain list filled by ShortRequest.addToGroup, the other a SparseArray keyed by an int tag.
 * Membership tests and removal check the list first, then the keyed entries by equals.
 */
package com.nordatra.baiducam.itf;

import android.support.annotation.Nullable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class ShortRequestGroup {
	
	private List<ShortRequest> mRequests = new ArrayList<ShortRequest>();
	private SparseArray<ShortRequest> mKeyedRequests = new SparseArray<ShortRequest>();

	public void cancel() {
		// Copies are iterated because each request's cancel can call remove on this group and
		// change the collections.
		List<ShortRequest> list = new ArrayList<ShortRequest>();
		list.addAll(mRequests);
		for (ShortRequest r : list) {
			r.cancel();
		}
		
		if (mKeyedRequests != null) {
			SparseArray<ShortRequest> clone = mKeyedRequests.clone();
			int size = clone.size();
			for (int i = size - 1; i >= 0; i--) {
				ShortRequest request = clone.valueAt(i);
				request.cancel();
			}
		}
		
	}

	public boolean contains(ShortRequest req) {
		return mRequests.contains(req) || keyedContains(req);
	}
	
	public boolean keyedContains(ShortRequest req) {
		boolean isContains = false;
		int size = mKeyedRequests.size();
		for (int i = 0; i < size; i++) {
			ShortRequest request = mKeyedRequests.valueAt(i);
			if (req.equals(request)) {
				isContains = true;
				break;
			}
		}
		
		return isContains;
	}
	
	private boolean removeKeyedRequest(ShortRequest req) {
		
		boolean isRemoved = false;
		
		int size = mKeyedRequests.size();
		for (int i = size - 1; i >= 0; i--) {
			ShortRequest request = mKeyedRequests.valueAt(i);
			if (req.equals(request)) {
				mKeyedRequests.removeAt(i);
				isRemoved = true;
				break;
			}
		}
		
		return isRemoved;
	}

	public void add(ShortRequest req) {
		mRequests.add(req);
	}

	public void add(ShortRequest req,int tag) {
		mKeyedRequests.append(tag, req);
	}

	/**
	 * A request found in neither set throws, so the same request must not be removed twice.
	 */
	public void remove(ShortRequest req) {
		if (!mRequests.remove(req)) {
			if (!removeKeyedRequest(req)) {
				throw new IllegalArgumentException("Short request not found");
			}
		}

	}

	public void clear() {
		mRequests.clear();
		mKeyedRequests.clear();
	}
	
	@Nullable
	public ShortRequest findShortRequestByTag(int tag) {
		ShortRequest shortRequest = null;
		
		int size = mKeyedRequests.size();
		for (int i = 0; i < size; i++) {
			int key = mKeyedRequests.keyAt(i);
			if (tag == key) {
				shortRequest = mKeyedRequests.valueAt(i);
				break;
			}
		}
		
		return shortRequest;
	}
	
	

}
