/*
 * Gives clickable text a pressed state that follows the finger through one touch gesture. On down
 * it finds the `ColorClickableSpan` under the finger, marks it pressed and selects its text.
 * Moving off that span cancels the press. On up or any other action the press is released, and
 * only a still-selected span's event is passed to `LinkMovementMethod`. Every event is reported as
 * consumed.
 */
package ru.pelraro.util.clickable;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

public class ClickableLinkMovementMethod extends LinkMovementMethod {

    /**
     * Holds the span pressed since the last down event; it is null when no span was hit or the
     * press was cancelled by a move.
     */
    private ColorClickableSpan selectedSpan;

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN){
            selectedSpan = findClickableSpan(widget, buffer, event);
            if (selectedSpan != null) {
                selectedSpan.setPressed(true);
                Selection.setSelection(buffer, buffer.getSpanStart(selectedSpan), buffer.getSpanEnd(selectedSpan));
            }
        } else if (action == MotionEvent.ACTION_MOVE){
            ColorClickableSpan span = findClickableSpan(widget, buffer, event);
            // A move that stays on the same span keeps the press, while moving onto empty text or
            // another span drops it for the rest of the gesture.
            if (selectedSpan != null && span != selectedSpan){
                selectedSpan.setPressed(false);
                selectedSpan = null;
                Selection.removeSelection(buffer);
            }
        } else {
            if (selectedSpan != null)  {
                selectedSpan.setPressed(false);
                // The event reaches the superclass only when the press survived the whole gesture,
                // so for an up event the superclass's click handling runs only when the finger is
                // lifted on the span it went down on.
                super.onTouchEvent(widget, buffer, event);
            }
            selectedSpan = null;
            Selection.removeSelection(buffer);
        }
        return true;
    }

    /**
     * Converts the touch point to text coordinates by removing the total padding and adding the
     * scroll, then maps it to a line and a character offset. For example, x = 50 with left padding
     * 10 and scrollX 0 gives layout x 40.
     */
    protected ColorClickableSpan findClickableSpan(TextView widget, Spannable buffer, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        x -= widget.getTotalPaddingLeft();
        y -= widget.getTotalPaddingTop();

        x += widget.getScrollX();
        y += widget.getScrollY();

        Layout layout = widget.getLayout();
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);
        ColorClickableSpan[] link = buffer.getSpans(off, off, ColorClickableSpan.class);

        // When spans overlap at the offset, the first one returned is used.
        return link.length > 0 ? link[0] : null;
    }
}
