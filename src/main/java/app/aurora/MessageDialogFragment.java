/*
 * Displays diagnostics text in an InfoDialogFragment whose title and message arguments are
 * overwritten in onCreate; the message is shown in selectable monospace text. For each
 * MessageViewModel, onCreate starts one billing diagnostics task on the billing executor. It also
 * starts two purchase checks, for "inapp" and "subs", chained on ensureConnected on the main
 * thread. When all three finish, TaskCallback combines them and ApiClient callbacks pass the
 * outcome into the ViewModel, whose LiveData is observed by this fragment.
 */
package app.aurora;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import app.dispatch.ApiClient;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;

import com.welvabex.auroraalerts.R;


public class MessageDialogFragment extends InfoDialogFragment {

    /**
     * The ViewModel is retained across configuration changes. started records that the task chain
     * was already launched, so a recreated fragment does not launch it again.
     */
    public static class MessageViewModel extends ViewModel {
        public final MutableLiveData messages = new MutableLiveData();
        public final MutableLiveData failed = new MutableLiveData(Boolean.FALSE);
        public boolean started;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The dialog built by the superclass must contain R.id.info_dialog_message, or the casts
        // below fail.
        TextView messageView = (TextView) dialog.findViewById(R.id.info_dialog_message);
        messageView.setTypeface(Typeface.MONOSPACE);
        messageView.setTextSize(12.0f);
        messageView.setTextIsSelectable(true);
        return dialog;
    }

    public final void setMessage(String message) {
        // Keeps the arguments in step with the displayed text. The TextView is only touched while
        // a dialog exists.
        requireArguments().putCharSequence("message", message);
        Dialog dialog = getDialog();
        if (dialog != null) {
            ((TextView) dialog.findViewById(R.id.info_dialog_message)).setText(message);
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
        getArguments().putCharSequence("title", getString(R.string.menu_send_logs));
        getArguments().putCharSequence("message", getString(R.string.messages_loading));
        // Observers are registered before the started check, so a recreated fragment also receives
        // the latest values the retained ViewModel already holds.
        MessageViewModel messageViewModel = new ViewModelProvider(this).get(MessageViewModel.class);
        messageViewModel.messages.observe(this, new ChangeObserver2(this, 0));
        messageViewModel.failed.observe(this, new ChangeObserver2(this, 1));

        BillingManager billingManager = BillingManager.getInstance(requireContext());
        if (messageViewModel.started) return;
        messageViewModel.started = true;

        // State, error and result are read together on the calling thread, before any background
        // work starts, so the diagnostics reflect the moment the dialog opened.
        String billingState = billingManager.state.name();
        Exception error = billingManager.error;
        PurchaseResult result = billingManager.result;
        // The background task gets its own PurchaseResult with a copied failures list.
        if (result != null) {
            PurchaseResult copy = new PurchaseResult();
            copy.total = result.total;
            copy.restored = result.restored;
            copy.failures.addAll(result.failures);
            result = copy;
        }

        Task billingInfoChain = Tasks.call(billingManager.executor,
                new BillingDiagnosticsTask(billingManager, billingState, error, result));
        Task inappChain;
        try {
            // ensureConnected may throw immediately. Catching it turns that into a failed Task, so
            // the chain is still built and onCreate does not throw.
            inappChain = billingManager.ensureConnected().continueWithTask(
                    TaskExecutors.MAIN_THREAD, new PurchaseVerifier(billingManager, "inapp", 10));
        } catch (Exception e) {
            inappChain = Tasks.forException(e);
        }
        Task inappSummary = inappChain.continueWith(
                TaskExecutors.MAIN_THREAD, new PurchaseSummarizer(billingManager.context));
        Task subsChain;
        try {
            subsChain = billingManager.ensureConnected().continueWithTask(
                    TaskExecutors.MAIN_THREAD, new PurchaseVerifier(billingManager, "subs", 10));
        } catch (Exception e) {
            subsChain = Tasks.forException(e);
        }
        Task subsSummary = subsChain.continueWith(
                TaskExecutors.MAIN_THREAD, new PurchaseSummarizer(billingManager.context));

        // whenAll waits for all three tasks. The continuation also receives the three original
        // tasks so it can read each one's own result.
        Task infoChain = Tasks.whenAll(
                billingInfoChain, inappSummary, subsSummary
        ).continueWith(TaskExecutors.MAIN_THREAD, new TaskCallback(4, billingInfoChain, inappSummary, subsSummary));

        infoChain.addOnSuccessListener(TaskExecutors.MAIN_THREAD, new ApiClient(messageViewModel.messages, 15));
        // Without an executor argument, this failure listener runs on the main thread, as Task
        // listeners do by default.
        infoChain.addOnFailureListener(new ApiClient(messageViewModel, 16));
    }
}
