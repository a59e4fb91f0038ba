/*
 * Binds each settings control to a stored preference in onCreateView. The checkboxes load their
 * value and write back on every change. The spinner maps its position through AUTO_DOWNLOAD_COUNTS
 * and saves the count. The Wi-Fi-only box is enabled only while the count is not 0. The static
 * getters let other code read the stored values without this fragment.
 */
package tv.wizzard.podcastapp.MainViews;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.AboutActivity;

/**
 * App settings: how many new episodes are downloaded automatically and whether only on Wi-Fi,
 * continuous playback and its direction, and the About screen. Every value lives in the app's
 * preferences (through Utils), where AutoDownloadManager and MediaPlayerService read them.
 */
public class SettingsFragment extends MainFragment {
    /**
     * These keys are the stored names; renaming one leaves values saved under the old key unread.
     */
    private static final String PREF_AUTO_DOWNLOAD_COUNT = "libsynAutoDownloadCount";
    private static final String PREF_AUTO_DOWNLOAD_WIFI_ONLY = "libsynAutoDownloadWifiOnly";
    private static final String PREF_CONTINUOUS_PLAYBACK = "libsynContinuousPlayback";
    private static final String PREF_PLAY_TOP_TO_BOTTOM = "libsynPlayTopToBottom";

    // Spinner positions map to these counts; -1 downloads every new episode.
    private static final int[] AUTO_DOWNLOAD_COUNTS = {0, 1, 3, 5, 10, -1};

    /**
     * Kept as a field so the spinner listener can enable or disable it later.
     */
    private CheckBox mWifiOnly;

    public SettingsFragment() {
    }

    /**
     * Number of new episodes per show to keep downloaded automatically: 0 none, -1 unlimited.
     */
    public static int getAutoDownloadCount() {
        // Defaults to 0 when nothing has been saved, so automatic download is off until a count is
        // chosen.
        return Utils.readIntPreference(PREF_AUTO_DOWNLOAD_COUNT, 0);
    }

    public static boolean isAutoDownloadWifiOnly() {
        return Utils.readBooleanPreference(PREF_AUTO_DOWNLOAD_WIFI_ONLY);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_settings;
    }

    @Override
    protected void setSecondaryViews() {
        secondaryFragmentClass = null;
        // The page opens no list elements, so it has no secondary fragment or activity.
        secondaryActivityClass = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        mWifiOnly = (CheckBox) v.findViewById(R.id.settings_wifi_only);
        setupCheckBox(mWifiOnly, PREF_AUTO_DOWNLOAD_WIFI_ONLY);
        setupCheckBox((CheckBox) v.findViewById(R.id.settings_continuous_playback), PREF_CONTINUOUS_PLAYBACK);
        setupCheckBox((CheckBox) v.findViewById(R.id.settings_play_top_to_bottom), PREF_PLAY_TOP_TO_BOTTOM);

        Spinner countSpinner = (Spinner) v.findViewById(R.id.settings_auto_download_count);
        // Set before the listener is attached. If the spinner later reports this selection, the
        // listener only writes back the count at that position.
        countSpinner.setSelection(positionForCount(getAutoDownloadCount()), false);
        // The initial enabled state follows the stored count, just as the listener does on later
        // changes.
        mWifiOnly.setEnabled(getAutoDownloadCount() != 0);
        countSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner entries must match this array in order and number; position 2 saves
                // 3, and position 5 saves -1 (every new episode).
                int count = AUTO_DOWNLOAD_COUNTS[position];
                Utils.saveIntPreference(count, PREF_AUTO_DOWNLOAD_COUNT);
                // Disabling the box leaves its stored Wi-Fi-only value as it was.
                mWifiOnly.setEnabled(count != 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        v.findViewById(R.id.settings_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), AboutActivity.class));
            }
        });
        return v;
    }

    /**
     * Linear search over the table. A count not in it falls back to position 0; for example, a
     * stored 7 shows as the first entry.
     */
    private static int positionForCount(int count) {
        for (int i = 0; i < AUTO_DOWNLOAD_COUNTS.length; i++) {
            if (AUTO_DOWNLOAD_COUNTS[i] == count) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The box is checked before the listener is set, so loading the stored value does not save it
     * again.
     */
    private static void setupCheckBox(CheckBox checkBox, final String prefKey) {
        checkBox.setChecked(Utils.readBooleanPreference(prefKey));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Utils.saveBooleanPreference(isChecked, prefKey);
            }
        });
    }
}
