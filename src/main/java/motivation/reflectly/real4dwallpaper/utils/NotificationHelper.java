/*
 * Builds and posts a single wallpaper recommendation notification, one ID reused on every call, so
 * each call replaces the previous one. When bitmaps are given, up to six of them are put in a
 * custom layout and each gets its own tap intent that opens MainActivity with the matching
 * Wallpaper. A null bitmap list lowers the channel importance and priority to low; a non-null
 * list, even an empty one, keeps them high. Android O and later use a notification channel and the
 * platform builder, older versions use NotificationCompat.
 */
package motivation.reflectly.real4dwallpaper.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.bean.Wallpaper;
import motivation.reflectly.real4dwallpaper.main.MainActivity;

public class NotificationHelper {
    /**
     * Name the user sees for the channel; CHANNEL_ID is what ties notifications to it.
     */
    public static final String CHANEL_NAME="Wallpaper recommendation";
    private static final String CHANNEL_ID = "wallpaper_recommendation";

    /**
     * Formats the current time as hours, minutes and seconds for the message extra.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

    /**
     * 显示壁纸推荐通知，最多展示6张图片，点击图片打开对应壁纸
     */
    public static Notification show(Context context,String title,String msg, List<Bitmap> bits, List<Wallpaper> wps){
        NotificationChannel mChannel = null;
        // Channels exist only from Android O; below that mChannel stays null and is never used.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int level = NotificationManager.IMPORTANCE_HIGH;
            if(bits==null){
                level = NotificationManager.IMPORTANCE_LOW;
            }
            mChannel  = new NotificationChannel(CHANNEL_ID, CHANEL_NAME, level);
            mChannel.enableLights(true); //设置提示灯
            mChannel.setLightColor(Color.RED); //设置提示灯颜色
            mChannel.setShowBadge(true); //显示logo
        }

        //声明创建激活notification
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notify_layout);
        // 设置按钮事件
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        // From API 31 a PendingIntent must declare its mutability, so the flag becomes
        // FLAG_IMMUTABLE.
        if(Build.VERSION.SDK_INT >= 31){
            flag = PendingIntent.FLAG_IMMUTABLE;
        }

        // Current time cast to int seeds the request codes, so intents from separate calls do not
        // share a code.
        int rand = (int) System.currentTimeMillis();
        if(bits != null && bits.size()>0){
            for(int i=0;i<bits.size();i++) {

                // The layout holds at most six image slots, so further bitmaps are ignored.
                if(i>=6){
                    break;
                }

                Resources res = context.getResources();

                // Looks up the view ids notify_search_image1 to notify_search_image6 by name; for
                // i = 0 the id is notify_search_image1.
                int tmp = res.getIdentifier("notify_search_image"+(i+1), "id", context.getPackageName());


                remoteViews.setImageViewBitmap(tmp, bits.get(i));

                // 跳转
                Intent intent = new Intent(context,MainActivity.class);
                // The Wallpaper at the same index as the bitmap is attached, so both lists must
                // line up.
                intent.putExtra("wallpaper", wps.get(i));
                intent.putExtra("type", "notifies");
                // Distinct request codes i+rand keep the six PendingIntents apart, so each slot
                // opens its own wallpaper.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, i+rand, intent, flag);
                remoteViews.setOnClickPendingIntent(tmp, pendingIntent);
            }
        }


        Notification n = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int pri = Notification.PRIORITY_HIGH;
            if(bits==null){
                pri = Notification.PRIORITY_LOW;
            }
            Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(msg)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.notification_small_icon)
                    .setPriority(pri)
                    .setDefaults(Notification.DEFAULT_ALL); //设置默认的提示音，振动方式，灯光
            // The custom layout is only used as the expanded view when there are images; otherwise
            // the plain title and text show.
            if(bits != null && bits.size()>0) {
                builder.setLargeIcon(bits.get(0)).setCustomBigContentView(remoteViews);
            }
            n = builder.build();

        }else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setContentTitle(title)
                    .setContentText(msg)
                    .setWhen(System.currentTimeMillis())//When the event occurred, to show in the notification.
                    .setSmallIcon(R.drawable.notification_small_icon)
                    .setPriority(bits == null ? Notification.PRIORITY_LOW : Notification.PRIORITY_HIGH)
                    .setDefaults(Notification.DEFAULT_ALL); //设置默认的提示音，振动方式，灯光
            if(bits != null && bits.size()>0) {
                // Before O the layout also replaces the collapsed view via setContent.
                builder.setLargeIcon(bits.get(0)).setContent(remoteViews).setCustomBigContentView(remoteViews);
            }
            n = builder.build();
        }


        // Marks the notification as ongoing so the user cannot swipe it away.
        n.flags |= Notification.FLAG_ONGOING_EVENT;

        Intent intent = new Intent(context,MainActivity.class);
        intent.putExtra("message", sdf.format(new Date()));
        intent.putExtra("type", "notifies");

        NotificationManager manger = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel must exist before notify posts on it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manger.createNotificationChannel(mChannel);
        }
        // Fixed ID 1000 makes each new call replace the notification already shown.
        manger.notify(1000, n);
        return n;
    }

}
