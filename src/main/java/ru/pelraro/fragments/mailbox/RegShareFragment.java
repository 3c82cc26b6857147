/*
 * Shows the invite screen: a speech text with the user's login highlighted, plus three buttons
 * that share the invite. One button sends plain text through the system share sheet; the other two
 * open RegShareEmailActivity with the e-mail or SMS chooser layout. Both the back action and the
 * done action just finish the hosting activity.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.view.ActionBar;
import ru.pelraro.mailapp.RegShareEmailActivity;

public class RegShareFragment extends Fragment {

    private TextView speechText;

    /**
     * Back and done behave the same; they differ only in icon versus text label.
     */
    private final ActionBar.Action backButton = new ActionBar.Action(R.drawable.ic_top_bar_back) {
        @Override
        protected void onAction() {
            getActivity().finish();
        }
    };

    private final ActionBar.Action doneButton = new ActionBar.Action() {
        @Override
        protected void onAction() {
            getActivity().finish();
        }

        @Override
        protected int getTextRes() {
            return R.string.done;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.reg_share_fragment, container, false);
        setupActionBar(view);

        speechText = (TextView) view.findViewById(R.id.speech_text);
        // getLogin needs the activity, which is attached by the time onCreateView runs.
        speechText.setText(buildSpeechText());

        setupButtons(view);

        return view;
    }

    private void setupActionBar(View view) {
        ActionBar actionBar = (ActionBar) view.findViewById(R.id.top_bar);
        actionBar.setTitle(R.string.reg_share_title);
        actionBar.setLeftAction(backButton);
        actionBar.setActions(new ActionBar.Action[]{doneButton});
    }


    private void setupButtons(View view) {
        view.findViewById(R.id.share_apps_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareInvite();
            }
        });
        view.findViewById(R.id.share_mail_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChooser(R.layout.reg_share_email_chooser_activity);
            }
        });
        view.findViewById(R.id.share_sms_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChooser(R.layout.reg_share_sms_chooser_activity);
            }
        });
    }

    /**
     * One activity serves both choosers; the layout id passed as an extra decides which chooser it
     * shows.
     */
    private void openChooser(int layoutId) {
        Intent intent = new Intent(getActivity(), RegShareEmailActivity.class);
        intent.putExtra("extra_content_view", layoutId);
        intent.putExtra("msg_type", "share_my_address");
        startActivity(intent);
    }

    private Spannable buildSpeechText() {
        final String login = getLogin();
        // The colour span covers the first login.length() characters, so it marks the login only
        // where the formatted string starts with it.
        Spannable spannable = new SpannableString(getString(R.string.ref_share_speech_shown, login));
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red_light)),
                0,
                login.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    private String getLogin() {
        // Reads the login through the application's mailbox context and its profile; the cast
        // needs the application to be a MailApplication.
        return ((MailApplication) getActivity().getApplicationContext()).getMailboxContext().getProfile().getLogin();
    }

    private void shareInvite() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Spaces are inserted around each '@' and after the dot in "y.com", so "a@b" becomes "a @
        // b".
        String humanizedText = getString(R.string.ref_share_text, getLogin()).replace("@", " @ ").replace("y.com", "y. com");
        // The invite link is appended on a new line after the text.
        intent.putExtra(Intent.EXTRA_TEXT, humanizedText
                + "\n" + getString(R.string.play_reg_share_link));
        // A text/plain ACTION_SEND lets the user pick any app that accepts shared text.
        intent.setType("text/plain");
        startActivity(intent);
    }
}
