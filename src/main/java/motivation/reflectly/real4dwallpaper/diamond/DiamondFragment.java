/*
 * Shows the current diamond count, the purchase options and a task list, and keeps them up to
 * date. reload reads the count and purchases from PurchaseRecordManager and asks asynchronously
 * whether a recharge record exists. It then fills the items layout through
 * GetTokenDialog.updateItems, reloads the TaskAdapter, and restarts a one-second timer that
 * rebinds every task row. reload runs when the view is created, when the dialog opened from
 * textView19 is dismissed, and on each DiamondUpdateEvent while registered between onCreate and
 * onDestroy. onDestroy sets destroyed and removes the timer.
 */
package motivation.reflectly.real4dwallpaper.diamond;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.List;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.base.AppBaseFragment;
import motivation.reflectly.real4dwallpaper.base.UserData;
import motivation.reflectly.real4dwallpaper.db.PurchaseRecordManager;
import motivation.reflectly.real4dwallpaper.unlock.GetTokenDialog;
import motivation.reflectly.real4dwallpaper.utils.CommonResultCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DiamondFragment extends AppBaseFragment {

    private View rootView;
    private LinearLayout items;
    private TextView diamond;
    private TaskAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Bound to the main looper, so the timer's rebinds run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * At most one timer is pending: reload removes the old runnable before posting a new one, so
     * repeated reloads do not stack timers.
     */
    private Runnable updateRunnable;
    /**
     * Checked inside the async callback, which can arrive after onDestroy; it stops a timer from
     * being restarted on a destroyed fragment.
     */
    private boolean destroyed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        if (updateRunnable != null) {
            handler.removeCallbacks(updateRunnable);
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept across view recreations; when reused, it is first detached from
        // its old parent, because a view that already has a parent cannot be added to another one.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_diamond, null);
            items = rootView.findViewById(R.id.items);
            diamond = rootView.findViewById(R.id.textView18);
            rootView.findViewById(R.id.textView19).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DiamondTaskDialog dialog = new DiamondTaskDialog(v.getContext());
                    // Only this dialog reloads on dismissal; the one opened from imageView3 does
                    // not.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            reload();
                        }
                    });
                    dialog.show();
                }
            });
            rootView.findViewById(R.id.imageView3).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new DiamondTaskDialog(v.getContext()).show();
                }
            });
            recyclerView = rootView.findViewById(R.id.recyclerView);
            adapter = new TaskAdapter();
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setAdapter(adapter);
            // Change animations are turned off so the per-second range change rebinds rows in
            // place without animating each tick.
            if (recyclerView.getItemAnimator() instanceof SimpleItemAnimator){
                ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
            }
            reload();
        } else {
            ViewParent parent = rootView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(rootView);
            }
            reload();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.reload(getContext());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDiamondUpdate(UserData.DiamondUpdateEvent event) {
        reload();
    }

    private void reload() {
        diamond.setText("" + PurchaseRecordManager.getCurrentDiamond());
        // Read before the async check and captured by the callback, so the items reflect the
        // purchases as they were when reload started.
        List purchases = PurchaseRecordManager.getDiamondPurchases();
        PurchaseRecordManager.checkHasRechargeRecord(new CommonResultCallback<Boolean>() {
            @Override
            public void onResult(Exception e, Boolean result) {
                Context context = getContext();
                // getContext is null once the fragment is detached, and in that case the items are
                // not rebuilt.
                if (context != null) {
                    GetTokenDialog.updateItems(context, purchases, items, result);
                }
                if (adapter != null) {
                    adapter.reload(getContext());
                }
                if (updateRunnable != null) {
                    handler.removeCallbacks(updateRunnable);
                }
                if (destroyed) {
                    return;
                }
                // refresh the task list every second
                updateRunnable = new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                        // Reposts itself, so the rows rebind every 1000 ms until onDestroy or the
                        // next reload removes the callback.
                        handler.postDelayed(updateRunnable, 1000);
                    }
                };
                handler.postDelayed(updateRunnable, 1000);
            }
        });
    }
}
