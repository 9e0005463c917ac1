// Stand-in for Unity's player (the engine is not here): UnitySendMessage prints what would reach
// the named game object on standard output.
package com.unity3d.player;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("Unity " + gameObject + "." + method + ": " + message);
    }
}
