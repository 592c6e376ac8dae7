// Stand-in for the Unity engine's UnityPlayer (host program, not rebuilt): each message the game
// would receive is written to the log under the tag "UnitySendMessage".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnitySendMessage", gameObject + "." + method + ": " + message);
    }
}
