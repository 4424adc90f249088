// Stand-in for the Baidu live player SDK's listener (the player can't be had here).
package com.baidu.lightapp.plugin.videoplayer.coreplayer;

public interface LivePlayerControllerListener {
    void onPlayStatusChanged(LivePlayerControl.PLAYER_STATUS state, int value1, int value2);

    void onCacheStatusChanged(LivePlayerControl.CACHE_STATUS state);

    void onError(int err);

    void onCachingUpdate(int percent);

    void onDebugInfoUpdate(String info);

    void onDurationUpdate(int duration);

    void onPositionUpdate(int timeSec);

    void onHardDecodeFailed(int code);

    void onReadedBytes(int bytes);

    void onWarning(int code);
}
