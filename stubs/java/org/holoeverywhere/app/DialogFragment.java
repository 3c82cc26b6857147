// Stand-in for the HoloEverywhere library: a support DialogFragment on the HoloEverywhere activity.
package org.holoeverywhere.app;

import android.support.v4.app.FragmentManager;

public class DialogFragment extends android.support.v4.app.DialogFragment {
    public Activity getSupportActivity() {
        return (Activity) getActivity();
    }

    @Override
    public void onAttach(android.app.Activity activity) {
        if (activity instanceof Activity) {
            onAttach((Activity) activity);
        } else {
            super.onAttach(activity);
        }
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public void show(FragmentManager manager) {
        show(manager, null);
    }

    public void showAllowingStateLoss(FragmentManager manager, String tag) {
        manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
    }
}
