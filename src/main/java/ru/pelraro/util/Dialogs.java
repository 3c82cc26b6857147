/*
 * Android UI helpers: message, two-button, custom-view and text-input alert dialogs, toasts, and a
 * compact file-size formatter. In the generic dialogs, each button click reaches a Callback
 * through a shared ButtonClickListener, which passes the clicked button's constant as the first
 * argument. CallbackTask runs doWork on an AsyncTask background thread and then invokes its
 * Callback on the UI thread through publishProgress. DelayedCallback uses it to call back
 * repeatedly on a timer until cancel is called. Text-input dialogs report instead through
 * InputCallback, with an ok flag and the typed text.
 */
package ru.pelraro.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.my.mail.R;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ContextThemeWrapperPlus;

import ru.pelraro.Log;

@Log.LogConfig(level = Log.Level.I, tag = "St")
public class Dialogs {
    private final static Log log = Log.forClass(Dialogs.class);

    /**
     * Holds two context objects that invoke passes to compute. The no-argument constructor leaves
     * both null.
     */
    public static abstract class Callback {
        public Object first;
        public Object second;

        public Callback(Object context1, Object context2) {
            first = context1;
            second = context2;
        }

        public Callback() {
            super();
        }

        public int invoke() {
            return compute(first, second);
        }

        public abstract int compute(Object first, Object second);
    }

    /**
     * publishProgress after doWork goes through onProgressUpdate to notifyProgress on the UI
     * thread, which calls cb.invoke. A null cb skips that call.
     */
    public static abstract class CallbackTask extends AsyncTask<Void, Void, Void> {
        Callback cb;

        @Override
        protected Void doInBackground(Void... params) {
            return runInBackground(params);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            notifyProgress(values);
        }

        public CallbackTask(Callback a_cb) {
            super();
            cb = a_cb;
        }

        // Runs the work synchronously on the calling thread.
        public void runNow() {
            // Unlike start, no progress is published here, so the callback is not invoked.
            doWork(cb);
        }

        public void start() {
            execute();
        }

        protected void notifyProgress(Void... derp) {
            if (cb != null)
                cb.invoke();
        }

        /**
         * An exception from doWork is swallowed and also skips publishProgress, so the callback
         * runs only after doWork returns normally.
         */
        protected Void runInBackground(Void... params) {
            try {
                doWork(cb);
                publishProgress();
            } catch (Exception ex) {
            }
            return null;
        }

        public abstract void doWork(Callback cb);
    }

    /**
     * cancelled is read by the polling loop on the background thread and is set by cancel from the
     * caller's thread.
     */
    public static abstract class DelayedCallback extends Callback {
        boolean cancelled = false;

        // Invokes the callback after the first delay, then repeatedly at the interval until cancelled.
        public void pollUntilCancelled(final int firstPollDelay, final int intervalPollDelay) {
            // runInBackground is overridden to drop the trailing publishProgress, so every
            // callback comes from a publishProgress inside doWork.
            new CallbackTask(this){
                @Override
                protected Void runInBackground(Void... params) {
                    try {
                        doWork(cb);
                    } catch (Exception ex) {
                    }
                    return null;
                }

                @Override
                public void doWork(Callback cb) {
                    try {
                        // Joining the current thread with a timeout just waits that many
                        // milliseconds. For example, 500 and 1000 call back after about half a
                        // second and then every second. An interval of zero or less calls back
                        // once, and an interrupt ends polling silently.
                        if (firstPollDelay > 0) Thread.currentThread().join(firstPollDelay);
                        publishProgress();
                        if (intervalPollDelay > 0)
                            while (!cancelled) {
                                Thread.currentThread().join(intervalPollDelay);
                                publishProgress();
                            }
                    } catch (Throwable t) {
                    }
                }
            }.
                    start();
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Calls compute directly with the clicked button's constant, such as
     * DialogInterface.BUTTON_POSITIVE, boxed as the first argument, so callback.first is ignored.
     * A null callback ignores clicks.
     */
    static class ButtonClickListener implements DialogInterface.OnClickListener {
        Callback callback;

        public ButtonClickListener(Callback cb) {
            callback = cb;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            if (callback != null) callback.compute(new Integer(i), callback.second);
        }
    }

    /**
     * The dialog is cancellable.
     */
    public static AlertDialog showMessageDialog(Context context, String str, String title,
                                                final Callback cb) {
        return showCancellableMessageDialog(context, str, title, true, cb);
    }


    public static AlertDialog showCancellableMessageDialog(Context context, String str,
                                                           String title, boolean cancellable, final Callback cb) {
        // Shows a single OK button. cancellable decides whether the back key can dismiss it.
        AlertDialog driedDialog = new AlertDialog.Builder(context).create();

        driedDialog.setMessage(str);
        ButtonClickListener wet = new ButtonClickListener(cb);
        if (title != null) driedDialog.setTitle(title);
        driedDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                context.getString(R.string.ok), wet);

        driedDialog.setCancelable(cancellable);
        driedDialog.show();

        return driedDialog;
    }

    public static AlertDialog showTwoButtonDialog(Context context, String str, String positiveBtn,
                                                  String negativeBtn,
                                                  String title, final Callback cb) {
        // Both buttons share one listener, so the callback tells them apart by the button constant
        // it receives first.
        AlertDialog graham = new AlertDialog.Builder(context).create();

        graham.setMessage(str);
        ButtonClickListener cracker = new ButtonClickListener(cb);
        if (title != null) graham.setTitle(title);
        graham.setButton(DialogInterface.BUTTON_POSITIVE,
                positiveBtn, cracker);
        graham.setButton(DialogInterface.BUTTON_NEGATIVE,
                negativeBtn, cracker);
        graham.show();
        return graham;
    }

    public static AlertDialog showCustomViewDialog(Context context, View view, String positiveBtn,
                                                   String negativeBtn, String neutralBtn,
                                                   String title, final Callback cb) {
        // The view forms the dialog body, and any button whose label is null is left off.
        AlertDialog graham = new AlertDialog.Builder(context).create();
        ButtonClickListener cracker = new ButtonClickListener(cb);

        graham.setView(view);

        if (title != null) graham.setTitle(title);
        if (positiveBtn != null) graham.setButton(DialogInterface.BUTTON_POSITIVE,
                positiveBtn, cracker);
        if (negativeBtn != null) graham.setButton(DialogInterface.BUTTON_NEGATIVE,
                negativeBtn, cracker);
        if (neutralBtn != null) graham.setButton(DialogInterface.BUTTON_NEUTRAL,
                neutralBtn, cracker);
        graham.show();
        return graham;
    }

    public static AlertDialog showCustomViewDialogByResId(Context context, View view,
                                                          int positiveBtn, int negativeBtn,
                                                          int neutralBtn, int title,
                                                          final Callback cb) {
        // A resource id of 0 means no such button or no title.
        return showCustomViewDialog(context, view,
                positiveBtn == 0 ? null : context.getString(positiveBtn),
                negativeBtn == 0 ? null : context.getString(negativeBtn),
                neutralBtn == 0 ? null : context.getString(neutralBtn),
                title != 0 ? context.getString(title) : null,
                cb);
    }

    public interface InputCallback {
        void onResult(boolean ok, String result);
    }

    public static AlertDialog showEditDialog(Context ctx,
                                             int positiveBtnRes, int negativeBtnRes, String title,
                                             String value, final InputCallback cb, boolean isDigitEdit) {
        // Layout 0 selects the default input layout.
        return showEditDialogWithLayout(0, ctx, positiveBtnRes, negativeBtnRes, title,
                value, cb, isDigitEdit);
    }

    public static AlertDialog showOkCancelEditDialog(int layoutResourceId, Context ctx,
                                                     String title,
                                                     final InputCallback cb) {
        // The layout must contain an EditText with id text. The labels are fixed to OK and Cancel,
        // and the field starts empty.
        return showEditDialogWithLayout(layoutResourceId, ctx, R.string.ok, R.string.cancel,
                title, null, cb, false);
    }

    public static Context createAlertThemeContext(Context context) {
        // Reads alertDialogTheme from the caller's theme and falls back to the Holo alert style.
        // The TypedArray must be recycled after reading.
        TypedArray themeAttributeArray = context.obtainStyledAttributes(new int[]{R.attr.alertDialogTheme});
        int themeResId = themeAttributeArray.getResourceId(0, R.style.Holo_Theme_Dialog_Alert);
        themeAttributeArray.recycle();

        return new ContextThemeWrapperPlus(context, themeResId);
    }

    public static AlertDialog showEditDialogWithLayout(int layoutResourceId, final Context ctx,
                                                       int positiveBtnRes, int negativeBtnRes,
                                                       String title,
                                                       String value, final InputCallback cb,
                                                       boolean isDigitEdit) {
        // The builder takes the theme id back from the wrapper, so the inflated view and the
        // dialog use the same theme.
        Context themedContext = createAlertThemeContext(ctx);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, ((ContextThemeWrapperPlus)
                themedContext).getThemeResource());


        if (layoutResourceId == 0) layoutResourceId = R.layout.dlg_folder_pass;


        final View view = LayoutInflater.from(
                themedContext)
                .inflate(layoutResourceId, null);
        final EditText edit = (EditText) view.findViewById(R.id.text);
        // With the flag set, the field becomes masked text entry.
        if (isDigitEdit)
            edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        if (value != null)
            edit.setText(value);
        // ok is true only for the positive button. The negative button reports false along with
        // the current text.
        DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cb.onResult(which == DialogInterface.BUTTON_POSITIVE
                                ? true : false,
                        edit.getEditableText().toString());
            }
        };
        // The dialog is not cancellable, so the back key does not close it.
        builder.setView(view)
                .setPositiveButton(positiveBtnRes, btnListener)
                .setNegativeButton(negativeBtnRes, btnListener)
                .setTitle(title)
                .setCancelable(false);

        // The dialog is created but not shown. The caller must call show on the returned dialog.
        final AlertDialog dlg = builder.create();

        Button okBtn = dlg.getButton(AlertDialog.BUTTON_POSITIVE);

        // When the button already exists, it starts disabled for a null or empty value. The
        // watcher below re-checks it on each edit.
        if (okBtn != null) okBtn.setEnabled(!TextUtils.isEmpty(value));

        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }


            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                Button b = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                if (b != null)
                    b.setEnabled(!TextUtils.isEmpty(arg0));
            }

        });

        edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
                boolean res = false;
                // IME_NULL arrives for the Enter key. It dismisses the dialog and reports ok with
                // the text, whatever the positive button's state.
                if (arg1 == EditorInfo.IME_NULL) {
                    dlg.dismiss();
                    res = true;
                    cb.onResult(true, edit.getEditableText().toString());
                }
                return res;
            }
        });

        edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Forces the soft keyboard open whenever the field gains focus.
                if (hasFocus)
                    dlg.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    );
            }
        });
        return dlg;
    }

    // Formats a file size compactly: drops a zero fraction and lowercases the last unit letter.
    public static final String formatShortFileSize(Context context, long number) {
        // For example, "1.00 MB" becomes "1.00MB". The last letter is at 5 and the unit run starts
        // at 4. numStr "1.00" has fraction "00", which is dropped, giving "1 Mb". A comma is tried
        // first as the decimal mark.
        String str = android.text.format.Formatter.formatFileSize(context, number);
        str = str.replace(" ", "");
        int firstNonDigit = -1;
        // Leaves firstNonDigit at the index of the last letter, or -1 when there is none.
        for (int i = 0; i < str.length(); i++)
            if (Character.isLetter(str.charAt(i)))
                firstNonDigit = i;
        // A string with no letters, or with only a leading letter, is returned with just its
        // spaces removed.
        if (firstNonDigit >= 1) {
            char c = Character.toLowerCase(str.charAt(str.length() - 1));
            // The unit is the run of letters ending at the last letter; the number ends just
            // before the first of them.
            int unitStart = firstNonDigit;
            while (unitStart > 0 && Character.isLetter(str.charAt(unitStart - 1))) unitStart--;
            String numStr = str.substring(0, unitStart);
            int dotPos = numStr.indexOf(',');
            if (dotPos < 0) dotPos = numStr.indexOf('.');
            // Only an all-zero fraction of one or two digits is dropped, so "1.50" keeps its
            // fraction.
            if (dotPos > 0) {
                String fraction = numStr.substring(dotPos + 1);
                if ("00".equals(fraction) || "0".equals(fraction))
                    numStr = numStr.substring(0, dotPos);
            }
            str = numStr + " " +
                    str.substring(unitStart, str.length() - 1) + c;
        }
        return str;
    }

    public static final String nullToEmpty(String str) {
        // Null becomes "", and any other string is returned unchanged.
        if (str == null) str = "";
        return str;
    }

    public static final void showToast(Context c, String str) {
        Toast.makeText(c, str, Toast.LENGTH_LONG).show();
    }

    public static final void showToastResource(Context c, int res) {
        Toast.makeText(c, res, Toast.LENGTH_LONG).show();
    }

}
