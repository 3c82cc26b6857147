/*
 * Only shows the reg_share_activity layout; AnalyticActivity supplies the rest.
 */
package ru.pelraro.mailapp;

import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.ui.AnalyticActivity;

public class RegShareActivity extends AnalyticActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reg_share_activity);
    }
}
