package motivation.reflectly.real4dwallpaper.bean;

/**
 * One row of the local purchase table: a diamond recharge, gift or spend. type 0 is a recharge,
 * 1 a gift or reward, 2 a spend; date is in epoch milliseconds.
 */
public class DiamondInfo {
    private String orderId;
    private String orderInfo;
    private String wid;
    private String message;
    private long date;
    private int type;
    private int count;

    public DiamondInfo() {
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setOrderInfo(String orderInfo) {
        this.orderInfo = orderInfo;
    }

    public void setWid(String wid) {
        this.wid = wid;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
