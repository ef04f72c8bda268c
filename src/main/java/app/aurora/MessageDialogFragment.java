package app.aurora;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import app.dispatch.ApiClient;

import com.welvabex.auroraalerts.R;

import java.util.Arrays;

/**
 * Shows billing diagnostics in monospace, selectable text.
 */
public class MessageDialogFragment extends InfoDialogFragment {

    public static class MessageViewModel extends androidx.lifecycle.S_2 {
        public final androidx.lifecycle.B_2 messages = new androidx.lifecycle.B_2();
        public final androidx.lifecycle.B_2 loading = new androidx.lifecycle.B_2(Boolean.FALSE);
        public boolean started;
    }

    @Override
    public final Dialog i(Bundle savedInstanceState) {
        Dialog dialog = super.i(savedInstanceState);
        TextView messageView = (TextView) dialog.findViewById(R.id.info_message);
        messageView.setTypeface(Typeface.MONOSPACE);
        messageView.setTextSize(12.0f);
        messageView.setTextIsSelectable(true);
        return dialog;
    }

    public final void setMessage(String message) {
        // Also written to the arguments, so a rebuilt dialog shows the latest text and not the
        // loading message.
        requireArguments().putCharSequence("message", message);
        // The dialog may not exist yet. In that case only the arguments are updated.
        Dialog dialog = this.y;
        if (dialog != null) {
            ((TextView) dialog.findViewById(R.id.info_message)).setText(message);
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
        // Title and message are set on every onCreate. The observers below then bring the text
        // back up to date.
        getArguments().putCharSequence("title", getString(R.string.menu_send_logs));
        getArguments().putCharSequence("message", getString(R.string.messages_loading));
        MessageViewModel messageViewModel = (MessageViewModel) new E0.m_2(this).m(MessageViewModel.class);
        messageViewModel.messages.e(this, new ChangeObserver2(this, 0));
        messageViewModel.loading.e(this, new ChangeObserver2(this, 1));

        BillingManager billingManager = BillingManager.getInstance(requireContext());
        // started lives in the ViewModel, so the diagnostics run once per ViewModel. They are not
        // restarted when the fragment is recreated.
        if (messageViewModel.started) return;
        messageViewModel.started = true;

        String billingState = billingManager.state.name();
        Exception error = billingManager.error;
        PurchaseResult result = billingManager.result;
        // The background task gets its own PurchaseResult with a copied purchases list.
        if (result != null) {
            PurchaseResult copy = new PurchaseResult();
            copy.responseCode = result.responseCode;
            copy.debugMessage = result.debugMessage;
            copy.purchases.addAll(result.purchases);
            result = copy;
        }

        X1.u_2 billingInfoChain = R1.d_2.c(billingManager.executor,
                new BillingDiagnosticsTask(billingManager, billingState, error, result));
        X1.u_2 inappChain;
        try {
            inappChain = billingManager.ensureConnected().m(
                    X1.n_2.a, new PurchaseVerifier(billingManager, "inapp", 10));
        } catch (Exception e) {
            // A failed connect becomes a failed chain, so the summary steps are still attached and
            // the combined chain still completes.
            inappChain = R1.d_2.h(e);
        }
        X1.u_2 inappSummary = inappChain.l(
                X1.n_2.a, new PurchaseSummarizer(billingManager.context));
        X1.u_2 subsChain;
        try {
            subsChain = billingManager.ensureConnected().m(
                    X1.n_2.a, new PurchaseVerifier(billingManager, "subs", 10));
        } catch (Exception e) {
            subsChain = R1.d_2.h(e);
        }
        X1.u_2 subsSummary = subsChain.l(
                X1.n_2.a, new PurchaseSummarizer(billingManager.context));

        X1.u_2 infoChain = R1.d_2.x(
                Arrays.asList(new X1.l_2[]{billingInfoChain, inappSummary, subsSummary})
        ).l(X1.n_2.a, new BackgroundTask3(4, billingInfoChain, inappSummary, subsSummary));

        infoChain.e(X1.n_2.a, new ApiClient(messageViewModel.messages, 15));
        infoChain.k(new ApiClient(messageViewModel, 16));
    }
}
