/*
 * Keeps the user's diamond balance in app preferences and logs each change as a row in a SQLite
 * table named purchase. Each public insert helper runs through TaskFactory's async path into the
 * private insert. insert adjusts the balance (type 2 subtracts, any other type adds) and then
 * writes the row. The query helpers run hasOrder, hasRechargeRecord or queryAllRecord the same way
 * and pass the result to a CommonResultCallback with a null first argument; checkOrderSync returns
 * its result directly. Every balance write goes through setCurrentDiamond, which posts a
 * DiamondUpdateEvent on the default EventBus.
 */
package motivation.reflectly.real4dwallpaper.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.base.AppPreference;
import motivation.reflectly.real4dwallpaper.base.Real4dApplication;
import motivation.reflectly.real4dwallpaper.base.UserData;
import motivation.reflectly.real4dwallpaper.bean.DiamondInfo;
import motivation.reflectly.real4dwallpaper.db.func.BaseDao;
import motivation.reflectly.real4dwallpaper.db.func.TaskFactory;
import motivation.reflectly.real4dwallpaper.purchase.ConsumePurchaseInfo;
import motivation.reflectly.real4dwallpaper.utils.CommonResultCallback;

import org.greenrobot.eventbus.EventBus;

public class PurchaseRecordManager extends BaseDao {
    /**
     * Reads the stored balance, defaulting to 0. Example: a stored -30 is rewritten as 0, which
     * also posts an update event, and 0 is returned.
     */
    public static int getCurrentDiamond() {
        int count = AppPreference.intValue("user_diamond_count", 0);
        if (count < 0) {
            setCurrentDiamond(0);
            return 0;
        }
        return count;
    }

    /**
     * Read-modify-write through getCurrentDiamond, so a negative stored balance counts as 0.
     * Example: 40 plus 100 stores 140.
     */
    private static void addDiamond(int count) {
        int origin = getCurrentDiamond();
        setCurrentDiamond(origin + count);
    }

    /**
     * Subtracts with no floor. Example: 40 minus 100 stores -60, which the next getCurrentDiamond
     * call resets to 0.
     */
    private static void consumeDiamond(int count) {
        int origin = getCurrentDiamond();
        setCurrentDiamond(origin - count);
    }

    /**
     * The single write point for the balance, so DiamondUpdateEvent subscribers hear of every
     * change, including the reset inside getCurrentDiamond.
     */
    private static void setCurrentDiamond(int count) {
        AppPreference.putInt("user_diamond_count", count);
        EventBus.getDefault().post(new UserData.DiamondUpdateEvent());
    }

    /**
     * Uses the JSON stored by setDiamondPurchaseJson, or a built-in array of three packages with
     * productId, count, gift and price fields when none is stored. Parsing happens only here, on
     * each read.
     */
    public static List<ConsumePurchaseInfo> getDiamondPurchases() {
        String productIds = AppPreference.stringValue("diamond_purchases", null);
        if (productIds == null) {
            productIds = "[" +
                    "{\"productId\": \"diamond_10\"," +
                    "\"count\": 100," +
                    "\"gift\": 100," +
                    "\"price\": \"US$0.99\"" +
                    "}," +
                    "{\"productId\": \"diamond_20\"," +
                    "\"count\": 500," +
                    "\"gift\": 0," +
                    "\"price\": \"US$4.99\"" +
                    "}," +
                    "{\"productId\": \"diamond_40\"," +
                    "\"count\": 1000," +
                    "\"gift\": 0," +
                    "\"price\": \"US$9.99\"" +
                    "}" +
                    "]";
        }
        return ConsumePurchaseInfo.parse(productIds);
    }

    /**
     * Stored as given; malformed JSON surfaces only when getDiamondPurchases parses it.
     */
    public static void setDiamondPurchaseJson(String json) {
        AppPreference.putString("diamond_purchases", json);
    }

    /**
     * Written with type 0, so count is added to the balance, and the Purchase's order id and raw
     * JSON are kept in the row. onResult ignores both the result and any error.
     */
    public static void insertPurchase(final Purchase purchase, final int count) {
        TaskFactory.withClass(PurchaseRecordManager.class).async(new TaskFactory.AsyncTask<PurchaseRecordManager, Void>() {
            @Override
            public Void onExecute(PurchaseRecordManager manager) {
                manager.insert(purchase, count, null, 0,
                        Real4dApplication.current().getString(R.string.diamond_1));
                return null;
            }

            @Override
            public void onResult(Void aVoid, Throwable throwable) {
            }
        });
    }

    /**
     * The caller picks the type; 2 would subtract count and any other value adds it. Without a
     * Purchase, orderId and orderInfo are stored as empty strings.
     */
    public static void insertGift(final int type, final int count,final String message) {
        TaskFactory.withClass(PurchaseRecordManager.class).async(new TaskFactory.AsyncTask<PurchaseRecordManager, Void>() {
            @Override
            public Void onExecute(PurchaseRecordManager manager) {

                manager.insert(null, count, null, type, message
                        );
                return null;
            }

            @Override
            public void onResult(Void aVoid, Throwable throwable) {
            }
        });
    }

    /**
     * Type 2, so diamond is subtracted from the balance, and the row keeps the wallpaper id wid.
     */
    public static void insertUnlockWallpaper(final String wid, final int diamond) {
        TaskFactory.withClass(PurchaseRecordManager.class).async(new TaskFactory.AsyncTask<PurchaseRecordManager, Void>() {
            @Override
            public Void onExecute(PurchaseRecordManager manager) {
                manager.insert(null, diamond, wid, 2,
                        Real4dApplication.current().getString(R.string.diamond_3));
                return null;
            }

            @Override
            public void onResult(Void aVoid, Throwable throwable) {
            }
        });
    }

    /**
     * Also written with type 2, so the amount is subtracted from the balance, with the diamond_20
     * string as its message.
     */
    public static void insertGetLottery(final int diamond) {
        TaskFactory.withClass(PurchaseRecordManager.class).async(new TaskFactory.AsyncTask<PurchaseRecordManager, Void>() {
            @Override
            public Void onExecute(PurchaseRecordManager manager) {
                manager.insert(null, diamond, null, 2,
                        Real4dApplication.current().getString(R.string.diamond_20));
                return null;
            }

            @Override
            public void onResult(Void aVoid, Throwable throwable) {
            }
        });
    }

    /**
     * Takes every column value explicitly and forwards it unchanged to insert on the async path.
     */
    private static void insertRecord(final Purchase purchase, final int count, final String wid, final int type, final String message) {
        TaskFactory.withClass(PurchaseRecordManager.class).async(new TaskFactory.AsyncTask<PurchaseRecordManager, Void>() {
            @Override
            public Void onExecute(PurchaseRecordManager manager) {
                manager.insert(purchase, count, wid, type, message
                );
                return null;
            }

            @Override
            public void onResult(Void aVoid, Throwable throwable) {
            }
        });
    }



    /**
     * With a null callback nothing is queried at all.
     */
    public static void checkHasRechargeRecord(final CommonResultCallback<Boolean> callback) {
        if (callback == null) {
            return;
        }
        TaskFactory.withClass(PurchaseRecordManager.class).async(new TaskFactory.AsyncTask<PurchaseRecordManager, Boolean>(){

            @Override
            public Boolean onExecute(PurchaseRecordManager manager) {
                return manager.hasRechargeRecord();
            }

            @Override
            public void onResult(Boolean aBoolean, Throwable throwable) {
                callback.onResult(null,aBoolean);
            }
        });
    }

    /**
     * Rows come back newest first, ordered by u_date in queryAllRecord.
     */
    public static void loadAllRecord(final CommonResultCallback<List<DiamondInfo>> callback) {
        if (callback == null) {
            return;
        }
        TaskFactory.withClass(PurchaseRecordManager.class).async(new TaskFactory.AsyncTask<PurchaseRecordManager, List<DiamondInfo>>() {
            @Override
            public List<DiamondInfo> onExecute(PurchaseRecordManager manager) {
                return manager.queryAllRecord();
            }

            @Override
            public void onResult(final List<DiamondInfo> orders, Throwable throwable) {
                callback.onResult(null,orders);
            }
        });
    }

    /**
     * Reports whether any logged row already carries this orderId.
     */
    public static void checkOrder(final String orderId, final CommonResultCallback<Boolean> callback) {
        if (callback == null) {
            return;
        }
        TaskFactory.withClass(PurchaseRecordManager.class).async(new TaskFactory.AsyncTask<PurchaseRecordManager, Boolean>() {
            @Override
            public Boolean onExecute(PurchaseRecordManager manager) {
                return manager.hasOrder(orderId);
            }

            @Override
            public void onResult(Boolean aBoolean, Throwable throwable) {
                callback.onResult(null,aBoolean);
            }
        });
    }

    /**
     * Runs the same lookup as checkOrder but returns its result to the caller instead of passing
     * it to a callback.
     */
    public static boolean checkOrderSync(final String orderId) {
        return TaskFactory.withClass(PurchaseRecordManager.class).sync(null, new TaskFactory.SyncTask<PurchaseRecordManager, Boolean>() {
            @Override
            public Boolean onExecute(PurchaseRecordManager manager) {
                return manager.hasOrder(orderId);
            }
        }).getResult();
    }

    // type 2 spends diamonds, every other type adds them
    private void insert(Purchase purchase, int count, String wid, int type, String message) {
        if (type == 2) {
            consumeDiamond(count);
        } else {
            addDiamond(count);
        }
        String orderId = "";
        String orderInfo = "";
        if (purchase != null) {
            orderId = purchase.getOrderId();
            orderInfo = purchase.getOriginalJson();
        }
        // The balance has already changed by this point, so if the row write fails the balance
        // change remains. u_date holds epoch milliseconds and is the sort key for queryAllRecord.
        long date = System.currentTimeMillis();
        mDatabase.execSQL("insert into purchase(orderId,orderInfo,count,u_date,type,wid,message) values(?,?,?,?,?,?,?)",
                new Object[]{orderId, orderInfo, count, date, type, wid, message});
    }

    /**
     * Columns are looked up by name, so the table's column order does not matter. The
     * autoincrement id is not copied into DiamondInfo.
     */
    private List<DiamondInfo> queryAllRecord() {
        List<DiamondInfo> orders = new ArrayList<>();
        Cursor cursor = mDatabase.rawQuery("select * from purchase order by u_date desc", new String[]{});
        while (cursor.moveToNext()) {
            DiamondInfo info = new DiamondInfo();
            String orderId = cursor.getString(cursor.getColumnIndex("orderId"));
            String orderInfo = cursor.getString(cursor.getColumnIndex("orderInfo"));
            String wid = cursor.getString(cursor.getColumnIndex("wid"));
            String message = cursor.getString(cursor.getColumnIndex("message"));
            long date = cursor.getLong(cursor.getColumnIndex("u_date"));
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            int count = cursor.getInt(cursor.getColumnIndex("count"));
            info.setOrderId(orderId);
            info.setOrderInfo(orderInfo);
            info.setWid(wid);
            info.setMessage(message);
            info.setDate(date);
            info.setType(type);
            info.setCount(count);
            orders.add(info);
        }
        return orders;
    }

    /**
     * True as soon as one matching row exists; duplicates make no difference.
     */
    private boolean hasOrder(String orderId) {
        Cursor cursor = mDatabase.rawQuery("select * from purchase where orderId=?",
                new String[]{orderId});
        if (cursor.moveToNext()) {
            return true;
        }
        return false;
    }

    /**
     * A recharge means a type 0 row, the type insertPurchase writes. limit 1 is enough because
     * only existence matters.
     */
    private boolean hasRechargeRecord() {
        Cursor cursor = mDatabase.rawQuery("select * from purchase where type=? limit 1",
                new String[]{String.valueOf(0)});
        if (cursor.moveToNext()) {
            return true;
        }
        return false;
    }

    /**
     * Schema version 1. Since onUpdate and onDowngrade are empty, changing this number alone
     * alters no table.
     */
    @Override
    protected int getCurrentVersion() {
        return 1;
    }

    @Override
    protected String getDbName() {
        return "user_d";
    }

    @Override
    protected String getPath() {
        return null;
    }

    @Override
    protected String getTableName() {
        return "purchase";
    }

    /**
     * The autoincrement id gives each row a unique key, and if not exists makes repeated calls
     * harmless.
     */
    @Override
    protected void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists purchase (id integer primary key autoincrement not null,orderId text,orderInfo text,count integer,u_date integer,type integer,wid text,message text)");
    }

    @Override
    protected void onUpdate(int newVersion, int oldVersion, SQLiteDatabase db) {

    }

    @Override
    protected void onDowngrade(int currentVersion, int oldVersion, SQLiteDatabase db) {

    }
}
