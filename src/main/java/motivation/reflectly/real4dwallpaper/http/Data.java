/*
 * Generic response envelope that Gson fills from the server's JSON. BaseObserver reads success to
 * decide between data and msg. code and time are only carried along and printed by toString.
 */
package motivation.reflectly.real4dwallpaper.http;

public class Data<T> {

    public String code;
    public String msg;
    public String time;
    public T data;
    public boolean success;

    @Override
    public String toString() {
        return "Data{" +
                "code='" + code + '\'' +
                ", msg='" + msg + '\'' +
                ", time='" + time + '\'' +
                ", data='" + data + '\'' +
                ", success=" + success +
                '}';
    }
}
