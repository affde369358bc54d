// Stands in for the kankan wheel widget's WheelView (kankan.wheel.widget): shows the current item's
// text; a tap on the upper half steps one item back, on the lower half one item forward, wrapping
// round when cyclic.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelTextAdapter;

public class WheelView extends View {
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private WheelTextAdapter adapter;
    private int currentItem;
    private boolean cyclic;

    public WheelView(Context context) {
        super(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A current item beyond the new adapter's items moves to its last item, without telling listeners. */
    public void setViewAdapter(WheelTextAdapter adapter) {
        this.adapter = adapter;
        currentItem = Math.max(0, Math.min(currentItem, itemsCount() - 1));
        requestLayout();
        invalidate();
    }

    /** Takes index into the adapter's range; tells each changing listener when the item changes. */
    public void setCurrentItem(int index) {
        int count = itemsCount();
        if (count == 0) {
            return;
        }
        index = Math.max(0, Math.min(index, count - 1));
        if (index == currentItem) {
            return;
        }
        int old = currentItem;
        currentItem = index;
        invalidate();
        for (OnWheelChangedListener listener : new ArrayList<>(changingListeners)) {
            listener.onChanged(this, old, index);
        }
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    private int itemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private void applyTextSize() {
        int sp = adapter == null ? 18 : adapter.getTextSize();
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                getResources().getDisplayMetrics()));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        applyTextSize();
        float width = 0;
        for (int i = 0; i < itemsCount(); i++) {
            width = Math.max(width, paint.measureText(adapter.getItemText(i)));
        }
        float line = paint.getTextSize() * 1.5f;
        // Room for the widest item, and three lines high so that both halves are easy to tap.
        setMeasuredDimension(
                resolveSize((int) (width + line) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize((int) (line * 3) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (itemsCount() == 0) {
            return;
        }
        applyTextSize();
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        float baseline = getHeight() / 2f - (paint.ascent() + paint.descent()) / 2f;
        canvas.drawText(adapter.getItemText(currentItem), getWidth() / 2f, baseline, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int count = itemsCount();
            int next = currentItem + (event.getY() < getHeight() / 2f ? -1 : 1);
            if (count > 0 && cyclic) {
                next = (next + count) % count;
            }
            if (next >= 0 && next < count) {
                setCurrentItem(next);
            }
            performClick();
        }
        return true;
    }
}
