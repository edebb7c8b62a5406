package quavedor.printer.happyslot;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBar;

import quavedor.comm.CommBT;

/**
 * The settings: the general ones, and the wheel images, printer and library screens, each opened
 * in this activity on its back stack.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new GeneralPreferenceFragment())
                    .commit();
        }
    }

    /**
     * Up that no fragment handled goes back one screen, leaving the settings from the first.
     */
    @Override
    public boolean onSupportNavigateUp() {
        if (!getFragmentManager().popBackStackImmediate()) {
            finish();
        }
        return true;
    }

    /**
     * The printer list starts the Bluetooth enable request with this activity and waits for its
     * answer.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getFragmentManager().findFragmentById(android.R.id.content);
        if (requestCode == CommBT.REQUEST_ENABLE_BT && fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static class GeneralPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            openOnClick("settings_lottery", LotteryPreferenceFragment.class);
            openOnClick("settings_printer", PrinterListFragment.class);
            openOnClick("settings_libraries", LibVersionListFragment.class);
        }

        private void openOnClick(String key, final Class<? extends Fragment> fragmentClass) {
            findPreference(key).setOnPreferenceClickListener(preference -> {
                getFragmentManager().beginTransaction()
                        .replace(android.R.id.content, Fragment.instantiate(getActivity(), fragmentClass.getName()))
                        .addToBackStack(null)
                        .commit();
                return true;
            });
        }
    }
}
