package parcel;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.recyclerview.widget.z0_2;

public class ParcelableBinderHolder implements Parcelable {
    public static final Parcelable.Creator<ParcelableBinderHolder> CREATOR = new z0_2(3);

    public ReplyCallback binder;
    // Hook for subclasses; does nothing by default.
    public void onReply(int reply, Bundle data) {
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel p, int flags) {
        // The lock makes concurrent writes share one stub instead of each creating its own.
        synchronized (this) {
            // The binder stub is created lazily on first write.
            if (binder == null) {
                binder = new ReplyCallbackStub(this);
            }
            // Once the stub exists, every later parcel carries the same binder.
            p.writeStrongBinder(binder.asBinder());
        }
    }
}
