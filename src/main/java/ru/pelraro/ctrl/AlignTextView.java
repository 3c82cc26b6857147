/*
 * Text view that draws a separate string, alignText, centered on its parent's middle rather than
 * its own, while its ordinary text is blanked.
 */
package ru.pelraro.ctrl;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;

import org.holoeverywhere.widget.TextView;

// Draws the text centered relative to the parent's width
public class AlignTextView extends TextView {

	public String alignText;

	public void setAlignText(String text) {
		this.alignText = text;
		this.setText(" ");
		this.setGravity(Gravity.LEFT | Gravity.TOP);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (alignText == null)
			return;
		TextPaint t = this.getPaint();
		String s = alignText;
		float w = this.getWidth() - this.getPaddingLeft()
				- this.getPaddingRight();
		float tw = t.measureText(this.alignText);
		float x = this.getPaddingLeft();

		float myX = this.getLeft();
		// Assumes the parent is a ViewGroup; the cast fails otherwise.
		float parentCenter = ((ViewGroup) this.getParent()).getWidth() / 2.f;
		// Maps the parent's center into this view's coordinates, e.g. parent 400 wide, view left
		// 50, text 100 wide gives x = 200 - 50 - 50 = 100.
		x = parentCenter - myX - ((float) tw) / 2.f;
		// If centering would start left of the view, fall back to left padding and ellipsize to
		// the content width.
		if (x < 0) {
			x = this.getPaddingLeft();
			s = TextUtils.ellipsize(s, t, w, TextUtils.TruncateAt.END)
					.toString();
		}
		final float fm = t.ascent();
		canvas.drawText(s, x, (0 - fm) / 2 + this.getHeight() / 2, t);
	}

	public AlignTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}
}
