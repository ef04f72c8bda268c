package app.aurora;

import app.rating.VerificationClient;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.integrity.IntegrityServiceException;
import com.google.android.play.core.integrity.StandardIntegrityManager;

import java.io.IOException;

/**
 * Turns the integrity token task into the token string. A refused request is asked once more with
 * a fresh provider when retry is set; otherwise its error is passed on.
 */
public final class IntegrityRequestContinuation implements Continuation {
    public final VerificationClient client;
    public final boolean retry;
    public final Object provider;
    public final String requestHash;

    public IntegrityRequestContinuation(VerificationClient client, boolean retry, Object provider, String requestHash) {
        this.client = client;
        this.retry = retry;
        this.provider = provider;
        this.requestHash = requestHash;
    }

    @Override
    public Object then(Task task) {
        if (task.isSuccessful()) {
            return Tasks.forResult(((StandardIntegrityManager.StandardIntegrityToken) task.getResult()).token());
        }
        Exception e = task.getException();
        if (retry && e instanceof IntegrityServiceException) {
            return client.request(requestHash, false);
        }
        return Tasks.forException(e == null ? new IOException("Integrity request cancelled") : e);
    }
}
