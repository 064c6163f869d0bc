package com.sollezo.beacons;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.main.BaseFragment;

/**
 * The beacons settings, reached from the menu's ibeacons entry: one switch that turns the beacon
 * service off and on (BeaconsManager keeps the choice), the state in a line below it and, where
 * the app configuration asks for it, a text on what beacons do.
 */
public class BeaconsSettingsFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {

    private Switch serviceSwitch;
    private TextView statusText;

    public static BeaconsSettingsFragment newInstance() {
        BeaconsSettingsFragment fragment = new BeaconsSettingsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.beacons_settings_fragment, container, false);

        if (getTitle() == null) {
            setTitle(LocalizationManager.getString("menu_section_general_ibeacons_settings"));
        }

        serviceSwitch = (Switch) rootView.findViewById(R.id.beacons_service_switch);
        serviceSwitch.setText(LocalizationManager.getString("beacons_settings_switch"));

        statusText = (TextView) rootView.findViewById(R.id.beacons_service_status);

        TextView infoText = (TextView) rootView.findViewById(R.id.beacons_info_text);
        if (AppConfigurationProvider.isBeaconsShowInfoScreenEnabled()) {
            infoText.setText(LocalizationManager.getString("beacons_settings_info"));
            infoText.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener is set after the state, so showing the stored choice does not store it
        // again.
        serviceSwitch.setOnCheckedChangeListener(null);
        serviceSwitch.setChecked(BeaconsManager.getInstance(getActivity()).isBeaconServiceEnabled());
        serviceSwitch.setOnCheckedChangeListener(this);

        updateStatusText();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (getActivity() == null) {
            return;
        }

        BeaconsManager.getInstance(getActivity()).setBeaconServiceEnabled(isChecked);
        LoggingUtils.logEvent(getActivity(), null, "settings", isChecked ? "enable_beacons" : "disable_beacons", null);

        updateStatusText();
    }

    private void updateStatusText() {
        boolean running = BeaconsManager.getInstance(getActivity()).isBeaconServiceRunning();
        statusText.setText(LocalizationManager.getString(running ? "beacons_settings_status_on" : "beacons_settings_status_off"));
    }
}
