/*
 * Shows a grid of color swatches. Each cell tints its background GradientDrawable with its color,
 * and an inner marker appears on the cell whose value equals selectedColor.
 */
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
     * Compared as a raw int with each entry of colors, so it must be the same kind of value as the
     * array: a resource id when the array holds ids.
     */
    int selectedColor;
    private final Activity activity;
    private final int[] colors;

    public ColorAdapter(Activity hostActivity, int[] colorValues, int selected) {
        activity = hostActivity;
        colors = colorValues;
        selectedColor = selected;
    }

    public int getCount() {
        return colors.length;
    }

    /**
     * Returns the position as an Integer, not the color.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View view, ViewGroup viewGroup) {

        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.raw_item_color, null);
        }

        ImageView imageView = view.findViewById(R.id.iv1);
        if (this.colors[position] == this.selectedColor) {
            view.findViewById(R.id.ivInside).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.ivInside).setVisibility(View.GONE);
        }

        // The cell layout's background must be a GradientDrawable, or this cast throws.
        GradientDrawable gradientDrawable = (GradientDrawable) imageView.getBackground();
        // AdvancedSettings passes color resource ids, other screens pass color values
        if (this.activity instanceof AdvancedSettings) {
            gradientDrawable.setColor(ContextCompat.getColor(this.activity, this.colors[position]));
        } else {
            gradientDrawable.setColor(this.colors[position]);
        }
        imageView.setBackground(gradientDrawable);
        return view;
    }
}
