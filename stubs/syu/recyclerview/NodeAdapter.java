// Stand-in for the maker's syu.recyclerview library (NodeAdapter): a RecyclerView adapter over the children of
// a root Node (mData). Each row inflates its node's getViewType() layout; the node binds it and takes its
// clicks (with the adapter's tag when one is set) and, when the adapter is made with longClick = true, long clicks.
package syu.recyclerview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

public class NodeAdapter extends RecyclerView.Adapter<ViewHolder> {
    public interface OnItemOnDetachedListener {
        void onItemDetached(RecyclerView.ViewHolder holder);
    }

    public final Node<Object> mData = new Node<>();
    private final boolean longClick;
    private Object mTag;
    private OnItemOnDetachedListener detachedListener;

    public NodeAdapter() {
        this(false);
    }

    /** @param longClick whether rows pass long clicks to their nodes */
    public NodeAdapter(boolean longClick) {
        this.longClick = longClick;
        mData.adapter = this;
    }

    /** A tag handed to every node click: {@code Node.onClick(holder, position, tag)}. */
    public void setMTag(Object tag) {
        mTag = tag;
    }

    public void setOnDetachedListener(OnItemOnDetachedListener listener) {
        detachedListener = listener;
    }

    public void replace(List<? extends Node<?>> nodes) {
        replaceWithoutNotify(nodes);
        notifyDataSetChanged();
    }

    /** Swaps the rows without notifying (the caller dispatches a DiffUtil result). */
    public void replaceWithoutNotify(List<? extends Node<?>> nodes) {
        for (Node<?> n : nodes) n.adapter = this;
        mData.setChildren(nodes);
    }

    public void clear() {
        mData.setChildren(Collections.emptyList());
        notifyDataSetChanged();
    }

    /** The first row node whose data equals {@code data}, or null. */
    public Node<?> findNode(Object data) {
        int i = mData.positionOf(data);
        return i < 0 ? null : mData.getChildren().get(i);
    }

    @Override
    public int getItemCount() {
        return mData.getChildren().size();
    }

    @Override
    public int getItemViewType(int position) {
        return mData.getChildren().get(position).getViewType();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(v -> {
            int p = holder.getBindingAdapterPosition();
            if (p == RecyclerView.NO_POSITION) return;
            Node<?> node = mData.getChildren().get(p);
            if (mTag != null) node.onClick(holder, p, mTag);
            else node.onClick(holder, p);
        });
        if (longClick) {
            view.setOnLongClickListener(v -> {
                int p = holder.getBindingAdapterPosition();
                return p != RecyclerView.NO_POSITION && mData.getChildren().get(p).onLongClick(holder, p);
            });
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        mData.getChildren().get(position).onBindViewHolder(holder);
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull ViewHolder holder) {
        if (detachedListener != null) detachedListener.onItemDetached(holder);
    }
}
