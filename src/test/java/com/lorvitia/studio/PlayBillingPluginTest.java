/*
 * Tests the PlayBilling plugin under Robolectric, where the tests expect Play billing to be
 * unavailable, so most calls end in BILLING_UNAVAILABLE. start launches a fresh app before each
 * test and keeps its PlayBilling instance. pendingPurchase parks a purchase on a second thread by
 * holding the plugin's monitor, so the test can act while the purchase waits. While it waits, the
 * test feeds onPurchasesUpdated with purchases built by purchase and results built by result. The
 * last test checks that the AppUpdate plugin reports each of its features as unsupported.
 */
package com.lorvitia.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayBillingPluginTest {
    /**
     * Compared in full against the plugin's message, so both must change together.
     */
    private static final String UNAVAILABLE = "이 기기에서 Google Play 결제를 사용할 수 없어요. Play 스토어 로그인 상태를 확인해주세요.";
    private StartedApp app;
    private PlayBillingPlugin plugin;

    @Before
    public void start() {
        app = StartedApp.launch();
        plugin = app.plugin("PlayBilling");
    }

    private static JSObject plan(String productId, String basePlanId) {
        // accountId is the same for every plan, so only product and base plan vary between calls.
        return new JSObject().put("productId", productId).put("basePlanId", basePlanId).put("accountId", "user-1");
    }

    /** A purchase as Play reports it; made here alone, the one place a purchase is paid. */
    private static Purchase purchase(int state) throws Exception {
        // The tests pass state 0 for a paid purchase and 4 for one still waiting; purchaseToken
        // and productId are the values read back from the emitted events.
        return new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.lorvitia.studio\",\"productId\":\"lorvitia_creator\","
                + "\"purchaseTime\":1,\"purchaseState\":" + state + ",\"purchaseToken\":\"token-1\",\"acknowledged\":true,"
                + "\"autoRenewing\":true}", "signature");
    }

    private static BillingResult result(int code) {
        // Only the response code is set; the debug message keeps the builder's default.
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /**
     * Starts a purchase that waits for Play: holding the plugin keeps the purchase from reaching
     * the library, whose answer would end it, while the test plays Play's part.
     */
    private PluginCall pendingPurchase(Consumer<PluginCall> whilePending) throws Exception {
        // The call is created but not sent through the bridge, so the test decides which thread
        // runs plugin.purchase.
        PluginCall call = app.newCall("PlayBilling", "purchase", plan("lorvitia_creator", "p1y"));
        Thread buyer = new Thread(() -> plugin.purchase(call));
        // The monitor is taken before the thread starts, so the buyer blocks on entering the
        // plugin's synchronized code, and whilePending runs while it is parked there.
        synchronized (plugin) {
            buyer.start();
            // BLOCKED is the state of a thread waiting for a monitor, which shows the buyer has
            // reached the plugin's lock and is no longer just starting. waitFor keeps idling the
            // main looper meanwhile.
            StartedApp.waitFor(() -> buyer.getState() == Thread.State.BLOCKED);
            whilePending.accept(call);
        }
        // Once the monitor is released the buyer finishes purchase, and joining makes its effects
        // visible before the call is returned.
        buyer.join();
        return call;
    }

    @Test
    public void answersThatBillingIsUnavailableHere() {
        // Both methods take no options and answer with the same message and code.
        for (String method : new String[] {"queryCatalog", "restorePurchases"}) {
            StartedApp.Answer answer = app.call("PlayBilling", method, new JSObject());
            assertEquals(UNAVAILABLE, answer.message());
            assertEquals("BILLING_UNAVAILABLE", answer.code());
        }
        StartedApp.Answer purchase = app.call("PlayBilling", "purchase", plan("lorvitia_basic", "p1m"));
        assertEquals(UNAVAILABLE, purchase.message());
        assertEquals("BILLING_UNAVAILABLE", purchase.code());
    }

    @Test
    public void refusesUnknownPlansAndASecondPurchase() throws Exception {
        // Unknown products and base plans are refused with their own codes even though billing is
        // unavailable, so these checks run before the service is needed.
        assertEquals("INVALID_PRODUCT", app.call("PlayBilling", "purchase", plan("lorvitia_pro", "p1m")).code());
        assertEquals("INVALID_BASE_PLAN", app.call("PlayBilling", "purchase", plan("lorvitia_basic", "p1w")).code());
        // The test thread holds the plugin's monitor, so its own purchase call re-enters without
        // blocking and is refused while the first purchase is in flight.
        PluginCall first = pendingPurchase(call -> {
            PluginCall second = app.newCall("PlayBilling", "purchase", plan("lorvitia_basic", "p1m"));
            plugin.purchase(second);
            assertEquals("BUSY", app.answer(second).code());
        });
        // Released, the first purchase still ends unavailable; await idles the looper until the
        // answer arrives.
        assertEquals("BILLING_UNAVAILABLE", app.answer(first).await().code());
    }

    @Test
    public void aPauseAndResumeLeaveAPurchaseWhoseSheetNeverOpened() throws Exception {
        PluginCall waiting = pendingPurchase(call -> {
            // Pausing and resuming the activity, then running two seconds of main-looper time,
            // must not settle a purchase that is still held.
            app.controller.pause().resume();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertFalse(app.answer(call).done);
        });
        assertEquals("BILLING_UNAVAILABLE", app.answer(waiting).await().code());
    }

    @Test
    public void hashesAccountIds() {
        // The result is 64 lowercase hex digits, surrounding spaces are trimmed before hashing,
        // and a blank id gives an empty string instead of a hash.
        String id = PlayBillingPlugin.obfuscatedAccountId("user-1");
        assertTrue(id, id.matches("[0-9a-f]{64}"));
        assertEquals(id, PlayBillingPlugin.obfuscatedAccountId("  user-1 "));
        assertEquals("", PlayBillingPlugin.obfuscatedAccountId("   "));
    }

    @Test
    public void settlesThePendingPurchaseAsPlayReportsIt() throws Exception {
        // Listeners are registered before any purchase, so the events sent while settling are
        // captured.
        List<JSObject> states = app.listen("PlayBilling", "subscriptionState");
        List<JSObject> updates = app.listen("PlayBilling", "purchaseUpdated");
        List<Purchase> paid = List.of(purchase(0));
        List<Purchase> waiting = List.of(purchase(4));
        // An OK result with a state-0 purchase settles the held call as purchased, carrying the
        // base plan from the request.
        PluginCall bought = pendingPurchase(call -> plugin.onPurchasesUpdated(result(BillingResponseCode.OK), paid));
        JSObject answer = app.answer(bought).await().data;
        assertEquals("purchased", answer.getString("status"));
        assertEquals("p1y", answer.getString("basePlanId"));
        // The same settlement emits subscriptionState, with the product as its first subscription,
        // and purchaseUpdated, with the purchase token.
        assertEquals("lorvitia_creator", states.get(0).getJSONArray("subscriptions").getJSONObject(0).getString("id"));
        assertEquals("token-1", updates.get(0).getString("purchaseToken"));

        // A state-4 purchase answers pending instead of purchased.
        PluginCall pending = pendingPurchase(call -> plugin.onPurchasesUpdated(result(BillingResponseCode.OK), waiting));
        assertEquals("pending", app.answer(pending).await().data.getString("status"));
        // Cancelled and already-owned results pass a null list: cancel resolves with a status,
        // while already-owned is rejected with its own code.
        PluginCall cancelled = pendingPurchase(call -> plugin.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        assertEquals("cancelled", app.answer(cancelled).await().data.getString("status"));
        PluginCall owned = pendingPurchase(call -> plugin.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null));
        assertEquals("ITEM_ALREADY_OWNED", app.answer(owned).await().code());
    }

    @Test
    public void answersThatAppUpdatesAreUnsupported() {
        // Each AppUpdate method resolves instead of rejecting, with a false flag or an unsupported
        // status.
        assertEquals(Boolean.FALSE, app.call("AppUpdate", "getCurrentVersion", new JSObject()).data.getBool("supported"));
        assertEquals(Boolean.FALSE, app.call("AppUpdate", "checkUpdate", new JSObject()).data.getBool("updateAvailable"));
        assertEquals("unsupported", app.call("AppUpdate", "downloadAndInstall", new JSObject()).data.getString("status"));
        assertEquals(Boolean.FALSE, app.call("AppUpdate", "cancelDownload", new JSObject()).data.getBool("cancelled"));
        assertEquals(Boolean.FALSE, app.call("AppUpdate", "openInstallPermissionSettings", new JSObject()).data.getBool("opened"));
    }
}
