/*
 * Drives the prefetcher while a BodyPrefetchState is its current state, and checks how it reacts
 * to cancellation, context changes, pushes, loaded bodies, check-new requests, restarts and
 * changes of network or battery. Most tests set a starting network (WIFI, MOBILE or NONE) and
 * battery level (HIGH or LOW) through the mock setters, capture the current state, fire one event
 * and check the outcome in one of four ways: the state reports cancelled, it is a given state
 * class, it is equal or unequal to the captured state, or isStateExecuted returns true. The tests
 * are grouped by those six starting combinations, so together they form a table of expected
 * transitions. With WIFI and HIGH battery most events replace or stop the state, while with LOW
 * battery or no network most events leave it as it was.
 */
package ru.pelraro.mailbox.content.impl;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.BatteryStateReceiver.BatteryState;
import ru.pelraro.mailbox.NetworkStateReceiver.NetworkState;
import ru.pelraro.mailbox.content.MockMailboxProfile;
import ru.pelraro.mailbox.content.impl.prefetch.ordinary.HeadersPrefetchState;
import ru.pelraro.mailbox.content.impl.prefetch.push.BodyPrefetchState;
import ru.pelraro.util.gcm.NewMailPush;

public class BodyStateTest extends PrefetchStateBaseTest {

    @Override
    protected void setUp() throws Exception {
        // The base setup has to run first, because the state installed below is built from
        // mPrefetcher and the data manager's mailbox context.
        super.setUp();
        // Installs an anonymous BodyPrefetchState built from an empty NewMailPush. Its
        // successufullyComplete is overridden with an empty body, so completing it runs no
        // completion code of its own during these tests.
        mPrefetcher.setState(new BodyPrefetchState(mPrefetcher, mDataManager.getMailboxContext(), new NewMailPush()) {
            @Override
            protected void successufullyComplete() {
            }
        }, false);
    }

    /**
     * Cancelling the running command, with no command object passed, must leave the current state
     * flagged as cancelled.
     */
    public void testCancel() throws Exception {
        mPrefetcher.onCommandCancelled(null);
        if (!mPrefetcher.getState().isCancelled()) {
            fail();
        }
    }

    /**
     * With WIFI and HIGH battery, a context change must replace the body state with a
     * HeadersPrefetchState. Here the context wraps a profile made by EntityFactory rather than a
     * mock profile.
     */
    public void testContextChangedFolder() throws Exception {
        BaseMailboxContext context = new BaseMailboxContext(EntityFactory.createProfile("aaa@test.example", "aaa"));
        mPrefetcher.setMockNetworkState(NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryState.HIGH);
        mPrefetcher.onContextChanged(context);
        if (!(mPrefetcher.getState() instanceof HeadersPrefetchState)) {
            fail();
        }
    }

    /**
     * A push for a login on WIFI with HIGH battery must install a fresh BodyPrefetchState. The
     * class check alone would also pass for the old state, so it is the equals check against the
     * captured state that shows a new one was set.
     */
    public void testOnPush() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryState.HIGH);
        NewMailPush push = new NewMailPush();
        push.login = "aaa@test.example";
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onPush(push);
        if (!(mPrefetcher.getState() instanceof BodyPrefetchState)) {
            fail();
        }
        if (state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * On WIFI with HIGH battery, dropping to MOBILE must keep the same state. Only losing the
     * network entirely or the battery going LOW cancels it, as the next two tests check.
     */
    public void testChangeNetworkToMobile() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryState.HIGH);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.setNetworkState(NetworkState.MOBILE);
        if (!mPrefetcher.getState().equals(state)) {
            fail();
        }
    }

    /**
     * isCancelled is read from whatever state is current after the event, so the assertion holds
     * whether the state is cancelled in place or swapped for a cancelled one.
     */
    public void testChangeNetworkToNone() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryState.HIGH);
        mPrefetcher.setNetworkState(NetworkState.NONE);
        if (!mPrefetcher.getState().isCancelled()) {
            fail();
        }
    }

    public void testChangeBatteryToLow() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryState.HIGH);
        mPrefetcher.setBatteryState(BatteryState.LOW);
        if (!mPrefetcher.getState().isCancelled()) {
            fail();
        }
    }

    /**
     * After a cancel, onReadyRestart on WIFI with HIGH battery must get a state running again. The
     * check is isStateExecuted, not which state object is current.
     */
    public void testRestart() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryState.HIGH);
        mPrefetcher.onCommandCancelled(null);
        mPrefetcher.onReadyRestart();
        if (!mPrefetcher.isStateExecuted()) {
            fail();
        }
    }

    /**
     * The start here is MOBILE with HIGH battery. Unlike the WIFI case, a context change must keep
     * the captured state instead of switching to headers prefetch.
     */
    public void testContextChangedProfile3G() throws Exception {
        BaseMailboxContext context = new BaseMailboxContext(new MockMailboxProfile("bbb@test.example", "bbb"));
        mPrefetcher.setMockNetworkState(NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryState.HIGH);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onContextChanged(context);
        if (!mPrefetcher.getState().equals(state)) {
            fail();

        }
    }

    /**
     * A push on MOBILE must still produce a new BodyPrefetchState. The push login is registered
     * through the application's data manager when getAccount returns null, so the push names a
     * known account. Because of that null check, repeated runs reuse an existing account instead
     * of setting it again.
     */
    public void testonPush3G() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryState.HIGH);
        NewMailPush push = new NewMailPush();
        push.login = "aaa@test.example";
        CommonDataManager dataManager = ((MailApplication) mContext.getApplicationContext()).getDataManager();
        if (dataManager.getAccount(push.login) == null) {
            dataManager.setAccount(EntityFactory.createProfile(push.login, "aaa"));
        }
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onPush(push);
        if (!(mPrefetcher.getState() instanceof BodyPrefetchState)) {
            fail();
        }
        if (state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * Moving from MOBILE to WIFI keeps the current state, which mirrors the WIFI to MOBILE case.
     */
    public void testChangeNetworkFrom3GToWIFI() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryState.HIGH);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.setNetworkState(NetworkState.WIFI);
        if (!mPrefetcher.getState().equals(state)) {
            fail();
        }
    }

    /**
     * Losing the network from MOBILE cancels the state, just as it does from WIFI.
     */
    public void testChangeNetworkFrom3GToNone() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryState.HIGH);
        mPrefetcher.setNetworkState(NetworkState.NONE);
        if (!mPrefetcher.getState().isCancelled()) {
            fail();
        }
    }

    public void testChange3GBatteryToLow() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryState.HIGH);
        mPrefetcher.setBatteryState(BatteryState.LOW);
        if (!mPrefetcher.getState().isCancelled()) {
            fail();
        }
    }

    /**
     * Unlike testRestart on WIFI, a restart on MOBILE must leave the captured state current, so
     * this test checks equality instead of isStateExecuted.
     */
    public void testRestart3G() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryState.HIGH);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onCommandCancelled(null);
        mPrefetcher.onReadyRestart();
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * The start here is NONE with HIGH battery. Every event except a switch to WIFI must leave the
     * captured state current.
     */
    public void testContextChangedProfileNone() throws Exception {
        BaseMailboxContext context = new BaseMailboxContext(new MockMailboxProfile("bbb@test.example", "bbb"));
        mPrefetcher.setMockNetworkState(NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryState.HIGH);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onContextChanged(context);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testContextChangedFolderNone() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryState.HIGH);
    }


    /**
     * Reporting a loaded body by its id string must not change the state while there is no
     * network.
     */
    public void testEmailBodyLoadedNone() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryState.HIGH);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onEmailBodyLoaded("2342354293859238742");
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * The push here is a fresh NewMailPush whose login is never set, unlike the pushes in
     * testOnPush and testonPush3G.
     */
    public void testonPushNone() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryState.HIGH);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onPush(new NewMailPush());
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * A check-new request for a mock profile must not change the state while offline.
     */
    public void testOnChecknewNone() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryState.HIGH);
        PrefetcherState state = mPrefetcher.getState();
        BaseMailboxContext context = new BaseMailboxContext(new MockMailboxProfile("aaa", "aaa"));
        mPrefetcher.onCheckNew(context);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * Gaining only a MOBILE connection is not enough to leave the captured state, whereas gaining
     * WIFI in the next test is.
     */
    public void testChangeNetworkNoneToMobile() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryState.HIGH);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.setNetworkState(NetworkState.MOBILE);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * Going from NONE to WIFI with HIGH battery is the one change in this group that must get a
     * state executing.
     */
    public void testChangeNetworkNoneToWIFI() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryState.HIGH);
        mPrefetcher.setNetworkState(NetworkState.WIFI);
        if (!mPrefetcher.isStateExecuted()) {
            fail();
        }
    }

    /**
     * With no network, the battery going LOW must keep the current state rather than cancel it.
     * The online cases cancel it instead.
     */
    public void testChangeBatteryToLowNone() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryState.HIGH);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.setBatteryState(BatteryState.LOW);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * Cancelling and then restarting while offline must end with the captured state still current.
     */
    public void testRestartNone() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryState.HIGH);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onCommandCancelled(null);
        mPrefetcher.onReadyRestart();
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * The start here is WIFI with LOW battery. The only event in this group expected to change
     * anything is the battery returning to HIGH.
     */
    public void testContextChangedWithLowBattery() throws Exception {
        BaseMailboxContext context = new BaseMailboxContext(new MockMailboxProfile("bbb", "bbb"));
        mPrefetcher.setMockNetworkState(NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onContextChanged(context);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testEmailBodyLoadedWithLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onEmailBodyLoaded("2342354293859238742");
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * The push is an empty NewMailPush, and with LOW battery it must not produce a new body state.
     */
    public void testonPushLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onPush(new NewMailPush());
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testOnChecknewWithLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryState.LOW);
        BaseMailboxContext context = new BaseMailboxContext(new MockMailboxProfile("aaa", "aaa"));
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onCheckNew(context);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * With LOW battery, network changes keep the captured state rather than cancelling it. That
     * includes losing the network entirely, as the next test shows.
     */
    public void testChangeNetworkWIFIToMobile() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.setNetworkState(NetworkState.MOBILE);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testChangeNetworkWIFIToNone() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.setNetworkState(NetworkState.NONE);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * The battery returning to HIGH on WIFI must get a state executing, the counterpart of
     * testChangeNetworkNoneToWIFI.
     */
    public void testChangeBatteryToHigh() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryState.LOW);
        mPrefetcher.setBatteryState(BatteryState.HIGH);
        if (!mPrefetcher.isStateExecuted()) {
            fail();
        }
    }

    /**
     * With LOW battery, cancelling and then calling onReadyRestart must leave the captured state
     * current.
     */
    public void testRestartLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onCommandCancelled(null);
        mPrefetcher.onReadyRestart();
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * The start here is MOBILE with LOW battery. No event in this group may change the current
     * state, not even a return to HIGH battery.
     */
    public void testContextChanged3GWithLowBattery() throws Exception {
        BaseMailboxContext context = new BaseMailboxContext(new MockMailboxProfile("bbb", "bbb"));
        mPrefetcher.setMockNetworkState(NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onContextChanged(context);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testEmailBodyLoaded3GWithLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onEmailBodyLoaded("2342354293859238742");
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testonPush3GLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onPush(new NewMailPush());
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testOnChecknew3GWithLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryState.LOW);
        BaseMailboxContext context = new BaseMailboxContext(new MockMailboxProfile("aaa", "aaa"));
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onCheckNew(context);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * Even moving to WIFI keeps the state while the battery is still LOW.
     */
    public void testChangeNetwork3GToWIFI() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.setNetworkState(NetworkState.WIFI);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testChangeNetwork3GToNone() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.setNetworkState(NetworkState.NONE);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * Unlike on WIFI, the battery returning to HIGH on MOBILE must leave the captured state
     * current. This matches the MOBILE with HIGH battery tests above, where the state also stays
     * put.
     */
    public void testChange3GBatteryToHigh() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.setBatteryState(BatteryState.HIGH);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testRestart3GLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onCommandCancelled(null);
        mPrefetcher.onReadyRestart();
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * The start here is NONE with LOW battery, the most restricted combination. Every event in
     * this group must leave the captured state current, including gaining WIFI or MOBILE.
     */
    public void testContextChangedNoneWithLowBattery() throws Exception {
        BaseMailboxContext context = new BaseMailboxContext(new MockMailboxProfile("bbb", "bbb"));
        mPrefetcher.setMockNetworkState(NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onContextChanged(context);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testEmailBodyLoadedNoneWithLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onEmailBodyLoaded("2342354293859238742");
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testonPushNoneLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onPush(new NewMailPush());
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testOnChecknewNoneWithLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryState.LOW);
        BaseMailboxContext context = new BaseMailboxContext(new MockMailboxProfile("aaa", "aaa"));
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onCheckNew(context);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * Gaining WIFI is not enough here because the battery is still LOW; compare
     * testChangeNetworkNoneToWIFI, where HIGH battery gets a state executing.
     */
    public void testChangeNetworkNoneToWIFIWithLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.setNetworkState(NetworkState.WIFI);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testChangeNetworkNoneTo3G() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.setNetworkState(NetworkState.MOBILE);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * With neither network nor enough battery, cancelling and then restarting must leave the
     * captured state current.
     */
    public void testRestartNoneLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onCommandCancelled(null);
        mPrefetcher.onReadyRestart();
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }
}
