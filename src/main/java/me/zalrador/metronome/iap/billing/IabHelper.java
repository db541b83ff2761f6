/*
 * Wraps the billing service's binder interface. startSetup binds it and stores the connected
 * interface, and queryInventory and launchPurchaseFlow report billing unavailable while that is
 * null. A purchase spans two calls: launchPurchaseFlow stores the request code and listener, and
 * handleActivityResult, fed from the activity's onActivityResult, matches and clears them before
 * reporting. Failures become IabResult codes, the helper's own ones being negative. dispose
 * unbinds and clears the connection, interface and pending listener.
 */
package me.zalrador.metronome.iap.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Talks to the Play billing service (API 3) for in-app items: setup, the owned purchases and the
 * purchase flow. There is no signature check: the service's answer is what counts.
 */
public class IabHelper {
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    private static final int BILLING_UNAVAILABLE = 3;
    /**
     * Helper codes run down from -1001 one at a time, in the same order as HELPER_DESCS, so
     * getResponseDesc can index it.
     */
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_SEND_INTENT_FAILED = -1003;
    private static final int IABHELPER_USER_CANCELLED = -1004;
    private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1005;

    /**
     * Descriptions of the Play billing codes 0..8 and of the helper's own codes from -1001 down.
     */
    private static final String[] RESPONSE_DESCS = ("0:OK/1:User Canceled/2:Service Unavailable/"
            + "3:Billing Unavailable/4:Item unavailable/5:Developer Error/6:Error/"
            + "7:Item Already Owned/8:Item not owned").split("/");
    /**
     * Same order as the codes above: index 0 describes -1001 and index 4 describes -1005.
     */
    private static final String[] HELPER_DESCS = ("-1001:Remote exception during initialization/"
            + "-1002:Bad response received/-1003:Send intent failed/-1004:User cancelled/"
            + "-1005:Unknown purchase response")
            .split("/");

    private final Context context;
    private IInAppBillingService service;
    private ServiceConnection serviceConn;
    private int requestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        /**
         * The purchase is null unless the result is a success.
         */
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public IabHelper(Context context) {
        // The application context outlives the activity that builds the helper, so the binding is
        // not tied to that activity's context.
        this.context = context.getApplicationContext();
    }

    /**
     * A short description of a response code, e.g. "3:Billing Unavailable"; "<code>:Unknown"
     * for codes it doesn't know.
     */
    public static String getResponseDesc(int code) {
        String[] descs = code < 0 ? HELPER_DESCS : RESPONSE_DESCS;
        // Negative codes index HELPER_DESCS by their distance below -1001, e.g. -1003 gives index
        // 2 and "-1003:Send intent failed". A code such as -5 gives -996, which is out of range,
        // so the result is "-5:Unknown".
        int i = code < 0 ? -1001 - code : code;
        return i >= 0 && i < descs.length ? descs[i] : code + ":Unknown";
    }

    /**
     * Binds the billing service; the listener hears whether it supports in-app items.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        serviceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // asInterface yields null for a binder that does not carry this interface in this
                // process, and setup then reports billing unavailable.
                service = IInAppBillingService.Stub.asInterface(binder);
                if (service == null) {
                    listener.onIabSetupFinished(unavailable());
                    return;
                }
                try {
                    int response = service.isBillingSupported(API_VERSION,
                            context.getPackageName(), ITEM_TYPE_INAPP);
                    // Any nonzero answer, e.g. 3 for billing unavailable, passes through as the
                    // result's code with a generic message.
                    listener.onIabSetupFinished(new IabResult(response,
                            response == 0 ? "Setup successful." : "Error checking for billing v3 support."));
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // With the interface cleared, queries and purchases report unavailable until the
                // service connects again.
                service = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        // When bindService returns false, no connection callback follows, so the listener is told
        // here instead.
        if (!context.bindService(intent, serviceConn, Context.BIND_AUTO_CREATE)) {
            serviceConn = null;
            listener.onIabSetupFinished(unavailable());
        }
    }

    /**
     * The owned in-app purchases, following the continuation token.
     */
    public Inventory queryInventory() throws IabException {
        if (service == null) {
            throw new IabException(unavailable());
        }
        Inventory inventory = new Inventory();
        String token = null;
        try {
            // Each page adds to the same inventory, and a null or empty continuation token ends
            // the loop after the current page.
            do {
                Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(),
                        ITEM_TYPE_INAPP, token);
                // A nonzero code aborts the whole query and drops purchases gathered from earlier
                // pages.
                int response = getResponseCode(owned);
                if (response != 0) {
                    throw new IabException(response, "Error refreshing inventory (querying owned items).");
                }
                ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                if (data == null) {
                    throw new IabException(IABHELPER_BAD_RESPONSE, "getPurchases() returned no purchase data.");
                }
                for (String purchase : data) {
                    // Each entry is parsed for its productId, and a malformed entry fails the
                    // whole query through the JSONException handler.
                    inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchase));
                }
                token = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(token));
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
        return inventory;
    }

    /**
     * Asks the service for a buy intent and starts it; the result comes back through the
     * activity's onActivityResult to handleActivityResult, or at once when the service refuses.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener) {
        if (service == null) {
            listener.onIabPurchaseFinished(unavailable(), null);
            return;
        }
        try {
            Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku,
                    ITEM_TYPE_INAPP, "");
            int response = getResponseCode(buy);
            if (response != 0) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
            if (buyIntent == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "No buy intent"), null);
                return;
            }
            // The request code and listener are stored only once the intent is about to start, so
            // none of the refusals above leaves a pending flow.
            this.requestCode = requestCode;
            purchaseListener = listener;
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode,
                    new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Cleared so that a later result with the same request code is not taken as this
            // failed flow's answer.
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED,
                    "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Ends a pending purchase flow with the buy activity's result; false for other requests.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Needs a flow started by launchPurchaseFlow with the same request code; otherwise the
        // caller's own handling applies.
        if (purchaseListener == null || requestCode != this.requestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Clearing before the callback means a second result for the same request is ignored, and
        // the listener may start a new flow.
        purchaseListener = null;
        // Checks run in this order: cancelled, any other non-OK result, missing data, a nonzero
        // RESPONSE_CODE in the extras, then missing purchase data. The purchase is parsed only
        // when all of them pass.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        } else if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
        } else if (getResponseCode(data.getExtras()) != 0) {
            listener.onIabPurchaseFinished(new IabResult(getResponseCode(data.getExtras()),
                    "Problem purchasing item."), null);
        } else if (data.getStringExtra("INAPP_PURCHASE_DATA") == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "No purchase data in IAB result"), null);
        } else {
            try {
                Purchase purchase = new Purchase(ITEM_TYPE_INAPP, data.getStringExtra("INAPP_PURCHASE_DATA"));
                listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                        "Failed to parse purchase data."), null);
            }
        }
        // True for every matched request, whatever its outcome, so the activity skips its default
        // handling.
        return true;
    }

    /**
     * Unbinds the service; the helper is not used after this.
     */
    public void dispose() {
        if (serviceConn != null) {
            // Unbinds only when startSetup left a connection, since a failed bind already cleared
            // it; a second dispose does nothing more.
            context.unbindService(serviceConn);
        }
        serviceConn = null;
        service = null;
        purchaseListener = null;
    }

    private static IabResult unavailable() {
        return new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable on device.");
    }

    /**
     * RESPONSE_CODE as an Integer or a Long; a missing code means OK, as the service omits it then.
     */
    private static int getResponseCode(Bundle bundle) {
        // A null bundle counts as a bad response while a bundle without the key counts as OK, e.g.
        // null extras give -1002.
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        if (code == null) {
            return bundle == null ? IABHELPER_BAD_RESPONSE : 0;
        } else if (code instanceof Integer) {
            return (Integer) code;
        } else if (code instanceof Long) {
            // Narrowing keeps the value for any code within int range.
            return (int) ((Long) code).longValue();
        }
        // Any other type, such as a String, counts as a bad response.
        return IABHELPER_BAD_RESPONSE;
    }
}
