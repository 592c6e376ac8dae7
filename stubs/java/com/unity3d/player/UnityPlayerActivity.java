// Stand-in for the Unity engine's activity (host program, not rebuilt): a plain Activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
