/*
 * Drives the inherited mPrefetcher through its events (cancel, context change, check for new mail,
 * email body loaded, push, restart, network change and battery change) under every mix of mock
 * network (Wi-Fi, mobile, none) and battery (high, low). Each test sets the mock conditions first,
 * usually snapshots getState(), fires one event and then checks the result by type, by equality
 * with the snapshot, by isCancelled() or by isStateExecuted(). With Wi-Fi and high battery, a
 * new-mail check or a switch to another profile is expected to give a fresh HeadersPrefetchState.
 * Body loads and pushes are expected to switch state on Wi-Fi and on mobile alike. Losing the
 * network or dropping to low battery is expected to cancel running work, and with no network or
 * low battery almost every event is expected to leave the state as it was.
 */
package ru.pelraro.mailbox.content.impl;

import ru.pelraro.mailbox.BatteryStateReceiver;
import ru.pelraro.mailbox.NetworkStateReceiver;
import ru.pelraro.mailbox.content.MockMailboxProfile;
import ru.pelraro.mailbox.content.impl.prefetch.mailclick.NearbyPrefetchState;
import ru.pelraro.mailbox.content.impl.prefetch.ordinary.HeadersPrefetchState;
import ru.pelraro.mailbox.content.impl.prefetch.push.BodyPrefetchState;
import ru.pelraro.util.gcm.NewMailPush;

public class HeadersStateTest extends PrefetchStateBaseTest {

    /**
     * Runs without any mock conditions set, so it only checks that a cancel notification with a
     * null command still marks the current state as cancelled.
     */
    public void testCancel() throws Exception {
        mPrefetcher.onCommandCancelled(null);
        if (!mPrefetcher.getState().isCancelled()) {
            fail();
        }
    }

    public void testContextChangedProfile() throws Exception {
        // Builds a profile with a login the fixture does not hold, so the prefetcher sees a real
        // change of account.
        BaseMailboxContext context = new BaseMailboxContext(EntityFactory.createProfile("bbb", "bbb"));
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        // The snapshot is taken after the mock conditions are set, so it reflects the state those
        // conditions produce and not the fixture's initial one.
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onContextChanged(context);
        // The two checks are kept apart so that a wrong state type and a reused old state instance
        // each fail on their own.
        if (!(mPrefetcher.getState() instanceof HeadersPrefetchState)) {
            fail();
        } else if (mPrefetcher.getState().equals(state)) {
            fail();
        }

    }

    public void testContextChangedFolder() throws Exception {
        // Uses the same login as the push tests below; with that profile the context change is
        // expected to keep the very same state, which is what separates this case from the profile
        // switch above.
        BaseMailboxContext context = new BaseMailboxContext(EntityFactory.createProfile("aaa@pelraro.ru", "aaa"));
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onContextChanged(context);
        assert mPrefetcher.getState() instanceof HeadersPrefetchState;
        // assertEquals is the check that decides this test, because a Java assert statement only
        // runs when the JVM has assertions enabled.
        assertEquals(state, mPrefetcher.getState());
    }

    public void testEmailBodyLoaded() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);

        // The argument is an opaque message id string; only the type of the resulting state is
        // checked, not anything tied to that id.
        mPrefetcher.onEmailBodyLoaded("2342354293859238742");
        if (!(mPrefetcher.getState() instanceof NearbyPrefetchState)) {
            fail();
        }
    }

    public void testonPush() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        NewMailPush push = new NewMailPush();
        // добавить аккаунт по которому будет идти проброс
        push.login = "aaa@pelraro.ru";
        // A push that carries a login is expected to move the prefetcher from headers prefetching
        // to body prefetching.
        mPrefetcher.onPush(push);
        if (!(mPrefetcher.getState() instanceof BodyPrefetchState)) {
            fail();
        }
    }

    public void testOnChecknew() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        // The profile login here has no domain part, unlike the profile in the mobile new-mail
        // test, and on Wi-Fi the check is expected to start a new HeadersPrefetchState instance.
        BaseMailboxContext context = new BaseMailboxContext(new MockMailboxProfile("aaa", "aaa"));
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onCheckNew(context);
        if (!(mPrefetcher.getState() instanceof HeadersPrefetchState)) {
            fail();
        } else if (mPrefetcher.getState().equals(state)) {
            fail();
        }

    }

    public void testChangeNetworkToMobile() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        PrefetcherState state = mPrefetcher.getState();
        // Going from Wi-Fi to mobile must neither cancel nor replace the state; compare with the
        // switch to NONE below, which cancels it.
        mPrefetcher.setNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        if (!mPrefetcher.getState().equals(state)) {
            fail();
        }
    }

    public void testChangeNetworkToNone() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        // Losing the network while on Wi-Fi with high battery must cancel the current state.
        mPrefetcher.setNetworkState(NetworkStateReceiver.NetworkState.NONE);
        if (!mPrefetcher.getState().isCancelled()) {
            fail();
        }
    }

    public void testChangeBatteryToLow() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        // A drop to low battery cancels in the same way that losing the network does.
        mPrefetcher.setBatteryState(BatteryStateReceiver.BatteryState.LOW);
        if (!mPrefetcher.getState().isCancelled()) {
            fail();
        }
    }

    public void testRestart() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        // Order matters: the state is cancelled first, so onReadyRestart has something to restart,
        // and the check is that it is running again.
        mPrefetcher.onCommandCancelled(null);
        mPrefetcher.onReadyRestart();
        if (!mPrefetcher.isStateExecuted()) {
            fail();
        }
    }


    public void testContextChangedProfile3G() throws Exception {
        // From here on the network is mobile; the same events are repeated to show which of them
        // still act on a metered network.
        BaseMailboxContext context = new BaseMailboxContext(new MockMailboxProfile("bbb", "bbb"));
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onContextChanged(context);
        // On mobile a profile switch leaves the state equal to the snapshot, whereas on Wi-Fi it
        // yields a new headers state.
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }

    }


    public void testEmailBodyLoaded3G() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);


        // A loaded body still moves to nearby prefetching on mobile, just as it does on Wi-Fi.
        mPrefetcher.onEmailBodyLoaded("2342354293859238742");
        if (!(mPrefetcher.getState() instanceof NearbyPrefetchState)) {
            fail();
        }
    }

    public void testonPush3G() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        NewMailPush push = new NewMailPush();
        // добавить аккаунт по которому будет идти проброс
        push.login = "aaa@pelraro.ru";
        // A push still moves to body prefetching on mobile.
        mPrefetcher.onPush(push);
        if (!(mPrefetcher.getState() instanceof BodyPrefetchState)) {
            fail();
        }

    }

    public void testOnChecknew3G() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        BaseMailboxContext context = new BaseMailboxContext(new MockMailboxProfile("aaa@pelraro.ru", "aaa"));
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onCheckNew(context);
        // On mobile a new-mail check keeps the current state rather than starting headers
        // prefetching again.
        if (!mPrefetcher.getState().equals(state)) {
            fail();
        }
    }

    public void testChangeNetworkFrom3GToWIFI() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        PrefetcherState state = mPrefetcher.getState();
        // Moving from mobile to Wi-Fi leaves the state unchanged at the moment of the switch; only
        // equality is checked, not whether it runs.
        mPrefetcher.setNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        if (!mPrefetcher.getState().equals(state)) {
            fail();
        }
    }

    public void testChangeNetworkFrom3GToNone() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        // Losing the network cancels on mobile as it does on Wi-Fi.
        mPrefetcher.setNetworkState(NetworkStateReceiver.NetworkState.NONE);
        if (!mPrefetcher.getState().isCancelled()) {
            fail();
        }
    }

    public void testChange3GBatteryToLow() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        // Low battery cancels on mobile as well.
        mPrefetcher.setBatteryState(BatteryStateReceiver.BatteryState.LOW);
        if (!mPrefetcher.getState().isCancelled()) {
            fail();
        }
    }

    public void testRestart3G() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        // After cancel and restart on mobile the state must equal the snapshot; unlike the Wi-Fi
        // restart, execution is not checked here.
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onCommandCancelled(null);
        mPrefetcher.onReadyRestart();
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }


    public void testContextChangedProfileNone() throws Exception {
        // From here on there is no network and the battery is high; every event but a return to
        // Wi-Fi is expected to leave the state equal to the snapshot.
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
        // The snapshot taken before the event is the reference; any state change caused by the
        // body load would fail the test.
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onEmailBodyLoaded("2342354293859238742");
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testonPushNone() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        PrefetcherState state = mPrefetcher.getState();
        // The push is left with its default fields and no login, in contrast to the Wi-Fi and
        // mobile push tests.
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
        mPrefetcher.onCheckNew(context);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testChangeNetworkNoneToMobile() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        PrefetcherState state = mPrefetcher.getState();
        // Regaining only a mobile network is not enough to change the state.
        mPrefetcher.setNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testChangeNetworkNoneToWIFI() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        // Regaining Wi-Fi with high battery must leave a state that is running, so this is the one
        // event in the no-network group expected to start work.
        mPrefetcher.setNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        if (!mPrefetcher.isStateExecuted()) {
            fail();
        }
    }

    public void testChangeBatteryToLowNone() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        PrefetcherState state = mPrefetcher.getState();
        // With no network the battery drop is expected to leave the state equal rather than
        // cancelled.
        mPrefetcher.setBatteryState(BatteryStateReceiver.BatteryState.LOW);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testRestartNone() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        PrefetcherState state = mPrefetcher.getState();
        // Cancel then restart with no network must come back to a state equal to the snapshot.
        mPrefetcher.onCommandCancelled(null);
        mPrefetcher.onReadyRestart();
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }


    public void testContextChangedWithLowBattery() throws Exception {
        // From here on the network is Wi-Fi but the battery is low; low battery alone must block
        // every event except a return to high battery.
        BaseMailboxContext context = new BaseMailboxContext(new MockMailboxProfile("bbb", "bbb"));
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onContextChanged(context);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }

    }


    public void testEmailBodyLoadedWithLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        // Unlike the high-battery case, the body load must not move to nearby prefetching.
        mPrefetcher.onEmailBodyLoaded("2342354293859238742");
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testonPushLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        // A push with default fields must not switch state while the battery is low.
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
        // With low battery the move to mobile leaves the state equal, as it does with high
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
        // With high battery losing the network cancels, but with low battery the state must stay
        // equal to the snapshot.
        mPrefetcher.setNetworkState(NetworkStateReceiver.NetworkState.NONE);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testChangeBatteryToHigh() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        // Raising the battery to high while on Wi-Fi must leave a running state, mirroring the
        // return to Wi-Fi in the no-network group.
        mPrefetcher.setBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        if (!mPrefetcher.isStateExecuted()) {
            fail();
        }
    }

    public void testRestartLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        // Restarting after a cancel must not resume work while the battery is low.
        mPrefetcher.onCommandCancelled(null);
        mPrefetcher.onReadyRestart();
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }


// 3G:

    public void testContextChanged3GWithLowBattery() throws Exception {
        // From here on the network is mobile and the battery is low; both conditions block work,
        // so every event is expected to leave the state equal to the snapshot.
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


        // Unlike mobile with high battery, a loaded body must not move to nearby prefetching here.
        mPrefetcher.onEmailBodyLoaded("2342354293859238742");
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }


    public void testonPush3GLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        // Unlike mobile with high battery, the push must not switch to body prefetching.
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
        // Switching to Wi-Fi while the battery stays low must not change the state.
        mPrefetcher.setNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testChangeNetwork3GToNone() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        // Losing the network is also expected to leave the state equal here rather than cancelled.
        mPrefetcher.setNetworkState(NetworkStateReceiver.NetworkState.NONE);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testChange3GBatteryToHigh() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        // Raising the battery on mobile keeps the state equal, whereas the same change on Wi-Fi
        // leads to a running state.
        mPrefetcher.setBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testRestart3GLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        // Cancel then restart on mobile with low battery must come back equal to the snapshot.
        mPrefetcher.onCommandCancelled(null);
        mPrefetcher.onReadyRestart();
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

// none:

    public void testContextChangedNoneWithLowBattery() throws Exception {
        // From here on there is no network and the battery is low, the most restricted case, where
        // every event must leave the state equal to the snapshot.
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
        // Regaining Wi-Fi does not help while the battery is still low.
        mPrefetcher.setNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testChangeNetworkNoneTo3G() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        // Regaining a mobile network changes nothing either.
        mPrefetcher.setNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testChangeNoneBatteryToHigh() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        // Raising the battery with no network must not change the state, since both conditions
        // have to allow work.
        mPrefetcher.setBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    public void testRestartNoneLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        // Cancel then restart must still leave the state equal to the snapshot when nothing allows
        // work.
        mPrefetcher.onCommandCancelled(null);
        mPrefetcher.onReadyRestart();
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

/* Checking ordinary prefetch on mobile network and Wi-Fi */

    public void testCheckNewOrdinaryMobileNet() throws Exception {
        // Here the battery is set before the network, the reverse of the tests above.
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        // Reuses the data manager's own original context instead of building a new one, so the
        // check for new mail targets the account the prefetcher already holds.
        BaseMailboxContext context = mPrefetcher.getDataManager().getMailboxContextOrigin();
        mPrefetcher.onCheckNew(context);
        // On mobile an ordinary new-mail check must not leave any state running.
        assertFalse(mPrefetcher.isStateExecuted());
    }

    public void testCheckNewOrdinaryWifi() throws Exception {
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        BaseMailboxContext context = mPrefetcher.getDataManager().getMailboxContextOrigin();
        mPrefetcher.onCheckNew(context);
        // On Wi-Fi the same check must leave a running state, which is the only difference from
        // the mobile test above.
        assertTrue(mPrefetcher.isStateExecuted());
    }
}
