/*
 * Shows reward tasks in a RecyclerView: reload reads every RewardInfo on a worker thread, drops a
 * finished id-6 task, sorts by diamond reward and hands the list to the main thread, where mData
 * is swapped and the rows are redrawn. Binding turns each task's one-time or daily state into a
 * button label, an enabled flag and a red-dot marker. A row click checks the same cooldown and
 * daily-limit state again. It then either shows a toast with the wait time or runs the task's
 * action and calls reload, so the list is rebuilt after every completed task.
 */
package motivation.reflectly.real4dwallpaper.diamond;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.bean.RewardInfo;
import motivation.reflectly.real4dwallpaper.utils.Real4dToast;

public class TaskAdapter extends RecyclerView.Adapter {
    /**
     * Assigned only inside the main-thread post in reload, so binding and clicks never see a
     * half-built list; it stays null until the first load finishes, and getItemCount reports zero
     * items for that.
     */
    List<RewardInfo> mData;

    /**
     * A null context returns at once and leaves the current list on screen. Otherwise loading,
     * filtering and sorting run on a new thread, and the result comes back through handler.
     */
    public void reload(final Context context) {
        if (context == null) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                List<RewardInfo> tempList = RewardInfo.loadAll(context);
                // 移除已经结束的id为6的任务
                for (RewardInfo info : tempList) {
                    // Only the first finished id-6 entry is removed, and the break ends the
                    // for-each loop right after the removal, so the loop never steps over the
                    // changed list.
                    if (info.getId() == 6 && info.isEnd()) {
                        tempList.remove(info);
                        break;
                    }
                }

                // Largest diamond reward comes first: rewards 20, 50, 10 become 50, 20, 10. Equal
                // rewards compare as 0 and keep their loaded order, because Collections.sort is
                // stable.
                Collections.sort(tempList, new Comparator<RewardInfo>() {
                    @Override
                    public int compare(RewardInfo o1, RewardInfo o2) {
                        if (o1.getDiamond() > o2.getDiamond()) {
                            return -1;
                        } else if (o1.getDiamond() < o2.getDiamond()) {
                            return 1;
                        }
                        return 0;
                    }
                });
                // The list is swapped and the adapter notified on the main looper, because
                // RecyclerView data changes must happen on the UI thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mData = tempList;
                        notifyDataSetChanged();
                    }
                });
            }
        }.start();
    }

    /**
     * Bound to the main looper so that reload's worker thread can post back to the UI thread; as
     * an instance field it exists before any reload runs.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TaskHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_reward_task, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TaskHolder taskHolder = (TaskHolder) holder;
        RewardInfo info = mData.get(position);
        taskHolder.diamond.setText("+" + info.getDiamond());
        taskHolder.message.setText(info.getMessage());
        // One-time tasks are either finished, with a disabled button and a fixed label, or open.
        // Daily tasks are disabled while today's limit is used up or a cooldown runs, and then
        // show the remaining time from getDuration.
        if (info.isOneTask()) {    // 一次性任务
            if (info.isEnd()) {    // 任务已经结束，按钮不可点击
                taskHolder.button.setEnabled(false);
                taskHolder.button.setText(R.string.diamond_13);
            } else {
                taskHolder.button.setEnabled(true);
                // Task id 5 counts today's completions against its daily limit, for example "2/5";
                // every other task shows its current progress against its target value.
                if (info.getId() == 5) {
                    taskHolder.button.setText(holder.itemView.getContext().getString(R.string.diamond_14, info.getToDayCompleteCount() + "/" + info.getDayLimit()));
                } else {
                    taskHolder.button.setText(holder.itemView.getContext().getString(R.string.diamond_14, info.getCurrentProgress() + "/" + info.getValue()));
                }
            }
        } else {    // 每日任务
            if (info.isDayEnd()) {        // 今日任务执行完成，按钮展示下次的倒数时间
                taskHolder.button.setEnabled(false);
                taskHolder.button.setText(getDuration(info.getNextDayCd()));
            } else if (info.isCdLimit()) {    // 距离下次该任务可以执行的时间
                taskHolder.button.setEnabled(false);
                taskHolder.button.setText(getDuration(info.getCurrentCd()));
            } else {    // 任务可执行
                taskHolder.button.setEnabled(true);
                if (info.getId() == 5) {
                    taskHolder.button.setText(holder.itemView.getContext().getString(R.string.diamond_14, info.getToDayCompleteCount() + "/" + info.getDayLimit()));
                } else {
                    taskHolder.button.setText(holder.itemView.getContext().getString(R.string.diamond_14, info.getCurrentProgress() + "/" + info.getValue()));
                }
            }
        }
        // The red point follows the enabled state chosen above, so it marks exactly the tasks that
        // can be done now.
        taskHolder.redPoint.setVisibility(taskHolder.button.isEnabled() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    /**
     * Caches the row's views and puts one click listener on the whole row; the listener looks up
     * the item at click time, not at bind time.
     */
    class TaskHolder extends RecyclerView.ViewHolder {
        TextView diamond;
        TextView message;
        TextView button;
        View redPoint;

        public TaskHolder(final View itemView) {
            super(itemView);
            this.diamond = (TextView) itemView.findViewById(R.id.diamond);
            this.message = (TextView) itemView.findViewById(R.id.message);
            this.button = (TextView) itemView.findViewById(R.id.button);
            this.redPoint = itemView.findViewById(R.id.red_point);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This checks the row view's own enabled flag, not the button that binding
                    // enables or disables.
                    if (!v.isEnabled()) {
                        return;
                    }
                    // -1 means the holder has no current adapter position, for example while a
                    // data change is pending, so the click is dropped.
                    int position = getBindingAdapterPosition();
                    if (position == -1) {
                        return;
                    }
                    RewardInfo info = mData.get(position);

                    // Redraws every row so the countdown labels show fresh remaining times,
                    // whichever branch follows.
                    notifyDataSetChanged();
                    // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day. A task whose cooldown is
                    // longer than a day reports its remaining cooldown here; a shorter-cooldown
                    // task first reports that today's quota is used up.
                    if (info.getCd() > 24 * 60 * 60 * 1000) {    // 任务的CD已经超过一天，直接显示CD时长，不用显示 Task complete today
                        if (info.isCdLimit()) {    // 距离下次该任务可以执行的时间
                            Real4dToast.toast(itemView.getContext().getString(R.string.diamond_10, getDuration(info.getCurrentCd())));
                            return;
                        }
                    } else {
                        if (info.isDayEnd()) {        // 今日任务执行完成
                            Real4dToast.toast(R.string.diamond_11);
                            return;
                        }
                    }

                    // If the task is still cooling down, the remaining time is shown. Otherwise
                    // the task's action runs, if it has one, and the list is reloaded to pick up
                    // the new progress and order.
                    if (info.isCdLimit()) {    // 距离下次该任务可以执行的时间
                        Real4dToast.toast(itemView.getContext().getString(R.string.diamond_10, getDuration(info.getCurrentCd())));
                    } else {
                        Runnable runnable = info.getAction();
                        if (runnable != null) {
                            runnable.run();
                        }
                        reload(itemView.getContext());
                    }
                }
            });
        }
    }

    /**
     * Splits milliseconds into hours, minutes and seconds with no 24-hour cap: 3,723,000 ms gives
     * "1h 2m 3s" and 90,000,000 ms gives "25h 0m 0s". The English locale keeps the digits Western.
     */
    private String getDuration(long duration) {
        long hour = duration / (1000 * 60 * 60);
        long minute = (duration % (1000 * 60 * 60)) / (1000 * 60);
        long second = (duration % (1000 * 60)) / 1000;

        return String.format(Locale.ENGLISH, "%dh %dm %ds", hour, minute, second);
    }
}
