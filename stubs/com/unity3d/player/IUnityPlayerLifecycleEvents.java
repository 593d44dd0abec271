// Stand-in for the Unity player (unity-classes.jar, exported with a Unity project; no registry
// serves it). Not Unity's code.
package com.unity3d.player;

public interface IUnityPlayerLifecycleEvents {
    void onUnityPlayerUnloaded();

    void onUnityPlayerQuitted();
}
