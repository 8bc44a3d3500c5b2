/*
 * Checks IAPGoogle against the billing client under stubs on Robolectric, reading what reached
 * Unity back from the log lines UnityPlayer writes under the tag "Unity". That client's purchase
 * record and paid flag are static and outlive a test, so setUp saves them and restoreStore puts
 * them back. Most tests begin with started() and read messages through unity().
 */
package ufg.sdk.iapgoogleplay;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Drives IAPGoogle as a Unity game does, over the billing stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class IAPGoogleTest {
    /**
     * Has no game-object prefix, so it can be matched by its ending before Init names one.
     */
    private static final String NOT_READY = "BuyCallResult: 支付系统还没准备好";
    private static final String UNKNOWN_PRODUCT = "IAP.BuyCallResult: productId 无效";

    private Activity activity;
    private boolean paidBefore;
    /**
     * The very list BillingClient.purchases holds, so assertions see the store's live record;
     * recordBefore is a copy.
     */
    private List<Purchase> record;
    private List<Purchase> recordBefore;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        paidBefore = store("paid").getBoolean(null);
        record = (List<Purchase>) store("purchases").get(null);
        recordBefore = new ArrayList<>(record);
    }

    @After
    public void restoreStore() throws Exception {
        store("paid").setBoolean(null, paidBefore);
        // Emptied and refilled, not replaced, because the field is final; lastPurchaseNumber is
        // never reset, so tests read IDs and tokens from record.
        record.clear();
        record.addAll(recordBefore);
    }

    private static Field store(String name) throws NoSuchFieldException {
        // The fields are package-private in another package, hence reflection; callers pass null
        // because they are static.
        Field field = BillingClient.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The store stand-in answers unpaid unless a test sets its flag. */
    private static void pay() throws Exception {
        store("paid").setBoolean(null, true);
    }

    /** Runs the main looper, then gives what Unity got, as "GameObject.Method: message". */
    private static List<String> unity() {
        shadowOf(getMainLooper()).idle();
        List<String> messages = new ArrayList<>();
        // The log keeps every message of the test so far, so later assertions index past earlier
        // ones.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Tests buy straight after this without running the looper, as the stub client connects and
     * answers product queries on the calling thread.
     */
    private static IAPGoogle started(String productIds) {
        IAPGoogle iap = new IAPGoogle();
        iap.Init("IAP");
        iap.QueryProductsDetail(productIds);
        return iap;
    }

    private static JSONObject donePurchase(String message) throws Exception {
        assertTrue(message, message.startsWith("IAP.DonePurchase: "));
        return new JSONObject(message.substring("IAP.DonePurchase: ".length()));
    }

    @Test
    public void init_namesTheGameObject_andBuyBeforeInitIsRefused() {
        IAPGoogle iap = new IAPGoogle();
        iap.BuyProduct("a", "o1");
        // No game object is named yet, so only the ending is checked.
        assertTrue(unity().get(0).endsWith(NOT_READY));

        iap.Init("Shop");
        iap.BuyProduct("a", "o2");
        // Nothing was queried, so a is unknown; index 1 skips the refusal above.
        assertEquals("Shop.BuyCallResult: productId 无效", unity().get(1));
    }

    @Test
    public void queryProductsDetail_beforeInit_addsEachIdOnceAndIsFetchedOnConnect() {
        IAPGoogle iap = new IAPGoogle();
        // Split on "-", this gives a, an empty ID, b and a again.
        iap.QueryProductsDetail("a--b-a");
        iap.Init("IAP");
        for (String productId : new String[] {"a", "b", "", "c"}) {
            iap.BuyProduct(productId, "o-" + productId);
        }
        // Only the empty ID and c are refused; a and b go through unpaid and, as pending
        // purchases, send nothing.
        assertEquals(Arrays.asList(UNKNOWN_PRODUCT, UNKNOWN_PRODUCT), unity());
    }

    @Test
    public void buyProduct_unpaid_launchesTheFlowWithTheOrderId_andNothingReachesUnity() {
        IAPGoogle iap = started("a");
        iap.BuyProduct("a", "o1");
        iap.RecoverPurchase();

        // Neither the purchase update nor the recovery query delivers a PENDING purchase.
        assertEquals(Collections.emptyList(), unity());
        Purchase pending = record.get(record.size() - 1);
        assertEquals(Purchase.PurchaseState.PENDING, pending.getPurchaseState());
        assertEquals("o1", pending.getAccountIdentifiers().getObfuscatedAccountId());
    }

    @Test
    public void buyProduct_paid_deliversDonePurchaseOncePerOrderId() throws Exception {
        pay();
        IAPGoogle iap = started("a");
        iap.BuyProduct("a", "o1");
        // The paid purchase reaches IAPGoogle twice, by update and by recovery, yet one
        // DonePurchase is expected.
        iap.RecoverPurchase();

        List<String> messages = unity();
        assertEquals(1, messages.size());
        JSONObject json = donePurchase(messages.get(0));
        Purchase purchase = record.get(record.size() - 1);
        // orderId is the game's; googlePlayOrderId and purchaseToken are the store's, read from
        // record since their numbers depend on earlier tests.
        assertEquals("o1", json.getString("orderId"));
        assertEquals(purchase.getOrderId(), json.getString("googlePlayOrderId"));
        assertEquals(purchase.getPurchaseToken(), json.getString("purchaseToken"));
        assertEquals(activity.getPackageName(), json.getString("packageName"));
        assertEquals("[a]", json.getString("products"));
    }

    @Test
    public void handlePurchase_consumesAndReleasesTheOrderId() throws Exception {
        pay();
        IAPGoogle iap = started("a");
        iap.BuyProduct("a", "o1");
        unity();
        // An order with no delivered purchase consumes nothing, so the record keeps the new
        // purchase.
        iap.handlePurchase("never delivered");
        assertEquals(recordBefore.size() + 1, record.size());

        // Handling o1 consumes its purchase and frees the ID, so buying o1 again yields a second
        // DonePurchase.
        iap.handlePurchase("o1");
        assertEquals(recordBefore, record);
        iap.BuyProduct("a", "o1");
        List<String> messages = unity();
        assertEquals(2, messages.size());
        assertEquals("o1", donePurchase(messages.get(1)).getString("orderId"));
    }

    @Test
    public void recoverPurchase_deliversWhatTheStoreHoldsAfterARestart_untilHandled() throws Exception {
        pay();
        started("a").BuyProduct("a", "o1");
        unity();

        // A fresh object plays the game after a restart; without querying products, recovery finds
        // o1 in the store's record.
        IAPGoogle restarted = new IAPGoogle();
        restarted.Init("IAP");
        restarted.RecoverPurchase();
        List<String> messages = unity();
        assertEquals(2, messages.size());
        assertEquals("o1", donePurchase(messages.get(1)).getString("orderId"));

        // Handled means consumed, so a later restart recovers nothing and the count stays 2.
        restarted.handlePurchase("o1");
        IAPGoogle again = new IAPGoogle();
        again.Init("IAP");
        again.RecoverPurchase();
        assertEquals(2, unity().size());
    }

    @Test
    public void purchaseUpdates_cancelFailAndAlreadyOwned() throws Exception {
        IAPGoogle iap = started("a");
        // USER_CANCELED should give CancelPurchase and ITEM_NOT_OWNED FailPurchase, both with
        // empty text, even with a null purchase list.
        iap.dealPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, ""), null);
        iap.dealPurchasesUpdated(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, ""), null);
        // Made by hand and never recorded in the store; ITEM_ALREADY_OWNED still delivers it, with
        // orderId o9 from its account ID.
        Purchase owned = new Purchase("GPA.9", "t9", "p", Collections.singletonList("a"), Purchase.PurchaseState.PURCHASED, "o9");
        iap.dealPurchasesUpdated(new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, ""), Collections.singletonList(owned));

        List<String> messages = unity();
        assertEquals(Arrays.asList("IAP.CancelPurchase: ", "IAP.FailPurchase: "), messages.subList(0, 2));
        assertEquals("o9", donePurchase(messages.get(2)).getString("orderId"));
    }

    @Test
    public void billingUnavailable_showsAToastAndSchedulesNoReconnect() {
        IAPGoogle iap = new IAPGoogle();
        iap.Init("IAP");
        // Init already connected, so the listener is called by hand for a second, failing answer.
        iap.billingClientStateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "no store"));
        shadowOf(getMainLooper()).idle();

        assertEquals("Billing Service Unavailable:no store", ShadowToast.getTextOfLatestToast());
        // Robolectric gives Duration.ZERO when nothing is queued, so no reconnect was posted.
        assertEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void lostConnection_refusesBuying_andReconnectsAfterOneThenTwoSeconds() {
        IAPGoogle iap = started("a");
        // Robolectric's clock moves only when a test advances it, so the times below are exact
        // offsets.
        long start = SystemClock.uptimeMillis();
        iap.billingClientStateListener.onBillingServiceDisconnected();
        iap.BuyProduct("a", "o1");
        iap.billingClientStateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.ERROR, "failed"));

        ShadowLooper looper = shadowOf(getMainLooper());
        looper.idle();
        // Two reconnects are queued, 1000 and 2000 ms after start.
        assertEquals(Duration.ofMillis(start + 1000), looper.getNextScheduledTaskTime());
        assertEquals(Duration.ofMillis(start + 2000), looper.getLastScheduledTaskTime());
        // This runs the first reconnect, and the stub client connects at once.
        looper.idleFor(Duration.ofSeconds(1));
        iap.BuyProduct("a", "o2");
        // Only o1, bought while disconnected, is refused; o2, bought unpaid after the reconnect,
        // sends nothing.
        assertEquals(Collections.singletonList("IAP." + NOT_READY), unity());
    }
}
