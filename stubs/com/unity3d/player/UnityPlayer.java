/*
 * Stand-in for the Unity engine's UnityPlayer (the engine is not rebuilt here): it holds the
 * activity that Unity runs in and prints each message that Unity would receive.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Only prints; Unity delivers the message to gameObject's method.
        System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
    }
}
