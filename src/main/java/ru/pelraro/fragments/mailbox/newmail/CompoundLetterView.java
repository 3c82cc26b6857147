/*
 * Recipient-entry widget for composing mail: typed or picked addresses become bubble views in a
 * LetterView, whose children from getContentStartIndex onward are treated as bubbles, with an
 * autocomplete input added to it. Text moves from the input through SeparatorTextWatcher, the key
 * listener and the focus listener, and all of them end in addRecipient. Bubble removal goes
 * through a popup, and the popup's touch listener and the delete key share popupPending and
 * selectedBubble. On Jelly Bean and later the input starts with a zero-width character, so a
 * backspace in a visually empty field still reaches the watcher. initInputView must run before
 * anything touches the input.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.my.mail.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.Log;
import ru.pelraro.MailApplication;
import ru.pelraro.fragments.mailbox.CompoundAutoCompleteTextView;
import ru.pelraro.fragments.mailbox.LetterView;
import ru.pelraro.fragments.view.CropImageView;
import ru.pelraro.mailbox.addressbook.AddressbookAutoCompleteAdapter;
import ru.pelraro.util.MiscUtils;
import ru.pelraro.util.address.MailAddress;

@Log.LogConfig(level = Log.Level.D, tag = "CompoundLetterView")
@SuppressLint({ "ResourceAsColor", "NewApi" })
public class CompoundLetterView extends LinearLayout
{
    private static final Log log = Log.forClass(CompoundLetterView.class);
    // zero-width space kept in the input so that backspace over an empty field can be detected
    private static final char INVISIBLE_CHAR = '\u200B';
    // Pixel size read from bubble_avatar_size in init and passed to the image loader for every
    // bubble avatar.
    private int avatarSize;

    public interface OnInputChangedListener 
    {
        void onInputChanged();
    }
    
    public interface OnRecipientsChangedListener 
    {
        void onRecipientsChanged();
    }
    
    public interface OnAddContactListener
    {
        void onAddContactClicked();
    }

    private OnInputChangedListener inputListener;

    private CompoundAutoCompleteTextView inputView;
    private LetterView letterView; 
    private LayoutInflater inflater;
    // Height hidden by the soft keyboard, derived in layoutListener together with rootHeight;
    // isTouchOutside uses both.
    private int keyboardHeight;
    private int rootHeight;
    private PopupWindow popupWindow;
    private int autoCompleteLayoutId;
    private int dropDownAnchorId;
    private String labelText = "";
    // Bubble last shown in the popup; the next delete key press removes it when popupPending is
    // set.
    private View selectedBubble;
    private OnEnterListener enterListener;
    // Set when the popup was closed by a touch counted as outside (keyboard area or raw 0,0), so
    // that a following backspace deletes selectedBubble instead of reopening the popup. It is
    // cleared when a popup opens, when the input holds more than one character, or when a bubble
    // is removed.
    private boolean popupPending = false;
    private float bubbleTopPadding = 0;
    private float bubbleSpacing = 0;
    private boolean keyboardVisible = false;
    private boolean addButtonVisible;
    private OnAddContactListener addContactListener;
    private View.OnFocusChangeListener externalFocusListener;
    private OnRecipientsChangedListener recipientsListener;

    // On focus loss, whatever was typed (minus the zero-width character and leading separators)
    // becomes a recipient, with the text used as both name and address. The external listener is
    // notified on both gain and loss.
    private OnFocusChangeListener focusListener = new OnFocusChangeListener()
    {
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            if(!hasFocus) {
                String typed = inputView.getText().toString().trim();
                typed = separatorWatcher.normalize(typed);
                if (!TextUtils.isEmpty(typed))
                {
                    addRecipient(typed, typed);
                }
            }
            if (externalFocusListener != null)
            {
                externalFocusListener.onFocusChange(v, hasFocus);
            }
        }
    };

    // Recomputes keyboard state after each layout: the visible display frame shrinks when the
    // keyboard opens, so its missing height is taken as the keyboard height. Example: a root 1920
    // px tall and a visible frame of 1100 px give keyboardHeight 820, which exceeds 1920 / 3 =
    // 640, so keyboardVisible becomes true.
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout()
        {
            Rect rect = new Rect();
            View rootView = getRootView();
            rootView.getWindowVisibleDisplayFrame(rect);
            rootHeight = rootView.getRootView().getHeight();
            keyboardHeight = rootHeight - (rect.bottom - rect.top);
            keyboardVisible = (keyboardHeight > rootHeight / 3);
        }
    };

    public CompoundLetterView(Context context)
    {
        super(context);
        init(context);
    }

    public CompoundLetterView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // readAttributes must run before init, because addInputAndButton reads labelText and
        // addButtonVisible. The one-argument constructor skips it, leaving those fields at their
        // initial values.
        readAttributes(attrs);
        init(context);
    }

    @SuppressLint("NewApi")
    public CompoundLetterView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        readAttributes(attrs);
        init(context);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
    {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }
    
    // Inflates compound_letter_view into this layout and takes its LetterView, then registers the
    // keyboard listener on the root's observer and adds the label and add button. The input is
    // added later, by initInputView.
    public void init(Context context)
    {
        avatarSize = (int) getContext().getResources().getDimension(R.dimen.bubble_avatar_size);
        setOrientation(LinearLayout.VERTICAL);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View content = inflater.inflate(R.layout.compound_letter_view, this, true);
        letterView = (LetterView) content.findViewById(R.id.letter_view);

        getRootView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        addInputAndButton();
    }
    
    // Gives the LetterView the label as its first view and the add-contact button as its second.
    // Line breaking follows the addButtonVisible attribute, and the button's touch area is widened
    // through MiscUtils.
    private void addInputAndButton()
    {
        TextView textView = createLabelView();
        textView.setText(labelText); 
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(params);
        final int iconsHorizontalDelta = 1000;
        final int iconsVerticalDelta = 1000;

        ImageView button = new ImageView(getContext(), null, R.style.mapp_contact_button);
        button.setId(R.id.users_icon);
        button.setImageResource(R.drawable.add_contact_button);
        button.setBackgroundResource(R.drawable.add_contact_button_background);
        button.setOnClickListener(addButtonClickListener);

        letterView.setFirstView(textView);
        letterView.setSecondView(button);
        letterView.setBreakLines(addButtonVisible);
        MiscUtils.expandTouchArea(button, 0, iconsHorizontalDelta, iconsVerticalDelta, 0);
    }

    
    private TextView createLabelView()
    {
        TextView view = new TextView(getContext(),null, R.style.mapp_mailview_label);
        view.setTextAppearance(getContext(), R.style.mapp_mailview_label);
        return view;
    }

    // Inflates the input from autoCompleteLayoutId and wires the suggestion, key, text and focus
    // listeners before adding it to the LetterView. inputView stays null until this runs, and
    // addRecipient, getRecipientsString, getTypedRecipient and the listeners all dereference it,
    // so this must be called before they are used.
    public void initInputView(AddressbookAutoCompleteAdapter adapter) 
    {
        inputView = (CompoundAutoCompleteTextView) inflater.inflate(autoCompleteLayoutId, null);
        inputView.setOnItemClickListener(itemClickListener);
        inputView.setOnKeyListener(keyListener);
        inputView.addTextChangedListener(separatorWatcher);        
        inputView.setDropDownAnchor(dropDownAnchorId);
        inputView.setAdapter(adapter);
        inputView.setOnFocusChangeListener(focusListener);
        letterView.addEditText(inputView);
    }
    
    public void setAddContactListener(OnAddContactListener listener)
    {
        addContactListener = listener;
    }
    
    public void setEnterListener(OnEnterListener enterListener)
    {
        this.enterListener = enterListener;
    }
    
    public void setRecipientsListener(OnRecipientsChangedListener listener)
    {
        recipientsListener = listener;
    }
    
    // Reads CompoundLetterView styleable values by index, and recycle in finally releases the
    // TypedArray even if a read throws. Missing attributes fall back to the given defaults, except
    // labelText, which becomes null when its attribute is absent.
    public void readAttributes(AttributeSet attrs)
    {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CompoundLetterView);
        try 
        {
            labelText = a.getString(1); 
            bubbleTopPadding = a.getDimension(2, 0); 
            bubbleSpacing = a.getDimension(3, 0); 
            dropDownAnchorId = a.getResourceId(4, R.id.gray_line_divider_1);
            autoCompleteLayoutId = a.getResourceId(5, R.layout.new_mail_autocomplete); 
            addButtonVisible = a.getBoolean(0, false);
        } finally 
        {
            a.recycle();
        }

    }

    // Builds a comma-separated recipient list: each bubble contributes a MailAddress made from its
    // shown text and its tagged address, then any still-typed text is added as a bare address. The
    // separator goes only between entries, so three addresses yield two separators and no
    // addresses yield an empty string.
    public String getRecipientsString()
    {
        List<MailAddress> addrs = new ArrayList<MailAddress>();
        for (int i = letterView.getContentStartIndex(); i < letterView.getChildCount(); i++)
        {
            View childAt = letterView.getChildAt(i);
            TextView address = (TextView) childAt.findViewById(R.id.text);
            String name = address.getText().toString();
            String email = (String) address.getTag();
            addrs.add(new MailAddress(name, email, null));
        }
        String lastRecipient = separatorWatcher.normalize(inputView.getText().toString());
        if (!TextUtils.isEmpty(lastRecipient))
        {
            addrs.add(new MailAddress(null, lastRecipient, null));
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < addrs.size(); i++)
        {
            MailAddress addr = addrs.get(i);
            b.append(addr.toString());
            if (i != addrs.size() - 1)
            {
                b.append(", ");
            }
        }
        return b.toString();
    }

    public String getTypedRecipient()
    {
        return separatorWatcher.normalize(inputView.getText().toString());
    }

    public void setExternalFocusListener(View.OnFocusChangeListener listener)
    {
        externalFocusListener = listener;
    }

    // Rasterizes a label-styled TextView into a bitmap drawable. Both measure specs are
    // unspecified, so the view takes its natural size, and the trailing space adds a gap after the
    // text. Bounds are shifted down by bubbleTopPadding: a 120×40 view with 6 px padding gets
    // bounds (0, 6, 120, 46).
    public Drawable createBubbleDrawable(String text)
    {
        TextView view = createLabelView();
        String withSpace = text +  " "; 
        view.setText(withSpace);

        int textSpec = View.MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int unspecified = MeasureSpec.UNSPECIFIED;
        view.measure(unspecified, textSpec);
        final int width = view.getMeasuredWidth();
        final int height = view.getMeasuredHeight();

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.layout(0, 0, width, height);
        view.draw(canvas);
        Drawable rasterizedDrawable = new BitmapDrawable(getContext().getResources(), bitmap);
        rasterizedDrawable.setBounds(0, (int) this.bubbleTopPadding, width, height + (int) this.bubbleTopPadding);
        return rasterizedDrawable;
    }

    // Duplicate check used before a bubble is added. It scans bubbles from the content start index
    // and matches only on the address stored as each bubble's tag; the name argument is not
    // compared.
    public boolean hasRecipient(String name, String address)
    {
        for (int i = letterView.getContentStartIndex(); i < letterView.getChildCount(); i++)
        {
            View childAt = letterView.getChildAt(i);
            TextView bubble = (TextView) childAt.findViewById(R.id.text);
            if (address.equals((String) bubble.getTag()))
            {
                return true;
            }
        }
        return false;
    }

    // True only when no bubble follows the content start index and the normalized typed text is
    // empty, so an input holding just the zero-width character still counts as empty.
    public boolean isEmpty()
    {
        return letterView.getChildCount() - letterView.getContentStartIndex() <= 0
                && TextUtils.isEmpty(getTypedRecipient());
    }

    public void addRecipient(String name, String address)
    {
        // Resets the input first so the committed text disappears. On Jelly Bean and later the
        // reset leaves one zero-width character with the cursor after it, so a later backspace
        // deletes that character and beforeTextChanged sees the deletion.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            inputView.setText(String.valueOf(INVISIBLE_CHAR));
            inputView.setSelection(1);
        } else
        {
            inputView.setText("");
        }

        // A blank or null name falls back to the address for the bubble text; the address itself
        // always goes into the tag.
        String toAdd;
        if (name == null || name.trim().length() == 0)
        {
            toAdd = address;
        } else
        {
            toAdd = name;
        }
        // Duplicates by address are skipped, but recipientsListener is still notified below.
        if (!hasRecipient(toAdd, address))
        {
            View view = inflater.inflate(R.layout.bubble_item, null);
            CropImageView icon = (CropImageView) view.findViewById(R.id.left_icon);
            TextView tv = (TextView) view.findViewById(R.id.text);
            MailApplication application = (MailApplication)getContext().getApplicationContext();
            application.getImageLoader().displayAvatarForCurrentAccount(icon, address, toAdd, avatarSize, getContext());
            tv.setText(toAdd);
            tv.setTag(address);
            view.setOnClickListener(bubbleClickListener);
            letterView.addView(view);
            // The new address is registered with the adapter as an ignored email.
            AddressbookAutoCompleteAdapter adapter = (AddressbookAutoCompleteAdapter) inputView.getAdapter();
            if (adapter != null)
            {
                adapter.addIgnoredEmail(address);
            }
        }
        if (recipientsListener != null)
        {
            recipientsListener.onRecipientsChanged();
        }
    }

    // Same traversal as getRecipientsString, but it returns only the tagged addresses, with the
    // normalized typed text appended when it is non-empty.
    public ArrayList<String> getRecipientAddresses() {
        ArrayList<String> recipients = new ArrayList<String>();
        LetterView letters = getLetterView();
        for (int i = letters.getContentStartIndex(); i < letters.getChildCount(); i++) {
            TextView tv = (TextView) letters.getChildAt(i).findViewById(R.id.text);
            recipients.add((String)tv.getTag());
        }
        String lastRecipient = getTypedRecipient();
        if (!TextUtils.isEmpty(lastRecipient)) {
            recipients.add(lastRecipient);
        }
        return recipients;
    }
    
    // Enables or disables each bubble child individually before doing the same for the container
    // itself.
    @Override
    public void setEnabled(boolean enabled)
    {
        LetterView letters = getLetterView();
        for (int i = letters.getContentStartIndex(); i < letters.getChildCount(); i++) {
            letters.getChildAt(i).setEnabled(enabled);
        }
        super.setEnabled(enabled);
    }
    // Matches bubbles by their displayed text, not their tag, and rewrites both text and tag to
    // newAddress. It then reloads the avatar with newAddress as both address and name. Every
    // matching bubble is updated.
    public void updateRecipient(String oldAddress, String newAddress)
    {
        for (int i = letterView.getContentStartIndex(); i < letterView.getChildCount(); i++)
        {
            View childAt = letterView.getChildAt(i);
            TextView bubble = (TextView) childAt.findViewById(R.id.text);
            CropImageView icon = (CropImageView) childAt.findViewById(R.id.left_icon);
            if (oldAddress.equals(bubble.getText().toString()))
            {
                bubble.setText(newAddress);
                bubble.setTag(newAddress);
                MailApplication application = (MailApplication)getContext().getApplicationContext();
                application.getImageLoader().displayAvatarForCurrentAccount(icon, newAddress, newAddress, avatarSize, getContext());
            }
        }
    }

    /** 
     * Checks if contains recipients other than provided
     */
    public boolean hasOtherRecipient(String address)
    {
        // With exactly one bubble, the answer depends on whether its shown text differs from
        // address; two or more bubbles always count as other recipients.
        int index = letterView.getContentStartIndex();
        int count = letterView.getChildCount() - index;
        boolean hasOther = false;
        // With no bubbles, count is 0 and neither branch runs, so the result stays false.
        if (count > 1) {
            hasOther = true;
        } else if (count == 1) {
            View firstBubble = letterView.getChildAt(index);
            TextView bubble = (TextView)firstBubble.findViewById(R.id.text);
            hasOther = !bubble.getText().toString().equals(address);
        }
        return hasOther;
    }


    // Removes the bubble view, takes its address out of the adapter's ignored set and refreshes
    // the suggestion list, then notifies recipientsListener.
    protected void removeBubble(View view)
    {
        letterView.removeView(view);
        TextView address = (TextView) view.findViewById(R.id.text);
        AddressbookAutoCompleteAdapter adapter = (AddressbookAutoCompleteAdapter) inputView.getAdapter();
        if (adapter != null)
        {
            adapter.removeIgnoredEmail((String) address.getTag());
            adapter.notifyDataSetChanged();
        }
        if (recipientsListener != null)
        {
            recipientsListener.onRecipientsChanged();
        }
    }
    // Removes the last child if it lies at or past the content start index, and un-ignores its
    // address in the adapter. Unlike removeBubble, it neither refreshes the adapter nor notifies
    // recipientsListener.
    public void removeLastBubble()
    {
        int index = letterView.getChildCount() - 1;
        if (index >= letterView.getContentStartIndex())
        {
            View childAt = letterView.getChildAt(index);
            TextView address = (TextView) childAt.findViewById(R.id.text);
            String tag = address.getTag().toString();
            letterView.removeView(letterView.getChildAt(index));
            AddressbookAutoCompleteAdapter adapter = (AddressbookAutoCompleteAdapter) inputView.getAdapter();
            if (adapter != null) 
            {
                adapter.removeIgnoredEmail(tag);
            }
        }
    }
    
    public void removeAllBubbles()
    {
        // The count is read once before the loop, so each pass removes one trailing bubble until
        // that many are gone.
        for(int i = 0, count = getBubbleCount(); i < count; i++ )
        {
            removeLastBubble();
        }
    }

    // Returns null when no child lies at or past the content start index.
    public View getLastBubble()
    {
        int index = letterView.getChildCount() - 1;
        if(index >= letterView.getContentStartIndex())
        {
            return letterView.getChildAt(index);
        }
        return null;
    }

    public int getBubbleCount()
    {
        return letterView.getContentCount();
    }

    // Puts a bubble into its selected state and shows a popup with its address below it. The
    // bubble's click listener is cleared and its avatar is swapped for the discard icon. The
    // original avatar drawable is handed to PopupTouchListener so it can be restored when the
    // popup closes without removing the bubble.
    private void showBubblePopup(Context context, ViewGroup view)
    {
        selectedBubble = view;
        popupPending = false;
        CropImageView leftIcon = (CropImageView) view.findViewById(R.id.left_icon);
        Drawable avatarDrawable = leftIcon.getDrawable();
        TextView address = (TextView) view.findViewById(R.id.text);
        final TextView popupView = (TextView) inflater.inflate(R.layout.bubble_popup, null);
        popupWindow = new PopupWindow(getContext());
        view.setOnClickListener(null);
        leftIcon.setImageResource(R.drawable.btn_compose_discard_contact);
        leftIcon.setScaleEnabled(false);
        view.setSelected(true);
        String emailAddress = address.getTag().toString();

        if (address.getTag() != null)
        {
            popupView.setText(emailAddress);
        }

        // Measured with unspecified specs so the popup window can be sized to the text's natural
        // width and height.
        int textSpec = View.MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        popupView.measure(textSpec, textSpec);
        fixPopupAnchor(popupWindow);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setContentView(popupView); 
        popupWindow.setWidth(popupView.getMeasuredWidth());
        popupWindow.setHeight(popupView.getMeasuredHeight());
        BitmapDrawable bitmapDrawable = new BitmapDrawable();
        popupWindow.setBackgroundDrawable(bitmapDrawable);
        int topBottomMargin = (int)getResources().getDimension(R.dimen.bubble_popup_top_margin);
        popupWindow.showAsDropDown(view, 0, topBottomMargin);
        // The touch interceptor is set after the popup is shown; it decides whether a dismissal
        // removes the bubble or restores it.
        popupWindow.setTouchInterceptor(new PopupTouchListener(view, avatarDrawable, popupWindow));
    }

    OnClickListener bubbleClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            showBubblePopup(getContext(), (ViewGroup) v);
        }
    };
    
    View.OnClickListener addButtonClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v)
        {
            if (addContactListener != null)
            {
                addContactListener.onAddContactClicked();
            }
        }
    };

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            AddressbookAutoCompleteAdapter adapter = (AddressbookAutoCompleteAdapter) inputView.getAdapter();
            if (adapter != null)
            {
                AddressbookAutoCompleteAdapter.Suggestion suggestion = adapter.getSuggestion(position);
                addRecipient(suggestion.displayName, suggestion.email);
            }
        }
    };

    // Acts only on ACTION_DOWN. Backspace in an input holding nothing or just the zero-width
    // character works in two steps: the first press shows the popup for the last bubble. Once an
    // outside dismissal has set popupPending, the next press removes selectedBubble.
    OnKeyListener keyListener = new OnKeyListener()
    {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event)
        {
            EditText view = (EditText) v;
            String typed = view.getText().toString().trim();

            if(event.getAction() == KeyEvent.ACTION_DOWN ) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DEL :
                        //removing bubble
                        if(letterView.getChildCount() != letterView.getContentStartIndex() &&
                           (inputView.getText().toString().equals(String.valueOf(INVISIBLE_CHAR)) || TextUtils.isEmpty(inputView.getText().toString())  ) ) {
                               
                            if (popupPending)
                            {
                                if (selectedBubble != null)
                                {
                                    removeBubble(selectedBubble);
                                    popupPending = false;
                                }
                            } else
                            {
                                if(!isPopupShowing()) {
                                    showBubblePopup(getContext(), (ViewGroup) getLastBubble());
                                }
                            }
                        }
                        break;
                    // Enter commits the normalized typed text, notifies the enter listener and
                    // consumes the event. With nothing typed, it falls through and returns false.
                    case KeyEvent.KEYCODE_ENTER :
                        typed = separatorWatcher.normalize(typed);
                        if (!TextUtils.isEmpty(typed))
                        {
                            addRecipient(typed, typed);
                            if (enterListener != null)
                            {
                                enterListener.onEnterPressed(CompoundLetterView.this);
                            }
                            
                            // drop focus from the input after the recipient is added
                            v.setFocusable(false);
                            v.setFocusableInTouchMode(true);

                            return true;
                        }
                }
            }
            return false;
        }
    };

    private boolean isPopupShowing()
    {
        return popupWindow != null && (popupWindow.isShowing());
    }

    // Dismisses an open popup so it is not left showing after this view leaves its window, and
    // drops the reference.
    @Override
    protected void onDetachedFromWindow()
    {
        if(isPopupShowing()) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        super.onDetachedFromWindow();
    }
    interface OnEnterListener
    {
        void onEnterPressed(View v);
    }

    // Intercepts touches for one bubble popup. An outside touch landing on the bubble itself
    // removes the bubble. Any other outside touch restores the bubble's click listener, selection
    // and avatar and closes the popup, also setting popupPending when isTouchOutside holds. A
    // press inside the popup removes the bubble.
    class PopupTouchListener implements View.OnTouchListener
    {
        View anchorView;
        Drawable bubbleDrawable;
        PopupWindow popup;

        public PopupTouchListener(View view, Drawable avatarDrawable, PopupWindow popupWindow)
        {
            anchorView = view;
            bubbleDrawable = avatarDrawable;
            popup = popupWindow;
        }
        
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            boolean result=false;
            if(event.getAction() == MotionEvent.ACTION_OUTSIDE){
                Rect rect = new Rect();
                anchorView.getGlobalVisibleRect(rect);
                if (rect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    popupPending = false;
                    popup.dismiss();
                    removeBubble(selectedBubble);
                    notifyPopupDismissed();
                    result = true;
                } else {
                    if (isTouchOutside(event))
                    {
                        popupPending = true;
                    }
                    anchorView.setOnClickListener(bubbleClickListener);
                    CropImageView leftIconContact = (CropImageView) anchorView.findViewById(R.id.left_icon);
                    @SuppressWarnings("unused")
                    TextView tv = (TextView) anchorView.findViewById(R.id.text);
                    anchorView.setSelected(false);
                    leftIconContact.setImageDrawable(bubbleDrawable);
                    leftIconContact.setScaleEnabled(true);
                    popup.dismiss();
                    result = true;
                }
            } else if(event.getAction() == MotionEvent.ACTION_DOWN) {
                popupPending = false;
                popup.dismiss();
                removeBubble(anchorView);
                notifyPopupDismissed();
            }
            return result;
        }

        /**
         * Treats a touch as outside when it is reported at raw (0, 0), or, while the keyboard is
         * up, when it falls below the top of the keyboard. Example: rootHeight 1920 and
         * keyboardHeight 820 give a threshold of 1100, so a touch at y 1300 qualifies.
         */
        private boolean isTouchOutside(MotionEvent event)
        {
            return event.getRawX() == 0 && event.getRawY() == 0
                   || (keyboardVisible && event.getRawY() > rootHeight - keyboardHeight);
        }
    };

    // Called only on the paths that remove the bubble, not when the popup closes with the bubble
    // restored.
    private void notifyPopupDismissed()
    {
        if (dismissListener != null)
        {
            dismissListener.onPopupDismissed();
        }
    }
    
    private OnPopupDismissListener dismissListener;

    interface OnPopupDismissListener
    {
        void onPopupDismissed();
    }

    public void setDismissListener(OnPopupDismissListener dismissListener)
    {
        this.dismissListener = dismissListener;
    } 
    
    public AutoCompleteTextView getInputView()
    {
        return inputView;
    }
    public LetterView getLetterView()
    {
        return letterView;
    }
    
    public LayoutInflater getInflater()
    {
        return inflater;
    }
    
    // Runs only before Ice Cream Sandwich. It reaches PopupWindow's private scroll-changed
    // listener by reflection and wraps it, so scroll events are forwarded only while the private
    // anchor weak reference still holds a view. Any reflection failure is printed, and the popup
    // keeps its own listener.
    private void fixPopupAnchor(PopupWindow popup) 
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) return;
        try {
            final Field anchorField = PopupWindow.class.getDeclaredField("mAnchor");
            anchorField.setAccessible(true);
            
            final Field onScrollChangedListenerField = PopupWindow.class.getDeclaredField("mOnScrollChangedListener");
            onScrollChangedListenerField.setAccessible(true);
            final ViewTreeObserver.OnScrollChangedListener originalListener = (ViewTreeObserver.OnScrollChangedListener) onScrollChangedListenerField.get(popup);
            
            final ViewTreeObserver.OnScrollChangedListener updatedListener = new ViewTreeObserver.OnScrollChangedListener(){
                @Override
                public void onScrollChanged()
                {
                    try
                    {
                        WeakReference<View> mAnchor = (WeakReference<View>) anchorField.get(popup);
                        if (mAnchor != null && mAnchor.get() != null)
                        {
                            originalListener.onScrollChanged();    
                        }
                    }
                    catch (IllegalAccessException e)
                    {
                        e.printStackTrace();
                    }
                }
            };
            
            onScrollChangedListenerField.set(popup, updatedListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void setInputListener(OnInputChangedListener inputListener)
    {
        this.inputListener = inputListener;
    }
    
    SeparatorTextWatcher separatorWatcher = new SeparatorTextWatcher();
    
    public TextWatcher getTextWatcher() {
        return separatorWatcher;
    }
    
    
    // Turns typed text into recipients and maintains the zero-width prefix. onTextChanged commits
    // the text when a single separator is typed at the end. beforeTextChanged detects deletion of
    // the prefix and insertion at position 0, and afterTextChanged repairs the text for either
    // case.
    private class SeparatorTextWatcher implements TextWatcher
    {
        private final Set<Character> separators = Collections.unmodifiableSet(new HashSet<Character>()
                {
                    {
                        add(';');
                        add(',');
                        add(' ');
                    }
                }); 
        /**
         * Length seen at the previous onTextChanged, used to tell growth from a same-length
         * replacement.
         */
        private int lastLength = 0;
        /**
         * Flags carried from beforeTextChanged to afterTextChanged of the same edit.
         */
        boolean prefixPending = false;
        boolean removePending = false;

        /**
         * True when the character at start is a separator and start is not before the end of the
         * trimmed text that precedes the last character. Example: in "abc," the comma at 3 passes
         * because 3 >= length("abc"), while in "a,bc" the comma at 1 fails because 1 < 3.
         */
        private boolean isSeparatorAt(CharSequence s, int start)
        {
            return separators.contains(s.charAt(start))
                    && start >= s.subSequence(0, s.length() - 1).toString().trim().length();
        }
        /**
         * A single inserted character that made the text longer; a same-length replacement fails.
         */
        private boolean isSingleCharAdded(int count, CharSequence s)
        {
            return count == 1 && s.length() > lastLength;
        }
        
        @Override   
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // More than one character in the field means the user is typing, which cancels any
            // pending bubble removal.
            if(s.length() > 1 ) {
                popupPending = false;
            }
            if (isSingleCharAdded(count, s))
            {
                if (isSeparatorAt(s, start))
                {
                    // The separator is the last character and is dropped before normalizing, so
                    // "abc;" commits "abc".
                    String trimmed = s.subSequence(0, s.length() - 1).toString().trim();
                    trimmed = normalize(trimmed);  
                    if (!TextUtils.isEmpty(trimmed))
                    {
                        addRecipient(trimmed, trimmed);
                    }
                }
            }
            lastLength = s.length();
        }
        /**
         * Strips separators from the front recursively, one per call, so ", ;ab" becomes "ab".
         */
        private String trimLeadingSeparators(String trimmed)
        {
            if (0 < trimmed.length())
            {
                char endsWith = trimmed.charAt(0);
                if (separators.contains(endsWith))
                {
                    trimmed = trimLeadingSeparators(trimmed.substring(1, trimmed.length()));
                }
            }
            return trimmed;
        }
        
        /**
         * Drops every zero-width character, trims, then strips leading separators, so "  ;ab"
         * yields "ab".
         */
        private String normalize(String source) {
            return trimLeadingSeparators(source.replace(String.valueOf(INVISIBLE_CHAR), "").trim());
        }

        /**
         * On Jelly Bean and later, a one-character deletion at position 0 means the zero-width
         * prefix was erased. If it was the only character, the last bubble's popup opens, and in
         * every such case prefixPending restores the prefix afterwards. A one-character insertion
         * at position 0 into non-empty text sets removePending, so the prefix is stripped
         * afterwards.
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int count)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                String text = inputView.getText().toString();
                if (start == 0 && before == 1 && count == 0)
                {
                    if (text.length() == 1 && text.charAt(0) == INVISIBLE_CHAR)
                    {
                        if (!isPopupShowing() && getLastBubble() != null)
                        {
                            showBubblePopup(getContext(), (ViewGroup) getLastBubble());
                        }
                    }
                    prefixPending = true;
                }
                if (start == 0 && before == 0 && count == 1)
                {
                    if (text.length() != 0)
                    {
                        removePending = true;
                    }
                }
            }
        }
        
        /**
         * Each flag is cleared before setText, because setText runs this watcher again. Restoring
         * the prefix prepends the zero-width character, places the cursor after it and notifies
         * inputListener. Removal strips every zero-width character and puts the cursor at position
         * 1.
         */
        @Override
        public void afterTextChanged(Editable s)
        {
            if(prefixPending) {
                prefixPending = false;
                String text = inputView.getText().toString();
                text = INVISIBLE_CHAR + text;
                inputView.clearComposingText();
                inputView.setText(text);
                inputView.setSelection(1);
                if(inputListener!=null) {
                    inputListener.onInputChanged();
                }
            } else if(removePending) {
                removePending = false;
                String text = inputView.getText().toString();
                text = text.replace(String.valueOf(INVISIBLE_CHAR), "");
                inputView.clearComposingText();
                inputView.setText(text);
                inputView.setSelection(1);
            }
        }
    }
    
}
