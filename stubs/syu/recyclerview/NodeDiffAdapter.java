// Stand-in for the maker's syu.recyclerview library (NodeDiffAdapter): DiffUtil callback between two node
// lists. Rows are the same item when they are nodes of one class with equal data; contents are the same
// when the nodes are equal (identity unless a node overrides equals), otherwise the row is rebound.
package syu.recyclerview;

import androidx.recyclerview.widget.DiffUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class NodeDiffAdapter extends DiffUtil.Callback {
    private final List<Node<?>> oldNodes;
    private final List<Node<?>> newNodes;

    public NodeDiffAdapter(List<? extends Node<?>> oldNodes, List<? extends Node<?>> newNodes) {
        this.oldNodes = new ArrayList<>(oldNodes);
        this.newNodes = new ArrayList<>(newNodes);
    }

    @Override
    public int getOldListSize() {
        return oldNodes.size();
    }

    @Override
    public int getNewListSize() {
        return newNodes.size();
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        Node<?> a = oldNodes.get(oldPosition), b = newNodes.get(newPosition);
        return a.getClass() == b.getClass() && Objects.equals(a.getData(), b.getData());
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        return oldNodes.get(oldPosition).equals(newNodes.get(newPosition));
    }
}
