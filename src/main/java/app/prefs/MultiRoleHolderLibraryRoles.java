/*
 * NOT COMPILED (listed in pom.xml library.sources). Library roles that R8 merged into
 * app.prefs.MultiRoleHolder and that no app code constructs: AccessibilityNodeProvider (kind 22),
 * ContentInfoCompat (19/20), gms tasks continuation (2), DeferredLifecycleHelper (23), Volley delivery (6),
 * fused-location result (17), CoordinatorLayout insets listener, firebase/gms binder IPC (24-28).
 * Kept verbatim, in first-commit order, as the decompiled text of those roles; the real libraries do
 * this work. The compiled app roles are in MultiRoleHolder.java.
 */
    // ---- MultiRoleHolder.java first-commit lines 3-47 ----
import accessibility.NodeInfo;
import accessibility.NodeProviderApi26;
import accessibility.NodeProviderBase;

import callbacks.CompletionAction;

import fetch.FetchHandler;
import fetch.FetchOptions;
import fetch.FetchTask;

import http.HandlerExecutor;
import http.Request;
import http.Response;

import parcels.NamedPayload;
import parcels.OwnedItemPayload;
import parcels.OwnedPayload;
import parcels.ParcelWriter;
import parcels.PayloadData;
import parcels.TriplePayload;

import viewcompat.ContentBuilder;
import viewcompat.ContentData;
import viewcompat.ContentDetails;
import viewcompat.InsetsCompatImpl;
import viewcompat.InsetsListener;
import viewcompat.ViewCompat;
import viewcompat.WindowInsetsCompat;

import payloads.ItemPayload;
import payloads.StringPair;

import binder.BoundServiceClient;
import binder.CallbackBinder;
import binder.PairServiceRequest;
import binder.ServiceClient;
import binder.ServiceProxy;
import binder.ServiceRequest;

import tasks.ResultCallback;
import tasks.Task;
import tasks.TaskContinuation;

import results.Tasks;

    // ---- MultiRoleHolder.java first-commit lines 58-59 ----
import rating.PendingLocation;
import app.rating.ReportClient;
    // ---- MultiRoleHolder.java first-commit lines 61-95 ----
import checks.Preconditions;

import charts.LabelFormatter;

import work.WorkSignal;

import contentinfo.ContentInfoApi31;

import layout.ChildLayoutParams;

import lifecycle.DeferredLifecycle;
import lifecycle.DelegateFactory;
import lifecycle.LifecycleDelegate;
import lifecycle.PendingAction;

import location.LocationCall;
import location.LocationClient;

import remote.ListenerKey;
import remote.RemoteCall;

import delivery.DeliveryRunnable;

import android.content.ClipData;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.ContentInfo;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
    // ---- MultiRoleHolder.java first-commit lines 98-98 ----
import com.google.android.gms.location.LocationResult;
    // ---- MultiRoleHolder.java first-commit lines 101-103 ----
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
    // ---- MultiRoleHolder.java first-commit lines 105-107 ----
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.Set;
    // ---- MultiRoleHolder.java first-commit lines 122-157 ----
    /**
     * Kind 22 gets a node provider chosen by API level, with 26 and up using NodeProviderApi26.
     * Every other kind gets an empty HashSet, which getUnmodifiableItems and LibraryVersionList
     * cast to.
     */
    public MultiRoleHolder(int kind) {
        this.kind = kind;
        if (kind == 22) {
            if (Build.VERSION.SDK_INT >= 26) {
                this.delegate = new NodeProviderApi26(this);
            } else {
                this.delegate = new NodeProviderBase(this);
            }
        } else {
            this.delegate = new HashSet();
        }
    }

    public MultiRoleHolder(ContentInfo contentInfo) {
        this.kind = 20;
        // getClass() acts as a null check: a null contentInfo throws NullPointerException before
        // it is stored.
        contentInfo.getClass();
        this.delegate = contentInfo;
    }

    public MultiRoleHolder(FetchHandler fetchHandler, FetchOptions fetchOptions) {
        this.kind = 2;
        this.delegate = fetchHandler;
    }

    public MultiRoleHolder(ClipData clipData, int source) {
        this.kind = 19;
        this.delegate = ContentInfoApi31.newBuilder(clipData, source);
    }

    // ---- MultiRoleHolder.java first-commit lines 161-166 ----
    }

    public MultiRoleHolder(DelegateFactory factory) {
        this.kind = 23;
        Preconditions.f(factory);
        this.delegate = factory;
    // ---- MultiRoleHolder.java first-commit lines 181-194 ----
    public MultiRoleHolder(Handler handler) {
        this.kind = 6;
        this.delegate = new HandlerExecutor(handler, 0);
    }

    /**
     * The returned view is backed by the live set, so later additions show through it.
     */
    public Set getUnmodifiableItems() {
        synchronized ((HashSet) delegate) {
            return Collections.unmodifiableSet((HashSet) delegate);
        }
    }

    // ---- MultiRoleHolder.java first-commit lines 255-305 ----
    /**
     * The real delegate is set first, then queued actions are replayed in order. Clearing the
     * queue and pending state afterwards keeps any action from running twice.
     */
    public void resetListener(LifecycleDelegate lifecycleDelegate) {
        DeferredLifecycle deferred = (DeferredLifecycle) delegate;
        deferred.delegate = lifecycleDelegate;
        Iterator it = deferred.pendingActions.iterator();
        while (it.hasNext()) {
            ((PendingAction) it.next()).run();
        }
        deferred.pendingActions.clear();
        deferred.pendingState = null;
    }

    /**
     * Kind 17 delivers the last location in the list, or null when it is empty, then removes the
     * listener. Other kinds complete the call's result with null.
     */
    public void deliverLocation(PendingLocation pending) {
        switch (kind) {
            case 17:
                pending.getClass();
                List locations = ((LocationResult) delegate).n;
                int size = locations.size();
                Location location;
                if (size == 0) {
                    location = null;
                } else {
                    size--;
                    location = (Location) locations.get(size);
                }
                ((ResultCallback) pending.resultCallback).setResult(location);

                // A RemoteException from the client is ignored.
                try {
                    if (false) {
                        throw (RemoteException) null;
                    }
                    LocationClient locationClient = (LocationClient) pending.client;
                    Preconditions.e("GetCurrentLocation", "Listener type must not be empty");
                    locationClient.removeUpdates(new ListenerKey(pending), false, new ResultCallback());
                } catch (RemoteException e) {
                }
                return;
            default:
                ((ResultCallback) ((LocationCall) delegate).request.resultSource).setResult(null);
                return;
        }
    }

    // ---- MultiRoleHolder.java first-commit lines 310-414 ----
    /**
     * The request is marked delivered and tagged before delivery is handed to the handler's
     * executor, so the marker comes before the callback runs.
     */
    public void deliverResponse(Request request, Response response, CompletionAction runnable) {
        request.markDelivered();
        request.addMarker("post-response");
        ((HandlerExecutor) delegate).execute(new DeliveryRunnable(2, request, response, runnable));
    }

    @Override
    public Task then(Object obj) {
        // obj must be a Long; a null throws NullPointerException on unboxing.
        long value = (Long) obj;
        FetchHandler handler = (FetchHandler) delegate;
        return Tasks.i(new FetchTask(handler.client, value));
    }

    /* InsetsListener implementation */
    @Override
    public WindowInsetsCompat onApplyInsets(View view, WindowInsetsCompat insets) {
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) delegate;
        // Nothing changes when the insets equal the last ones seen.
        if (!Objects.equals(coordinatorLayout.mLastInsets, insets)) {
            coordinatorLayout.mLastInsets = insets;
            boolean willNotDraw = true;
            // The view draws when it has a status bar background or its own background. Otherwise
            // willNotDraw is set.
            coordinatorLayout.mDrawStatusBarBackground = insets.d() > 0;
            if (coordinatorLayout.mDrawStatusBarBackground || coordinatorLayout.getBackground() != null) {
                willNotDraw = false;
            }
            coordinatorLayout.setWillNotDraw(willNotDraw);
            InsetsCompatImpl insetsImpl = insets.a;
            // The scan stops at the first child that fits system windows and has a behavior, once
            // the insets are consumed.
            if (!insetsImpl.isConsumed()) {
                int childCount = coordinatorLayout.getChildCount();
                int index = 0;
                while (true) {
                    if (index >= childCount) {
                        break;
                    }
                    View child = coordinatorLayout.getChildAt(index);
                    WeakHashMap viewMap = ViewCompat.a;
                    if (child.getFitsSystemWindows() && ((ChildLayoutParams) child.getLayoutParams()).behavior != null && insetsImpl.isConsumed()) {
                        break;
                    }
                    index++;
                }
            }
            // Layout is requested after every change of insets.
            coordinatorLayout.requestLayout();
        }
        return insets;
    }


    /**
     * Kind 20 methods: delegate is a ContentInfo.
     */
    @Override
    public int getSource() {
        return ((ContentInfo) delegate).getSource();
    }

    @Override
    public int getFlags() {
        return ((ContentInfo) delegate).getFlags();
    }

    @Override
    public ContentInfo getContentInfo() {
        return (ContentInfo) delegate;
    }

    @Override
    public ClipData getClip() {
        return ((ContentInfo) delegate).getClip();
    }

    /**
     * Kind 19: delegate is a ContentInfo.Builder. build wraps the result in a new kind 20 holder,
     * and the setters go through ContentInfoApi31.
     */
    @Override
    public ContentData build() {
        return new ContentData(new MultiRoleHolder(((ContentInfo.Builder) delegate).build()));
    }

    @Override
    public void setFlags(int flags) {
        ContentInfoApi31.setFlags((ContentInfo.Builder) delegate, flags);
    }

    @Override
    public void setLinkUri(Uri uri) {
        ContentInfoApi31.setLinkUri((ContentInfo.Builder) delegate, uri);
    }

    @Override
    public void setExtras(Bundle bundle) {
        ContentInfoApi31.setExtras((ContentInfo.Builder) delegate, bundle);
    }

    // ---- MultiRoleHolder.java first-commit lines 430-433 ----
    }

    public NodeInfo getSecondFormat(int index) {
        return null;
    // ---- MultiRoleHolder.java first-commit lines 446-567 ----

    public NodeInfo getFirstFormat(int index) {
        return null;
    }

    /**
     * Each kind sends one binder transaction. Legacy requests write plain fields, the others one
     * parcelable, and the callback binder is always written last. Codes: kind 26 uses 1 or 101, 27
     * uses 11 or 111, 28 uses 12 or 112, and other kinds 24 or 124. resultHandler is set before
     * anything is sent.
     */
    @Override
    public void accept(Object obj, Object itemList) {
        int currentKind = kind;
        ServiceClient client = (ServiceClient) obj;
        ResultCallback resultCallback = (ResultCallback) itemList;
        switch (currentKind) {
            case 26:
                ServiceRequest request = (ServiceRequest) delegate;
                request.resultHandler = new ReportClient(request, resultCallback);
                if (request.legacy) {
                    CallbackBinder callback = request.callback;
                    NamedPayload payload = (NamedPayload) request.payload;
                    ServiceProxy service = (ServiceProxy) ((BoundServiceClient) client).getService();
                    String name = payload.name;
                    Parcel parcel = service.obtainData();
                    parcel.writeString(name);
                    ParcelWriter.writeBinder(parcel, callback);
                    service.transact(parcel, 1);
                    return;
                }
                CallbackBinder nameCallback = request.callback;
                NamedPayload namePayload = (NamedPayload) request.payload;
                ServiceProxy nameService = (ServiceProxy) ((BoundServiceClient) client).getService();
                Parcel nameParcel = nameService.obtainData();
                ParcelWriter.writeParcelable(nameParcel, namePayload);
                ParcelWriter.writeBinder(nameParcel, nameCallback);
                nameService.transact(nameParcel, 101);
                return;
            case 27:
                PairServiceRequest pairRequest = (PairServiceRequest) delegate;
                pairRequest.resultHandler = new ReportClient(pairRequest, resultCallback);
                if (pairRequest.legacy) {
                    CallbackBinder callback = pairRequest.callback;
                    StringPair pair = pairRequest.payload;
                    ServiceProxy service = (ServiceProxy) ((BoundServiceClient) client).getService();
                    String first = pair.first;
                    String appId = pairRequest.app.options.getId();
                    Parcel parcel = service.obtainData();
                    // Parcels are read by position, so the order first, second, app id, callback
                    // must not change.
                    parcel.writeString(first);
                    parcel.writeString(pair.second);
                    parcel.writeString(appId);
                    ParcelWriter.writeBinder(parcel, callback);
                    service.transact(parcel, 11);
                    return;
                }
                CallbackBinder pairCallback = pairRequest.callback;
                StringPair pairPayload = pairRequest.payload;
                ServiceProxy pairService = (ServiceProxy) ((BoundServiceClient) client).getService();
                String pairFirst = pairPayload.first;
                String pairAppId = pairRequest.app.options.getId();
                TriplePayload triplePayload = new TriplePayload(pairFirst, pairPayload.second, pairAppId);
                Parcel pairParcel = pairService.obtainData();
                ParcelWriter.writeParcelable(pairParcel, triplePayload);
                ParcelWriter.writeBinder(pairParcel, pairCallback);
                pairService.transact(pairParcel, 111);
                return;
            case 28:
                ServiceRequest payloadRequest = (ServiceRequest) delegate;
                payloadRequest.resultHandler = new ReportClient(payloadRequest, resultCallback);
                if (payloadRequest.legacy) {
                    CallbackBinder callback = payloadRequest.callback;
                    PayloadData data = (PayloadData) payloadRequest.payload;
                    ServiceProxy service = (ServiceProxy) ((BoundServiceClient) client).getService();
                    String appId = payloadRequest.app.options.getId();
                    Parcel parcel = service.obtainData();
                    // The legacy order is app id, then data, then callback.
                    parcel.writeString(appId);
                    ParcelWriter.writeParcelable(parcel, data);
                    ParcelWriter.writeBinder(parcel, callback);
                    service.transact(parcel, 12);
                    return;
                }
                CallbackBinder payloadCallback = payloadRequest.callback;
                PayloadData payloadData = (PayloadData) payloadRequest.payload;
                ServiceProxy payloadService = (ServiceProxy) ((BoundServiceClient) client).getService();
                OwnedPayload ownedPayload = new OwnedPayload(payloadRequest.app.options.getId(), payloadData);
                Parcel payloadParcel = payloadService.obtainData();
                ParcelWriter.writeParcelable(payloadParcel, ownedPayload);
                ParcelWriter.writeBinder(payloadParcel, payloadCallback);
                payloadService.transact(payloadParcel, 112);
                return;
            // Every kind other than 26, 27 and 28 lands here and expects an ItemPayload.
            default:
                ServiceRequest itemRequest = (ServiceRequest) delegate;
                itemRequest.resultHandler = new ReportClient(itemRequest, resultCallback);
                if (itemRequest.legacy) {
                    CallbackBinder callback = itemRequest.callback;
                    ItemPayload item = (ItemPayload) itemRequest.payload;
                    ServiceProxy service = (ServiceProxy) ((BoundServiceClient) client).getService();
                    String appId = itemRequest.app.options.getId();
                    Parcel parcel = service.obtainData();
                    parcel.writeString(appId);
                    ParcelWriter.writeParcelable(parcel, item);
                    ParcelWriter.writeBinder(parcel, callback);
                    service.transact(parcel, 24);
                    return;
                }
                CallbackBinder itemCallback = itemRequest.callback;
                ItemPayload itemPayload = (ItemPayload) itemRequest.payload;
                ServiceProxy itemService = (ServiceProxy) ((BoundServiceClient) client).getService();
                // OwnedItemPayload takes the item before the app id, the reverse of OwnedPayload.
                OwnedItemPayload ownedItem = new OwnedItemPayload(itemPayload, itemRequest.app.options.getId());
                Parcel itemParcel = itemService.obtainData();
                ParcelWriter.writeParcelable(itemParcel, ownedItem);
                ParcelWriter.writeBinder(itemParcel, itemCallback);
                itemService.transact(itemParcel, 124);
                return;
        }
    }
