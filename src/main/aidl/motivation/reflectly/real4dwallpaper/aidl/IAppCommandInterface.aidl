// Commands and lookups that other processes send to the main process through CommandService.
package motivation.reflectly.real4dwallpaper.aidl;

import motivation.reflectly.real4dwallpaper.aidl.IAppCommandCallback;

interface IAppCommandInterface {
    int getInt(String key);

    String getString(String key);

    boolean getBoolean(String key);

    void appReceiveCommand(String command, String args);

    void registerCallback(String command, IAppCommandCallback callback);

    void unregisterCallback(String command, IAppCommandCallback callback);
}
