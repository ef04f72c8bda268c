package app.aurora

import android.content.Context
import android.text.TextUtils
import com.android.billingclient.api.Purchase
import org.json.JSONArray
import org.json.JSONObject
import db.DatabaseConfiguration
import sqlite.DatabaseFactory
import db.SupportDatabase
import sqlite.NoBackupDatabase
import tasks.FailureListener
import tasks.Task

class PurchaseSummarizer(val context: Context) :
    FailureListener, DatabaseFactory {
    override fun create(config: DatabaseConfiguration): SupportDatabase {
        val context = context
        val callback = config.callback
        val name = config.name
        // A null or empty name throws before any database is created.
        if (name == null || name.length == 0) {
            throw IllegalArgumentException("Must set a non-null database name to a configuration" + " that uses the no backup directory.")
        }
        return NoBackupDatabase(context, name, callback, true, true)
    }

    override fun then(task: Task): Any? {
        val payload = JSONObject()
        // A failure becomes an "unavailable" payload with a reason and is never thrown. The
        // billing response code is added only for BillingQueryException.
        if (!task.isSuccessful()) {
            val ex = task.getException()
            payload.put("status", "unavailable")
                .put("reason", AuroraWidgetUtils.describeError(context, ex))
            if (ex is BillingQueryException) {
                payload.put("billing_response_code", ex.code)
            }
            return payload
        }
        val purchases = task.getResult() as List<Purchase>
        val entries = JSONArray()
        for (purchase in purchases) {
            val rawState = purchase.b()
            // Raw states 1 and 2 are named. Every other value is reported as UNSPECIFIED.
            val stateName = when (rawState) {
                1 -> "PURCHASED"
                2 -> "PENDING"
                else -> "UNSPECIFIED"
            }
            val json = purchase.c
            // An empty order id is written as JSON null.
            val orderId = json.optString("orderId").takeIf { !TextUtils.isEmpty(it) }
            entries.put(
                JSONObject()
                    .put("products", JSONArray(purchase.a()))
                    .put("order_id", orderId ?: JSONObject.NULL)
                    .put("state", stateName)
                    .put("purchased_at_utc", AuroraUtils.formatUtc(json.optLong("purchaseTime")))
                    .put("quantity", json.optInt("quantity", 1))
                    .put("acknowledged", json.optBoolean("acknowledged", true))
                    .put("auto_renewing", json.optBoolean("autoRenewing"))
                    .put("eligible_for_restore", purchase.b() == 1 && purchase.a().any { RestorableSkus.ids.contains(it) })
            )
        }
        // count always equals the number of purchase entries, so it is 0 for an empty list.
        return payload
            .put("status", "ok")
            .put("count", entries.length())
            .put("purchases", entries)
    }
}
