// Stand-in for the maker's syu.recyclerview library (Node): one row of a NodeAdapter list. A node holds its
// data, tells the row layout (getViewType), binds the row and takes the row's clicks. Nodes are made by
// reflection from a class; a Kotlin inner class gets the given tag as its outer instance.
package syu.recyclerview;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Node<T> {
    private T data;
    Node<?> parent;
    NodeAdapter adapter;
    Object tag;
    private List<Node<?>> children = new ArrayList<>();

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    /** The layout resource of this node's row. */
    @LayoutRes
    public int getViewType() {
        return 0;
    }

    public void onBindViewHolder(ViewHolder holder) {
    }

    public void onClick(RecyclerView.ViewHolder holder, int position) {
    }

    /** Called instead of {@link #onClick(RecyclerView.ViewHolder, int)} when the adapter has a tag. */
    public void onClick(RecyclerView.ViewHolder holder, int position, Object tag) {
        onClick(holder, position);
    }

    public boolean onLongClick(RecyclerView.ViewHolder holder, int position) {
        return false;
    }

    public List<Node<?>> getChildren() {
        return children;
    }

    void setChildren(List<? extends Node<?>> nodes) {
        List<Node<?>> list = new ArrayList<>(nodes);
        for (Node<?> n : list) n.parent = this;
        children = list; // swapped whole, so a reader holding the old list keeps a consistent snapshot
    }

    /** Index of the first child whose data equals {@code data}, or -1. */
    public int positionOf(Object data) {
        List<Node<?>> list = children;
        for (int i = 0; i < list.size(); i++) {
            if (Objects.equals(list.get(i).getData(), data)) return i;
        }
        return -1;
    }

    public int indexOf(Node<?> node) {
        return children.indexOf(node);
    }

    public static List<Node<?>> createNodesWithAdapter(List<?> list, Class<? extends Node<?>> cls, NodeAdapter adapter) {
        return create(list, cls, adapter.mData, adapter, null);
    }

    public static List<Node<?>> createNodesWithAdapter(List<?> list, Class<? extends Node<?>> cls, NodeAdapter adapter, Object tag) {
        return create(list, cls, adapter.mData, adapter, tag);
    }

    public static List<Node<?>> createNodes(List<?> list, Class<? extends Node<?>> cls, Node<?> parent) {
        return create(list, cls, parent, parent.adapter, null);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<Node<?>> create(List<?> list, Class<? extends Node<?>> cls, Node<?> parent, NodeAdapter adapter, Object tag) {
        List<Node<?>> nodes = new ArrayList<>(list.size());
        for (Object d : list) {
            Node node = newNode(cls, tag);
            node.data = d;
            node.parent = parent;
            node.adapter = adapter;
            node.tag = tag;
            nodes.add(node);
        }
        return nodes;
    }

    private static Node<?> newNode(Class<? extends Node<?>> cls, Object outer) {
        try {
            for (Constructor<?> c : cls.getDeclaredConstructors()) {
                Class<?>[] p = c.getParameterTypes();
                if (p.length == 0 || (p.length == 1 && p[0].isInstance(outer))) {
                    c.setAccessible(true);
                    return (Node<?>) (p.length == 0 ? c.newInstance() : c.newInstance(outer));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + cls.getName(), e);
        }
        throw new IllegalArgumentException(cls.getName() + " needs a no-arg constructor or one taking " + outer);
    }
}
