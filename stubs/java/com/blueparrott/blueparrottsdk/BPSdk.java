// Stand-in for the BlueParrott SDK's entry point (BPSdk), which no registry serves: hands out the one
// headset channel of this process, so the app and a test drive the same headset.
package com.blueparrott.blueparrottsdk;

import android.content.Context;

public class BPSdk {

    private static BPHeadset headset;

    public static synchronized BPHeadset getBPHeadset(Context context) {
        if (headset == null) {
            headset = new BPHeadset();
        }
        return headset;
    }
}
