/*
 * Connects a Unity game to Google Play Billing for one-time in-app products. Init finds the Unity
 * activity by reflection, builds a BillingClient and connects; on an OK setup it loads details for
 * the ids registered through QueryProductsDetail and, if purchases are still waiting in
 * curPurchaseMap, queries owned purchases again. Results from the billing flow and from
 * RecoverPurchase both pass through dealPurchasesUpdated, which records each purchased item under
 * the account id that BuyProduct passed as orderId and sends DonePurchase JSON to Unity. Unity
 * then calls handlePurchase with that id to consume it, and a successful consume removes the
 * entry. A lost connection is retried with a doubling delay capped at 15 minutes.
 */
package ufg.sdk.iapgoogleplay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;

public class IAPGoogle {
    /**
     * GameObject that receives every UnitySendMessage call; Init overwrites it, and because it is
     * static every instance shares the last value set.
     */
    public static String UNITY_GAMEOBJECT_NAME  = "IAP";
    public static final String LOG_TAG = "IAPGoogle";

    public IAPGoogle(){
    }

    /**
     * Bound to the main looper, so reconnect attempts, the billing-flow launch and toasts all run
     * on the UI thread.
     */
    protected static Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Cached by getActivity after the first successful lookup and reused by later calls.
     */
    private Activity unityActivity;
    private BillingClient billingClient;
    /**
     * Purchases already reported to Unity but not yet consumed, keyed by GetMyOrderId. An entry
     * blocks a second DonePurchase for the same key until CompletePurchase removes it.
     */
    private Hashtable<String, Purchase> curPurchaseMap = new Hashtable<String, Purchase>();
    /**
     * True only between an OK setup result and a disconnect; DoHandlePurchase, RecoverPurchase and
     * BuyProduct return early while it is false.
     */
    private boolean billingSetupComplete = false;
    /**
     * Ids gathered from QueryProductsDetail without duplicates; they are kept here so they can be
     * queried once setup finishes.
     */
    private List<String> productIdList = new ArrayList<String>();
    /**
     * Delay used for the next reconnect attempt; it starts at 1 s, is doubled after each scheduled
     * retry and is reset on an OK setup.
     */
    private long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1L * 1000L;
    /**
     * Upper bound of 900000 ms for the reconnect delay.
     */
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 1000L * 60L * 15L; // 15 minutes
    /**
     * Details cached by queryOneTimeProducts; BuyProduct accepts only ids that have an entry here.
     */
    private Hashtable<String, ProductDetails> productDetailMap = new Hashtable<String, ProductDetails>();

    /**
     * Shared by the first connection attempt and by every retry, so each attempt ends in the same
     * setup handling.
     */
    BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();
            PrintLog("onBillingSetupFinished: " + debugMessage + "(" + GetResponseText(responseCode)+")");
            // OK marks the client ready, resets the backoff, loads product details and queries
            // owned purchases again if entries are still waiting. The two unavailable codes are
            // only logged with a toast and schedule no retry. Any other code schedules a retry.
            switch (responseCode) {
                case BillingClient.BillingResponseCode.OK:
                    reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
                    billingSetupComplete = true;
                    queryOneTimeProducts(productIdList);
                    // RecoverPurchase sends purchases through DonePurchase, which reports only
                    // those whose key is not already in curPurchaseMap.
                    if(curPurchaseMap.size() > 0) {
                        RecoverPurchase();
                    }
                    break;
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                    PrintLog("Billing Service Unavailable:"+debugMessage, true);
                    break;
                default:
                    retryBillingServiceConnectionWithExponentialBackoff();
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            PrintLog("onBillingServiceDisconnected");
            // Cleared first so that calls gated on the flag are refused until a later setup
            // returns OK.
            billingSetupComplete = false;
            retryBillingServiceConnectionWithExponentialBackoff();
        }
    };

    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            dealPurchasesUpdated(billingResult, purchases);
        }
    };

    private void queryOneTimeProducts(List<String> productIdList) {
        PrintLog("queryOneTimeProducts want: "+productIdList.toString());
        // The query runs only while no details are cached. Once any detail is stored, ids added
        // later through QueryProductsDetail are not queried.
        if(productIdList != null && productIdList.size() > 0 && productDetailMap.size() <= 0){
            PrintLog("queryOneTimeProducts do");
            List<QueryProductDetailsParams.Product> queryList = new ArrayList<>();
            for(int i = 0; i < productIdList.size(); i++){
                queryList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productIdList.get(i)).setProductType(BillingClient.ProductType.INAPP).build());
            }

            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(queryList).build();
            billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {

                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                    PrintLog("onProductDetailsResponse: "+GetResponseText(billingResult.getResponseCode()) + ", msg: "+billingResult.getDebugMessage());
                    // A null or empty result leaves productDetailMap empty, so the next call from
                    // setup or QueryProductsDetail sends the query again.
                    if(productDetailsList == null || productDetailsList.size() <= 0){
                        PrintLog("商品ID无效");
                        return;
                    }
                    for(int i =0; i < productDetailsList.size() ;i++){
                        ProductDetails productDetails = productDetailsList.get(i);
                        PrintLog("productDetails: "+productDetails.toString());
                        String productId = productDetails.getProductId();
                        // The first detail received for an id is kept, and later duplicates are
                        // ignored.
                        if(!productDetailMap.containsKey(productId)){
                            productDetailMap.put(productId, productDetails);
                        }
                    }

                }
            });
        }
    }


    /**
     * Posts startConnection after the current delay, then doubles the delay for the next failure.
     * Traced: 1 s, 2 s, 4 s … 512 s, then 1024 s is capped to 900 s, and every further retry waits
     * 900 s.
     */
    private void retryBillingServiceConnectionWithExponentialBackoff() {
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        billingClient.startConnection(billingClientStateListener);
                    }
                },
                reconnectMilliseconds);
        // The doubling happens after postDelayed has read the value, so this retry still uses the
        // old delay.
        reconnectMilliseconds = Math.min(reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }

    public Activity CurrentActivity(){
        return getActivity();
    }

    /**
     * Consumes only when connected and the purchase state is PURCHASED; pending purchases are
     * skipped and stay in curPurchaseMap.
     */
    protected void DoHandlePurchase(final Purchase purchase){
        if(billingSetupComplete == false) return;
        if(purchase == null) return;
        if(purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) return;

        consumePurchase(purchase);
    }

    public void CancelPurchase(){
        SendUnityMessage("CancelPurchase", "");
    }

    public void FailPurchase(){
        SendUnityMessage("FailPurchase", "");
    }

    /**
     * Must run before the billing calls, because it creates billingClient; calls made earlier
     * return at the billingSetupComplete check or the null check.
     */
    public void Init(String gameobjectName){
        PrintLog("Init, gameobjectName: "+gameobjectName);
        UNITY_GAMEOBJECT_NAME = gameobjectName;
        OnInitHandle();
    }

    protected void OnInitHandle(){
        // Built on the Unity activity from getActivity. With pending purchases enabled, PENDING
        // states can arrive, and DonePurchase and DoHandlePurchase filter them out.
        billingClient = BillingClient.newBuilder(CurrentActivity())
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(billingClientStateListener);

    }


    /**
     * Builds the JSON payload of DonePurchase: orderId is the caller's key from the account id,
     * and products is the purchase's product list. If a put throws, the fields added before it are
     * still returned.
     */
    protected String MakeReturnMessage(String orderID,  Purchase purchase){
        JSONObject jsonObj = new JSONObject();
        try
        {
            jsonObj.put("orderId", orderID);
            jsonObj.put("googlePlayOrderId", purchase.getOrderId());
            jsonObj.put("purchaseToken", purchase.getPurchaseToken());
            jsonObj.put("packageName", purchase.getPackageName());
            jsonObj.put("products", purchase.getProducts());
        }
        catch (Exception e)
        {

        }
        return jsonObj.toString();
    }
    /**
     * Reports each PURCHASED item to Unity once per key. Repeated callbacks or a RecoverPurchase
     * for a key still in the map are dropped.
     */
    public void DonePurchase(Purchase purchase) {
        if(purchase == null) return;
        if(purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) return;

        String orderID = GetMyOrderId(purchase);
        if(curPurchaseMap.containsKey(orderID)) return;

        curPurchaseMap.put(orderID, purchase);
        SendUnityMessage("DonePurchase", MakeReturnMessage(orderID, purchase));
    }

    /**
     * Ids arrive joined by '-': "gem_10-gem_50--coin" yields gem_10, gem_50 and coin, because
     * empty pieces are skipped.
     */
    public void QueryProductsDetail(final String productIdStr){
        PrintLog("unity call QueryProductsDetail: "+productIdStr);
        String[] productIds = productIdStr.split("-");
        for (int i = 0; i < productIds.length; i++) {
            String productId = productIds[i];
            if(productId == null || productId.isEmpty()) continue;
            if(!productIdList.contains(productId)){
                PrintLog("productId: "+productId);
                productIdList.add(productId);
            }
        }
        // If the client is not ready yet, the ids wait in productIdList until
        // onBillingSetupFinished queries them.
        if(billingClient != null && billingClient.isReady()){
            queryOneTimeProducts(productIdList);
        }
    }

    /**
     * Queries owned in-app purchases again and passes them through the same path as live purchase
     * updates, so unconsumed items reach Unity again.
     */
    public final void RecoverPurchase() {
        PrintLog("call RecoverPurchase");
        if(billingSetupComplete == false) return;
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), new PurchasesResponseListener(){
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases){
                dealPurchasesUpdated(billingResult, purchases);
            }

        });
    }

    public void SendUnityMessage(String function, String msg){
        CallUnity(UNITY_GAMEOBJECT_NAME, function, msg);
    }

    public void BuyProduct(String productId, String orderId) {
        if(billingSetupComplete == false || billingClient.isReady() == false){
            BuyCallResult("支付系统还没准备好");
            return;
        }
        //判断当前GooglePlay版本，如果不支持，直接返回
        BillingResult result = billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
        if(result.getResponseCode() == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED){
            BuyCallResult("GooglePlay 版本过低");
            return;
        }
        // Details must already be cached, which requires a QueryProductsDetail call and a
        // completed setup.
        if(productDetailMap.containsKey(productId) == false){
            BuyCallResult("productId 无效");
            return;
        }
        final ProductDetails productDetails = productDetailMap.get(productId);
        // The launch is posted to the main thread; if it throws, the exception is only logged and
        // Unity gets no callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try{
                    launchPurchaseFlow(productDetails, orderId);
                } catch(Exception e){
                    PrintLog("launchPurchaseFlow 异常："+e.getMessage());
                }

            }
        });


    }

    protected void BuyCallResult(String info){
        SendUnityMessage("BuyCallResult", info);
    }

    /**
     * Launches the flow for a single product. The purchase outcome arrives later through
     * purchasesUpdatedListener, and the BillingResult returned here is only logged.
     */
    void launchPurchaseFlow(ProductDetails productDetails, String accountIdForGooglePlay){
        PrintLog("launchPurchaseFlow start: "+productDetails.toString()+"profileId: "+accountIdForGooglePlay);
        List<BillingFlowParams.ProductDetailsParams> products = new ArrayList<>();
        products.add(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build()
            );
        // build billing params
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(products)
                .setObfuscatedAccountId(accountIdForGooglePlay)
                .build();

        // launch the billing flow
        BillingResult billingResult = billingClient.launchBillingFlow(CurrentActivity(), billingFlowParams);
        PrintLog("launchBillingFlow end: "+GetResponseText(billingResult.getResponseCode())+", msg: "+billingResult.getDebugMessage());
    }

    /**
     * The name of a BillingClient.BillingResponseCode value, used only for log text.
     */
    private String GetResponseText(int responseCode){
        switch(responseCode){
            case BillingClient.BillingResponseCode.OK:
                return "OK";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return "SERVICE_DISCONNECTED";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "FEATURE_NOT_SUPPORTED";
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "USER_CANCELED";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return "SERVICE_UNAVAILABLE";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "BILLING_UNAVAILABLE";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "ITEM_UNAVAILABLE";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return "DEVELOPER_ERROR";
            case BillingClient.BillingResponseCode.ERROR:
                return "ERROR";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return "ITEM_ALREADY_OWNED";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return "ITEM_NOT_OWNED";
            default:
                return "UnKnown";
        }
    }
    /**
     * android => unity: 根据GameobjectName和FunctionName，调用unity中对应组件里的函数
     */
    boolean CallUnity(String GameobjectName, String FunctionName, String Msg){
        // Reflection lets the plugin build without Unity classes. A reflection failure, or an
        // exception thrown inside UnitySendMessage, returns false instead of propagating.
        try {
            Class<?> UnityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
            Method methodUnitySendMessage = UnityPlayer.getMethod("UnitySendMessage", String.class, String.class, String.class);
            methodUnitySendMessage.invoke(UnityPlayer, GameobjectName, FunctionName, Msg );
            return true;
        } catch (ClassNotFoundException e) {
            System.out.println(e.getMessage());
        } catch (NoSuchMethodException e) {
            System.out.println(e.getMessage());
        } catch (IllegalAccessException e) {
            System.out.println(e.getMessage());
        } catch (InvocationTargetException e) {
        }
        return false;
    }

    /**
     * Removing the key lets a later purchase under the same orderId be reported again. It runs
     * from the consume and acknowledge success callbacks.
     */
    protected void CompletePurchase(Purchase purchase){
        if(purchase == null) return;
        String orderID = GetMyOrderId(purchase);
        curPurchaseMap.remove(orderID);
        PrintLog("购买完成："+orderID);
    }

    /**
     * Unity calls this after granting the item. Unknown ids are ignored, and the entry stays in
     * the map until the asynchronous consume answers OK.
     */
    public void handlePurchase(final String orderID){
        if(curPurchaseMap.containsKey(orderID)){
            DoHandlePurchase(curPurchaseMap.get(orderID));
        }
    }

    /**
     * A null purchase gives an empty key.
     */
    private String GetMyOrderId(Purchase purchase){
        if(purchase == null) return "";
        return purchase.getAccountIdentifiers().getObfuscatedAccountId();
    }

    /**
     * Reads the static currentActivity field of UnityPlayer on first use. On failure it returns
     * null and tries again on the next call.
     */
    Activity getActivity(){
        if(unityActivity == null){
            try {
                Class<?> UnityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
                Field fieldCurrentActivity = UnityPlayer.getDeclaredField("currentActivity");
                unityActivity = (Activity)fieldCurrentActivity.get(UnityPlayer);
            } catch (ClassNotFoundException e) {
                System.out.println(e.getMessage());
            } catch (IllegalAccessException e) {
                System.out.println(e.getMessage());
            } catch (NoSuchFieldException e){
                System.out.println(e.getMessage());
            }
        }

        return unityActivity;
    }

    /**
     * USER_CANCELED goes to CancelPurchase, and any code other than OK or ITEM_ALREADY_OWNED goes
     * to FailPurchase. Otherwise each purchase goes to DonePurchase, so an item still owned from
     * an earlier unconsumed purchase is also delivered.
     */
    void dealPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases){
        int responseCode = billingResult.getResponseCode();
        PrintLog("BillingResult ["+GetResponseText(responseCode)+"]: "+billingResult.getDebugMessage());
        // Handle the result
        if(responseCode  == BillingClient.BillingResponseCode.USER_CANCELED){
            CancelPurchase();
            return;
        }
        if(responseCode != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED && responseCode != BillingClient.BillingResponseCode.OK){
            FailPurchase();
            return;
        }
        if(purchases == null){
            PrintLog("dealPurchasesUpdated list is null");
            return;
        }

        if(responseCode == BillingClient.BillingResponseCode.OK || responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED){//我这里只处理购买成功的回调
            for (Purchase purchase : purchases) {
                DonePurchase(purchase);
            }
        }

    }

    /**
     * Acknowledges the purchase without consuming it; an OK answer also clears the map entry
     * through CompletePurchase.
     */
    void acknowledgePurchase(final Purchase purchase){
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                    CompletePurchase(purchase);
                }
            }
        };

        billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
    }

    /**
     * Consuming makes the product purchasable again. Only an OK answer removes the map entry; on
     * any other answer the entry stays, so handlePurchase can try again.
     */
    void consumePurchase(final Purchase purchase){
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {

                    CompletePurchase(purchase);
                }
            }
        };

        billingClient.consumeAsync(consumeParams, listener);
    }

    public void PrintLog(String msg){
        PrintLog(msg, false);
    }
    /**
     * Always writes to logcat. A toast is added only when requested, and it is posted to the main
     * thread, which Toast requires.
     */
    public void PrintLog(final String msg, final Boolean toast){
        Log.d(LOG_TAG, msg);
        if(toast == false) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }
}
