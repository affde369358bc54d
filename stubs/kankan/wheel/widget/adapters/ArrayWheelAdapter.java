// Stands in for the kankan wheel widget's ArrayWheelAdapter (kankan.wheel.widget.adapters): the
// items of an array, shown as their text.
package kankan.wheel.widget.adapters;

import android.content.Context;

public class ArrayWheelAdapter<T> extends WheelTextAdapter {
    private final T[] items;

    public ArrayWheelAdapter(Context context, T[] items) {
        this.items = items;
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }

    @Override
    public String getItemText(int index) {
        return String.valueOf(items[index]);
    }
}
