/*
 * Lists the diamond ledger records loaded from PurchaseRecordManager. reload replaces mData with
 * the full record list and redraws the list. It runs on view creation and on each
 * DiamondUpdateEvent, with EventBus registered from onCreate to onDestroy. DiamondAdapter reads
 * mData directly and chooses the sign, colour, icon and default text from each record's type.
 */
package motivation.reflectly.real4dwallpaper.diamond;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.List;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.base.AppBaseFragment;
import motivation.reflectly.real4dwallpaper.base.UserData;
import motivation.reflectly.real4dwallpaper.bean.DiamondInfo;
import motivation.reflectly.real4dwallpaper.db.PurchaseRecordManager;
import motivation.reflectly.real4dwallpaper.utils.CommonResultCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DiamondRecordFragment extends AppBaseFragment {

    /**
     * Null until the first load returns; getItemCount treats null as zero rows.
     */
    private List<DiamondInfo> mData;
    private DiamondAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fresh view, adapter and load are made on every call, unlike DiamondFragment, which
        // reuses its root view.
        View rootView = inflater.inflate(R.layout.fragment_diamond_record, null);
        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        adapter = new DiamondAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        recyclerView.setAdapter(adapter);
        reload();
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDiamondUpdate(UserData.DiamondUpdateEvent event) {
        reload();
    }

    private void reload() {
        // The whole list is replaced on each result, which is why a full data-set change is
        // signalled rather than item-level updates.
        PurchaseRecordManager.loadAllRecord(new CommonResultCallback<List<DiamondInfo>>() {
            @Override
            public void onResult(Exception e, List<DiamondInfo> result) {
                mData = result;
                adapter.notifyDataSetChanged();
            }
        });
    }

    private class DiamondAdapter extends RecyclerView.Adapter {

        /**
         * Formats as a two-digit day, abbreviated month name in the default locale, four-digit
         * year and 24-hour time with seconds.
         */
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new DiamondHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_diamond_detail,parent,false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            DiamondInfo diamondInfo = mData.get(position);
            DiamondHolder diamondHolder = (DiamondHolder) holder;
            // type 0: initial, 1: recharge, 2: spent
            if (diamondInfo.getType() == 2) {
                // Spent records get a minus prefix, so a type 2 count of 30 shows "-30"; other
                // types show the count as stored.
                diamondHolder.diamond.setText("-"+diamondInfo.getCount());
            } else {
                diamondHolder.diamond.setText(""+diamondInfo.getCount());
            }
            String message = null;
            // Green for recharge, red for spent, white for initial. Any other type leaves the
            // recycled row's colour and icon unchanged, and its default message stays null.
            if (diamondInfo.getType() == 1) {
                diamondHolder.diamond.setTextColor(0xFF3FFF4A);
                diamondHolder.icon.setImageResource(R.drawable.icon_diamond);
                message = getString(R.string.diamond_2);
            }else if (diamondInfo.getType() == 2) {
                diamondHolder.diamond.setTextColor(0xFFFF3A29);
                diamondHolder.icon.setImageResource(R.drawable.icon_diamond);
                message = getString(R.string.diamond_3);
            }else if (diamondInfo.getType() == 0) {
                diamondHolder.diamond.setTextColor(0xFFFFFFFF);
                diamondHolder.icon.setImageResource(R.drawable.icon_diamond);
                message = getString(R.string.diamond_1);
            }
            // A record's own message takes precedence; the per-type default is used only when that
            // message is null or empty.
            if (!TextUtils.isEmpty(diamondInfo.getMessage())) {
                diamondHolder.message.setText(diamondInfo.getMessage());
            } else {
                diamondHolder.message.setText(message);
            }
            diamondHolder.date.setText(dateFormat.format(diamondInfo.getDate()));
        }

        @Override
        public int getItemCount() {
            return mData == null ? 0 :mData.size() ;
        }

        /**
         * Caches the four row views once per holder so binding does not look them up again.
         */
        class DiamondHolder extends RecyclerView.ViewHolder{
            ImageView icon;
            TextView message;
            TextView date;
            TextView diamond;

            public DiamondHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.icon);
                diamond = itemView.findViewById(R.id.diamond);
                message = itemView.findViewById(R.id.message);
                date = itemView.findViewById(R.id.date);
            }
        }
    }

}
