/*
 * Shows a non-dismissable-by-outside-touch update prompt, with the "latest" argument inserted into
 * its message. Its positive and negative buttons route to DialogClickListener2 modes 0 and 1.
 * Cancelling it stores a decline flag in the app preferences. openAppSettings opens the store page
 * for the app's own package, trying two intent forms and ending with a toast.
 */
package app.aurora;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AlertDialog;

public class UpdateDialogFragment extends DialogFragment {
    /**
     * The first attempt uses buildStoreIntent with false. On ActivityNotFoundException it retries
     * with true, and if that also fails it shows a toast instead of throwing.
     */
    public static void openAppSettings(Fragment target) {
        try {
            target.startActivity(SettingsFragment.buildStoreIntent(target.requireContext().getPackageName(), false));
        } catch (ActivityNotFoundException e) {
            try {
                target.startActivity(SettingsFragment.buildStoreIntent(target.requireContext().getPackageName(), true));
            } catch (ActivityNotFoundException ignored) {
                Toast.makeText(target.requireContext(), 2131952255, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), 2132017507);
        builder.setTitle(2131951655);
        // requireArguments throws IllegalStateException when no arguments were set. A missing
        // "latest" key yields null, which is formatted into the message.
        String latestVersion = requireArguments().getString("latest");
        builder.setMessage(getString(2131951653, latestVersion));
        builder.setPositiveButton(2131951654, new DialogClickListener2(this, 0));
        builder.setNegativeButton(2131951652, new DialogClickListener2(this, 1));
        Dialog dialog = builder.create();
        // Outside touches no longer close the dialog, but the back key still cancels it and
        // reaches onCancel.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        AppPrefs.getInstance(requireContext());
        // Only cancellation writes this flag. A button press dismisses the dialog without calling
        // onCancel.
        AppPrefs.getPrefs().edit().putBoolean("update_declined_3.4_57", true).apply();
    }
}
