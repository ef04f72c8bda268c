/*
 * Runs one of three jobs chosen by mode, and the generic fields are cast to different types in
 * each. Mode 0 and mode 1 come from the activity constructor. Mode 0 only resubmits an equal mode
 * 1 task to the activity's jobRegistry. Mode 1 loads one oval frame, counts failures and
 * completions, counts down a latch and posts a progress percentage to the main handler. Mode 2
 * comes from the billing constructor. It turns one product details response into price entries
 * keyed by SubscriptionPeriod, and once the last pending response arrives it publishes them
 * through BillingManager.
 */
package app.aurora;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetails.PricingPhase;
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails;

import com.welvabex.auroraalerts.AuroraOvalMapActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public final class PurchaseTask2 implements Runnable {
    public final Object owner;
    /**
     * In both modes this is a generation number compared with the owner's current value, so tasks
     * from an older load or sync attempt do nothing.
     */
    public final int position;
    public final Object arg;
    /**
     * Mode 1 uses it as the failure counter; mode 2 stores the returned product list here.
     */
    public final Object counter;
    /**
     * Mode 1 uses it as the completion counter; mode 2 stores the EnumMap that collects the
     * results.
     */
    public final Serializable resultMap;
    /**
     * Mode 1 stores the frame list, whose size is the total for the percentage; mode 2 stores a
     * one-element pending counter array.
     */
    public final Object items;
    /**
     * Mode 1 stores the latch that waiters block on; mode 2 stores the Runnable removed from the
     * main handler when all responses are in.
     */
    public final Object callback;
    public final int mode;

    public PurchaseTask2(AuroraOvalMapActivity activity, int position, LabeledValue frame, AtomicInteger counter, AtomicInteger resultMap, List items, CountDownLatch latch, int mode) {
        this.mode = mode;
        this.owner = activity;
        this.position = position;
        this.arg = frame;
        this.counter = counter;
        this.resultMap = resultMap;
        this.items = items;
        this.callback = latch;
    }

    public PurchaseTask2(BillingManager owner, int position, String tag, BillingResult result, List holder, EnumMap map, int[] pending, Runnable callback) {
        this.mode = 2;
        this.owner = owner;
        this.position = position;
        this.arg = result;
        this.counter = holder;
        this.resultMap = map;
        this.items = pending;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                int defaultIndex = AuroraOvalMapActivity.DEFAULT_INDEX;
                AuroraOvalMapActivity auroraOvalMapActivity = (AuroraOvalMapActivity) owner;
                auroraOvalMapActivity.getClass();
                PurchaseTask2 task = new PurchaseTask2(auroraOvalMapActivity, position, (LabeledValue) arg, (AtomicInteger) counter, (AtomicInteger) resultMap, (List) items, (CountDownLatch) callback, 1);
                auroraOvalMapActivity.jobRegistry.submit(task);
                break;
            case 1:
                AuroraOvalMapActivity auroraOvalMapActivity2 = (AuroraOvalMapActivity) owner;
                auroraOvalMapActivity2.getClass();
                try {
                    // A destroyed activity or a newer load generation skips the load, but the
                    // finally block still counts the task so the latch reaches zero.
                    if (!auroraOvalMapActivity2.destroyed && position == auroraOvalMapActivity2.loadGeneration) {
                        auroraOvalMapActivity2.frameStore.loadOval((LabeledValue) arg, false).recycle();
                    }
                } catch (Exception | OutOfMemoryError e) {
                    ((AtomicInteger) counter).incrementAndGet();
                } finally {
                    // The count is multiplied before dividing to avoid integer truncation to zero.
                    // For example, with 8 frames the third completion gives 3*100/8 = 37. Failures
                    // also advance the progress because this runs in finally.
                    int progress = ((AtomicInteger) resultMap).incrementAndGet() * 100 / ((List) items).size();
                    ((CountDownLatch) callback).countDown();
                    auroraOvalMapActivity2.mainHandler.post(() -> AuroraOvalMapActivity.updateProgressText(auroraOvalMapActivity2, position, progress));
                }
                break;
            default:
                BillingManager billingManager = (BillingManager) owner;
                // Responses from an older sync attempt, or ones arriving after loading ended, are
                // ignored entirely and do not touch the pending count.
                if (position == billingManager.syncAttempts && billingManager.loading) {
                    int responseCode = ((BillingResult) arg).getResponseCode();
                    EnumMap resultMap = (EnumMap) this.resultMap;
                    // Only an OK response code (0) yields prices. A failed query still decrements
                    // the pending count below.
                    if (responseCode == 0) {
                        for (Iterator products = ((List) this.counter).iterator(); products.hasNext();) {
                            ProductDetails product = (ProductDetails) products.next();
                            String productId = product.getProductId();
                            String productType = product.getProductType();
                            if ("aurora_pro".equals(productId) && "subs".equals(productType)) {
                                List offers = product.getSubscriptionOfferDetails();
                                if (offers != null) {
                                    Iterator it = offers.iterator();
                                    while (it.hasNext()) {
                                        SubscriptionOfferDetails offer = (SubscriptionOfferDetails) it.next();
                                        List pricingPhases = offer.getPricingPhases().getPricingPhaseList();
                                        // Only offers with exactly one pricing phase and a
                                        // non-empty offer token are considered.
                                        if (pricingPhases.size() == 1 && !offer.getOfferToken().isEmpty()) {
                                            PricingPhase phase = (PricingPhase) pricingPhases.get(0);
                                            String billingPeriod = phase.getBillingPeriod();
                                            int numPhases = pricingPhases.size();
                                            boolean isRecurring = phase.getRecurrenceMode() == 1;
                                            SubscriptionPeriod plan = null;
                                            if ("aurora_pro".equals(productId)) {
                                                String offerTag = offer.getOfferId();
                                                // A plan is taken only from a base plan (no offer
                                                // id), a single phase, and infinite recurrence.
                                                // Both the plan id and its isoDuration must match.
                                                if ((offerTag == null || offerTag.isEmpty()) && numPhases == 1 && isRecurring) {
                                                    // Candidates are tried in order, and the first with
                                                    // a matching id and period wins.
                                                    for (SubscriptionPeriod candidate : new SubscriptionPeriod[]{SubscriptionPeriod.MONTHLY, SubscriptionPeriod.SIX_MONTHS}) {
                                                        if (candidate.id.equals(offer.getBasePlanId()) && candidate.isoDuration.equals(billingPeriod)) {
                                                            plan = candidate;
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                            if (plan != null) {
                                                long priceAmountMicros = phase.getPriceAmountMicros();
                                                // Free or zero-priced phases are skipped, so no
                                                // price entry is created for them.
                                                if (priceAmountMicros > 0) {
                                                    String formattedPrice = phase.getFormattedPrice();
                                                    String currencyCode = phase.getPriceCurrencyCode();
                                                    String offerId = offer.getOfferToken();
                                                    // Entries are keyed by plan, so a later matching
                                                    // offer for the same plan replaces an earlier one.
                                                    resultMap.put(plan, new app.aurora.ProductDetails(plan, product, offerId, formattedPrice, currencyCode, priceAmountMicros));
                                                }
                                            }
                                        }
                                    }
                                }
                            } else if ("com.example.auroraalerts.all".equals(productId) && "inapp".equals(productType)) {
                                ProductDetails.OneTimePurchaseOfferDetails oneTime = product.getOneTimePurchaseOfferDetails();
                                // The one-time item counts as LIFETIME when it has a one-time
                                // offer.
                                if (oneTime != null) {
                                    long priceAmountMicros2 = oneTime.getPriceAmountMicros();
                                    if (priceAmountMicros2 > 0) {
                                        SubscriptionPeriod lifetimePlan = SubscriptionPeriod.LIFETIME;
                                        String formattedPrice2 = oneTime.getFormattedPrice();
                                        String currencyCode2 = oneTime.getPriceCurrencyCode();
                                        String offerId2 = null;
                                        // A one-time purchase has no offer token, so null is
                                        // stored in its place.
                                        resultMap.put(lifetimePlan, new app.aurora.ProductDetails(lifetimePlan, product, offerId2, formattedPrice2, currencyCode2, priceAmountMicros2));
                                    }
                                }
                            }
                        }
                    }
                    int[] pending = (int[]) items;
                    // Every current response decrements the shared count. For example, a count
                    // starting at 2 reaches 0 on the second response, and only that task publishes
                    // the collected prices.
                    int countdown = pending[0] - 1;
                    pending[0] = countdown;
                    if (countdown == 0) {
                        // Cancels the callback posted on the main handler, marks loading finished,
                        // merges the prices and notifies listeners, in that order.
                        billingManager.mainHandler.removeCallbacks((Runnable) callback);
                        billingManager.loading = false;
                        billingManager.productDetails.putAll(resultMap);
                        billingManager.notifyStateChanged();
                    }
                }
                break;
        }
    }
}
