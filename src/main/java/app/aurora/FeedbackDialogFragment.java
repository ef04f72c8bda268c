/*
 * Builds a feedback dialog whose send state lives in a LoadStateViewModel, so it outlives
 * re-creation. onCreateDialog inflates the form, restores saved fields, wires the counter and
 * makes an ApiClient observe the state. onStart replaces the send button's listener, sizes the
 * window and applies the current state. send builds the payload, sets SENDING and queues the
 * upload on the view model's executor. Later states reach applySendState, which locks, unlocks,
 * reports or dismisses.
 */
package app.aurora;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.ViewModelProvider;

import app.constraints.TaskRunnable;
import app.dispatch.ApiClient;
import app.dispatch.DismissListener;

import com.welvabex.auroraalerts.R;

import org.json.JSONObject;

import java.util.Locale;
import java.util.TimeZone;

// Feedback form: message, optional e-mail, type and a hidden "hp" field.
public class FeedbackDialogFragment extends DialogFragment {
    /**
     * Set in onCreateDialog and null before it, which is why onSaveInstanceState and
     * applySendState check before use.
     */
    public EditText messageInput, emailInput, phoneInput;
    public RadioGroup typeGroup;
    public View formView;
    /**
     * Scoped to this fragment by ViewModelProvider, so a re-created dialog after rotation finds
     * the same state and executor.
     */
    public LoadStateViewModel viewModel;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        ViewModelProvider provider = new ViewModelProvider(this);
        viewModel = (LoadStateViewModel) provider.get(LoadStateViewModel.class);

        // builder is a themed context here, not a dialog builder; inflating with it gives the form
        // the dialog theme overlay.
        ContextThemeWrapper builder = new ContextThemeWrapper(requireContext(), R.style.ThemeOverlay_App_MaterialAlertDialog);
        // No parent is given; the view is attached later by setView.
        formView = LayoutInflater.from(builder).inflate(R.layout.dialog_feedback, null);

        messageInput = formView.findViewById(R.id.feedback_message);
        emailInput = formView.findViewById(R.id.feedback_email);
        ViewCompat.setAccessibilityDelegate(messageInput, null);
        ViewCompat.setAccessibilityDelegate(emailInput, null);
        phoneInput = formView.findViewById(R.id.feedback_hp);
        typeGroup = formView.findViewById(R.id.feedback_type_group);

        // setImportantForAutofill exists only from API 26 on, hence the guard; the hp field is
        // kept out of autofill.
        if (Build.VERSION.SDK_INT >= 26) phoneInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);

        // Only a re-created dialog has saved fields; on first creation the inputs start empty.
        if (savedInstanceState != null) {
            messageInput.setText(savedInstanceState.getString("message", ""));
            emailInput.setText(savedInstanceState.getString("email", ""));
            phoneInput.setText(savedInstanceState.getString("hp", ""));
            // R.id.type_bug is the fallback when no type was saved.
            typeGroup.check(savedInstanceState.getInt("type", R.id.type_bug));
        }

        TextView counterView = formView.findViewById(R.id.feedback_char_counter);
        messageInput.addTextChangedListener(new CharCounterWatcher(counterView));
        // The watcher fires only on later changes, so the counter is filled once by hand here,
        // covering restored text too.
        counterView.setText(messageInput.length() + " / " + 2000);

        // ApiClient kind 14 gets each state change while this fragment is at least started.
        ApiClient observer = new ApiClient(this, 14);
        viewModel.state.observe(this, observer);

        // The positive button gets its own click listener in onStart, so a tap does not dismiss the dialog.
        androidx.appcompat.app.AlertDialog.Builder builder2 = new androidx.appcompat.app.AlertDialog.Builder(builder);
        builder2.setTitle(R.string.feedback_title);
        builder2.setView(formView);
        builder2.setPositiveButton(R.string.feedback_send, null);
        builder2.setNegativeButton(android.R.string.cancel, null);
        return builder2.create();
    }

    // Locks the form while sending, shows the error row on failure and closes after a successful send.
    public final void applySendState(SendStatus state) {
        // Before onCreateDialog there are no views, and before the dialog exists there are no
        // buttons, so nothing is done.
        if (formView == null) return;
        Dialog d = getDialog();
        if (d == null) return;
        // The cast holds because onCreateDialog always returns an appcompat AlertDialog.
        androidx.appcompat.app.AlertDialog alert = (androidx.appcompat.app.AlertDialog) d;
        Button send = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        Button cancel = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
        // Any state but SENDING, including null before anything was set, re-enables the form.
        boolean sending = state == SendStatus.SENDING;
        if (send != null) {
            send.setEnabled(!sending);
            send.setText(sending ? R.string.feedback_sending : R.string.feedback_send);
        }
        if (cancel != null) cancel.setEnabled(!sending);
        // Not cancelable while sending, so back and outside taps cannot close the dialog mid-send.
        setCancelable(!sending);
        messageInput.setEnabled(!sending);
        emailInput.setEnabled(!sending);
        // Each button is disabled on its own, as the group's enabled flag does not reach its
        // children.
        for (int i = 0; i < typeGroup.getChildCount(); i++) {
            typeGroup.getChildAt(i).setEnabled(!sending);
        }
        formView.findViewById(R.id.feedback_progress).setVisibility(sending ? View.VISIBLE : View.GONE);
        formView.findViewById(R.id.feedback_error).setVisibility(
                state == SendStatus.ERROR ? View.VISIBLE : View.GONE);
        // isAdded guards requireContext, which throws once the fragment is detached.
        if (state == SendStatus.SENT && isAdded()) {
            Toast.makeText(requireContext(), R.string.feedback_sent, Toast.LENGTH_SHORT).show();
            dismiss();
        }
    }

    /**
     * The send button (DismissListener kind 11): checks the form (SettingsUtils.buildFeedbackPayload
     * rejects an empty message or a bad address) and sends the report in the background; the
     * view model's state drives the form.
     */
    public final void send() {
        JSONObject report;
        try {
            report = SettingsUtils.buildFeedbackPayload(selectedFeedbackType(),
                    messageInput.getText().toString(), emailInput.getText().toString(),
                    phoneInput.getText().toString(), Build.VERSION.RELEASE, Build.MODEL,
                    Locale.getDefault(), getResources().getConfiguration().locale,
                    System.currentTimeMillis(), TimeZone.getDefault(), AppPrefs.getTagToken());
        } catch (IllegalArgumentException e) {
            // The rejected field ("email", else the message) gets the focus.
            ("email".equals(e.getMessage()) ? emailInput : messageInput).requestFocus();
            return;
        }
        // SENDING is set before the task is queued, so the form locks at once through the
        // observer.
        viewModel.state.setValue(SendStatus.SENDING);
        // The upload runs off the main thread on the view model's executor.
        viewModel.executor.execute(new TaskRunnable(20, viewModel, report));
    }

    /**
     * Maps the checked radio id to the type string; no selection (-1) or any other id gives "bug".
     */
    public final String selectedFeedbackType() {
        int checked = typeGroup.getCheckedRadioButtonId();
        if (checked == R.id.type_idea) return "idea";
        if (checked == R.id.type_question) return "question";
        if (checked == R.id.type_other) return "other";
        return "bug";
    }

    /**
     * Saves the form only once the views exist; onCreateDialog reads these keys back.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        if (messageInput != null) {
            outState.putString("message", messageInput.getText().toString());
            outState.putString("email", emailInput.getText().toString());
            outState.putString("hp", phoneInput.getText().toString());
            // With nothing checked this stores -1, and check(-1) on restore clears the selection.
            outState.putInt("type", typeGroup.getCheckedRadioButtonId());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // super.onStart has shown the dialog, and only after show does getButton return the
        // buttons, so this must come after it.
        androidx.appcompat.app.AlertDialog alert = (androidx.appcompat.app.AlertDialog) requireDialog();
        Button send = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        send.setOnClickListener(new DismissListener(this, 11)); // replaces the default listener, which would dismiss
        Window window = alert.getWindow();
        if (window != null) {
            // Screen width less 24dp, at most 600dp.
            int maxWidth = Math.min(getResources().getDisplayMetrics().widthPixels - Math.round(24 * getResources().getDisplayMetrics().density), Math.round(600 * getResources().getDisplayMetrics().density));
            window.setLayout(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The window resizes for the keyboard, keeping the inputs and buttons visible.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // Re-applies the current state, so a dialog re-created mid-send stays locked.
        applySendState((SendStatus) viewModel.state.getValue());
    }
}
