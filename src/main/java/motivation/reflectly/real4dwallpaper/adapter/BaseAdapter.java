/*
 * Keeps a generic list of items for a RecyclerView and can add one extra footer row after them,
 * which is a RefreshBottom view. A scroll listener starts the footer's delayed load once the last
 * adapter position is visible. Subclasses create their holders through onCreateHolder, and can
 * supply item types through getItemType and extra rows through getOtherItemCount. The final
 * overrides of onCreateViewHolder, onBindViewHolder, getItemCount and getItemViewType decide
 * whether a position is the footer or a subclass row. Each holder stores its adapter and position
 * when bound, and forwards item clicks to the adapter's listener.
 */
package motivation.reflectly.real4dwallpaper.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.List;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.view.refresh.RefreshBottom;

public abstract class BaseAdapter <T> extends RecyclerView.Adapter<BaseAdapter.BaseHolder> {

    /**
     * View type reserved for the footer row. A subclass item type with this value would get a
     * footer holder.
     */
    protected static final int ITEM_LOAD_MORE = 10000;

    /**
     * The footer is counted only when this is true and mData holds at least
     * showLoadMoreMinItemCount() items. Only the RecyclerView constructor sets it to true.
     */
    protected boolean mShowLoadMoreItem;
    protected List<T> mData = new ArrayList<T>();
    protected RecyclerView mRecyclerView;
    protected RefreshBottom mFootView;
    private GridLayoutManager mGridLayoutManager;
    private OnItemClickListener mOnItemClickListener;

    /**
     * Leaves the footer off, and leaves mRecyclerView, mFootView and the scroll listener unset.
     */
    public BaseAdapter() {

    }

    public BaseAdapter(RecyclerView recyclerView) {
        mShowLoadMoreItem = true;
        mRecyclerView = recyclerView;
        // The span lookup is installed here only if the layout manager is already a
        // GridLayoutManager. Otherwise onScrolled tries again later.
        initGirdLayout();
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        // A single footer view is made per adapter, and getFoot hands this same instance to every
        // footer holder.
        mFootView = new RefreshBottom(mRecyclerView.getContext());
        mFootView.setLayoutParams(layoutParams);
        mFootView.setTipText(14,recyclerView.getResources().getString(R.string.refresh_widget_text_7));
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Buffer sized to the span count on the first staggered scroll, then reused.
            int[] mLastPositions;
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (recyclerView.getChildCount() <= 0) {
                    return;
                }
                if (!mShowLoadMoreItem) {
                    return;
                }
                // Repeats the span setup in case the layout manager was attached after
                // construction. Once setup has succeeded this call does nothing.
                initGirdLayout();
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                View lastChild = layoutManager.getChildAt(recyclerView.getChildCount() - 1);
                if (lastChild == null) {
                    return;
                }
                int lastPosition;
                // In a staggered grid the last attached child need not hold the highest position,
                // so the maximum is taken over each span's last visible position. For example,
                // spans reporting [18, 20] give 20.
                if (layoutManager instanceof StaggeredGridLayoutManager) {
                    StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) layoutManager;
                    if (mLastPositions == null) {
                        mLastPositions = new int[staggeredGridLayoutManager.getSpanCount()];
                    }
                    staggeredGridLayoutManager.findLastVisibleItemPositions(mLastPositions);
                    lastPosition = findMaxPosition(mLastPositions);
                } else {
                    lastPosition = layoutManager.getPosition(lastChild);
                }
                // Asks the RecyclerView for its current adapter rather than using this one, so a
                // wrapping adapter's count decides what "last" means.
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter == null) {
                    return;
                }
                if (lastPosition != adapter.getItemCount() - 1) {
                    return;
                }
                // Loading starts only when the last child is the footer view itself and the footer
                // reports that it can load.
                if (lastChild instanceof RefreshBottom) {
                    RefreshBottom loadMoreLayout = (RefreshBottom) lastChild;
                    if (mFootView.checkCanLoading(true)) {
                        loadMoreLayout.startLoadDelay();
                    }
                }
            }
            // Reads positions[0] first, so it needs at least one span.
            private int findMaxPosition(int[] positions){
                int max = positions[0];
                for(int value: positions){
                    if(value > max){
                        max = value;
                    }
                }
                return max;
            }
        });
    }

    /**
     * Makes the final adapter position span the full grid width and gives every other position one
     * span. This holds whenever mShowLoadMoreItem is true, even when the item count is below the
     * footer minimum. The mGridLayoutManager null check installs the lookup only once.
     */
    protected void initGirdLayout() {
        if (mShowLoadMoreItem && mGridLayoutManager == null) {
            if (mRecyclerView.getLayoutManager() instanceof GridLayoutManager) {
                mGridLayoutManager = (GridLayoutManager) mRecyclerView.getLayoutManager();
                mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null && mShowLoadMoreItem && position == adapter.getItemCount() - 1) {
                            return mGridLayoutManager.getSpanCount();
                        }
                        return 1;
                    }
                });
            }
        }
    }

    /**
     * Creating the footer holder also starts the footer's delayed load if it can load.
     */
    private RefreshBottom getFoot() {
        if (mFootView.checkCanLoading(true)) {
            mFootView.startLoadDelay();
        }
        return mFootView;
    }

    public abstract BaseHolder onCreateHolder(ViewGroup parent, int viewType);

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * The footer type gets the shared footer view, and every other type goes to the subclass.
     */
    @Override
    public final BaseHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == ITEM_LOAD_MORE) {
            return new LoadMoreHolder(getFoot());
        }
        return onCreateHolder(parent, viewType);
    }

    @Override
    public final void onBindViewHolder(@NonNull BaseHolder holder, int position) {
        // The footer has nothing to bind. Other holders receive this adapter and the position
        // through bindHolder.
        if (holder.itemView instanceof RefreshBottom) {
            return;
        }
        holder.bindHolder(this, position);
    }

    @Override
    public final int getItemCount() {
        // Example: 12 items, minimum 1, no other rows gives 13 rows, and the footer sits at
        // position 12.
        if (mShowLoadMoreItem && mData.size() >= showLoadMoreMinItemCount()) {
            return mData.size() + getOtherItemCount() + 1;
        }
        return mData.size() + getOtherItemCount();
    }

    @Override
    public final int getItemViewType(int position) {
        // The footer is always the last position, so the subclass's getItemType never sees that
        // position while the footer is counted.
        if (mShowLoadMoreItem && mData.size() >= showLoadMoreMinItemCount() && position == getItemCount() - 1) {
            return ITEM_LOAD_MORE;
        }
        return getItemType(position);
    }

    public int getItemType(int position) {
        return 0;
    }

    /**
     * Extra rows beyond mData that a subclass shows. They fall before the footer.
     */
    public int getOtherItemCount() {
        return 0;
    }

    public RefreshBottom getFootView() {
        return mFootView;
    }

    /**
     * Only indexes 0 to size-1 are accepted, so appending at index size is ignored. Use addData(T)
     * to append.
     */
    public void addData(int index, T data) {
        if (data != null && index >= 0 && index < mData.size()) {
            mData.add(index, data);
            notifyItemInserted(index);
        }
    }

    public void addData(T data) {
        if (mData == null) {
            mData = new ArrayList<>();
        }
        mData.add(data);
        notifyItemInserted(mData.size() - 1);
    }

    public void addData(List<T> data) {
        addData(data, true);
    }

    /**
     * With notify false, the caller must notify the adapter itself.
     */
    public void addData(List<T> data, boolean notify) {
        if (data == null || data.isEmpty()) {
            return;
        }
        if (mData == null) {
            mData = new ArrayList<>();
        }
        mData.addAll(data);
        if (notify) {
            notifyDataSetChanged();
        }
    }

    public void delete(int index) {
        if (mData != null && index >= 0 && index < mData.size()) {
            mData.remove(index);
            notifyItemRemoved(index);
        }
    }

    /**
     * Removes the first equal item and always triggers a full refresh, even when nothing matched.
     */
    public void delete(T data) {
        if (mData != null) {
            mData.remove(data);
        }
        notifyDataSetChanged();
    }

    public int showLoadMoreMinItemCount() {
        return 1;
    }

    public List<T> setData(List<T> data) {
        return setData(data, true);
    }

    /**
     * Stores a new ArrayList copy, so later changes to the passed list do not reach the adapter.
     * The returned list is the adapter's own copy.
     */
    public List<T> setData(List<T> data, boolean notify) {
        if(data == null) {
            mData = new ArrayList<T>();
        }else {
            mData = new ArrayList<T>(data);
        }

        if(notify) {
            notifyDataSetChanged();
        }
        return mData;
    }

    /**
     * Returns the live backing list. Changing it needs a notify call from the caller.
     */
    public List<T> getData() {
        if (mData == null) {
            mData = new ArrayList<>();
        }
        return mData;
    }

    public void clear() {
        if (mData != null) {
            mData.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * The click listener is added only if the item view has none. It reads mAdapter and mPosition
     * from bindHolder, so a click before the first bind does nothing, and the position is the one
     * from the last bind.
     */
    public static abstract class BaseHolder extends RecyclerView.ViewHolder {
        protected int mPosition;
        private BaseAdapter mAdapter;

        public BaseHolder(View itemView) {
            super(itemView);
            if (!itemView.hasOnClickListeners()) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mAdapter != null && mAdapter.mOnItemClickListener != null) {
                            mAdapter.mOnItemClickListener.onItemClick(mAdapter, mPosition);
                        }
                    }
                });
            }
        }

        final void bindHolder(BaseAdapter adapter, int position) {
            mAdapter = adapter;
            mPosition = position;
            refresh(position);
        }

        protected abstract void refresh(int position);
    }

    /**
     * Footer holder. onBindViewHolder returns early for RefreshBottom views, so refresh is never
     * reached for it.
     */
    class LoadMoreHolder extends BaseHolder {

        public LoadMoreHolder(View itemView) {
            super(itemView);
        }

        @Override
        protected void refresh(int position) {

        }
    }

    public interface OnItemClickListener {
        void onItemClick(BaseAdapter adapter, int position);
    }

}
