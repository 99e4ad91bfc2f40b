/*
 * Shows the app's information page: it inflates the layout and writes a fixed version label. It
 * wires a back button to the activity's back handling and an agreement button that opens the
 * license dialog. Every handler goes through mainActivity, which onAttach sets only when the host
 * is MainActivity and otherwise leaves null.
 */
package com.elsario.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsario.LicenseAgreement;
import com.elsario.MainActivity;
import com.elsario.R;
import com.elsario.utils.OnOneOffClickListener;

public class InfoFragment extends Fragment{

    MainActivity mainActivity;
    View rootView;

    public static InfoFragment newInstance() {
        return new InfoFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mainActivity = (context instanceof MainActivity ? (MainActivity) context :
                null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // rootView must be assigned before the three helpers below, since each looks up its view
        // through it.
        rootView = inflater.inflate(R.layout.fragment_info, container, false);
        setAppVersion();
        setBackButtonListener();
        setAgreementButtonListener();
        return rootView;
    }

    public void setBackButtonListener() {
        RelativeLayout btBack = (RelativeLayout) rootView.findViewById(R.id.bt_back);
        btBack.setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onOneOffClick(View view) {
                mainActivity.onBackPressed();
            }
        });
    }

    private void showLicenseAgreement() {
        // No show call is made here; the fragment only sets the accept button to dismiss the
        // agreement's dialog.
        final LicenseAgreement licenseAgreement = new LicenseAgreement(mainActivity);
        licenseAgreement.btAccept.setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onOneOffClick(View view) {
                licenseAgreement.dialog.dismiss();
            }
        });
    }

    private void setAgreementButtonListener() {
        Button btAgreement = (Button) rootView.findViewById(R.id.btAgreement);

        btAgreement.setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onOneOffClick(View view) {
                showLicenseAgreement();
            }
        });
    }

    private void setAppVersion() {
        final TextView tvAppVersion = (TextView) rootView.findViewById(R.id.tvVersion);
        // Produces the text v3.2 from a literal, independent of the package metadata.
        tvAppVersion.setText("v" + "3.2");
    }
}
