/*
 * Tests how the prefetcher reacts to events when it starts in a NearbyPrefetchState. The events
 * are cancellation, restart, context changes, pushes, check-new, body-loaded, and changes of
 * network or battery. Each test first fixes the mocked network type and battery level, reads the
 * current state, fires one event, and then checks one of four things: the class of the new state,
 * that it is cancelled, that a state is executing, or that it equals the state read before. The
 * tests are grouped by starting condition: WIFI, MOBILE and NONE network, first with HIGH battery
 * and then with LOW. The base class builds the data manager and prefetcher and stores a mock
 * profile; setUp here only installs the nearby state on top of that fixture.
 */
package ru.pelraro.mailbox.content.impl;

import ru.pelraro.mailbox.BatteryStateReceiver;
import ru.pelraro.mailbox.NetworkStateReceiver;
import ru.pelraro.mailbox.content.MockMailboxProfile;
import ru.pelraro.mailbox.content.impl.prefetch.mailclick.NearbyPrefetchState;
import ru.pelraro.mailbox.content.impl.prefetch.ordinary.HeadersPrefetchState;
import ru.pelraro.mailbox.content.impl.prefetch.push.BodyPrefetchState;
import ru.pelraro.util.gcm.NewMailPush;

/**
 * Uses the mDataManager, mPrefetcher and mDao fixtures from the base test. getLogin is not
 * overridden, so the login passed around here is null.
 */
public class NearbyStateTest extends PrefetchStateBaseTest {

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // Installs the starting state after the base setUp has created the prefetcher and the
        // mailbox context. The same id string is later passed to onEmailBodyLoaded, so that event
        // targets the message this state was built for.
        mPrefetcher.setState(new NearbyPrefetchState(mPrefetcher, mDataManager.getMailboxContext(), "2342354293859238742", false, getLogin()), false);
    }

    @Override
    protected void tearDown() throws Exception {
        // Removes the mock profile row that the base setUp stored through mDao, before the base
        // teardown runs.
        mDao.delete(new MockMailboxProfile());
        super.tearDown();
    }

    public void testCancel() throws Exception {
        // A cancellation with a null command is expected to leave the current state reporting
        // itself as cancelled.
        mPrefetcher.onCommandCancelled(null);
        if (!mPrefetcher.getState().isCancelled()) {
            fail();
        }
    }

    public void testContextChangedFolder() throws Exception {
        // This context's profile comes from EntityFactory. The other context-change tests use a
        // MockMailboxProfile with different credentials.
        BaseMailboxContext context = new BaseMailboxContext(EntityFactory.createProfile("aaa", "aaa"));
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        mPrefetcher.getState();
        // On WIFI with HIGH battery a context change must replace the nearby state with a
        // HeadersPrefetchState. On MOBILE, with no network or with LOW battery, the same event
        // leaves the state unchanged.
        mPrefetcher.onContextChanged(context);
        if (!(mPrefetcher.getState() instanceof HeadersPrefetchState)) {
            fail();
        }
    }

    public void testonPush() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        // Only the push tests that expect a BodyPrefetchState set a login on the push. The
        // no-change push tests send an empty NewMailPush.
        NewMailPush push = new NewMailPush();
        push.login = "aaa@pelraro.ru";
        // With a network and HIGH battery, a push for this login is expected to switch the
        // prefetcher to a BodyPrefetchState.
        mPrefetcher.onPush(push);
        if (!(mPrefetcher.getState() instanceof BodyPrefetchState)) {
            fail();
        }
    }

    public void testChangeNetworkToMobile() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        // The state is read before the switch so the test can check that the same state survives.
        // Moving from WIFI to MOBILE with HIGH battery must not cancel or replace it.
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.setNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        if (!mPrefetcher.getState().equals(state)) {
            fail();
        }
    }

    public void testChangeNetworkToNone() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        // Losing the network while the battery is HIGH is expected to cancel the current state
        // rather than swap it.
        mPrefetcher.setNetworkState(NetworkStateReceiver.NetworkState.NONE);
        if (!mPrefetcher.getState().isCancelled()) {
            fail();
        }
    }

    public void testChangeBatteryToLow() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        // A drop to LOW battery while a network is up is expected to cancel the current state.
        mPrefetcher.setBatteryState(BatteryStateReceiver.BatteryState.LOW);
        if (!mPrefetcher.getState().isCancelled()) {
            fail();
        }
    }

    public void testRestart() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        // Cancel followed by onReadyRestart: on WIFI with HIGH battery a state must be executing
        // again afterwards.
        mPrefetcher.onCommandCancelled(null);
        mPrefetcher.onReadyRestart();
        if (!mPrefetcher.isStateExecuted()) {
            fail();
        }
    }

    public void testContextChangedProfile3G() throws Exception {
        BaseMailboxContext context = new BaseMailboxContext(new MockMailboxProfile("bbb", "bbb"));
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        PrefetcherState state = mPrefetcher.getState();
        // Unlike the WIFI case, a context change on MOBILE keeps a state equal to the one read
        // before.
        mPrefetcher.onContextChanged(context);
        if (!mPrefetcher.getState().equals(state)) {
            fail();
        }
    }

    public void testonPush3G() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        NewMailPush push = new NewMailPush();
        push.login = "aaa@pelraro.ru";
        // Even on MOBILE a push with a login is expected to move to a BodyPrefetchState, just as
        // on WIFI.
        mPrefetcher.onPush(push);
        if (!(mPrefetcher.getState() instanceof BodyPrefetchState)) {
            fail();
        }
    }

    public void testChangeNetworkFrom3GToWIFI() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        PrefetcherState state = mPrefetcher.getState();
        // Gaining WIFI from MOBILE with HIGH battery keeps the same state; it is not replaced or
        // restarted.
        mPrefetcher.setNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        if (!mPrefetcher.getState().equals(state)) {
            fail();
        }
    }

    public void testChangeNetworkFrom3GToNone() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        // As on WIFI, losing the network from MOBILE cancels the state.
        mPrefetcher.setNetworkState(NetworkStateReceiver.NetworkState.NONE);
        if (!mPrefetcher.getState().isCancelled()) {
            fail();
        }
    }

    public void testChange3GBatteryToLow() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        // As on WIFI, LOW battery on MOBILE cancels the state.
        mPrefetcher.setBatteryState(BatteryStateReceiver.BatteryState.LOW);
        if (!mPrefetcher.getState().isCancelled()) {
            fail();
        }
    }

    public void testRestart3G() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        PrefetcherState state = mPrefetcher.getState();
        // On MOBILE the restart check compares against the state read before cancelling, where the
        // WIFI restart test only asks whether a state executes.
        mPrefetcher.onCommandCancelled(null);
        mPrefetcher.onReadyRestart();
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * From here to the end of the NONE group, every event except a switch to WIFI is expected to
     * leave a state equal to the one read before.
     */
    public void testContextChangedProfileNone() throws Exception {
        BaseMailboxContext context = new BaseMailboxContext(new MockMailboxProfile("bbb", "bbb"));
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onContextChanged(context);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testContextChangedFolderNone() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
    }

    public void testEmailBodyLoadedNone() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        PrefetcherState state = mPrefetcher.getState();
        // The id matches the one given to the NearbyPrefetchState in setUp. Without a network, its
        // body arriving still changes nothing.
        mPrefetcher.onEmailBodyLoaded("2342354293859238742");
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testonPushNone() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        PrefetcherState state = mPrefetcher.getState();
        // A push without a login, sent with no network, must leave the state unchanged.
        mPrefetcher.onPush(new NewMailPush());
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testOnChecknewNone() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        PrefetcherState state = mPrefetcher.getState();
        BaseMailboxContext context = new BaseMailboxContext(new MockMailboxProfile("aaa", "aaa"));
        // A check-new for another mock profile is expected to do nothing while there is no
        // network.
        mPrefetcher.onCheckNew(context);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testChangeNetworkNoneToMobile() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        PrefetcherState state = mPrefetcher.getState();
        // Going from no network to MOBILE does not restart prefetching.
        mPrefetcher.setNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testChangeNetworkNoneToWIFI() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        // Going from no network to WIFI with HIGH battery is expected to start execution. It is
        // the only transition out of NONE that does.
        mPrefetcher.setNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        if (!mPrefetcher.isStateExecuted()) {
            fail();
        }
    }

    public void testChangeBatteryToLowNone() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        PrefetcherState state = mPrefetcher.getState();
        // Without a network, a drop to LOW battery leaves the state as is. With a network present,
        // the same drop cancels it.
        mPrefetcher.setBatteryState(BatteryStateReceiver.BatteryState.LOW);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testRestartNone() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        PrefetcherState state = mPrefetcher.getState();
        // Without a network, cancel plus restart must return a state equal to the one read before
        // cancelling.
        mPrefetcher.onCommandCancelled(null);
        mPrefetcher.onReadyRestart();
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * From here to the end of the WIFI LOW group, only a battery change to HIGH alters what the
     * prefetcher does.
     */
    public void testContextChangedWithLowBattery() throws Exception {
        BaseMailboxContext context = new BaseMailboxContext(new MockMailboxProfile("bbb", "bbb"));
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        // With LOW battery, a context change on WIFI must not produce the HeadersPrefetchState
        // that HIGH battery would.
        mPrefetcher.onContextChanged(context);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testEmailBodyLoadedWithLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onEmailBodyLoaded("2342354293859238742");
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testonPushLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        // With LOW battery, a push leaves the state unchanged.
        mPrefetcher.onPush(new NewMailPush());
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testOnChecknewWithLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        BaseMailboxContext context = new BaseMailboxContext(new MockMailboxProfile("aaa", "aaa"));
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onCheckNew(context);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testChangeNetworkWIFIToMobile() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        // With LOW battery, moving from WIFI to MOBILE keeps the same state, as it does with HIGH
        // battery.
        mPrefetcher.setNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testChangeNetworkWIFIToNone() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        // With LOW battery, losing the network leaves the state equal instead of cancelling it as
        // the HIGH-battery case does.
        mPrefetcher.setNetworkState(NetworkStateReceiver.NetworkState.NONE);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testChangeBatteryToHigh() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        // Raising the battery to HIGH while on WIFI is expected to start a state executing.
        mPrefetcher.setBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        if (!mPrefetcher.isStateExecuted()) {
            fail();
        }
    }

    public void testRestartLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        // With LOW battery on WIFI, restart after cancel must not change the state.
        mPrefetcher.onCommandCancelled(null);
        mPrefetcher.onReadyRestart();
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * In the MOBILE LOW group no event is expected to change the state, including a later rise to
     * HIGH battery.
     */
    public void testContextChanged3GWithLowBattery() throws Exception {
        BaseMailboxContext context = new BaseMailboxContext(new MockMailboxProfile("bbb", "bbb"));
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onContextChanged(context);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testEmailBodyLoaded3GWithLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        // On MOBILE with LOW battery, the body-loaded event for the nearby id leaves the state as
        // before.
        mPrefetcher.onEmailBodyLoaded("2342354293859238742");
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testonPush3GLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onPush(new NewMailPush());
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testOnChecknew3GWithLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        BaseMailboxContext context = new BaseMailboxContext(new MockMailboxProfile("aaa", "aaa"));
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onCheckNew(context);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testChangeNetwork3GToWIFI() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        // Gaining WIFI while the battery is still LOW does not start anything.
        mPrefetcher.setNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testChangeNetwork3GToNone() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.setNetworkState(NetworkStateReceiver.NetworkState.NONE);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testChange3GBatteryToHigh() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        // A rise to HIGH battery on MOBILE leaves the state unchanged; only on WIFI does the same
        // rise cause execution.
        mPrefetcher.setBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testRestart3GLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        // On MOBILE with LOW battery, restart after cancel returns a state equal to the one read
        // before.
        mPrefetcher.onCommandCancelled(null);
        mPrefetcher.onReadyRestart();
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * In the NONE LOW group every event is expected to leave the state unchanged.
     */
    public void testContextChangedNoneWithLowBattery() throws Exception {
        BaseMailboxContext context = new BaseMailboxContext(new MockMailboxProfile("bbb", "bbb"));
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onContextChanged(context);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testEmailBodyLoadedNoneWithLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onEmailBodyLoaded("2342354293859238742");
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testonPushNoneLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onPush(new NewMailPush());
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testOnChecknewNoneWithLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        BaseMailboxContext context = new BaseMailboxContext(new MockMailboxProfile("aaa", "aaa"));
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onCheckNew(context);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testChangeNetworkNoneToWIFIWithLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        // Gaining WIFI is not enough while the battery is LOW; compare
        // testChangeNetworkNoneToWIFI, where HIGH battery starts execution.
        mPrefetcher.setNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testChangeNetworkNoneTo3G() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        // Going from no network to MOBILE with LOW battery leaves the state unchanged.
        mPrefetcher.setNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testChangeNoneBatteryToHigh() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        // A rise to HIGH battery without a network also leaves the state unchanged.
        mPrefetcher.setBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testRestartNoneLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        // With neither a network nor HIGH battery, restart after cancel returns a state equal to
        // the one read before.
        mPrefetcher.onCommandCancelled(null);
        mPrefetcher.onReadyRestart();
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

}
