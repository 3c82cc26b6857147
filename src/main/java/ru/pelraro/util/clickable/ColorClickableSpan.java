/*
 * A clickable span that paints its text in one of two colors, chosen by a pressed flag that
 * `ClickableLinkMovementMethod` sets, and never underlines it. Its `onClick` does nothing.
 */
package ru.pelraro.util.clickable;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class ColorClickableSpan extends ClickableSpan {

    private int pressedColor;
    private int normalColor;
    private boolean pressed;

    public ColorClickableSpan(int normalColor, int pressedColor) {
        this.normalColor = normalColor;
        this.pressedColor = pressedColor;
    }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    @Override
    public void onClick(View widget) {
        return;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // The color is chosen each time the text is drawn, so a change made through `setPressed`
        // shows on the next redraw.
        ds.setColor(pressed ? pressedColor : normalColor);
        ds.setUnderlineText(false);
    }
}
