package ru.pelraro.mailapp;

import android.os.Bundle;

import com.my.mail.R;

import org.holoeverywhere.app.Activity;

import ru.pelraro.util.Flurry;

/**
 * Shows the registration layout and logs one analytics event for each time it is created.
 */
public class RegistrationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.registration);
        Flurry.logRegistrationScreen();
    }
}
