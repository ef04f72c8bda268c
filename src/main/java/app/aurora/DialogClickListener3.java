/*
 * Shows a help dialog for one alert-setup field. It picks a title and description string pair by
 * the type index given at construction and passes both to the owner's showInfoDialog. Several
 * indexes share one pair, so different info buttons can open the same explanation. Strings are
 * read from the owner's resources on each click rather than cached.
 */
package app.aurora;

import android.view.View;

import com.welvabex.auroraalerts.R;

public final class DialogClickListener3 implements View.OnClickListener {

    public final AuroraFragment owner;
    public final int type;

    public DialogClickListener3(AuroraFragment owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        // Each case returns right after showing its dialog, so one click opens exactly one dialog.
        switch (this.type) {
            // Indexes 0 and 1 both explain what the alert is.
            case 0:
                this.owner.showInfoDialog(this.owner.getResources().getString(R.string.alert_what), this.owner.getResources().getString(R.string.alert_what_desc));
                return;
            case 1:
                this.owner.showInfoDialog(this.owner.getResources().getString(R.string.alert_what), this.owner.getResources().getString(R.string.alert_what_desc));
                return;
            // Indexes 2 through 4 share the threshold text.
            case 2:
                this.owner.showInfoDialog(this.owner.getResources().getString(R.string.alert_threshold), this.owner.getResources().getString(R.string.alert_threshold_desc));
                return;
            case 3:
                this.owner.showInfoDialog(this.owner.getResources().getString(R.string.alert_threshold), this.owner.getResources().getString(R.string.alert_threshold_desc));
                return;
            case 4:
                this.owner.showInfoDialog(this.owner.getResources().getString(R.string.alert_threshold), this.owner.getResources().getString(R.string.alert_threshold_desc));
                return;
            // Indexes 5 and 6 share the aurora location text.
            case 5:
                this.owner.showInfoDialog(this.owner.getResources().getString(R.string.alert_aurora_where), this.owner.getResources().getString(R.string.alert_aurora_where_desc));
                return;
            case 6:
                this.owner.showInfoDialog(this.owner.getResources().getString(R.string.alert_aurora_where), this.owner.getResources().getString(R.string.alert_aurora_where_desc));
                return;
            // Indexes 7 and 8 share the weather location text.
            case 7:
                this.owner.showInfoDialog(this.owner.getResources().getString(R.string.alert_weather_where), this.owner.getResources().getString(R.string.alert_weather_where_desc));
                return;
            case 8:
                this.owner.showInfoDialog(this.owner.getResources().getString(R.string.alert_weather_where), this.owner.getResources().getString(R.string.alert_weather_where_desc));
                return;
            // Indexes 9 and 10 share the aurora timing text.
            case 9:
                this.owner.showInfoDialog(this.owner.getResources().getString(R.string.alert_aurora_when), this.owner.getResources().getString(R.string.alert_aurora_when_desc));
                return;
            case 10:
                this.owner.showInfoDialog(this.owner.getResources().getString(R.string.alert_aurora_when), this.owner.getResources().getString(R.string.alert_aurora_when_desc));
                return;
            // Indexes 11 through 14 each have their own pair: weather conditions, repeat, cloud
            // and timing.
            case 11:
                this.owner.showInfoDialog(this.owner.getResources().getString(R.string.alert_weather_what), this.owner.getResources().getString(R.string.alert_weather_what_desc));
                return;
            case 12:
                this.owner.showInfoDialog(this.owner.getResources().getString(R.string.alert_repeat), this.owner.getResources().getString(R.string.alert_repeat_desc));
                return;
            case 13:
                this.owner.showInfoDialog(this.owner.getResources().getString(R.string.alert_cloud), this.owner.getResources().getString(R.string.alert_cloud_desc));
                return;
            case 14:
                this.owner.showInfoDialog(this.owner.getResources().getString(R.string.alert_when), this.owner.getResources().getString(R.string.alert_when_desc));
                return;
            // Any index outside 0 through 14, including negatives, falls through to the
            // notification text, so a new index without its own case silently shows this pair.
            default:
                this.owner.showInfoDialog(this.owner.getResources().getString(R.string.alert_notify), this.owner.getResources().getString(R.string.alert_notify_desc));
                return;
        }
    }

}
