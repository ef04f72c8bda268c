package app.aurora;

import com.android.billingclient.api.Purchase;

import app.constraints.TaskRunnable;
import app.rating.IntegrityManager;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

/**
 * One class serves two callbacks. e() expects target to be a BillingManager, then() expects an
 * IntegrityManager, and the wrong pairing throws ClassCastException.
 */
public final class PurchaseVerifier2 implements X1.h, X1.c_2 {
    public final boolean restoring;
    public final String productToken;
    public final Object target;

    public PurchaseVerifier2(boolean restoring, String productToken, Object target) {
        this.target = target;
        this.productToken = productToken;
        this.restoring = restoring;
    }

    @Override
    public void e(Object result) {
        BillingManager bm = (BillingManager) target;
        String token = productToken;
        boolean flag = restoring;
        List purchases = (List) result;
        // finishing is cleared before any early return.
        bm.finishing = false;
        // A result for a token other than the current requestId is stale and ignored.
        if (!Objects.equals(token, bm.requestId)) {
            return;
        }
        if (bm.pendingPurchase == null) {
            return;
        }
        boolean found = false;
        Iterator i = purchases.iterator();
        while (i.hasNext()) {
            Purchase p = (Purchase) i.next();
            // Every matching purchase is handled, not only the first.
            if (bm.isPendingPurchase(p)) {
                bm.handlePurchase(p);
                found = true;
            }
        }
        // The abandoned-purchase path runs only while restoring.
        if (!found && flag) {
            JSONObject pending = bm.pendingPurchase;
            if (!(pending == null)) {
                // a purchase without a token or still pending is treated as abandoned
                boolean bad = !pending.has("token") || "pending".equals(pending.optString("phase"));
                if (bad) {
                    bm.executor.execute(new TaskRunnable(18, bm, token));

                    bm.pendingPurchase = null;
                    bm.state = PurchaseState.CANCELLED;
                    bm.notifyStateChanged();
                    return;
                }
            }
        }
        // No match is reported as an error unless the state is already SUCCESS.
        if (!found) {
            if (bm.state != PurchaseState.SUCCESS) {
                bm.state = PurchaseState.ERROR;
                bm.error = new IOException("Purchase not available yet");
                bm.notifyStateChanged();
            }
        }
    }

    @Override
    public Object then(X1.l_2 result) {
        IntegrityManager im = (IntegrityManager) target;
        if (!result.i()) {
            Exception e = result.f();
            // A failed task without an exception still fails, with a cancellation IOException.
            return R1.d_2.h(e == null ? new IOException("Integrity preparation cancelled") : e);
        }
        E2.m_2 provider = (E2.m_2) result.g();
        int optOutDefault = J2.i_2.p;
        J2.k_2 optOut = J2.k_2.t;
        if (optOut == null) {
            throw new NullPointerException("Null verdictOptOut");
        }
        String token = productToken;
        E2.p request = new E2.p(token, optOut);
        E2.j_2 service = provider.b.a;
        long requestHash = provider.a;
        Object[] logArgs = {requestHash};
        service.a.b("requestExpressIntegrityToken(%s)", logArgs);
        X1.m_2 completion = new X1.m_2();
        E2.g_2 call = new E2.g_2(service, completion, request, requestHash, completion);
        J2.b_2 binder = service.e;
        J2.w_2 post = new J2.w_2(binder, completion, completion, call);
        binder.a().post(post);
        IntegrityRequestContinuation continuation = new IntegrityRequestContinuation(im, restoring, result, token);
        X1.u_2 tokenTask = completion.a;
        return tokenTask.m(X1.n_2.a, continuation);
    }
}
