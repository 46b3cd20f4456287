// Stand-in for the BlueParrott SDK's listener (BPHeadsetListener), which no registry serves: the callbacks
// BlueParrotService overrides.
package com.blueparrott.blueparrottsdk;

public interface BPHeadsetListener {
    void onConnectProgress(int progress);
    void onConnect();
    void onConnectFailure(int reason);
    void onDisconnect();
    void onButtonDown(int button);
    void onButtonUp(int button);
    void onTap(int status);
    void onDoubleTap(int status);
    void onLongPress(int status);
    void onProximityChange(int status);
    void onModeUpdate();
    void onModeUpdateFailure(int errorCode);
}
