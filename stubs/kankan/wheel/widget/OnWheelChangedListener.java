// Stands in for the kankan wheel widget's OnWheelChangedListener (kankan.wheel.widget): told when a
// WheelView's current item changes.
package kankan.wheel.widget;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
