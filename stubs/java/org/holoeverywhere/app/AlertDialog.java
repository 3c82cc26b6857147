// Stand-in for the HoloEverywhere library: an alert dialog and its builder over the framework AlertDialog.
package org.holoeverywhere.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class AlertDialog extends Dialog {
    public AlertDialog(Context context) {
        this(context, 0);
    }

    public AlertDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private final Context context;
        private final int theme;
        private CharSequence title, message;
        private View view;
        private ListAdapter adapter;
        private OnClickListener adapterListener;
        private final CharSequence[] buttonTexts = new CharSequence[3];
        private final OnClickListener[] buttonListeners = new OnClickListener[3];
        private boolean cancelable = true;
        private OnCancelListener onCancelListener;

        public Builder(Context context) {
            this(context, 0);
        }

        public Builder(Context context, int theme) {
            this.context = theme == 0 ? context : new ContextThemeWrapper(context, theme);
            this.theme = theme;
        }

        /**
         * With theme 0 this is the caller's own context, not one in the dialog theme as the
         * framework builder gives.
         */
        public Context getContext() {
            return context;
        }

        public Builder setTitle(int titleId) {
            return setTitle(context.getText(titleId));
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(int messageId) {
            return setMessage(context.getText(messageId));
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setAdapter(ListAdapter adapter, OnClickListener listener) {
            this.adapter = adapter;
            adapterListener = listener;
            return this;
        }

        public Builder setPositiveButton(int textId, OnClickListener listener) {
            return setButton(BUTTON_POSITIVE, context.getText(textId), listener);
        }

        public Builder setPositiveButton(CharSequence text, OnClickListener listener) {
            return setButton(BUTTON_POSITIVE, text, listener);
        }

        public Builder setNegativeButton(int textId, OnClickListener listener) {
            return setButton(BUTTON_NEGATIVE, context.getText(textId), listener);
        }

        public Builder setNegativeButton(CharSequence text, OnClickListener listener) {
            return setButton(BUTTON_NEGATIVE, text, listener);
        }

        public Builder setNeutralButton(int textId, OnClickListener listener) {
            return setButton(BUTTON_NEUTRAL, context.getText(textId), listener);
        }

        private Builder setButton(int which, CharSequence text, OnClickListener listener) {
            buttonTexts[-1 - which] = text;
            buttonListeners[-1 - which] = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setOnCancelListener(OnCancelListener listener) {
            onCancelListener = listener;
            return this;
        }

        public AlertDialog create() {
            final AlertDialog dialog = new AlertDialog(context, theme);
            if (title != null) {
                dialog.setTitle(title);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (adapter != null) {
                ListView list = new ListView(dialog.getContext());
                list.setAdapter(adapter);
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        if (adapterListener != null) {
                            adapterListener.onClick(dialog, position);
                        }
                        dialog.dismiss();
                    }
                });
                dialog.setView(list);
            } else if (view != null) {
                dialog.setView(view);
            }
            for (int i = 0; i < buttonTexts.length; i++) {
                if (buttonTexts[i] != null) {
                    dialog.setButton(-1 - i, buttonTexts[i], buttonListeners[i]);
                }
            }
            dialog.setCancelable(cancelable);
            dialog.setOnCancelListener(onCancelListener);
            return dialog;
        }
    }
}
