// Part of the stand-in for the kankan wheel widget (kankan.wheel.widget.adapters): the common base
// of ArrayWheelAdapter and NumericWheelAdapter, giving WheelView the item count, the item text and
// the text size (in sp).
package kankan.wheel.widget.adapters;

public abstract class WheelTextAdapter {
    private int textSize = 18;

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public int getTextSize() {
        return textSize;
    }

    public abstract int getItemsCount();

    public abstract String getItemText(int index);
}
