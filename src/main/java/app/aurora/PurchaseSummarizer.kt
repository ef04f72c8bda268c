/*
 * Turns a finished purchase-query task into a JSON summary. A failed task gives status
 * "unavailable" with a reason, plus billing_response_code when the exception is a
 * BillingQueryException. A successful task gives status "ok", a count and one entry per Purchase.
 * Each entry combines Purchase getters with fields from the purchase's original JSON.
 */
package app.aurora

import android.content.Context
import android.text.TextUtils
import com.android.billingclient.api.Purchase
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import org.json.JSONArray
import org.json.JSONObject

// (A no-backup database factory of androidx.sqlite, merged in here, is the library's own and was cut.)
class PurchaseSummarizer(val context: Context) :
    Continuation<Any?, Any?> {

    override fun then(task: Task<Any?>): Any? {
        val payload = JSONObject()
        if (!task.isSuccessful()) {
            val ex = task.getException()
            payload.put("status", "unavailable")
                .put("reason", NumberParser.describeError(context, ex))
            if (ex is BillingQueryException) {
                payload.put("billing_response_code", ex.code)
            }
            return payload
        }
        val purchases = task.getResult() as List<Purchase>
        val entries = JSONArray()
        for (purchase in purchases) {
            val rawState = purchase.getPurchaseState()
            // State 1 maps to PURCHASED and 2 to PENDING; any other value becomes UNSPECIFIED.
            val stateName = when (rawState) {
                1 -> "PURCHASED"
                2 -> "PENDING"
                else -> "UNSPECIFIED"
            }
            val json = JSONObject(purchase.getOriginalJson())
            // An empty order id is written as JSON null.
            val orderId = json.optString("orderId").takeIf { !TextUtils.isEmpty(it) }
            entries.put(
                JSONObject()
                    .put("products", JSONArray(purchase.getProducts()))
                    .put("order_id", orderId ?: JSONObject.NULL)
                    .put("state", stateName)
                    .put("purchased_at_utc", AppUtils.formatUtc(json.optLong("purchaseTime")))
                    .put("quantity", json.optInt("quantity", 1))
                    .put("acknowledged", json.optBoolean("acknowledged", true))
                    .put("auto_renewing", json.optBoolean("autoRenewing"))
                    .put("eligible_for_restore", purchase.getPurchaseState() == 1 && purchase.getProducts().any { BillingTokens.PRO_PRODUCT_IDS.contains(it) })
            )
        }
        // An empty purchase list still reports ok, with count 0 and an empty array.
        return payload
            .put("status", "ok")
            .put("count", entries.length())
            .put("purchases", entries)
    }
}
