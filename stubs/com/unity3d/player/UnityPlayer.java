/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer, the host that loads this plug-in. It is not
 * part of the plug-in jar: Unity supplies the real class. It only makes each sent message visible
 * in the log under the tag "Unity".
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        // Unlike Unity, this calls no GameObject method.
        Log.i("Unity", gameObject + "." + methodName + "(\"" + message + "\")");
    }
}
