/*
 * Makes an auto-complete field deliver backspace as a key event, even when the field looks empty.
 * On Jelly Bean and later it seeds the text with one zero-width space, puts the cursor after it,
 * and wraps its input connection in BackspaceInputConnection. That wrapper turns a one-character
 * backward delete from the keyboard into a DEL key down/up pair. Below Jelly Bean the framework
 * connection is used unchanged.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;

import java.util.List;

@SuppressWarnings("deprecation")
public class CompoundAutoCompleteTextView extends AutoCompleteTextView {
    /**
     * Character 8203 (U+200B) is placed by insertPlaceholder; it has no visible width, so the
     * field looks empty while it still holds one character that can be deleted.
     */
    public static final char ZERO_WIDTH_SPACE = 8203;

    public CompoundAutoCompleteTextView(Context context) {
        super(context);
        insertPlaceholder();
    }

    public CompoundAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Unlike the one-argument constructor, the XML constructors add the placeholder only when
        // no hint is set, because any text in the field would hide the hint.
        if (TextUtils.isEmpty(getHint())) {
            insertPlaceholder();
        }
    }

    public CompoundAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (TextUtils.isEmpty(getHint())) {
            insertPlaceholder();
        }
    }

    /**
     * Turns a single-character backward delete into a soft backspace key press.
     */
    private class BackspaceInputConnection extends InputConnectionWrapper {

        public BackspaceInputConnection(final InputConnection target, final boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean deleteSurroundingText(final int beforeLength, final int afterLength) {
            // Only a delete of exactly one character before the cursor and none after becomes a
            // key press; returning true reports it as handled, and any other lengths go to the
            // wrapped connection.
            if (beforeLength == 1 && afterLength == 0) {
                // Here we will try to emulate the normal behaviour of a
                // soft backspace keypress
                sendKeyPress(KeyEvent.KEYCODE_DEL);
                return true;
            }
            return super.deleteSurroundingText(beforeLength, afterLength);
        }

        private void sendKeyPress(final int keyCode) {
            final long eventTime = SystemClock.uptimeMillis();
            // The down and up events share eventTime as their down time, and the up event gets a
            // fresh uptime; super.sendKeyEvent sends both to the wrapped connection, not back
            // through this class.
            super.sendKeyEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keyCode, 0, 0, KeyCharacterMap
                    .VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
            super.sendKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), eventTime, KeyEvent.ACTION_UP, keyCode,
                    0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
        }
    }

    private void insertPlaceholder() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setText(String.valueOf(ZERO_WIDTH_SPACE));
            setSelection(1);
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // If the default keyboard is not a system app, the framework connection for outAttrs
            // is wrapped; otherwise null selects the BaseInputConnection branch, which does not
            // touch outAttrs.
            return isThirdPartyImeEnabled(getContext()) ? createInputConnection(outAttrs) : createInputConnection(null);
        } else {
            return super.onCreateInputConnection(outAttrs);
        }
    }

    private InputConnection createInputConnection(EditorInfo outAttrs) {
        if (outAttrs == null) {
            // This mutable connection edits the view's own Editable through getEditable.
            final BaseInputConnection baseInputConnection = new BaseInputConnection(this, true) {
                @Override
                public Editable getEditable() {
                    return getEditableText();
                }
            };
            return new BackspaceInputConnection(baseInputConnection, true);
        } else {
            InputConnection targetInputConnection = super.onCreateInputConnection(outAttrs);
            return new BackspaceInputConnection(targetInputConnection, true);
        }
    }

    /**
     * Returns true only if an enabled input method matches the id in the secure
     * default-input-method setting and lacks FLAG_SYSTEM; an empty list or a system default
     * keyboard gives false.
     */
    private static boolean isThirdPartyImeEnabled(Context context) {
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        final List<InputMethodInfo> imis = imm.getEnabledInputMethodList();
        final int size = imis.size();
        for (int i = 0; i < size; i++) {
            final InputMethodInfo imi = imis.get(i);
            if (imi.getId().equals(Settings.Secure
                    .getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD))
                    && (imi.getServiceInfo().applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                return true;
            }
        }
        return false;
    }
}
