/*
 * One listener class serves six settings seek bars, with barType choosing the bar. Each bar is
 * gated by SettingsFragment2.ensureUnlocked on the key packageForBar returns: touch start records
 * the bar in owner.selectedBar only when unlocked, user changes on any bar that is not selectedBar
 * are checked again, and touch end clears selectedBar, checks once more and saves every bar and
 * switch value with the touched bar's current progress in its own slot. Label handling differs per
 * bar and is noted at each case.
 */
package app.aurora;

import android.widget.SeekBar;

public final class SeekBarListener2 implements SeekBar.OnSeekBarChangeListener {
    /**
     * 0 is btBar, 1 densityBar, 2 ovationBar, 3 kpBar, 4 speedBar, and any other value bzBar; this
     * fixes which saveSettings slot each type writes.
     */
    public final int barType;
    public final SettingsFragment2 owner;

    public SeekBarListener2(SettingsFragment2 owner, int barType) {
        this.barType = barType;
        this.owner = owner;
    }

    @Override
    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
        boolean allowed;
        switch (this.barType) {
            case 0:
                // During an approved drag selectedBar is this bar, so the check is skipped; it
                // runs for user changes outside a drag, and a refusal returns before any label
                // update.
                if (fromUser && owner.selectedBar != seekbar) {
                    String alert = SettingsFragment2.packageForBar(owner, seekbar);
                    allowed = SettingsFragment2.ensureUnlocked(owner, alert);
                    if (!allowed) {
                        return;
                    }
                }

                // Progress 0 gets a fixed text; user changes also go through updateScaledLabel,
                // while programmatic changes to other values leave the label unchanged.
                if (progress == 0) {
                    owner.btText.setText(2131952357);
                }

                if (fromUser) {
                    owner.updateScaledLabel(owner.btText, seekbar, progress);
                }
                return;
            case 1:
                // Same gate and label rules as bar 0, applied to the density label.
                if (fromUser && owner.selectedBar != seekbar) {
                    String density = SettingsFragment2.packageForBar(owner, seekbar);
                    allowed = SettingsFragment2.ensureUnlocked(owner, density);
                    if (!allowed) {
                        return;
                    }
                }

                if (progress == 0) {
                    owner.densityText.setText(2131952357);
                }

                if (fromUser) {
                    owner.updateScaledLabel(owner.densityText, seekbar, progress);
                }
                return;
            case 2:
                if (fromUser && owner.selectedBar != seekbar) {
                    String cloud = SettingsFragment2.packageForBar(owner, seekbar);
                    allowed = SettingsFragment2.ensureUnlocked(owner, cloud);
                    if (!allowed) {
                        return;
                    }
                }

                // The percent label updates on programmatic changes too, not just user ones.
                owner.updatePercentLabel(seekbar, progress);
                return;
            case 3:
                if (fromUser && owner.selectedBar != seekbar) {
                    String kp = SettingsFragment2.packageForBar(owner, seekbar);
                    allowed = SettingsFragment2.ensureUnlocked(owner, kp);
                    if (!allowed) {
                        return;
                    }
                }

                // Kp has a floor of 2: progress 0 or 1 is reset to 2, and that setProgress
                // triggers this listener again with fromUser false, so updateKpLabel(2) runs a
                // second time.
                if (progress < 2) {
                    seekbar.setProgress(2);
                    owner.updateKpLabel(2);
                } else {
                    owner.updateKpLabel(progress);
                }
                return;
            case 4:
                if (fromUser && owner.selectedBar != seekbar) {
                    String speed = SettingsFragment2.packageForBar(owner, seekbar);
                    allowed = SettingsFragment2.ensureUnlocked(owner, speed);
                    if (!allowed) {
                        return;
                    }
                }

                // The speed label updates on every change, programmatic or not.
                owner.updateSpeedLabel(owner.speedText, seekbar, progress);
                return;
            default:
                // Every barType above 4 lands here for bzBar, labelled through negatedText with
                // the same zero and user rules as bar 0.
                if (fromUser && owner.selectedBar != seekbar) {
                    String negated = SettingsFragment2.packageForBar(owner, seekbar);
                    allowed = SettingsFragment2.ensureUnlocked(owner, negated);
                    if (!allowed) {
                        return;
                    }
                }

                if (progress == 0) {
                    owner.negatedText.setText(2131952357);
                }

                if (fromUser) {
                    owner.updateNegatedLabel(owner.negatedText, seekbar, progress);
                }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekbar) {
        switch (this.barType) {
            case 0:
                // A refused unlock leaves selectedBar null, so every user change during this drag
                // is checked again.
                owner.selectedBar = !SettingsFragment2.ensureUnlocked(owner, SettingsFragment2.packageForBar(owner, seekbar)) ? null : seekbar;
                break;
            case 1:
                owner.selectedBar = !SettingsFragment2.ensureUnlocked(owner, SettingsFragment2.packageForBar(owner, seekbar)) ? null : seekbar;
                break;
            case 2:
                owner.selectedBar = !SettingsFragment2.ensureUnlocked(owner, SettingsFragment2.packageForBar(owner, seekbar)) ? null : seekbar;
                break;
            case 3:
                owner.selectedBar = !SettingsFragment2.ensureUnlocked(owner, SettingsFragment2.packageForBar(owner, seekbar)) ? null : seekbar;
                break;
            case 4:
                owner.selectedBar = !SettingsFragment2.ensureUnlocked(owner, SettingsFragment2.packageForBar(owner, seekbar)) ? null : seekbar;
                break;
            default:
                owner.selectedBar = !SettingsFragment2.ensureUnlocked(owner, SettingsFragment2.packageForBar(owner, seekbar)) ? null : seekbar;
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekbar) {
        boolean allowed;
        switch (this.barType) {
            case 0:
                // Cleared first so the next drag starts unselected. If unlocked, the touched bar's
                // progress fills the sixth slot (bt) and all other values are read from their
                // bars.
                owner.selectedBar = null;
                allowed = SettingsFragment2.ensureUnlocked(owner, SettingsFragment2.packageForBar(owner, seekbar));
                if (allowed) {
                    owner.saveSettings(owner.ovationBar.getProgress(), owner.kpBar.getProgress(), owner.speedBar.getProgress(), owner.bzBar.getProgress(), owner.densityBar.getProgress(), seekbar.getProgress(), owner.ovationSwitch.isChecked(), owner.kpSwitch.isChecked(), owner.solarSwitch.isChecked(), false);
                }
                break;
            case 1:
                owner.selectedBar = null;
                allowed = SettingsFragment2.ensureUnlocked(owner, SettingsFragment2.packageForBar(owner, seekbar));
                if (allowed) {
                    // The touched bar fills the fifth slot (density).
                    owner.saveSettings(owner.ovationBar.getProgress(), owner.kpBar.getProgress(), owner.speedBar.getProgress(), owner.bzBar.getProgress(), seekbar.getProgress(), owner.btBar.getProgress(), owner.ovationSwitch.isChecked(), owner.kpSwitch.isChecked(), owner.solarSwitch.isChecked(), false);
                }
                break;
            case 2:
                owner.selectedBar = null;
                allowed = SettingsFragment2.ensureUnlocked(owner, SettingsFragment2.packageForBar(owner, seekbar));
                if (allowed) {
                    // The touched bar fills the first slot (ovation).
                    owner.saveSettings(seekbar.getProgress(), owner.kpBar.getProgress(), owner.speedBar.getProgress(), owner.bzBar.getProgress(), owner.densityBar.getProgress(), owner.btBar.getProgress(), owner.ovationSwitch.isChecked(), owner.kpSwitch.isChecked(), owner.solarSwitch.isChecked(), false);
                }
                break;
            case 3:
                owner.selectedBar = null;
                allowed = SettingsFragment2.ensureUnlocked(owner, SettingsFragment2.packageForBar(owner, seekbar));
                if (allowed) {
                    // The touched bar fills the second slot (kp).
                    owner.saveSettings(owner.ovationBar.getProgress(), seekbar.getProgress(), owner.speedBar.getProgress(), owner.bzBar.getProgress(), owner.densityBar.getProgress(), owner.btBar.getProgress(), owner.ovationSwitch.isChecked(), owner.kpSwitch.isChecked(), owner.solarSwitch.isChecked(), false);
                }
                break;
            case 4:
                owner.selectedBar = null;
                allowed = SettingsFragment2.ensureUnlocked(owner, SettingsFragment2.packageForBar(owner, seekbar));
                if (allowed) {
                    // The touched bar fills the third slot (speed).
                    owner.saveSettings(owner.ovationBar.getProgress(), owner.kpBar.getProgress(), seekbar.getProgress(), owner.bzBar.getProgress(), owner.densityBar.getProgress(), owner.btBar.getProgress(), owner.ovationSwitch.isChecked(), owner.kpSwitch.isChecked(), owner.solarSwitch.isChecked(), false);
                }
                break;
            default:
                owner.selectedBar = null;
                allowed = SettingsFragment2.ensureUnlocked(owner, SettingsFragment2.packageForBar(owner, seekbar));
                if (allowed) {
                    // The touched bar fills the fourth slot (bz).
                    owner.saveSettings(owner.ovationBar.getProgress(), owner.kpBar.getProgress(), owner.speedBar.getProgress(), seekbar.getProgress(), owner.densityBar.getProgress(), owner.btBar.getProgress(), owner.ovationSwitch.isChecked(), owner.kpSwitch.isChecked(), owner.solarSwitch.isChecked(), false);
                }
        }
    }
}
