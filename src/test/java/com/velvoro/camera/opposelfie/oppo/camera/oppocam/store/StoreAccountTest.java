/*
 * Drives the reward store and its account end to end under Robolectric. Each test launches home
 * through AppHost, moves between screens by clicking views, and passes activity results down the
 * stack by hand. An AccountServer started for each test records users, rewards, packs, campaigns
 * and the names of calls, and the assertions read those records. setUp points the auth client's
 * path prefix at that server, and tearDown clears the client and the current account so no test
 * sees another test's user. The helpers must run in order: signUp expects the sign-up form on top
 * and leaves the terms screen on top, then agreeToTerms returns three results.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velvoro.camera.opposelfie.oppo.camera.oppocam.AppHost;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.auth.SignUpExtraActivity;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.auth.SignedAuthApi;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.auth.TermsActivity;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.auth.UserAccount;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.CameraActivity;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.CameraScreenTest;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.home.HomeActivity;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.home.HomeStoreFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import co.vellezo.offerwall.ui.OfferwallActivity;
import server.account.AccountServer;

/**
 * The reward store and its account, from the app's start, against the account server stand-in
 * (stubs/server/account) on 127.0.0.1, to which the auth_api_path_prefix setting points.
 * The store side (home's store overlay and candy charge, the offerwall) is on while the save-original
 * setting is (CameraSettings.isReady()); the tests start with it on. The store opens from the store
 * row of the camera's filter strip (request 1003), the camera opened from home.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreAccountTest {

    /**
     * A new server for each test, so a test reads only the users, rewards and calls it made
     * itself.
     */
    private AccountServer server;

    @Before
    public void setUp() throws Exception {
        // The save-original setting is on (see above); home and the camera read it back from isSaveOrig.
        server = new AccountServer().start();
        Context app = AppHost.app();
        // Written only after start(), because the prefix comes from the running server; commit()
        // writes synchronously, so the activities launched next already read it.
        app.getSharedPreferences(CameraSettings.prefsName, Context.MODE_PRIVATE).edit().putBoolean("isSaveOrig", true)
                .putString(SignedAuthApi.PREF_KEY_API_PATH_PREFIX, server.apiPathPrefix()).commit();
        // Clears any client or account left from an earlier test in the same JVM before the first
        // screen reads them.
        forgetAccount();
    }

    @After
    public void tearDown() {
        // Resets the static in-memory flag; the preference file is not touched here.
        CameraSettings.saveOriginal = false;
        forgetAccount();
        // Stopped last, after the client that points at it has been cleared.
        server.stop();
    }

    /** The client (with its server address) and the account are statics that outlive a test. */
    private static void forgetAccount() {
        // Null-checked because a test can end before any screen has built the client.
        if (SignedAuthApi.Companion.getInstance() != null) {
            SignedAuthApi.Companion.getInstance().clearInstance();
        }
        // Setting null leaves no signed-in user for the next test.
        UserAccount.setCurrent(AppHost.app(), null);
    }

    /** Runs the main looper until the condition holds (server answers arrive on Volley's threads). */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds with a 20 ms sleep each, so about ten seconds plus idle time before
        // the test fails.
        for (int i = 0; i < 500; i++) {
            AppHost.idle();
            if (condition.getAsBoolean()) {
                // Idles once more after the condition holds, so callbacks queued by the same
                // answer also run before the caller asserts.
                AppHost.idle();
                return;
            }
            // Sleeping gives Volley's threads time to post their answers to the main looper.
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    private static void layout(View view) {
        // Gives the view a fixed 1080 by 1920 size so that RecyclerView lookups by child index or
        // adapter position find laid-out children.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** On the sign-up form: fills it in and submits; returns when the terms screen is on top. */
    private AccountServer.User signUp(AppHost host, String email) throws InterruptedException {
        Activity form = host.top();
        assertEquals(SignUpExtraActivity.class, form.getClass());
        // The request the form and the terms answer under, so their results travel back.
        assertEquals(1004, form.getIntent().getIntExtra("requestCode", -1));
        ((EditText) form.findViewById(R.id.edt_email)).setText(email);
        ((EditText) form.findViewById(R.id.edt_year)).setText("1990");
        ((RadioButton) form.findViewById(R.id.rb_female)).setChecked(true);
        // Submitting goes to the server, and the terms screen starts only after that answer, hence
        // the wait on the next started activity.
        form.findViewById(R.id.btn_submit).performClick();
        waitFor("the terms screen", () -> shadowOf(form).peekNextStartedActivity() != null);
        host.follow();
        assertEquals(TermsActivity.class, host.top().getClass());
        // The user is read back from the server, so callers assert what was stored rather than
        // what the form showed.
        return server.onlyUser();
    }

    /** On the terms screen: agrees, and hands the results back down to the screen that asked. */
    private static void agreeToTerms(AppHost host) throws InterruptedException {
        Activity terms = host.top();
        terms.findViewById(R.id.btn_agree).performClick();
        // Agreeing goes through the server, so the finish is waited for instead of being checked
        // at once.
        waitFor("the terms answer", terms::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());
        returnResults(host, 3);   // terms → form → sign-up → the screen that opened the sign-up
    }

    /** Hands the finished top activity's result down, count times; each must have finished. */
    private static void returnResults(AppHost host, int count) {
        for (int i = 0; i < count; i++) {
            // The message names the screen that did not finish, which shows where a broken result
            // chain stopped.
            assertTrue(host.top().getClass().getSimpleName() + " finished", host.top().isFinishing());
            host.returnResult();
        }
    }

    /** Home's camera button, the camera's filter button, the strip's store row (request 1003). */
    private static StoreActivity openStore(AppHost home) throws Exception {
        // The camera is opened from home first, so that later results come back to it.
        AppHost host = CameraScreenTest.openCamera(home);
        host.top().findViewById(R.id.btn_filter).performClick();
        AppHost.idle();
        RecyclerView strip = host.top().findViewById(R.id.rv_filter);
        strip.scrollToPosition(0);   // the strip opens at the current filter; the store row is first
        layout(strip);
        // A null holder here means the strip was not laid out with the store row at position 0.
        strip.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_store).performClick();
        // Peeked rather than consumed, so follow() can still start it; the intent is kept to check
        // its target after the switch.
        Intent started = shadowOf(host.top()).peekNextStartedActivityForResult().intent;
        assertEquals(1003, shadowOf(host.top()).peekNextStartedActivityForResult().requestCode);
        host.follow();
        assertEquals(StoreActivity.class.getName(), started.getComponent().getClassName());
        return (StoreActivity) host.top();
    }

    /** Taps the pack at position in the store list and then the detail's buy / use button. */
    private static View tapPackButton(StoreActivity store, int position) {
        // The store list reuses the id rv_filter of the camera strip.
        RecyclerView list = store.findViewById(R.id.rv_filter);
        layout(list);
        // Child index stands for adapter position here because the list is laid out from its top
        // at full size.
        list.getChildAt(position).performClick();
        AppHost.idle();
        View detail = store.findViewById(R.id.frame_item_detail);
        // The same button buys a pack or uses an owned one, depending on the detail's state, so
        // callers assert what follows.
        detail.findViewById(R.id.btn_download).performClick();
        AppHost.idle();
        return detail;
    }

    /** Fragment of the detail's StoreAlertFragment, or null. */
    private static StoreAlertFragment alert(StoreActivity store) {
        // Not null-checked, so this throws if no detail fragment was opened by tapPackButton.
        FilterDetailFragment detail = (FilterDetailFragment) store.getSupportFragmentManager()
                .findFragmentByTag(FilterDetailFragment.class.getSimpleName());
        return detail.getAlertFragment();
    }

    /**
     * Without an account, home's ad button opens the sign-up form; once signed up and agreed, home
     * reopens the offerwall, which shows its empty view, and the reward stays 0.
     */
    @Test
    public void candyChargeSignsUpAgreesToTermsAndOpensAnEmptyOfferwall() throws Exception {
        AppHost host = AppHost.launch();
        assertEquals(HomeActivity.class, host.top().getClass());

        host.top().findViewById(R.id.btn_ad).performClick();
        host.follow();
        Activity form = host.top();
        assertEquals(SignUpExtraActivity.class, form.getClass());
        // The watchers: skip only with a valid email, the year label only with a year.
        View skip = form.findViewById(R.id.btn_skip);
        ((EditText) form.findViewById(R.id.edt_email)).setText("not-an-email");
        // An invalid address keeps skip hidden.
        assertEquals(View.GONE, skip.getVisibility());
        ((EditText) form.findViewById(R.id.edt_email)).setText("mina@example.com");
        assertEquals(View.VISIBLE, skip.getVisibility());
        // The year label stays hidden until a year is typed.
        assertEquals(View.GONE, form.findViewById(R.id.tv_year).getVisibility());
        ((EditText) form.findViewById(R.id.edt_year)).setText("1990");
        assertEquals(View.VISIBLE, form.findViewById(R.id.tv_year).getVisibility());

        AccountServer.User user = signUp(host, "mina@example.com");
        assertNotNull(user);
        assertEquals("mina@example.com", user.email);
        assertEquals(1990, user.year);
        // Checking rb_female sends gender 1 to the server.
        assertEquals(1, user.gender);
        assertEquals(0, user.reward);
        assertFalse(user.terms);
        // The client's account carries the id the server assigned.
        assertEquals(user.userId, UserAccount.current().getUserId());

        agreeToTerms(host);
        assertTrue(user.terms);
        assertTrue(UserAccount.current().isTermsAccepted());
        // Home's 1004 branch opens the offerwall again, now signed up: the stand-in, empty.
        assertEquals(OfferwallActivity.class, host.top().getClass());
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.tv_offerwall_empty).getVisibility());
        // Reaching the offerwall credits nothing.
        assertEquals(0, user.reward);
    }

    /**
     * Denying hands RESULT_CANCELED down the same three steps as agreeing and makes no
     * setTermsAgreement call; a later buy in the store then starts the terms screen instead of the
     * sign-up.
     */
    @Test
    public void declinedTermsLeaveHomeAsItWasAndBuyingAsksForTheTermsAgain() throws Exception {
        AppHost host = AppHost.launch();
        host.top().findViewById(R.id.btn_ad).performClick();
        host.follow();
        AccountServer.User user = signUp(host, "woo@example.com");
        host.top().findViewById(R.id.btn_deny).performClick();
        // Read at once with no wait, since denying makes no server call.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(host.top()).getResultCode());
        returnResults(host, 3);
        assertEquals(HomeActivity.class, host.top().getClass());
        assertFalse(user.terms);
        assertFalse(server.calls().contains("setTermsAgreement"));

        StoreActivity store = openStore(host);
        tapPackButton(store, 0);
        // Consumes the started intent and does not follow it, so the terms screen itself never
        // opens.
        Intent next = shadowOf(store).getNextStartedActivity();
        assertEquals(TermsActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * A user with a reward of 250 buys pack 5 for 100, which leaves 150 on the server, puts the
     * pack in the client's keys, and turns the detail button into use, which switches the camera's
     * filter.
     */
    @Test
    public void buyingWithEnoughRewardOwnsThePackAndUseOpensTheCameraWithIt() throws Exception {
        AppHost host = AppHost.launch();
        StoreActivity store = openStore(host);
        // Without an account the first tap starts the sign-up, and follow() opens it.
        tapPackButton(store, 0);
        host.follow();
        AccountServer.User user = signUp(host, "jun@example.com");
        // Set before agreeing, so the reward the store loads after the terms screen is 250.
        server.setReward(user.userId, 250);
        agreeToTerms(host);
        // Three results down lands back on the store, the screen that asked.
        assertEquals(store, host.top());
        TextView candy = store.findViewById(R.id.tv_my_candy);
        waitFor("the reward", () -> "250".equals(candy.getText().toString()));

        tapPackButton(store, 0);   // Blue Hawaii, 100, pack 5
        StoreAlertFragment buy = alert(store);
        assertNotNull(buy);
        buy.getView().findViewById(R.id.btn_confirm).performClick();
        // Waits on the client's own key list, which changes only after the server has answered.
        waitFor("the purchase", () -> UserAccount.current().getFilterKeys().contains(5));
        // 250 minus the pack's price of 100 gives 150.
        assertEquals(150, user.reward);
        assertTrue(user.packs.contains(5));

        // The detail now offers the pack's filter: "use" returns its first filter (2002) to the
        // camera, which switches to it.
        View detail = store.findViewById(R.id.frame_item_detail);
        detail.findViewById(R.id.btn_download).performClick();
        AppHost.idle();
        // Use finishes the store, and its result is handed back to the camera by hand.
        assertTrue(store.isFinishing());
        host.returnResult();
        assertEquals(CameraActivity.class, host.top().getClass());
        TextView label = host.top().findViewById(R.id.tv_filter_label);
        waitFor("the filter", () -> "Lagoon".equals(label.getText().toString()));
    }

    /**
     * A new user with 0 taps a pack priced 150; the store opens the charge alert instead of
     * calling buyFilter, and confirming leads to the offerwall without changing the reward or
     * packs.
     */
    @Test
    public void buyingWithoutEnoughRewardAsksToChargeAndTakesNothing() throws Exception {
        AppHost host = AppHost.launch();
        StoreActivity store = openStore(host);
        tapPackButton(store, 1);
        host.follow();
        AccountServer.User user = signUp(host, "ara@example.com");
        agreeToTerms(host);
        // Waits until the reward has been fetched, so the second tap acts on the loaded balance of
        // 0.
        waitFor("the reward", () -> server.calls().contains("getReward"));

        tapPackButton(store, 1);   // Limited Edition, 150; the new user has 0
        StoreAlertFragment charge = alert(store);
        assertNotNull(charge);
        assertEquals(store.getString(R.string.alert_charge_title),
                ((TextView) charge.getView().findViewById(R.id.tv_title)).getText().toString());
        // Checked before confirming: the decision was made from the local balance, with no
        // purchase sent.
        assertFalse(server.calls().contains("buyFilter"));
        charge.getView().findViewById(R.id.btn_confirm).performClick();
        host.follow();
        assertEquals(OfferwallActivity.class, host.top().getClass());
        assertEquals(0, user.reward);
        assertTrue(user.packs.isEmpty());
    }

    /**
     * The store shows 120, then the server's balance drops to 40; the buy alert still opens
     * because 120 covers 100, but the server refuses, leaving 40, no pack and no client key, and
     * the detail shows the not-enough toast.
     */
    @Test
    public void theServerRefusesAPurchaseTheBalanceNoLongerCovers() throws Exception {
        AppHost host = AppHost.launch();
        StoreActivity store = openStore(host);
        tapPackButton(store, 0);
        host.follow();
        AccountServer.User user = signUp(host, "seo@example.com");
        server.setReward(user.userId, 120);
        agreeToTerms(host);
        TextView candy = store.findViewById(R.id.tv_my_candy);
        waitFor("the reward", () -> "120".equals(candy.getText().toString()));
        server.setReward(user.userId, 40);   // spent since the store showed it

        View detail = tapPackButton(store, 0);   // 100: the shown 120 opens the buy alert
        alert(store).getView().findViewById(R.id.btn_confirm).performClick();
        View progress = detail.findViewById(R.id.ly_progress);
        // Both conditions are needed, because the call can be recorded before the client has
        // handled its answer and hidden the progress view.
        waitFor("the refusal", () -> server.calls().contains("buyFilter") && progress.getVisibility() == View.GONE);
        assertEquals(40, user.reward);
        assertTrue(user.packs.isEmpty());
        // Key 5 is the pack that the first row would have granted.
        assertFalse(UserAccount.current().getFilterKeys().contains(5));
        TextView toast = detail.findViewById(R.id.layout_toast).findViewById(R.id.toast_tv);
        assertEquals(store.getString(R.string.buy_filter_not_enough_reward), toast.getText().toString());
    }

    /**
     * Two campaigns added for the user before agreeing are listed by MyCampaignActivity in the
     * order they were added, with their titles and rewards.
     */
    @Test
    public void myCandyListsTheServersCampaigns() throws Exception {
        AppHost host = AppHost.launch();
        StoreActivity store = openStore(host);
        tapPackButton(store, 0);
        host.follow();
        AccountServer.User user = signUp(host, "hana@example.com");
        server.addCampaign(user.userId, "c1", "Install a game", 30, 1577836800000L);
        server.addCampaign(user.userId, "c2", "Watch a video", 5, 1578009600000L);
        agreeToTerms(host);
        TextView candy = store.findViewById(R.id.tv_my_candy);
        // The tap below needs the listener, so the wait covers both visibility and the click
        // listener being set.
        waitFor("the reward", () -> candy.getVisibility() == View.VISIBLE && candy.hasOnClickListeners());

        candy.performClick();
        host.follow();
        Activity history = host.top();
        assertEquals(MyCampaignActivity.class, history.getClass());
        RecyclerView list = history.findViewById(R.id.rv_history);
        // The adapter is set only once the history answer arrives.
        waitFor("the history", () -> list.getAdapter() != null);
        layout(list);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Install a game", ((TextView) list.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
        assertEquals("5", ((TextView) list.getChildAt(1).findViewById(R.id.tv_reward)).getText().toString());
    }

    /**
     * With the store on, home's main UI fragment holds the store overlay with its candy button
     * hidden, and tapping view_click removes the overlay.
     */
    @Test
    public void homeShowsTheStoreOverlayWhenTheStoreIsOnAndATapClosesIt() throws Exception {
        AppHost host = AppHost.launch();
        HomeActivity home = (HomeActivity) host.top();
        // The overlay is a child of the fragment in frame_main_ui, not of the activity's own
        // fragment manager.
        Fragment ui = home.getSupportFragmentManager().findFragmentById(R.id.frame_main_ui);
        Fragment overlay = ui.getChildFragmentManager().findFragmentByTag(HomeStoreFragment.class.getSimpleName());
        assertNotNull(overlay);
        assertEquals(View.GONE, overlay.getView().findViewById(R.id.btn_candy_store).getVisibility());

        overlay.getView().findViewById(R.id.view_click).performClick();
        AppHost.idle();
        // Checked after idle, because the fragment removal is run from the main looper.
        assertNull(ui.getChildFragmentManager().findFragmentByTag(HomeStoreFragment.class.getSimpleName()));
    }
}
