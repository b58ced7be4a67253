/*
 * Adds position-based click and long-click callbacks to a RecyclerView by putting view listeners
 * on each child as it is attached. One instance per RecyclerView is stored in the view's tag, and
 * both shared listeners look up the clicked child's holder to turn it into an adapter position.
 * Set the item listeners before children attach, because children that were already attached get
 * their view listeners only when they are attached again.
 */
package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.termmetro.social.plus.R;

public class RecyclerItemClickSupport {
    public final RecyclerView recyclerView;
    public RecyclerItemClickSupport.OnItemClickListener itemClickListener;
    public RecyclerItemClickSupport.OnItemLongClickListener itemLongClickListener;
    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                // The view passed in is always a direct child, because these listeners are only
                // set on views handed to the attach callback.
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                itemClickListener.onItemClick(recyclerView, holder.getAdapterPosition(), v);
            }
        }
    };
    /**
     * Returns false when no long-click listener is set, so the event is not consumed.
     */
    public View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (itemLongClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                return itemLongClickListener.onItemLongClick(recyclerView, holder.getAdapterPosition(), v);
            }
            return false;
        }
    };
    /**
     * Listeners are checked when each child attaches, so a callback set later applies to views
     * recycled or attached after that.
     */
    public RecyclerView.OnChildAttachStateChangeListener attachStateListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow( View view) {
            if (itemClickListener != null) {
                view.setOnClickListener(onClickListener);
            }
            if (itemLongClickListener != null) {
                view.setOnLongClickListener(onLongClickListener);
            }
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) { }
    };
    public RecyclerItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Storing the instance in the tag lets getOrCreate find it again, so repeated calls don't
        // each add another attach listener.
        recyclerView.setTag(R.id.item_click_support, this);
        this.recyclerView.addOnChildAttachStateChangeListener(attachStateListener);
    }

    // Reuses the instance already stored in the view's tag, if any
    public static RecyclerItemClickSupport getOrCreate(RecyclerView recyclerView) {
        RecyclerItemClickSupport support = (RecyclerItemClickSupport) recyclerView.getTag(R.id.item_click_support);
        if (support == null) {
            support = new RecyclerItemClickSupport(recyclerView);
        }
        return support;
    }

    public interface OnItemClickListener {
        void onItemClick(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(RecyclerView recyclerView, int position, View v);
    }

    /**
     * Returns this so a caller can chain this setter with setOnItemLongClickListener.
     */
    public RecyclerItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
        return this;
    }

    public RecyclerItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        itemLongClickListener = listener;
        return this;
    }
}
