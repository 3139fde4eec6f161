/*
 * Stand-in for the store's in-app billing service that PurchaseActivity binds. It answers unpaid: a buy
 * intent without BUY_INTENT, a consume refused. Only a test's own call to payNext makes one purchase
 * paid; its purchase data is then signed with the store's key, which the web API stand-in checks.
 */
package stubs;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.galdavik.remotexanywhere.Util;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public class BillingStandIn extends IInAppBillingService.Stub {
    static final int RESULT_OK = 0, RESULT_ITEM_UNAVAILABLE = 4, RESULT_ITEM_NOT_OWNED = 8;
    private static final KeyPair STORE_KEY = newKey();
    private final Set<String> unconsumedTokens = new HashSet<String>();
    private String paidSku;
    /** The result the store's purchase screen hands back for the last paid buy intent. */
    public Intent lastPurchaseResult;

    private static KeyPair newKey() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static PublicKey storePublicKey() {
        return STORE_KEY.getPublic();
    }

    /** A test's own call: the next buy of this sku is paid. */
    public void payNext(String sku) {
        paidSku = sku;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        if (apiVersion < 3 || !"inapp".equals(type) || !sku.equals(paidSku)) {
            bundle.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
            return bundle;
        }
        paidSku = null;
        try {
            String token = UUID.randomUUID().toString();
            String purchaseData = new JSONObject().put("orderId", "GPA." + token.substring(0, 8)).put("packageName", packageName)
                    .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", developerPayload).put("purchaseToken", token).toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(STORE_KEY.getPrivate());
            signer.update(purchaseData.getBytes("UTF-8"));
            unconsumedTokens.add(token);
            lastPurchaseResult = new Intent().putExtra("RESPONSE_CODE", RESULT_OK).putExtra("INAPP_PURCHASE_DATA", purchaseData)
                    .putExtra("INAPP_DATA_SIGNATURE", Base64.getEncoder().encodeToString(signer.sign()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(Util.context, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return unconsumedTokens.remove(purchaseToken) ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }
}
