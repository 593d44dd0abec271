package motivation.reflectly.real4dwallpaper.bean;

import java.util.List;

/**
 * Gson model of notifies.json: {"sleep":minutes,"msg":[{"title":..,"msg":..,"category":int}]}.
 * sleep is the delay in minutes between two recommendation notifications; each msg is one
 * notification text with the category its wallpapers are picked from.
 */
public class NotifiesSleep {
    private long sleep;
    private List<NotifiesMsg> msg;

    public long getSleep() {
        return sleep;
    }

    public List<NotifiesMsg> getMsg() {
        return msg;
    }

    public static class NotifiesMsg {
        private String title;
        private String msg;
        private Integer category;

        public String getTitle() {
            return title;
        }

        public String getMsg() {
            return msg;
        }

        public Integer getCategory() {
            return category;
        }
    }
}
