/*
 * Checks LoadingDialog's factory methods. The one-argument createLoadingDialog gives a dialog that
 * stays open on back. The variant with a cancel listener closes on back and calls the listener
 * once. show(activity, message, cancelable, listener) hides the view152 label for a null message
 * and shows the message text otherwise. One counter spans the whole test, so the second cancel
 * raises it to 2.
 */
package com.peltanix.dialog;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bralalin.boom.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The loading dialog's create variants and show(). */
@RunWith(RobolectricTestRunner.class)
public class LoadingDialogTest {

    @Test
    public void createVariantsAndShow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicInteger cancels = new AtomicInteger();

        LoadingDialog fixed = LoadingDialog.createLoadingDialog(activity);
        assertFalse(fixed.isShowing());
        fixed.show();
        // Without a cancel listener, back does not close the dialog.
        fixed.onBackPressed();
        assertTrue(fixed.isShowing());

        LoadingDialog cancelable = LoadingDialog.createLoadingDialog(activity, d -> cancels.incrementAndGet());
        cancelable.show();
        cancelable.onBackPressed();
        // The idle runs the cancel callback, which Dialog posts to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cancelable.isShowing());
        assertEquals(1, cancels.get());

        LoadingDialog silent = LoadingDialog.show(activity, null, false, null);
        assertTrue(silent.isShowing());
        // A null message hides the label.
        assertEquals(View.GONE, silent.findViewById(R.id.view152).getVisibility());

        LoadingDialog worded = LoadingDialog.show(activity, "Saving", true, d -> cancels.incrementAndGet());
        TextView label = worded.findViewById(R.id.view152);
        assertEquals("Saving", label.getText().toString());
        assertEquals(View.VISIBLE, label.getVisibility());
        // The show call passed true for cancelable, so back closes this dialog too and calls its
        // listener.
        worded.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, cancels.get());
    }
}
