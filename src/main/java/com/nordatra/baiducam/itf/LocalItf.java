/*
 * Each gen method builds a Request that carries its own type and data; the singleton itself holds
 * no state. requestBegin branches on the type. Discovery runs on the Freighter pool and posts its
 * result back to the main looper. Configure chains two DeviceItf requests, each listener starting
 * the next step. After a successful discovery, getDiscoveryResultFromRequestResult returns the
 * cameras found.
 */
package com.nordatra.baiducam.itf;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to cameras on the LAN. Discovery (type 1) broadcasts a probe on UDP port 14010, as
 * LocalDeviceDetectRequest does, and collects the cameras that answer with their id; configuring
 * (type 3) sends a found camera, at its LAN address, the two setup documents of DeviceItf.
 * The broadcast address is the system property com.nordatra.baiducam.broadcast_address,
 * 255.255.255.255 by default.
 */
public class LocalItf {

	public static final int TYPE_DISCOVERY = 1;
	public static final int TYPE_CONFIGURE = 3;
	private static final int BROADCAST_PORT = 14010;
	/**
	 * This is the default listening window for discovery. setTimeout replaces it per request;
	 * configure never reads it.
	 */
	private static final int DISCOVERY_TIME_MS = 1500;
	private static final String DISCOVERY_PROBE = "{\"discovery\":\"acmecam\"}";

	private static LocalItf sItf;

	public static synchronized LocalItf instance() {
		if (sItf == null) {
			sItf = new LocalItf();
		}
		return sItf;
	}

	public static class CamLocalInfo {
		public String deviceId;
		/** The camera's LAN address. */
		public String address;
	}

	public ShortRequest genDeviceDiscoveryRequest() {
		Request req = new Request();
		req.setType(TYPE_DISCOVERY);
		return req;
	}

	public ShortRequest genConfigureDeviceRequest(CamLocalInfo info, CamDeviceConfiguration config) {
		Request req = new Request();
		req.setType(TYPE_CONFIGURE);
		req.mInfo = info;
		req.mConfig = config;
		return req;
	}

	/**
	 * Null until a discovery has succeeded. It stays null after a socket failure and for configure
	 * requests.
	 */
	public static List<CamLocalInfo> getDiscoveryResultFromRequestResult(Request req) {
		return req.mDiscovered;
	}

	public static class Request extends ShortRequest implements Runnable {
		private CamLocalInfo mInfo;
		private CamDeviceConfiguration mConfig;
		private List<CamLocalInfo> mDiscovered;
		private boolean mIsSuccess;
		private int mTimeout = DISCOVERY_TIME_MS;

		@Override
		public ShortRequest setTimeout(int timeout) {
			mTimeout = timeout;
			return this;
		}

		@Override
		protected void requestBegin() {
			// Cleared first so that a rerun request cannot report an earlier success.
			mIsSuccess = false;
			if (getType() == TYPE_DISCOVERY) {
				// Discovery blocks on the socket, so it leaves the calling thread. Configure only
				// starts DeviceItf requests and gets its result through their listeners.
				Freighter.instance().pool().submit(this);
			} else {
				configure();
			}
		}

		/** Discovery stops probing, and a configure sends nothing more, once isCanceled() holds. */
		@Override
		protected void requestCancel() {
		}

		@Override
		public void run() {
			mIsSuccess = discover();
			// Posted so that listeners get the result on the main thread.
			Freighter.instance().mainHandler().post(new Runnable() {
				@Override
				public void run() {
					dispatchShortRequestResult();
				}
			});
		}

		private boolean discover() {
			List<CamLocalInfo> found = new ArrayList<CamLocalInfo>();
			DatagramSocket socket = null;
			try {
				socket = new DatagramSocket();
				socket.setBroadcast(true);
				// Each receive waits at most 300 ms. A quiet LAN therefore gets the probe again
				// about every 300 ms: about 6 sends in the default 1500 ms window.
				socket.setSoTimeout(300);
				byte[] probe = DISCOVERY_PROBE.getBytes("UTF-8");
				DatagramPacket packet = new DatagramPacket(probe, probe.length, InetAddress.getByName(
						System.getProperty("com.nordatra.baiducam.broadcast_address", "255.255.255.255")),
						BROADCAST_PORT);
				socket.send(packet);
				long end = System.currentTimeMillis() + mTimeout;
				// A reply longer than 256 bytes is cut off. If what is left is not valid JSON, the
				// reply is dropped.
				byte[] buffer = new byte[256];
				while (!isCanceled() && System.currentTimeMillis() < end) {
					// A fresh packet each round, because receive shrinks a packet's length to the
					// datagram it got.
					DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
					try {
						socket.receive(reply);
						JSONObject obj = new JSONObject(new String(reply.getData(), 0, reply.getLength(), "UTF-8"));
						CamLocalInfo info = new CamLocalInfo();
						// A reply without "deviceid" throws JSONException; it is ignored and
						// listening goes on.
						info.deviceId = obj.getString("deviceid");
						// The sender's address is what configure later uses to reach the camera.
						info.address = reply.getAddress().getHostAddress();
						// A camera that answers several probes is listed once, at the address of
						// its first reply.
						if (!contains(found, info.deviceId)) {
							found.add(info);
						}
					} catch (InterruptedIOException e) {
						// Resending after a quiet interval covers a lost probe or a camera that
						// came up late.
						socket.send(packet);
					} catch (JSONException ignored) {
					}
				}
			} catch (IOException e) {
				// Any socket or send failure fails the whole discovery and leaves mDiscovered
				// unset.
				return false;
			} finally {
				if (socket != null) {
					socket.close();
				}
			}
			// An empty list still counts as success: no camera answered.
			mDiscovered = found;
			return true;
		}

		private static boolean contains(List<CamLocalInfo> list, String deviceId) {
			for (CamLocalInfo info : list) {
				if (info.deviceId.equals(deviceId)) {
					return true;
				}
			}
			return false;
		}

		/** Posts the media server settings, then the network settings, to the camera. */
		private void configure() {
			final DeviceItf device = new DeviceItf(null, mInfo.address);
			device.genSetBaiduMediaRequest(mInfo.deviceId).request(new Listener() {
				@Override
				public void onShortRequestResult(ShortRequest media) {
					// Once cancelled, the network settings are not sent and no result is
					// dispatched.
					if (isCanceled()) {
						return;
					}
					// mIsSuccess is still false from requestBegin, so the listener sees error -1,
					// "failed".
					if (!media.isSuccess()) {
						dispatchShortRequestResult();
						return;
					}
					device.genSetNetWorkRequest(mConfig.network).request(new Listener() {
						@Override
						public void onShortRequestResult(ShortRequest network) {
							// The network step's outcome decides the result of the whole
							// configure.
							mIsSuccess = network.isSuccess();
							dispatchShortRequestResult();
						}
					});
				}
			});
		}

		@Override
		public byte[] getData() {
			return null;
		}

		@Override
		public String getErrorMsg() {
			return mIsSuccess ? "" : "failed";
		}

		@Override
		public int getError() {
			return mIsSuccess ? 0 : -1;
		}

		@Override
		public int getDataLength() {
			return 0;
		}

		@Override
		public boolean isSuccess() {
			return mIsSuccess;
		}
	}
}
