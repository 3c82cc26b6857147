package ru.pelraro.mailapp;

import android.os.Bundle;

import org.holoeverywhere.app.Activity;

import ru.pelraro.fragments.mailbox.RegistrationFragment;
import ru.pelraro.util.Flurry;

/**
 * Shows the registration layout and logs one analytics event for each time it is created.
 */
public class RegistrationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // R.layout.registration is RegistrationFragment's form: the fragment inflates it and runs it
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new RegistrationFragment()).commit();
        }
        Flurry.logRegistrationScreen();
    }
}
