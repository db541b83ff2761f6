/*
 * Tests the premium purchase screen against fake billing services bound in place of the Play
 * billing service. open registers a service for the billing bind intent, builds PurchaseActivity
 * and idles the main looper so the binding is delivered before any check. An unpaid service must
 * leave premium locked. A paid one hands out a buy intent, and an OK result carrying the PREMIUM
 * JSON unlocks premium. buyPremium is public and static so other tests can reach the premium state
 * through the same screen.
 */
package me.zalrador.metronome.iap;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.UnpaidBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import me.zalrador.metronome.AppStart;
import me.zalrador.metronome.R;
import me.zalrador.metronome.prefs.UserPrefs;
import me.zalrador.metronome.settings.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {
    /**
     * Purchase data for the premium product, with purchaseState 0.
     */
    private static final String PREMIUM = "{\"productId\":\"premium\",\"purchaseState\":0}";

    /**
     * A paid answer, written only here: owns what it is given, and hands out a buy intent.
     */
    private static class PaidBillingService extends IInAppBillingService.Stub {
        /**
         * Whatever is in this list at getPurchases time is reported as already owned;
         * ownedPurchaseRestoresPremium fills it before opening the screen.
         */
        final ArrayList<String> owned = new ArrayList<>();

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Response code 0 on every call: billing is supported for any version and type.
            return 0;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            // The buy intent wraps an empty Intent; the test never sends it and only reads the
            // request code that the screen used to start it.
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(),
                    0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            return bundle;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", owned);
            return bundle;
        }
    }

    /**
     * The host's part: the system would bind the billing intent to the Play billing service.
     */
    private static PurchaseActivity open(IInAppBillingService.Stub service) {
        // Any bindService for this action and package now connects to the given stub under the
        // Play billing component name.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), service);
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        // Idling lets the service connection callback run, so the screen has its billing answer
        // before the caller checks it.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private static String status(Activity activity) {
        return ((TextView) activity.findViewById(R.id.purchaseStatus)).getText().toString();
    }

    @Test
    public void unpaidServiceKeepsPremiumLocked() {
        PurchaseActivity activity = open(new UnpaidBillingService());
        assertEquals(activity.getString(R.string.purchase_offer), status(activity));

        activity.findViewById(R.id.buyButton).performClick();

        // The status text is passed as the assertion message so a failure shows what the screen
        // said instead.
        assertTrue(status(activity), status(activity).contains("Billing Unavailable"));
        assertFalse(UserPrefs.isPremium());
    }

    /**
     * Buys premium on the purchase screen against a paid answer.
     */
    public static PurchaseActivity buyPremium() {
        PurchaseActivity activity = open(new PaidBillingService());
        activity.findViewById(R.id.buyButton).performClick();
        // The request code the screen used when it started the buy intent; the result below must
        // carry the same code to be taken as this purchase's answer.
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;

        // Stands in for the store's reply: RESULT_OK with response code 0 and the PREMIUM purchase
        // data.
        activity.onActivityResult(requestCode, Activity.RESULT_OK,
                new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", PREMIUM));
        return activity;
    }

    @Test
    public void paidPurchaseUnlocksPremiumAndTheSoundList() throws Exception {
        // The phone is booted here because this test goes on to open the settings screen.
        AppStart.bootPhone(RuntimeEnvironment.getApplication());
        PurchaseActivity activity = buyPremium();

        assertTrue(UserPrefs.isPremium());
        assertEquals(activity.getString(R.string.purchase_owned), status(activity));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AppStart.click(AppStart.findText(settings.getWindow().getDecorView(), "Sound"));
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(list.isShowing());
        // With premium owned, the Sound entry opens a list of three sounds.
        assertEquals(3, list.getListView().getCount());
    }

    @Test
    public void ownedPurchaseRestoresPremium() {
        PaidBillingService service = new PaidBillingService();
        // The purchase is owned before the screen opens, so the purchase query made while opening
        // it is enough to unlock premium without any click.
        service.owned.add(PREMIUM);
        open(service);
        assertTrue(UserPrefs.isPremium());
    }
}
