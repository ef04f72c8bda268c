package app.dispatch;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import app.aurora.CancellableRequest;
import app.aurora.ClientHolder;
import app.aurora.ForecastSource;
import app.aurora.Session;
import app.aurora.ValueSource;

/**
 * The download helpers the screens hold, chosen by kind: 10 fetches frame and model bytes
 * (ClientHolder.cache), 23 the solar-wind feeds (fetch, fetchText), 24 feeds through
 * AppUtils.fetchFromMirrors, 2 is the source of a direct analytics send, which runs to its end, 18 joins
 * the purchase lists of both product types (then). The other kinds only tag their holder. Every request
 * goes through app.aurora.HttpClient; read failures surface as UncheckedIOException.
 */
public final class HttpClient implements ValueSource, ForecastSource, Continuation {
    public final int kind;
    /** Kind 2: the upload session of the send in progress. */
    public volatile Session session;

    public HttpClient(int kind) {
        this.kind = kind;
    }

    /**
     * Downloads url with the request bound to this thread, so cancelling it disconnects the
     * transfer. Images may be up to 8 MiB, other bodies 1 MiB; at most four downloads run at once.
     */
    public byte[] fetchBytes(String url, boolean image, CancellableRequest request) throws IOException, InterruptedException {
        ClientHolder.downloadPermits.acquire();
        try {
            return (byte[]) app.aurora.HttpClient.runWithContext(request, () -> {
                try {
                    return app.aurora.HttpClient.postForm(image ? 8_388_608 : 1_048_576, 15_000, url);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        } catch (UncheckedIOException e) {
            throw e.getCause();
        } finally {
            ClientHolder.downloadPermits.release();
        }
    }

    public String fetchText(String url) {
        try {
            return app.aurora.HttpClient.fetchString(url);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String fetch(String url) {
        return fetchText(url);
    }

    @Override
    public Object lookup(String url) {
        return fetchText(url);
    }

    /** Kind 18: the purchases of the "inapp" and "subs" queries as one list. */
    @Override
    public Object then(Task task) {
        ArrayList all = new ArrayList();
        for (Object list : (List) task.getResult()) all.addAll((List) list);
        return all;
    }

    @Override
    public boolean isReady() {
        // A direct send is never asked to stop early.
        return false;
    }

    @Override
    public void onDataReady(Session session) {
        this.session = session;
    }
}
