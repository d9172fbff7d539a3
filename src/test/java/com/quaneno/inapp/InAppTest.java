/*
 * Robolectric tests of InApp against a fresh PlayStore installed for each test, with GameActivity
 * routing purchase results to the InApp it holds. NativeInApp logs every native callback under
 * NativeAdMob.TAG, and heard() reads those lines back in order, so each test asserts the callbacks
 * a game would receive. Work posted to the main looper runs only when idleFor advances it.
 */
package com.quaneno.inapp;

import static java.util.stream.Collectors.toList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.quaneno.Example.GameActivity;

import host.NativeAdMob;
import host.PlayStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InAppTest
{
    /**
     * Built from the catalog in setUp. The last argument false means not owned, and COINS.replace
     * gives the owned form.
     */
    private static final String COINS = "nativeUpdated(coins, $0.99, Coins, A bag, false)";
    private static final String GEMS = "nativeUpdated(gems, $1.99, Gems, A pile, false)";
    private static final String FAILED = "nativePurchaseFailed(coins, false)";

    private PlayStore mStore;
    private GameActivity mActivity;

    @Before
    public void setUp() throws Exception
    {
        mStore = new PlayStore("coins", "$0.99", "Coins", "A bag", "gems", "$1.99", "Gems", "A pile");
        mStore.install();
        mActivity = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    private static List<String> heard()
    {
        return ShadowLog.getLogsForTag(NativeAdMob.TAG).stream().map(item -> item.msg).collect(toList());
    }

    private static String lastHeard()
    {
        List<String> heard = heard();
        return heard.get(heard.size() - 1);
    }

    private static void idleFor(int seconds)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** A new InApp of the game's Activity, with SKUs the store knows and one it doesn't, started. */
    private InApp started(boolean verificationNeeded, String publicKey)
    {
        // Stored in the Activity so that its onActivityResult forwards to this instance.
        // idleFor(0) then runs the work already posted.
        mActivity.inApp = new InApp(mActivity, "test", verificationNeeded);
        mActivity.inApp.addSku("coins");
        mActivity.inApp.addSku("unknown");
        mActivity.inApp.addSku("gems");
        mActivity.inApp.start(publicKey);
        idleFor(0);
        return mActivity.inApp;
    }

    private void buyCoins(boolean paying)
    {
        // Must be set before answerPurchase, which reads it to choose between a paid purchase and
        // a cancellation.
        mStore.setPaying(paying);
        mActivity.inApp.buySku("coins", "");
        mStore.answerPurchase(mActivity);
    }

    @Test
    public void startTellsNativeCodeOfEachAddedSkuTheStoreKnows()
    {
        started(true, mStore.getPublicKey());
        assertEquals(List.of(COINS, GEMS), heard());
    }

    @Test
    public void failedInventoryQueryIsRetriedEveryFiveSeconds()
    {
        mStore.setOnline(false);
        started(true, mStore.getPublicKey());
        idleFor(5);
        mStore.setOnline(true);
        idleFor(4);
        assertTrue(heard().isEmpty());
        // Timeline: the query fails at 0 s and again at 5 s while offline. The store comes back at
        // 5 s, nothing is heard up to 9 s, and the retry at 10 s succeeds.
        idleFor(1);
        assertEquals(List.of(COINS, GEMS), heard());
    }

    @Test
    public void paidPurchaseIsFinishedAndOwnedOnTheNextInventory()
    {
        started(true, mStore.getPublicKey());
        buyCoins(true);
        started(true, mStore.getPublicKey());
        // The second started() builds a new InApp whose inventory holds the paid coins, so coins
        // come back owned.
        assertEquals(List.of(COINS, GEMS, "nativePurchaseFinished(coins)", COINS.replace("false", "true"), GEMS), heard());
    }

    @Test
    public void consumedPurchaseIsReportedAndLeavesTheCache()
    {
        InApp inApp = started(true, mStore.getPublicKey());
        buyCoins(true);
        inApp.consumeSku("coins");
        idleFor(0);
        // The store removed the purchase on the first consume, so only one nativeConsumeFinished
        // is expected.
        inApp.consumeSku("coins");
        idleFor(0);
        assertEquals(List.of(COINS, GEMS, "nativePurchaseFinished(coins)", "nativeConsumeFinished(coins)"), heard());
    }

    @Test
    public void purchaseThatDoesNotCheckOutFails() throws Exception
    {
        // A key from another PlayStore, so the signatures made by this store do not verify.
        started(true, new PlayStore().getPublicKey());
        buyCoins(true);
        assertEquals(FAILED, lastHeard());
        // Expected to fail even though the key matches, with verificationNeeded false.
        started(false, mStore.getPublicKey());
        buyCoins(true);
        assertEquals(FAILED, lastHeard());
        started(true, mStore.getPublicKey());
        mActivity.inApp.buySku("coins", "");
        // Changing the device model between the buy and the answer is expected to fail as well.
        ShadowBuild.setModel("another model");
        mStore.answerPurchase(mActivity);
        assertEquals(FAILED, lastHeard());
        buyCoins(false);
        // An unpaid answer arrives as a cancellation, reported with an empty SKU and true.
        assertEquals("nativePurchaseFailed(, true)", lastHeard());
    }

    @Test
    public void noStoreMeansSetupFailsAndNothingIsReported()
    {
        // bindService then returns false, so setup fails at once, and the later buy is only
        // reported as a failure, with no nativeUpdated lines.
        shadowOf(mActivity.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        started(true, mStore.getPublicKey());
        mActivity.inApp.buySku("coins", "");
        assertEquals(List.of(FAILED), heard());
    }

    @Test
    public void upkeepLogsAsSetAnswersOnlyItsOwnRequestAndDestroys()
    {
        InApp inApp = started(true, mStore.getPublicKey());
        inApp.enableLog(true);
        inApp.buySku("coins", "");
        // Request code 1 is not the pending flow's, so the result is not claimed and the flow
        // stays open for the store's answer.
        assertFalse(inApp.handleActivityResult(1, Activity.RESULT_OK, null));
        mStore.answerPurchase(mActivity);
        int helperLines = ShadowLog.getLogsForTag("(InAppHelper) test").size();
        assertTrue(helperLines > 0);
        inApp.enableLog(false);
        buyCoins(false);
        assertEquals(helperLines, ShadowLog.getLogsForTag("(InAppHelper) test").size());
        inApp.destroy();
        inApp.buySku("coins", "");
        // After destroy, even the flow's own request code is not claimed, and this buy adds no
        // line.
        assertFalse(inApp.handleActivityResult(shadowOf(mActivity).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, null));
        // One failure comes from the unpaid answer after logging was enabled and one from
        // buyCoins(false). The buy after destroy adds none.
        assertEquals(List.of(COINS, GEMS, "nativePurchaseFailed(, true)", "nativePurchaseFailed(, true)"), heard());
    }
}
