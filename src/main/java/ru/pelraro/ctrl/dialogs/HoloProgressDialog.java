package ru.pelraro.ctrl.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import java.text.NumberFormat;

import com.my.mail.R;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.ProgressBar;

/**
 * Progress dialog that buffers every setting in pending fields until onCreate builds the progress
 * bar, then replays them.
 */
public class HoloProgressDialog extends AlertDialog {
	/**
	 * Creates a ProgressDialog with a circular, spinning progress bar. This is
	 * the default.
	 */
	public static final int STYLE_SPINNER = 0;

	/**
	 * Creates a ProgressDialog with a horizontal progress bar.
	 */
	public static final int STYLE_HORIZONTAL = 1;

	/**
	 * Creates and shows a non-cancelable ProgressDialog with the specified title
	 * and message and a determinate progress bar.
	 *
	 * @param context  the parent context
	 * @param title    the title text for the dialog's window
	 * @param message  the text to display in the dialog
	 */
	public static HoloProgressDialog show(Context context, CharSequence title, CharSequence message) {
		return show(context, title, message, false);
	}

	/**
	 * Creates and shows a non-cancelable ProgressDialog with the specified title
	 * and message.
	 *
	 * @param context       the parent context
	 * @param title         the title text for the dialog's window
	 * @param message       the text to display in the dialog
	 * @param indeterminate whether this ProgressDialog's progress bar for this
	 *                      ProgressDialog will be indeterminate
	 */
	public static HoloProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate) {
		return show(context, title, message, indeterminate, false, null);
	}

	/**
	 * Creates and shows a ProgressDialog with the specified title and message.
	 *
	 * @param context       the parent context
	 * @param title         the title text for the dialog's window
	 * @param message       the text to display in the dialog
	 * @param indeterminate whether this ProgressDialog's progress bar for this
	 *                      ProgressDialog will be indeterminate
	 * @param cancelable    whether this dialog will be cancelable
	 */
	public static HoloProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate,
	                                      boolean cancelable) {
		return show(context, title, message, indeterminate, cancelable, null);
	}

	/**
	 * Creates and shows a ProgressDialog with the specified title and message.
	 *
	 * @param context       the parent context
	 * @param title         the title text for the dialog's window
	 * @param message       the text to display in the dialog
	 * @param indeterminate whether this ProgressDialog's progress bar for this
	 *                      ProgressDialog will be indeterminate
	 * @param cancelable    whether this dialog will be cancelable
	 * @param cancelListener
	 *                      The listener will be called when this dialog is canceled.
	 */
	public static HoloProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate,
	                                      boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		HoloProgressDialog dialog = new HoloProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		dialog.show();
		return dialog;
	}

	private ProgressBar progressBar;
	private int progressStyle = STYLE_SPINNER;
	private TextView progressNumberView;
	private TextView progressPercentView;
	private String progressNumberFormat;
	private NumberFormat progressPercentFormat;

	/**
	 * Pending values hold settings made before the view exists; onCreate applies them once the bar
	 * is inflated.
	 */
	private Drawable pendingProgressDrawable;
	private Drawable pendingIndeterminateDrawable;
	private int pendingMax;
	private int pendingProgress;
	private int pendingSecondaryProgress;
	private int pendingProgressIncrement;
	private int pendingSecondaryIncrement;
	private boolean pendingIndeterminate;
	private CharSequence pendingMessage;
	private TextView messageView;
	/**
	 * Whether the dialog is started or not. Progress set before that is kept pending.
	 */
	private boolean started;

	/**
	 * Creates a ProgressDialog with no title and a progress bar with {@link #STYLE_SPINNER} style.
	 *
	 * @param context The parent {@link android.content.Context} that the dialog should use.
	 */
	public HoloProgressDialog(Context context) {
		super(context);
		initFormats();
	}

	/**
	 * Creates a ProgressDialog with no title and a progress bar with {@link #STYLE_SPINNER} style.
	 *
	 * @param context  The parent {@link android.content.Context} that the dialog should use.
	 * @param theme The style on which to base this dialog.
	 */
	public HoloProgressDialog(Context context, int theme) {
		super(context, theme);
		initFormats();
	}

	/**
	 * @return The maximum progress level.
	 */
	public int getMax() {
		// Before onCreate there is no bar, so the buffered value is returned.
		if (progressBar != null) {
			return progressBar.getMax();
		}
		return pendingMax;
	}

	/**
	 * @return The current progress level.
	 */
	public int getProgress() {
		if (progressBar != null) {
			return progressBar.getProgress();
		}
		return pendingProgress;
	}

	/**
	 * Return the current second progress.
	 */
	public int getSecondaryProgress() {
		if (progressBar != null) {
			return progressBar.getSecondaryProgress();
		}
		return pendingSecondaryProgress;
	}

	/**
	 * Increment the progress bar by difference. Can be negative to decrement progress.
	 *
	 * @param diff The amount to increment the progress level by. Can be a negative value.
	 */
	public void incrementProgress(int diff) {
		if (progressBar != null) {
			progressBar.incrementProgress(diff);
			postProgressUpdate();
		} else {
			// Increments made before the bar exists accumulate, e.g. +3 then +2 is replayed as one
			// +5.
			pendingProgressIncrement += diff;
		}
	}

	/**
	 * Increment the secondary progress bar by difference. Can be negative to decrement secondary progress.
	 *
	 * @param diff The amount to increment the secondary level by. Can be a negative value.
	 */
	public void incrementSecondaryProgress(int diff) {
		if (progressBar != null) {
			progressBar.incrementSecondaryProgress(diff);
			postProgressUpdate();
		} else {
			pendingSecondaryIncrement += diff;
		}
	}

	private void initFormats() {
		// Default number text is "progress/max", e.g. 3 of 10 shows "3/10".
		progressNumberFormat = "%1d/%2d";
		progressPercentFormat = NumberFormat.getPercentInstance();
		// Percent text is rounded to whole numbers, e.g. 0.456 shows as 46%.
		progressPercentFormat.setMaximumFractionDigits(0);
	}

	/**
	 * Whether this ProgressDialog is in indeterminate mode.
	 *
	 * @return true if the dialog is in indeterminate mode, false otherwise.
	 */
	public boolean isIndeterminate() {
		if (progressBar != null) {
			return progressBar.isIndeterminate();
		}
		return pendingIndeterminate;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TypedArray a = getContext().obtainStyledAttributes(null,
				R.styleable.AlertDialog,
				com.my.mail.R.attr.alertDialogStyle, com.my.mail.R.style.Holo_AlertDialog);

		View view = null;
		// Only horizontal style builds the handler and number/percent views; spinner style uses a
		// message view instead.
		if (progressStyle == STYLE_HORIZONTAL) {

			progressHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					int progress = progressBar.getProgress();
					int max = progressBar.getMax();
					// Number text is blanked when indeterminate or when no format is set.
					if (progressNumberFormat != null && !progressBar.isIndeterminate()) {
						String format = progressNumberFormat;
						progressNumberView.setText(formatProgressNumber(format, progress, max));
					} else {
						progressNumberView.setText("");
					}
					if (progressPercentFormat != null && !progressBar.isIndeterminate()) {
						// With max 0 this division yields NaN or infinity; the value is formatted
						// as given.
						double percent = (double) progress / (double) max;
						String s = progressPercentFormat.format(percent);
						SpannableString tmp = new SpannableString(s);
						tmp.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
								0, s.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						progressPercentView.setText(tmp);
					} else {
						progressPercentView.setText("");
					}
				}
			};

			// Layouts come from the theme's AlertDialog attributes at indices 9 and 14, falling
			// back to the built-in layouts.
			view = getLayoutInflater().inflate(a.getResourceId(9,
					com.my.mail.R.layout.alert_dialog_progress_holo));
			progressBar = (ProgressBar) view.findViewById(com.my.mail.R.id.progress);
			progressNumberView = (TextView) view.findViewById(com.my.mail.R.id.progress_number);
			progressPercentView = (TextView) view.findViewById(com.my.mail.R.id.progress_percent);
		} else {
			view = getLayoutInflater().inflate(a.getResourceId(14,
					com.my.mail.R.layout.progress_dialog_holo));
			progressBar = (ProgressBar) view.findViewById(com.my.mail.R.id.progress);
			messageView = (TextView) view.findViewById(com.my.mail.R.id.message);
		}
		setView(view);
		a.recycle();
		// Only positive pending values are replayed, so a pending 0 or negative value is skipped
		// and the bar keeps its default.
		if (pendingMax > 0) {
			setMax(pendingMax);
		}
		if (pendingProgress > 0) {
			setProgress(pendingProgress);
		}
		if (pendingSecondaryProgress > 0) {
			setSecondaryProgress(pendingSecondaryProgress);
		}
		if (pendingProgressIncrement > 0) {
			incrementProgress(pendingProgressIncrement);
		}
		if (pendingSecondaryIncrement > 0) {
			incrementSecondaryProgress(pendingSecondaryIncrement);
		}
		if (pendingProgressDrawable != null) {
			setProgressDrawable(pendingProgressDrawable);
		}
		if (pendingIndeterminateDrawable != null) {
			setIndeterminateDrawable(pendingIndeterminateDrawable);
		}
		if (pendingMessage != null) {
			setMessage(pendingMessage);
		}
		// Indeterminate mode is always applied, since false is also a meaningful pending value.
		setIndeterminate(pendingIndeterminate);
		postProgressUpdate();
		// Called after the view is set so the parent builds the dialog with this content.
		super.onCreate(savedInstanceState);
	}

	/**
	 * Formats the progress message for the moment.
	 * By default this is just 'n/total'.
	 *
	 * @param format The format from {@link #setProgressNumberFormat(String)}
	 * @param progress The current progress
	 * @param max The maximum progress
	 * @return The formatted string
	 */
	protected String formatProgressNumber(String format, int progress, int max) {
		return String.format(format, progress, max);
	}

	private Handler progressHandler;

	private void postProgressUpdate() {
		// Updates are coalesced: one message is queued at a time and the handler reads current
		// values when it runs.
		if (progressStyle == STYLE_HORIZONTAL && progressHandler != null && !progressHandler.hasMessages(0)) {
			progressHandler.sendEmptyMessage(0);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// setProgress applies to the bar only while started; otherwise it stores the value as
		// pending.
		started = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		started = false;
	}

	/**
	 * @param indeterminate Whether the progress bar is in indeterminate mode.
	 */
	public void setIndeterminate(boolean indeterminate) {
		if (progressBar != null) {
			progressBar.setIndeterminate(indeterminate);
		} else {
			pendingIndeterminate = indeterminate;
		}

	}

	/**
	 * @param d The drawable used in indeterminate mode.
	 */
	public void setIndeterminateDrawable(Drawable d) {
		if (progressBar != null) {
			progressBar.setIndeterminateDrawable(d);
		} else {
			pendingIndeterminateDrawable = d;
		}
	}

	/**
	 * Set the maximum level for the progress dialog.
	 *
	 * @param max The maximum level.
	 */
	public void setMax(int max) {
		if (progressBar != null) {
			progressBar.setMax(max);
			postProgressUpdate();
		} else {
			pendingMax = max;
		}
	}

	@Override
	public void setMessage(CharSequence message) {
		if (progressBar != null) {
			// Horizontal style shows the message in the standard dialog message area; spinner
			// style uses its own text view.
			if (progressStyle == STYLE_HORIZONTAL) {
				super.setMessage(message);
			} else {
				messageView.setText(message);
			}
		} else {
			pendingMessage = message;
		}

	}

	/**
	 * Sets the current progress.
	 */
	public void setProgress(int value) {
		// Unlike other setters this checks started rather than the bar, so progress set after
		// onStop is buffered and only applied on the next onCreate.
		if (started) {
			progressBar.setProgress(value);
			postProgressUpdate();
		} else {
			pendingProgress = value;
		}
	}

	/**
	 * @param d A {@link android.graphics.drawable.Drawable} object used to draw the progress.
	 */
	public void setProgressDrawable(Drawable d) {
		if (progressBar != null) {
			progressBar.setProgressDrawable(d);
		} else {
			pendingProgressDrawable = d;
		}
	}

	/**
	 * Change the format of the small text showing current and maximum units of progress. The default is "%1d/%2d".
	 * Note that {@link java.lang.String#format(String, Object...)} is used to format the
	 * string.
	 *
	 * @param format A format string.
	 */
	public void setProgressNumberFormat(String format) {
		progressNumberFormat = format;
		postProgressUpdate();
	}

	/**
	 * Change the format of the small text showing the percentage of progress. The default is {@link java.text.NumberFormat#getPercentInstance()}.
	 *
	 * @param format An instance of a {@link java.text.NumberFormat} to generate the percentage text.
	 */
	public void setProgressPercentFormat(NumberFormat format) {
		progressPercentFormat = format;
		postProgressUpdate();
	}

	/**
	 * <p>
	 * Sets the style of this ProgressDialog, either {@link #STYLE_SPINNER} or
	 * {@link #STYLE_HORIZONTAL}.
	 * </p>
	 * <p>
	 * The default is {@link #STYLE_SPINNER}.
	 * </p>
	 *
	 * @param style The style of this ProgressDialog, either
	 *              {@link #STYLE_SPINNER} or {@link #STYLE_HORIZONTAL}.
	 */
	public void setProgressStyle(int style) {
		// Must be called before onCreate; the style is read only there to choose the layout.
		progressStyle = style;
	}

	/**
	 * Set the current secondary progress.
	 *
	 * @param secondaryProgress the secondary progress to set
	 */
	public void setSecondaryProgress(int secondaryProgress) {
		if (progressBar != null) {
			progressBar.setSecondaryProgress(secondaryProgress);
			postProgressUpdate();
		} else {
			pendingSecondaryProgress = secondaryProgress;
		}
	}
}
