// Stands in for the kankan wheel widget's NumericWheelAdapter (kankan.wheel.widget.adapters): the
// whole numbers from min to max, both included.
package kankan.wheel.widget.adapters;

import android.content.Context;

public class NumericWheelAdapter extends WheelTextAdapter {
    private final int min;
    private final int max;

    public NumericWheelAdapter(Context context, int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public int getItemsCount() {
        return max - min + 1;
    }

    @Override
    public String getItemText(int index) {
        return Integer.toString(min + index);
    }
}
