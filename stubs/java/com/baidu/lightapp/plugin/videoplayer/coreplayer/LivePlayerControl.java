// Stand-in for the Baidu live player SDK (a player and decoder can't be had here): it decodes
// nothing, but walks through the player's states for the URL it is given and reports them to its
// listener on the main thread. A recorded URL (with "st" and "et" query parameters, in seconds)
// has a duration and a position that advances once a second; seekTo moves it and reports the
// buffering that a seek causes (CACHE_START, then CACHE_END). A live URL has no duration.
package com.baidu.lightapp.plugin.videoplayer.coreplayer;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class LivePlayerControl {

    public enum PLAYER_STATUS {
        PLAYER_IDLE, PLAYER_PREPARING, PLAYER_PREPARED, PLAYER_PLAYING, PLAYER_PAUSED,
        PLAYER_STOPPED, PLAYER_COMPLETE
    }

    public enum CACHE_STATUS {
        CACHE_START, CACHE_END
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private LivePlayerControllerListener mListener;
    private PLAYER_STATUS mStatus = PLAYER_STATUS.PLAYER_IDLE;
    /** The URL the last started player was given. */
    public static volatile String lastVideoPath;

    private String mPath;
    private int mDuration;
    private int mPosition;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (mStatus != PLAYER_STATUS.PLAYER_PLAYING) return;
            if (mDuration > 0 && mPosition >= mDuration) {
                setStatus(PLAYER_STATUS.PLAYER_COMPLETE);
                return;
            }
            if (mDuration > 0) {
                mPosition++;
                if (mListener != null) mListener.onPositionUpdate(mPosition);
            }
            mHandler.postDelayed(this, 1000);
        }
    };

    public void setRender(long renderHandle) {
    }

    public void setControllerListener(LivePlayerControllerListener listener) {
        mListener = listener;
    }

    public int setOption(String key, String value) {
        return 0;
    }

    public void setVideoPath(String path) {
        mPath = path;
        mDuration = 0;
        mPosition = 0;
        try {
            Uri uri = Uri.parse(path);
            String st = uri.getQueryParameter("st");
            String et = uri.getQueryParameter("et");
            if (st != null && et != null) mDuration = (int) (Long.parseLong(et) - Long.parseLong(st));
        } catch (RuntimeException e) {
            mDuration = 0;
        }
    }

    public void start() {
        lastVideoPath = mPath;
        if (mPath == null || mPath.length() == 0) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) mListener.onError(-1);
                }
            });
            return;
        }
        mStatus = PLAYER_STATUS.PLAYER_PREPARING;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mStatus != PLAYER_STATUS.PLAYER_PREPARING || mListener == null) return;
                mListener.onCacheStatusChanged(CACHE_STATUS.CACHE_START);
                if (mDuration > 0) mListener.onDurationUpdate(mDuration);
                mStatus = PLAYER_STATUS.PLAYER_PREPARED;
                mListener.onCacheStatusChanged(CACHE_STATUS.CACHE_END);
            }
        });
    }

    public void play() {
        if (mStatus == PLAYER_STATUS.PLAYER_PREPARED || mStatus == PLAYER_STATUS.PLAYER_PAUSED) {
            setStatus(PLAYER_STATUS.PLAYER_PLAYING);
            mHandler.removeCallbacks(mTick);
            mHandler.postDelayed(mTick, 1000);
        }
    }

    public void pause() {
        if (mStatus == PLAYER_STATUS.PLAYER_PLAYING) {
            mHandler.removeCallbacks(mTick);
            setStatus(PLAYER_STATUS.PLAYER_PAUSED);
        }
    }

    public void seekTo(long seconds) {
        mPosition = (int) Math.max(0, Math.min(seconds, mDuration));
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) return;
                mListener.onCacheStatusChanged(CACHE_STATUS.CACHE_START);
                mListener.onCacheStatusChanged(CACHE_STATUS.CACHE_END);
            }
        });
    }

    public int getDuration() {
        return mDuration;
    }

    public void close() {
        mHandler.removeCallbacks(mTick);
        mStatus = PLAYER_STATUS.PLAYER_IDLE;
    }

    public PLAYER_STATUS playerstatus() {
        return mStatus;
    }

    private void setStatus(PLAYER_STATUS status) {
        mStatus = status;
        if (mListener != null) mListener.onPlayStatusChanged(status, 0, 0);
    }
}
