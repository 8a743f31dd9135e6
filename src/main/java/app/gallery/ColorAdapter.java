package app.gallery;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import secret.hide.calculator.AdvancedSettings;
import secret.hide.calculator.R;

public class ColorAdapter extends BaseAdapter {

    /**
     * Compared to colors entries with ==, so it must use the same kind of value, either resource
     * id or color.
     */
    int selectedColor;
    private final Activity activity;
    private final int[] colors;

    public ColorAdapter(Activity activity2, int[] iArr, int i) {
        activity = activity2;
        colors = iArr;
        selectedColor = i;
    }

    public int getCount() {
        return colors.length;
    }

    public Object getItem(int i) {
        // Returns the position boxed, not the color.
        return i;
    }

    public long getItemId(int i) {
        return (long) i;
    }

    public View getView(int i, View view, ViewGroup viewGroup) {

        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.raw_item_color, null);
        }

        ImageView imageView = view.findViewById(R.id.iv1);
        // Both branches set visibility because convertView is recycled.
        if (this.colors[i] == this.selectedColor) {
            view.findViewById(R.id.ivInside).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.ivInside).setVisibility(View.GONE);
        }

        // The iv1 background must be a GradientDrawable, or this cast throws ClassCastException.
        GradientDrawable gradientDrawable = (GradientDrawable) imageView.getBackground();
        // AdvancedSettings passes color resource ids, other screens pass color values
        if (this.activity instanceof AdvancedSettings) {
            gradientDrawable.setColor(ContextCompat.getColor(this.activity, this.colors[i]));
        } else {
            gradientDrawable.setColor(this.colors[i]);
        }
        imageView.setBackground(gradientDrawable);
        return view;
    }
}
