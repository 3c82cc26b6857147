/*
 * Finishes as soon as it is created, without setting a layout.
 */
package ru.pelraro.ui;

import android.os.Bundle;

import org.holoeverywhere.app.Activity;

public class ClearTaskActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
      finish();
  }
}
