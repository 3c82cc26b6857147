/*
 * Checks over 31 simulated launches that RateAppDialog keeps showing as a dialog only on the 30th.
 * Each pass shows a fresh instance in the same Robolectric activity and records the launches where
 * getShowsDialog is still true.
 */
package ru.pelraro.ctrl.dialogs;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RateAppDialogTest {

    @Test
    public void asksOnTheThirtiethLaunchOnly() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        List<Integer> shown = new ArrayList<>();
        for (int launch = 1; launch <= 31; launch++) {
            RateAppDialog dialog = RateAppDialog.newInstance();
            dialog.show(activity.getSupportFragmentManager(), "rate");
            // Commits the show transaction now so the fragment is attached and created before
            // getShowsDialog is read.
            activity.getSupportFragmentManager().executePendingTransactions();
            if (dialog.getShowsDialog()) {
                shown.add(launch);
            }
        }
        assertEquals(Arrays.asList(30), shown);
    }
}
