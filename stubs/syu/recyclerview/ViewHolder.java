// Stand-in for the maker's syu.recyclerview library (ViewHolder): a RecyclerView holder with setters for the
// row's child views by id (a missing or differently typed view is skipped).
package syu.recyclerview;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;

public class ViewHolder extends RecyclerView.ViewHolder {
    private final SparseArray<View> views = new SparseArray<>();

    public ViewHolder(View itemView) {
        super(itemView);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(int id) {
        View v = views.get(id);
        if (v == null) {
            v = itemView.findViewById(id);
            if (v != null) views.put(id, v);
        }
        return (T) v;
    }

    private ImageView image(int id) {
        View v = findViewById(id);
        return v instanceof ImageView ? (ImageView) v : null;
    }

    private TextView text(int id) {
        View v = findViewById(id);
        return v instanceof TextView ? (TextView) v : null;
    }

    public void setImageView(int id, Drawable drawable) {
        ImageView v = image(id);
        if (v != null) v.setImageDrawable(drawable);
    }

    public void setImageView(int id, @DrawableRes int res) {
        ImageView v = image(id);
        if (v != null) v.setImageResource(res);
    }

    public void setImageViewWithBimap(int id, Bitmap bitmap) {
        ImageView v = image(id);
        if (v != null) v.setImageBitmap(bitmap);
    }

    public void setTextView(int id, CharSequence text) {
        TextView v = text(id);
        if (v != null) v.setText(text);
    }

    public void setTextView(int id, @StringRes int res) {
        TextView v = text(id);
        if (v != null) v.setText(res);
    }

    public void setTextView(int id, TextUtils.TruncateAt where) {
        TextView v = text(id);
        if (v != null) v.setEllipsize(where);
    }

    public void setBackground(int id, @DrawableRes int res) {
        View v = findViewById(id);
        if (v != null) v.setBackgroundResource(res);
    }

    public void setSelected(int id, boolean selected) {
        View v = findViewById(id);
        if (v != null) v.setSelected(selected);
    }

    public void setVisibility(int id, int visibility) {
        View v = findViewById(id);
        if (v != null) v.setVisibility(visibility);
    }
}
