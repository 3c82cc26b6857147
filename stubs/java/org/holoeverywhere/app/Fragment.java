// Stand-in for the HoloEverywhere library: a support Fragment that hands its views the HoloEverywhere inflater.
package org.holoeverywhere.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import org.holoeverywhere.LayoutInflater;

public class Fragment extends android.support.v4.app.Fragment {
    public static <T extends Fragment> T instantiate(Class<T> fragmentClass, Bundle args) {
        try {
            T fragment = fragmentClass.newInstance();
            if (args != null) {
                args.setClassLoader(fragmentClass.getClassLoader());
                fragment.setArguments(args);
            }
            return fragment;
        } catch (ReflectiveOperationException e) {
            throw new InstantiationException("Unable to instantiate " + fragmentClass.getName(), e);
        }
    }

    public Activity getSupportActivity() {
        return (Activity) getActivity();
    }

    public LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(getActivity());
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

    @Override
    public final View onCreateView(android.view.LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateView(LayoutInflater.from(inflater.getContext()), container, savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }
}
