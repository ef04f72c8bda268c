package app.aurora;

import android.widget.RadioGroup;

import java.util.concurrent.ExecutorService;

import com.welvabex.auroraalerts.R;

/**
 * Persists the mirror-source choice. It updates the in-memory flag AppUtils.preferApiHost
 * immediately, and apply writes the preference to disk asynchronously. Any checked id other than
 * the "yes" button counts as false.
 */
public final class MirrorToggleListener implements RadioGroup.OnCheckedChangeListener {
    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        ExecutorService executorService = SettingsFragment.executor;
        boolean useMirror = checkedId == R.id.settings_prefer_mirror_yes;
        AppUtils.preferApiHost = useMirror;
        AppPrefs.getPrefs().edit().putBoolean("prefer_mirror_sources", useMirror).apply();
    }
}
