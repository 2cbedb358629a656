/*
 * Exposes Google Play subscription billing to a Capacitor JavaScript layer: it lists the three
 * subscription products with their offers, restores owned subscriptions, and launches a purchase
 * that may replace another active subscription. Every Play call goes through
 * withBillingConnection, which lazily builds one shared BillingClient and queues work until a
 * single startConnection finishes. A purchase parks its PluginCall in pendingPurchaseCall until
 * onPurchasesUpdated, the delayed resume check or a subscription requery settles it; those paths
 * take it with getAndSet, so only one of them can resolve it. The purchaseUpdated events and the
 * restored purchases are produced only after the acknowledge step has run, and subscriptionState,
 * purchaseUpdated and purchasePending events push state to JavaScript.
 */
package com.lorvitia.studio;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Google Play Billing Library 직접 구현.
 * 계정 연동은 setObfuscatedAccountId로만 수행.
 */
@CapacitorPlugin(name = "PlayBilling")
public class PlayBillingPlugin extends Plugin implements PurchasesUpdatedListener {

    private static final String TAG = "Long2ShortsBilling";
    private static final String PACKAGE_NAME = "com.lorvitia.studio";
    /**
     * Acts as the allow-list for purchase, the full product list for queryCatalog, and the filter
     * for subscriptionState events; an ID missing here can be neither bought nor reported.
     */
    private static final List<String> SUBSCRIPTION_IDS = Arrays.asList(
            "lorvitia_basic",
            "lorvitia_creator",
            "lorvitia_studio"
    );

    /**
     * Runs the delayed resume checks on the main thread; handleOnDestroy removes every callback
     * posted here.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Callbacks waiting for the in-flight connection attempt; guarded by this and drained once by
     * the connection listener.
     */
    private final List<ConnectionWaiter> waiters = new ArrayList<>();
    private BillingClient billingClient;
    /**
     * True while a startConnection is outstanding, so later callers only queue a waiter instead of
     * starting a second connection.
     */
    private boolean connecting = false;
    /**
     * Holds at most one purchase call in flight; purchase claims it with compareAndSet(null,
     * call), so a second purchase is rejected as BUSY until this slot is cleared.
     */
    private final AtomicReference<PluginCall> pendingPurchaseCall = new AtomicReference<>(null);
    private volatile String pendingProductId = "";
    /**
     * Read by onPurchasesUpdated to tag the reported purchase with the base plan the caller asked
     * for.
     */
    private volatile String pendingBasePlanId = "";
    /**
     * Becomes true only after launchBillingFlow returns OK, and is cleared whenever the pending
     * call is settled; the pause and resume logic require it.
     */
    private volatile boolean flowLaunched = false;
    /** handleOnPause에서 true. handleOnResume에서 이 값으로 취소 콜백 지연 처리 */
    private volatile boolean pausedDuringFlow = false;

    @Override
    public void load() {
        // Only builds the client; no connection is opened until the first withBillingConnection
        // call.
        ensureBillingClient();
    }

    /**
     * 계정 ID를 SHA-256 해시해 결제 흐름에 전달할 난독화 ID 생성.
     */
    public static String obfuscatedAccountId(String accountId) {
        if (accountId == null || accountId.trim().isEmpty()) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The input is "com.lorvitia.studio:account:" plus the trimmed ID. The same ID
            // always gives the same 64-character lowercase hex string.
            byte[] hash = digest.digest(
                    (PACKAGE_NAME + ":account:" + accountId.trim()).getBytes(StandardCharsets.UTF_8)
            );
            // SHA-256 yields 32 bytes, so two hex digits per byte give the 64-character result.
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Masking turns the signed byte into an int from 0 to 255, so each byte always
                // prints as exactly two hex digits.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any digest failure degrades to an empty string, so the purchase still proceeds, just
            // without an account link.
            return "";
        }
    }

    /**
     * Called exactly once per queued request: with a ready client and null result on success, with
     * null client and the failed setup result on failure, or with both null when the service
     * disconnects mid-connect.
     */
    private interface ConnectionWaiter {
        void onResult(BillingClient client, BillingResult result);
    }

    /**
     * Lets callers choose how a connection failure is reported: call::reject for plugin methods, a
     * no-op for background syncs, or a wrapper that also frees the purchase slot.
     */
    private interface RejectHandler {
        void reject(String message, String code);
    }

    /**
     * Maps Play response codes to user-facing messages; the three connectivity codes share one
     * message and every code not listed, including OK, falls to the generic default.
     */
    private static String userFriendlyError(int responseCode) {
        switch (responseCode) {
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "결제가 취소되었어요.";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return "이미 이용 중인 요금제입니다. 요금제 변경·취소는 Google Play 정기 결제 관리에서 할 수 있어요.";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
                return "네트워크 또는 Google Play 연결이 원활하지 않아요. 잠시 후 다시 시도해주세요.";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "현재 스토어에서 준비 중인 요금제예요. 잠시 후 다시 확인해주세요.";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "이 기기에서 Google Play 결제를 사용할 수 없어요. Play 스토어 로그인 상태를 확인해주세요.";
            default:
                return "결제를 완료하지 못했어요. 잠시 후 다시 시도해주세요.";
        }
    }

    /**
     * Marks the pause only when a launched purchase is still waiting, which lets handleOnResume
     * tell a real trip to the Play sheet apart from an ordinary resume.
     */
    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        // 결제 창이 열린 상태에서 백그라운드 진입 시 표시만
        if (pendingPurchaseCall.get() != null && flowLaunched) {
            pausedDuringFlow = true;
        }
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        // After 400 ms the subscriptions are requeried; if a launched flow was paused and is still
        // unsettled, a further 1200 ms wait follows, so a cancel is reported about 1.6 s after
        // resume at the earliest.
        mainHandler.postDelayed(() -> {
            requeryAndSyncSubscriptions();
            // 결제 창이 닫혔는데 pendingPurchaseCall이 아직 남아있으면 취소 처리
            // (onPurchasesUpdated가 이미 처리했다면 pendingPurchaseCall가 null)
            // pausedDuringFlow로 결제 창이 실제로 백그라운드에 간 경우에만 취소 (비정상 호출 방어)
            if (pendingPurchaseCall.get() != null && flowLaunched && pausedDuringFlow) {
                // 약간 더 지연 후 onPurchasesUpdated 콜백이 먼저 올 시간을 허용
                mainHandler.postDelayed(() -> {
                    // getAndSet makes this a no-op when onPurchasesUpdated or a requery already
                    // took the call during the wait.
                    PluginCall call = pendingPurchaseCall.getAndSet(null);
                    if (call != null) {
                        flowLaunched = false;
                        pausedDuringFlow = false;
                        JSObject result = new JSObject();
                        result.put("status", "cancelled");
                        call.resolve(result);
                    }
                }, 1200);
            }
        }, 400);
    }

    @Override
    protected void handleOnDestroy() {
        // Drops any pending resume timers so they cannot touch the plugin after destroy.
        mainHandler.removeCallbacksAndMessages(null);
        synchronized (this) {
            // Queued waiters are discarded without being called, and the connecting flag is reset
            // so a later client starts fresh.
            waiters.clear();
            connecting = false;
            if (billingClient != null) {
                try {
                    billingClient.endConnection();
                } catch (Exception ignored) {
                }
                billingClient = null;
            }
        }
        super.handleOnDestroy();
    }

    /**
     * Synchronized so concurrent callers share one client; the plugin itself is the purchase
     * listener, and pending purchases are enabled for one-time products.
     */
    private synchronized BillingClient ensureBillingClient() {
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(getContext())
                    .setListener(this)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                            .enableOneTimeProducts()
                            .build())
                    .build();
        }
        return billingClient;
    }

    /**
     * Runs task with a connected client, connecting first if needed; all callers arriving during
     * one connection attempt are queued and released together by that attempt's listener.
     */
    private void withBillingConnection(RejectHandler rejectHandler, ConnectedTask task) {
        BillingClient client;
        synchronized (this) {
            client = ensureBillingClient();
            // A ready client runs the task immediately on the caller's thread, still inside the
            // lock.
            if (client.isReady()) {
                task.run(client);
                return;
            }
            // On failure the waiter rejects with code BILLING_UNAVAILABLE and a message mapped
            // from the setup code; a null result, as on disconnect, maps to the
            // SERVICE_DISCONNECTED message.
            waiters.add((readyClient, setupResult) -> {
                if (readyClient != null) {
                    task.run(readyClient);
                    return;
                }
                int code = setupResult != null
                        ? setupResult.getResponseCode()
                        : BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
                if (setupResult != null) {
                    Log.w(TAG, "Billing setup failed code=" + code + " debug=" + setupResult.getDebugMessage());
                }
                rejectHandler.reject(userFriendlyError(code), "BILLING_UNAVAILABLE");
            });
            // Another caller already started the connection; this one just waits in the queue.
            if (connecting) return;
            connecting = true;
        }

        // Started outside the lock so the listener, which needs the same lock, is never blocked by
        // this method.
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult setupResult) {
                // Only OK counts as success; every other setup code fails all queued waiters.
                boolean ok = setupResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                List<ConnectionWaiter> pending;
                synchronized (PlayBillingPlugin.this) {
                    connecting = false;
                    // Copy and clear under the lock, then run waiters outside it, so their tasks
                    // execute without the lock held and new callers queue for a fresh attempt.
                    pending = new ArrayList<>(waiters);
                    waiters.clear();
                    // A failed client is ended and dropped so the next call builds a new one; the
                    // identity check avoids clearing a client that already replaced this one.
                    if (!ok && billingClient == client) {
                        try {
                            client.endConnection();
                        } catch (Exception ignored) {
                        }
                        billingClient = null;
                    }
                }
                for (ConnectionWaiter waiter : pending) {
                    waiter.onResult(ok ? client : null, ok ? null : setupResult);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                List<ConnectionWaiter> pending;
                synchronized (PlayBillingPlugin.this) {
                    // Losing the service discards this client, so the next withBillingConnection
                    // builds and connects a new one.
                    if (billingClient == client) {
                        billingClient = null;
                    }
                    // A disconnect after a successful setup has no queued waiters to fail, so it
                    // stops here.
                    if (!connecting) return;
                    connecting = false;
                    pending = new ArrayList<>(waiters);
                    waiters.clear();
                }
                for (ConnectionWaiter waiter : pending) {
                    // Both arguments null makes each waiter reject with the SERVICE_DISCONNECTED
                    // message.
                    waiter.onResult(null, null);
                }
            }
        });
    }

    /**
     * Flattens a purchase into the JSON shape JavaScript receives; productId is the first product
     * or an empty string, and absent orderId or account identifiers become empty strings rather
     * than nulls.
     */
    private JSObject serializePurchase(Purchase purchase, String basePlanId) {
        JSObject obj = new JSObject();
        JSArray products = new JSArray();
        for (String id : purchase.getProducts()) {
            products.put(id);
        }
        String productId = purchase.getProducts().isEmpty() ? "" : purchase.getProducts().get(0);
        AccountIdentifiers ids = purchase.getAccountIdentifiers();
        String obfuscatedId = ids != null && ids.getObfuscatedAccountId() != null
                ? ids.getObfuscatedAccountId()
                : "";
        obj.put("productId", productId);
        obj.put("products", products);
        // The base plan is supplied by the caller because only the purchase flow knows which one
        // was chosen; other paths pass an empty string.
        obj.put("basePlanId", basePlanId == null ? "" : basePlanId);
        obj.put("purchaseToken", purchase.getPurchaseToken());
        obj.put("orderId", purchase.getOrderId() != null ? purchase.getOrderId() : "");
        obj.put("packageName", purchase.getPackageName());
        obj.put("purchaseTime", purchase.getPurchaseTime());
        obj.put("purchaseState", purchase.getPurchaseState());
        obj.put("isAutoRenewing", purchase.isAutoRenewing());
        obj.put("isAcknowledged", purchase.isAcknowledged());
        obj.put("obfuscatedAccountId", obfuscatedId);
        return obj;
    }

    /** 구독 상태 이벤트 — PURCHASED 상태의 구독 상품만 반영 */
    private void emitSubscriptionState(List<Purchase> purchases) {
        // Emits one entry per purchase-and-product pair, so a purchase listing two known products
        // gives two entries; a null list still emits an empty array, telling JavaScript there are
        // no active subscriptions.
        JSArray arr = new JSArray();
        if (purchases != null) {
            for (Purchase p : purchases) {
                if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
                for (String id : p.getProducts()) {
                    if (!SUBSCRIPTION_IDS.contains(id)) continue;
                    JSObject item = new JSObject();
                    item.put("id", id);
                    item.put("autoRenew", p.isAutoRenewing());
                    item.put("purchaseToken", p.getPurchaseToken());
                    arr.put(item);
                }
            }
        }
        JSObject data = new JSObject();
        data.put("subscriptions", arr);
        notifyListeners("subscriptionState", data);
    }

    /**
     * 구독 재조회 → JS에 최신 구독 상태 전달.
     * 미확인 활성 구매는 acknowledge.
     */
    private void requeryAndSyncSubscriptions() {
        // Failures are swallowed here because this runs in the background, from resume and after
        // ITEM_ALREADY_OWNED, with no call to report to.
        withBillingConnection((message, code) -> { /* silent */ }, (client) -> {
            QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build();
            client.queryPurchasesAsync(params, (billingResult, purchases) -> {
                // A failed query emits nothing, so JavaScript keeps its previous subscription
                // state rather than seeing an empty list.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                        || purchases == null) return;
                emitSubscriptionState(purchases);
                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                            && !purchase.isAcknowledged()) {
                        // Only unacknowledged purchased items get the acknowledge-and-report step;
                        // already acknowledged ones are reflected solely by the subscriptionState
                        // event above.
                        acknowledgeIfNeeded(client, purchase, () -> {
                            JSObject obj = serializePurchase(purchase, "");
                            obj.put("status", "purchased");
                            // Set to true because this callback runs after the acknowledge call
                            // has returned.
                            obj.put("isAcknowledged", true);
                            notifyListeners("purchaseUpdated", obj);
                            // A purchase call still waiting is resolved with this purchase and the
                            // flow flags are cleared, so the resume cancel timer then finds
                            // nothing to cancel.
                            PluginCall call = pendingPurchaseCall.getAndSet(null);
                            if (call != null) {
                                flowLaunched = false;
                                pausedDuringFlow = false;
                                call.resolve(obj);
                            }
                        });
                    }
                }
            });
        });
    }

    /**
     * Purchases that are not PURCHASED or are already acknowledged complete at once on the
     * caller's thread; otherwise onComplete runs after acknowledgePurchase returns, whatever its
     * result code.
     */
    private void acknowledgeIfNeeded(BillingClient client, Purchase purchase, Runnable onComplete) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED
                || purchase.isAcknowledged()) {
            onComplete.run();
            return;
        }
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        client.acknowledgePurchase(params, result -> onComplete.run());
    }

    /**
     * Receives a client that is connected at the time the task starts.
     */
    private interface ConnectedTask {
        void run(BillingClient client);
    }

    @PluginMethod
    public void queryCatalog(PluginCall call) {
        // Queries all listed IDs as subscriptions in one request; IDs the store does not return
        // are simply absent from the result.
        withBillingConnection(call::reject, (client) -> {
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            for (String id : SUBSCRIPTION_IDS) {
                productList.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(id)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build());
            }
            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                    .setProductList(productList)
                    .build();
            client.queryProductDetailsAsync(params, (billingResult, detailsResult) -> {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.w(TAG, "queryCatalog failed code=" + billingResult.getResponseCode()
                            + " debug=" + billingResult.getDebugMessage());
                    call.reject(userFriendlyError(billingResult.getResponseCode()), "QUERY_FAILED");
                    return;
                }
                // A missing result object yields an empty product list that is still resolved, not
                // rejected.
                List<ProductDetails> details = detailsResult != null
                        ? detailsResult.getProductDetailsList()
                        : null;
                JSArray products = new JSArray();
                if (details != null) {
                    for (ProductDetails detail : details) {
                        JSObject product = new JSObject();
                        product.put("productId", detail.getProductId());
                        product.put("title", detail.getTitle());
                        product.put("name", detail.getName());
                        JSArray offers = new JSArray();
                        List<ProductDetails.SubscriptionOfferDetails> subOffers =
                                detail.getSubscriptionOfferDetails();
                        if (subOffers != null) {
                            for (ProductDetails.SubscriptionOfferDetails offer : subOffers) {
                                JSObject offerObj = new JSObject();
                                offerObj.put("basePlanId", offer.getBasePlanId());
                                // Base-plan offers without a promotional offer report an empty
                                // offerId.
                                offerObj.put("offerId", offer.getOfferId() != null ? offer.getOfferId() : "");
                                offerObj.put("offerToken", offer.getOfferToken());
                                List<ProductDetails.PricingPhase> phases =
                                        offer.getPricingPhases().getPricingPhaseList();
                                // The first phase is the introductory price and the last is the
                                // recurring one; with phases of 0 micros then 4,990,000 micros,
                                // priceAmountMicros is 4990000 and initialPriceAmountMicros is 0,
                                // and a single phase gives both the same value.
                                if (!phases.isEmpty()) {
                                    ProductDetails.PricingPhase firstPhase = phases.get(0);
                                    ProductDetails.PricingPhase actualPhase = phases.get(phases.size() - 1);
                                    offerObj.put("formattedPrice", actualPhase.getFormattedPrice());
                                    offerObj.put("priceCurrencyCode", actualPhase.getPriceCurrencyCode());
                                    offerObj.put("priceAmountMicros", actualPhase.getPriceAmountMicros());
                                    offerObj.put("initialPriceAmountMicros", firstPhase.getPriceAmountMicros());
                                    offerObj.put("billingPeriod", actualPhase.getBillingPeriod());
                                }
                                offers.put(offerObj);
                            }
                        }
                        product.put("offers", offers);
                        products.put(product);
                    }
                }
                JSObject result = new JSObject();
                result.put("products", products);
                call.resolve(result);
            });
        });
    }

    /**
     * The only base plan IDs purchase accepts; monthly is the default when the caller gives none.
     */
    private static final String BASE_PLAN_MONTHLY = "p1m";
    private static final String BASE_PLAN_YEARLY = "p1y";

    @PluginMethod
    public void restorePurchases(PluginCall call) {
        // Reports owned subscriptions, acknowledging purchased ones first, and splits them into
        // purchased and pending lists.
        withBillingConnection(call::reject, (client) -> {
            QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build();
            client.queryPurchasesAsync(params, (billingResult, purchases) -> {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.w(TAG, "restorePurchases failed code=" + billingResult.getResponseCode()
                            + " debug=" + billingResult.getDebugMessage());
                    call.reject(userFriendlyError(billingResult.getResponseCode()), "RESTORE_FAILED");
                    return;
                }
                // Subscription state is emitted before acknowledging, so listeners update even if
                // this call is still waiting on acknowledgements.
                emitSubscriptionState(purchases);
                JSArray results = new JSArray();
                JSArray pending = new JSArray();
                // An empty or null list resolves at once, since the counter below would never
                // reach a total of zero.
                if (purchases == null || purchases.isEmpty()) {
                    JSObject empty = new JSObject();
                    empty.put("purchases", results);
                    empty.put("pending", pending);
                    call.resolve(empty);
                    return;
                }
                // Each purchase is counted exactly once whatever its state, and the response is
                // sent when the count reaches total; with one purchased, one pending and one
                // other, the last two count synchronously and the acknowledge callback makes three
                // and resolves.
                int[] processed = {0};
                int total = purchases.size();
                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        acknowledgeIfNeeded(client, purchase, () -> {
                            // The results array doubles as the lock because acknowledge callbacks
                            // may finish on other threads while the loop is still counting.
                            synchronized (results) {
                                results.put(serializePurchase(purchase, ""));
                                processed[0]++;
                                if (processed[0] == total) {
                                    JSObject response = new JSObject();
                                    response.put("purchases", results);
                                    response.put("pending", pending);
                                    call.resolve(response);
                                }
                            }
                        });
                    } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                        synchronized (results) {
                            pending.put(serializePurchase(purchase, ""));
                            processed[0]++;
                            if (processed[0] == total) {
                                JSObject response = new JSObject();
                                response.put("purchases", results);
                                response.put("pending", pending);
                                call.resolve(response);
                            }
                        }
                    } else {
                        // Purchases in any other state are counted so the total can be reached,
                        // but are reported in neither list.
                        synchronized (results) {
                            processed[0]++;
                            if (processed[0] == total) {
                                JSObject response = new JSObject();
                                response.put("purchases", results);
                                response.put("pending", pending);
                                call.resolve(response);
                            }
                        }
                    }
                }
            });
        });
    }

    @PluginMethod
    public void purchase(PluginCall call) {
        // Inputs are trimmed, then checked in order: product, base plan, activity, and finally the
        // busy slot.
        String productId = call.getString("productId", "").trim();
        String basePlanId = call.getString("basePlanId", BASE_PLAN_MONTHLY).trim();
        String accountId = call.getString("accountId", "").trim();

        // Only the three listed subscription IDs may be bought; anything else, including an empty
        // ID, is rejected before touching Play.
        if (!SUBSCRIPTION_IDS.contains(productId)) {
            call.reject("지원하지 않는 구독 상품입니다.", "INVALID_PRODUCT");
            return;
        }
        if (!BASE_PLAN_MONTHLY.equals(basePlanId) && !BASE_PLAN_YEARLY.equals(basePlanId)) {
            call.reject("월간 또는 연간 결제 주기를 선택해주세요.", "INVALID_BASE_PLAN");
            return;
        }

        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            call.reject("결제 창을 열 수 없어요.", "NO_ACTIVITY");
            return;
        }

        // The slot is claimed atomically before any async work, so two quick taps cannot both
        // launch a flow.
        if (!pendingPurchaseCall.compareAndSet(null, call)) {
            call.reject("이미 진행 중인 결제가 있어요. 잠시만 기다려주세요.", "BUSY");
            return;
        }
        // Resets the flow flags so stale pause state from an earlier purchase cannot trigger a
        // false cancel.
        pendingProductId = productId;
        pendingBasePlanId = basePlanId;
        flowLaunched = false;
        pausedDuringFlow = false;

        // The slot is freed only if it still holds this call, so a failure here never clears
        // another purchase's call.
        withBillingConnection((message, code) -> {
            pendingPurchaseCall.compareAndSet(call, null);
            call.reject(message, code);
        }, (client) -> {
            QueryProductDetailsParams detailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(Collections.singletonList(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(productId)
                                    .setProductType(BillingClient.ProductType.SUBS)
                                    .build()))
                    .build();
            client.queryProductDetailsAsync(detailsParams, (detailsResult, detailsList) -> {
                List<ProductDetails> details = detailsList != null
                        ? detailsList.getProductDetailsList()
                        : null;
                // A failed query, a null list and an empty list all reject as PRODUCT_NOT_FOUND
                // with the ITEM_UNAVAILABLE message.
                if (detailsResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                        || details == null || details.isEmpty()) {
                    Log.w(TAG, "queryProductDetails failed code=" + detailsResult.getResponseCode()
                            + " debug=" + detailsResult.getDebugMessage());
                    pendingPurchaseCall.compareAndSet(call, null);
                    call.reject(userFriendlyError(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE), "PRODUCT_NOT_FOUND");
                    return;
                }

                ProductDetails productDetails = details.get(0);
                List<ProductDetails.SubscriptionOfferDetails> subOffers =
                        productDetails.getSubscriptionOfferDetails();
                // Picks the offer for the chosen base plan with the lowest first-phase price; an
                // intro offer at 0 micros beats the plain base plan at, say, 9,900,000 micros, and
                // ties keep the earlier offer.
                ProductDetails.SubscriptionOfferDetails selectedOffer = null;
                long minPrice = Long.MAX_VALUE;
                if (subOffers != null) {
                    for (ProductDetails.SubscriptionOfferDetails o : subOffers) {
                        if (!basePlanId.equals(o.getBasePlanId())) continue;
                        List<ProductDetails.PricingPhase> phases = o.getPricingPhases().getPricingPhaseList();
                        long p = phases.isEmpty() ? Long.MAX_VALUE : phases.get(0).getPriceAmountMicros();
                        // The null check ensures the first matching offer is taken even when it
                        // has no phases and so scores Long.MAX_VALUE.
                        if (selectedOffer == null || p < minPrice) {
                            selectedOffer = o;
                            minPrice = p;
                        }
                    }
                }
                if (selectedOffer == null) {
                    pendingPurchaseCall.compareAndSet(call, null);
                    call.reject("선택한 결제 주기 상품을 찾지 못했어요.", "OFFER_NOT_FOUND");
                    return;
                }

                String offerToken = selectedOffer.getOfferToken();
                String obfuscatedId = obfuscatedAccountId(accountId);

                QueryPurchasesParams queryParams = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build();
                // Looks for a subscription to replace: the first PURCHASED purchase that does not
                // already contain this product; if the query fails, the flow launches as a plain
                // new purchase.
                client.queryPurchasesAsync(queryParams, (queryResult, activePurchases) -> {
                    Purchase upgradeTarget = null;
                    if (queryResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                            && activePurchases != null) {
                        for (Purchase existing : activePurchases) {
                            if (existing.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                                continue;
                            }
                            // A purchase of the same product is skipped, so switching base plans
                            // on the same product launches without update parameters.
                            if (existing.getProducts().contains(productId)) continue;
                            upgradeTarget = existing;
                            break;
                        }
                    }
                    final Purchase replaceTarget = upgradeTarget;

                    // launchBillingFlow is called on the UI thread with the activity captured at
                    // the start of purchase.
                    activity.runOnUiThread(() -> {
                        BillingFlowParams.Builder flowBuilder = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(Collections.singletonList(
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                                .setProductDetails(productDetails)
                                                .setOfferToken(offerToken)
                                                .build()));
                        // The hashed account ID is attached only when one could be computed.
                        if (!obfuscatedId.isEmpty()) {
                            flowBuilder.setObfuscatedAccountId(obfuscatedId);
                        }
                        if (replaceTarget != null) {
                            // Replacing a subscription passes its token with WITH_TIME_PRORATION
                            // as the replacement mode.
                            flowBuilder.setSubscriptionUpdateParams(
                                    BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                            .setOldPurchaseToken(replaceTarget.getPurchaseToken())
                                            .setSubscriptionReplacementMode(
                                                    BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION)
                                            .build());
                        }

                        // A non-OK launch frees the slot and rejects with LAUNCH_FAILED; on OK the
                        // result arrives later through onPurchasesUpdated.
                        BillingResult launchResult = client.launchBillingFlow(activity, flowBuilder.build());
                        if (launchResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Log.w(TAG, "launchBillingFlow failed code=" + launchResult.getResponseCode()
                                    + " debug=" + launchResult.getDebugMessage());
                            pendingPurchaseCall.compareAndSet(call, null);
                            call.reject(userFriendlyError(launchResult.getResponseCode()), "LAUNCH_FAILED");
                            return;
                        }
                        // Set only after a successful launch, so a pause before the sheet opens is
                        // not treated as leaving the flow.
                        flowLaunched = true;
                    });
                });
            });
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Taking the call first means the resume cancel timer and the requery path later find
        // nothing to settle; clearing the flags stops a pending cancel.
        PluginCall call = pendingPurchaseCall.getAndSet(null);
        flowLaunched = false;
        pausedDuringFlow = false;
        int code = billingResult.getResponseCode();

        // OK with a null or empty list skips this branch and reaches the generic error at the end,
        // rejecting with PURCHASE_ERROR and the default message.
        if (code == BillingClient.BillingResponseCode.OK && purchases != null && !purchases.isEmpty()) {
            BillingClient client = ensureBillingClient();
            // Captured now because the acknowledge callback runs later, after another purchase may
            // have changed the field.
            String basePlanId = pendingBasePlanId;
            emitSubscriptionState(purchases);
            // Only the first PURCHASED or PENDING item settles the call; later items only emit
            // events.
            boolean resolved = false;
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // Decided before the asynchronous acknowledge, since resolved changes as the
                    // loop continues.
                    boolean shouldResolve = !resolved && call != null;
                    acknowledgeIfNeeded(client, purchase, () -> {
                        JSObject result = serializePurchase(purchase, basePlanId);
                        result.put("status", "purchased");
                        result.put("isAcknowledged", true);
                        notifyListeners("purchaseUpdated", result);
                        if (shouldResolve) {
                            call.resolve(result);
                        }
                    });
                    // Marked at once even though resolution happens in the acknowledge callback,
                    // so a later pending item cannot also resolve the same call.
                    resolved = true;
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    JSObject pendingResult = serializePurchase(purchase, basePlanId);
                    pendingResult.put("status", "pending");
                    notifyListeners("purchasePending", pendingResult);
                    if (!resolved && call != null) {
                        resolved = true;
                        call.resolve(pendingResult);
                    }
                }
            }
            // If every item was in some other state, the call is rejected as unconfirmed rather
            // than left hanging.
            if (!resolved && call != null) {
                call.reject("Google Play 구매 결과를 확인하지 못했어요.", "PURCHASE_UNCONFIRMED");
            }
            return;
        }

        if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // 이미 구독 중 → 재조회로 구독 상태만 동기화
            requeryAndSyncSubscriptions();
            if (call != null) {
                call.reject(userFriendlyError(code), "ITEM_ALREADY_OWNED");
            }
            return;
        }

        // Cancellation resolves with status cancelled, the same shape the resume timer produces,
        // rather than rejecting.
        if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            if (call != null) {
                JSObject cancelled = new JSObject();
                cancelled.put("status", "cancelled");
                call.resolve(cancelled);
            }
            return;
        }

        // Every remaining code is logged and rejected with its mapped message under
        // PURCHASE_ERROR.
        Log.w(TAG, "onPurchasesUpdated error code=" + code + " debug=" + billingResult.getDebugMessage());
        if (call != null) {
            call.reject(userFriendlyError(code), "PURCHASE_ERROR");
        }
    }
}
