// Callback from the main process (CommandService) to a client in another process, e.g. the
// dynamic preview: the result of a command the client registered for.
package motivation.reflectly.real4dwallpaper.aidl;

interface IAppCommandCallback {
    void onCallback(String sender, String message);
}
