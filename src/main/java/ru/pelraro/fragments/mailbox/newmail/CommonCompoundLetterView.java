/*
 * Variant of CompoundLetterView whose addRecipient adds plain text bubbles from
 * simple_bubble_item, without avatars, input reset, adapter updates or recipient-listener calls.
 * Tapping one of these bubbles moves focus back to the input.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.my.mail.R;

/**
 * CompoundLetterView that shows recipients as simple bubbles without thumbnails.
 */
public class CommonCompoundLetterView extends CompoundLetterView
{
    public CommonCompoundLetterView(Context context)
    {
        super(context);
    }

    public CommonCompoundLetterView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @SuppressLint("NewApi")
    public CommonCompoundLetterView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * The bubble shows the name, or the address when the name is blank, and keeps the address as
     * its tag. The inherited hasRecipient skips any address already tagged on a bubble.
     */
    @Override
    public void addRecipient(String name, String address)
    {
        String recipientName;
        if (name == null || name.trim().length() == 0)
        {
            recipientName = address;
        } else
        {
            recipientName = name;
        }
        if (!hasRecipient(recipientName, address))
        {
            View inflate = getInflater().inflate(R.layout.simple_bubble_item, null);
            TextView text = (TextView) inflate.findViewById(R.id.text);
            text.setOnClickListener(focusInputListener);
            text.setText(recipientName);
            text.setTag(address);
            getLetterView().addView(inflate);
        }
    }

    /**
     * One listener is shared by every simple bubble, so a tap on any of them hands focus to the
     * inherited input view.
     */
    View.OnClickListener focusInputListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            getInputView().requestFocus();
        }
    };
}
