// Stand-in for the maker's syu.recyclerview library (SimpleItemDecoration): fixed spacing around every row,
// with an optional drawable painted behind each row and its spacing.
package syu.recyclerview;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class SimpleItemDecoration extends RecyclerView.ItemDecoration {
    private final Drawable background;
    private final int left, top, right, bottom;

    public SimpleItemDecoration(Drawable background, int left, int top, int right, int bottom) {
        this.background = background;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        outRect.set(left, top, right, bottom);
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (background == null) return;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View v = parent.getChildAt(i);
            background.setBounds(v.getLeft() - left, v.getTop() - top, v.getRight() + right, v.getBottom() + bottom);
            background.draw(c);
        }
    }
}
