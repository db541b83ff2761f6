/*
 * Shows premium status and drives IabHelper through its lifecycle. The helper is created in
 * onCreate and kept in a field, so onActivityResult can hand it the buy activity's result and
 * onDestroy can unbind it. When setup succeeds, the owned purchases are queried to restore
 * premium. The buy button starts a purchase flow that unlocks only on a successful premium
 * purchase. Each failure puts its result message in the status line.
 */
package me.zalrador.metronome.iap

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import me.zalrador.metronome.R
import me.zalrador.metronome.iap.billing.IabException
import me.zalrador.metronome.iap.billing.IabHelper
import me.zalrador.metronome.prefs.UserPrefs

private const val SKU_PREMIUM = "premium"
private const val REQUEST_PURCHASE = 10001

/**
 * The purchase screen: restores an owned premium on open and buys premium through the Play
 * billing service; the status line shows the offer, then the outcome.
 */
class PurchaseActivity : AppCompatActivity() {
    private var helper: IabHelper? = null
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchase)
        setTitle(R.string.purchase_title)
        status = findViewById<TextView>(R.id.purchaseStatus)!!
        if (UserPrefs.isPremium()) status.setText(R.string.purchase_owned)

        // The local val lets the click and setup lambdas use the helper without null checks on the
        // mutable field.
        val helper = IabHelper(this).also { helper = it }
        findViewById<Button>(R.id.buyButton)?.setOnClickListener {
            helper.launchPurchaseFlow(this, SKU_PREMIUM, REQUEST_PURCHASE) { result, purchase ->
                if (result.isSuccess && purchase?.sku == SKU_PREMIUM) unlock() else status.text = result.message
            }
        }
        helper.startSetup { result -> if (result.isSuccess) restore(helper) else status.text = result.message }
    }

    /**
     * An owned premium purchase unlocks premium again, e.g. after a reinstall.
     */
    private fun restore(helper: IabHelper) {
        try {
            // A query failure shows its result message rather than escaping the setup callback.
            if (helper.queryInventory().getPurchase(SKU_PREMIUM) != null) unlock()
        } catch (e: IabException) {
            status.text = e.result.message
        }
    }

    private fun unlock() {
        UserPrefs.setPremium(true)
        status.setText(R.string.purchase_owned)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A null helper after onDestroy, or a request that is not the pending purchase, falls back
        // to the default handling.
        if (helper?.handleActivityResult(requestCode, resultCode, data) != true) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroy() {
        helper?.dispose()
        helper = null
        super.onDestroy()
    }

    companion object {
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, PurchaseActivity::class.java))
        }
    }
}
