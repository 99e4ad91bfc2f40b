/*
 * Shows a fixed layout with no behaviour of its own; newInstance just returns a fresh fragment
 * with no arguments.
 */
package com.elsario.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elsario.R;

public class DummySubFragment extends Fragment {

    public static DummySubFragment newInstance() {
        return new DummySubFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View rootView = inflater.inflate(R.layout.sub_fragment_dummy, container, false);
        return rootView;
    }

}
