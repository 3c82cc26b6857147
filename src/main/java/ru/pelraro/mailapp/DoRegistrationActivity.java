/*
 * Shows the registration layout and has no other logic of its own.
 */
package ru.pelraro.mailapp;

import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.ui.AnalyticActivity;

public class DoRegistrationActivity extends AnalyticActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_activity);
    }

}
