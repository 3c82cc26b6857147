/*
 * Registration confirmation screen that swaps between a code fragment and a secret question
 * fragment in one container. The intent's "confirmation_action" extra picks the first fragment.
 * Later, the ProcessCallback methods onStarted and onFinished switch between the two fragments.
 */
package ru.pelraro.mailapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.NoCodeRegistrationFragment;
import ru.pelraro.fragments.mailbox.SecretQuestionFragment;
import ru.pelraro.fragments.view.ActionBar;

public class ConfirmationMailRuActivity extends BaseConfirmationActivity implements ProcessCallback{

    private Fragment codeFragment;
    private Fragment detailsFragment;
    private ActionBar.Action backAction = new ActionBar.Action(R.drawable.ic_top_bar_back) {
        @Override
        protected void onAction() {
            ConfirmationMailRuActivity.this.finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        setContentView(R.layout.reg_switcher);

        Intent intent = getIntent();

        if (intent != null){
            String action = intent.getStringExtra("confirmation_action");
            // The value "confirmation_code_action" shows the code step. Any other value skips
            // straight to the secret question step.
            if (action.equals("confirmation_code_action")){
                onStarted();
            } else{
                onFinished();
            }
        } else{
            onStarted();
        }

        final ActionBar topBar = (ActionBar) findViewById(R.id.top_bar);
        topBar.setTitle(R.string.create_account);
        topBar.setLeftAction(backAction);

    }

    @Override
    public void onStarted() {
        // Each fragment is created once per activity instance and reused on later switches.
        // replace swaps it into the single container.
        if (codeFragment == null) {
            codeFragment = new NoCodeRegistrationFragment();
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        ft.replace(R.id.fragment_container, codeFragment);
        ft.commit();
    }

    @Override
    public void onFinished() {
        if (detailsFragment == null) {
            detailsFragment = new SecretQuestionFragment();
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        ft.replace(R.id.fragment_container, detailsFragment);
        ft.commit();
    }

}
