/*
 * Reaches the points shop from the main screen through the second settings row and checks the item
 * list, the in-app purchase flow driven through StandIns.billing, the credit for sharing from each
 * social row, and the review mail. A purchase or share is checked at the web API's stored points,
 * at User's point count and, for a purchase, at the main screen's text. Buying point_100 adds
 * 10000 stored points and a share adds 1000, so a user at 12345 shows 123 before the purchase and
 * 22345 / 100 = 223 after.
 */
package com.galdavik.remotexanywhere;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StandIns;

public class PurchaseActivityTest extends AppTestBase {
    /**
     * Kept so a purchase test can check the main screen's point text once the shop has credited
     * the user.
     */
    private MainActivity main;
    /**
     * Kept so a test can destroy the shop and open it a second time.
     */
    private ActivityController<PurchaseActivity> shopController;

    /** Main screen, then the settings row of the points shop, with the store bound. */
    private PurchaseActivity shopFromSettings() {
        storeGateway(StandIns.PIN);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The shop is opened only after the main screen has loaded the user's points.
        StandIns.await("the points", () -> User.getInstance().getUserPoint() > 0);
        return openShop();
    }

    private PurchaseActivity openShop() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        clickRow(settings, 1);
        shopController = Robolectric.buildActivity(PurchaseActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        PurchaseActivity shop = shopController.get();
        ListView items = shop.findViewById(R.id.purchase_item_list);
        // Both the item adapter and mService must be ready before a test taps anything.
        StandIns.await("the items and the store", () -> items.getAdapter() != null && shop.mService != null);
        return shop;
    }

    private static void tapItem(PurchaseActivity shop, int position) {
        ListView items = shop.findViewById(R.id.purchase_item_list);
        // As with settings rows, position must be a visible child and doubles as the id.
        items.performItemClick(items.getChildAt(position), position, position);
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null stands for no alert dialog or a dismissed one, so tests can tell a shown message
        // from none.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void showsTheItemsAndThePoints() {
        PurchaseActivity shop = shopFromSettings();
        ListView items = shop.findViewById(R.id.purchase_item_list);
        assertEquals(2, items.getCount());
        View row = items.getChildAt(1);
        assertEquals("500 points", ((TextView) row.findViewById(R.id.purchase_item_name)).getText());
        assertEquals("$3.99", ((TextView) row.findViewById(R.id.purchase_item_value)).getText());
        // The total is stored points / 100 followed by " P".
        assertEquals(StandIns.webApi.points(Util.uuidToString()) / 100 + " P", text(shop, R.id.purchase_user_point));
    }

    @Test
    public void anUnpaidStoreOpensNothingAndCreditsNothing() {
        PurchaseActivity shop = shopFromSettings();
        int before = StandIns.webApi.points(Util.uuidToString());
        tapItem(shop, 0);
        // With no payment queued, tapping an item launches no purchase intent and credits nothing.
        assertNull(shadowOf(shop).getLastIntentSenderRequest());
        assertEquals(before, StandIns.webApi.points(Util.uuidToString()));
    }

    @Test
    public void aPaidPurchaseIsConsumedCreditedAndShown() {
        PurchaseActivity shop = shopFromSettings();
        String uuid = Util.uuidToString();
        int before = StandIns.webApi.points(uuid);
        StandIns.billing.payNext("point_100");
        tapItem(shop, 0);
        // 1001 is the request code the shop launches purchases with, and onActivityResult must be
        // called back with the same code.
        assertEquals(1001, shadowOf(shop).getLastIntentSenderRequest().requestCode);

        // The purchase result is delivered to the shop as the system would deliver it.
        shadowOf(shop).callOnActivityResult(1001, Activity.RESULT_OK, StandIns.billing.lastPurchaseResult);
        StandIns.await("the success dialog", () -> shop.getString(R.string.purchase_success).equals(dialogMessage()));
        assertEquals(before + 10000, StandIns.webApi.points(uuid));
        StandIns.await("the new total", () -> User.getInstance().getUserPoint() == before + 10000
                && text(main, R.id.main_point_text).equals(String.valueOf((before + 10000) / 100)));
    }

    @Test
    public void aReceiptTheStoreDidNotSignIsRefused() throws Exception {
        PurchaseActivity shop = shopFromSettings();
        String uuid = Util.uuidToString();
        int before = StandIns.webApi.points(uuid);
        StandIns.billing.payNext("point_100");
        tapItem(shop, 0);
        Intent result = StandIns.billing.lastPurchaseResult;
        // Changing productId after the result was built means the purchase data no longer matches
        // its signature, so the shop must show a toast, no dialog, and credit nothing.
        String forged = new JSONObject(result.getStringExtra("INAPP_PURCHASE_DATA")).put("productId", "point_500").toString();
        shadowOf(shop).callOnActivityResult(1001, Activity.RESULT_OK, new Intent(result).putExtra("INAPP_PURCHASE_DATA", forged));
        StandIns.await("the refusal", () -> "The receipt is not signed by the store.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(dialogMessage());
        assertEquals(before, StandIns.webApi.points(uuid));
    }

    private void sharingEndsInSuccessAndCredits(PurchaseActivity shop, int row) {
        String uuid = Util.uuidToString();
        int before = StandIns.webApi.points(uuid);
        shop.findViewById(row).performClick();
        // Once the success dialog shows, the stored points are up by 1000 and the wait dialog is
        // closed; User's count is awaited separately.
        StandIns.await("the success dialog", () -> shop.getString(R.string.sns_post_success).equals(dialogMessage()));
        assertEquals(before + 1000, StandIns.webApi.points(uuid));
        StandIns.await("the points again", () -> User.getInstance().getUserPoint() == before + 1000);
        assertFalse(shop.mWaitDialog.isShowing());
    }

    @Test
    public void sharingOnFacebookCreditsTheUser() {
        sharingEndsInSuccessAndCredits(shopFromSettings(), R.id.purchase_sns_facebook);
    }

    @Test
    public void sharingOnKakaoStoryCreditsTheUserOnEachVisit() {
        sharingEndsInSuccessAndCredits(shopFromSettings(), R.id.purchase_sns_kakaostory);
        // Destroying the shop and opening a new one checks that the credit is granted again on a
        // second visit.
        shopController.pause().stop().destroy();
        sharingEndsInSuccessAndCredits(openShop(), R.id.purchase_sns_kakaostory);
    }

    @Test
    public void theMailRowOpensTheReviewMail() {
        PurchaseActivity shop = shopFromSettings();
        shop.findViewById(R.id.purchase_mail).performClick();
        // The started intent must carry the support address and the review subject.
        Intent mail = shadowOf(shop).getNextStartedActivity();
        assertArrayEquals(new String[] {"support@service.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("[RemoteX Anywhere] Blog review", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
