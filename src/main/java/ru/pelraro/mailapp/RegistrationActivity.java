package ru.pelraro.mailapp;

import android.os.Bundle;

import org.holoeverywhere.app.Activity;

import ru.pelraro.fragments.mailbox.RegistrationFragment;
import ru.pelraro.fragments.mailbox.RegistrationMyComFragment;
import ru.pelraro.util.Flurry;

/**
 * Shows the registration layout and logs one analytics event for each time it is created.
 */
public class RegistrationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // R.layout.registration is the form of both fragments: each inflates it and runs it; a my.com
        // sign-up registers at the main domain (RegistrationMyComFragment)
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content,
                    getIntent().getBooleanExtra("REGISTER_NEW_MYCOM_ACCOUNT", false) ? new RegistrationMyComFragment()
                            : new RegistrationFragment()).commit();
        }
        Flurry.logRegistrationScreen();
    }
}
