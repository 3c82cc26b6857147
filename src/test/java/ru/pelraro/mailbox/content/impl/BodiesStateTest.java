/*
 * Unit tests for the prefetcher's behaviour while it runs the ordinary bodies-prefetch state, with
 * network (WIFI, MOBILE, NONE) and battery (HIGH, LOW) conditions set through the prefetcher's
 * mock setters. Each test records the current state, fires one event (cancel, context change, body
 * loaded, push, check-new, network or battery change, restart) and checks the outcome with
 * instanceof, equals or the cancelled/executed flags. Under WIFI with HIGH battery most events
 * cause a transition, and under MOBILE with HIGH battery some do. With no network or with LOW
 * battery the state is expected to stay equal to the one captured, except for the single change
 * event that restores usable conditions.
 */
package ru.pelraro.mailbox.content.impl;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.BatteryStateReceiver.BatteryState;
import ru.pelraro.mailbox.NetworkStateReceiver.NetworkState;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.MockMailboxProfile;
import ru.pelraro.mailbox.content.impl.prefetch.mailclick.NearbyPrefetchState;
import ru.pelraro.mailbox.content.impl.prefetch.ordinary.BodiesPrefetchState;
import ru.pelraro.mailbox.content.impl.prefetch.push.BodyPrefetchState;
import ru.pelraro.util.gcm.NewMailPush;

/**
 * Builds on the base prefetch test, whose inherited mPrefetcher and mDataManager fields every test
 * here uses; each test is expected to start from a fresh fixture.
 */
public class BodiesStateTest extends PrefetchStateBaseTest {

    @Override
    public void setUp() throws Exception {
        super.setUp();
        // Installs a bodies-prefetch state built for the data manager's current mailbox context,
        // so every test begins in that state and its equality checks compare against an instance
        // tied to that context.
        mPrefetcher.setState(new BodiesPrefetchState(mPrefetcher, mDataManager.getMailboxContext()), false);
    }

    /**
     * A cancel event with no command attached must leave the current state marked as cancelled; no
     * network or battery condition is set first.
     */
    public void testCancel() throws Exception {

        mPrefetcher.onCommandCancelled(null);

        if (!mPrefetcher.getState().isCancelled())
            fail();
    }

    /**
     * Switching to a different account's profile on WIFI with HIGH battery must rebuild the bodies
     * prefetch for that context.
     */
    public void testContextChangedProfile() throws Exception {
        // A profile whose login differs from the one used in setUp, so the prefetcher sees a real
        // change of context rather than the same one.
        final BaseMailboxContext context = new BaseMailboxContext(EntityFactory.createProfile("bbb@pelraro.ru", "bbb"));

        mPrefetcher.setMockNetworkState(NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryState.HIGH);

        // Captured before the event so the test can tell a rebuilt state from the original one.
        final PrefetcherState oldState = mPrefetcher.getState();
        mPrefetcher.onContextChanged(context);

        // The state must still be of the bodies kind, yet a different object by equals, meaning
        // the prefetch started over for the new profile.
        if (!(mPrefetcher.getState() instanceof BodiesPrefetchState))
            fail();
        else {
            if (mPrefetcher.getState().equals(oldState))
                fail();
        }
    }

    /**
     * Handing back the very context used in setUp counts as no change: the state must keep both
     * its kind and equality with the captured one.
     */
    public void testContextChangedFolder() throws Exception {

        mPrefetcher.setMockNetworkState(NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryState.HIGH);

        final PrefetcherState oldState = mPrefetcher.getState();
        mPrefetcher.onContextChanged(mDataManager.getMailboxContext());

        assertTrue(mPrefetcher.getState() instanceof BodiesPrefetchState);
        assertTrue(mPrefetcher.getState().equals(oldState));
    }

    /**
     * A loaded message body on WIFI with HIGH battery moves the prefetcher from bulk bodies
     * prefetch to the nearby-messages state.
     */
    public void testEmailBodyLoaded() throws Exception {

        mPrefetcher.setMockNetworkState(NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryState.HIGH);

        // Only the type of the resulting state is checked here; the value of the argument is not
        // inspected further by this test.
        mPrefetcher.onEmailBodyLoaded("2342354293859238742");

        assertTrue(mPrefetcher.getState() instanceof NearbyPrefetchState);
    }

    /**
     * A push for a named login on WIFI with HIGH battery switches to the single-body push state.
     */
    public void testonPush() throws Exception {

        mPrefetcher.setMockNetworkState(NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryState.HIGH);

        final NewMailPush push = new NewMailPush();
        // The login is filled in here; the push tests under blocked conditions send a push with no
        // login at all.
        push.login = "aaa@pelraro.ru";
        mPrefetcher.onPush(push);

        assertTrue(mPrefetcher.getState() instanceof BodyPrefetchState);
    }

    /**
     * A check-new for a newly built context on WIFI with HIGH battery must restart the bodies
     * prefetch as a new instance.
     */
    public void testOnChecknew() throws Exception {

        mPrefetcher.setMockNetworkState(NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryState.HIGH);

        // A fresh context object is built even though its profile login matches the one used
        // elsewhere, so equality with the captured state is expected to fail.
        final BaseMailboxContext context = new BaseMailboxContext(EntityFactory.createProfile("aaa@pelraro.ru", "aaa"));
        final PrefetcherState oldState = mPrefetcher.getState();
        mPrefetcher.onCheckNew(context);

        if (!(mPrefetcher.getState() instanceof BodiesPrefetchState))
            fail();
        else {
            if (mPrefetcher.getState().equals(oldState))
                fail();
        }
    }

    /**
     * Falling back from WIFI to MOBILE while already prefetching bodies must leave the running
     * state untouched.
     */
    public void testChangeNetworkToMobile() throws Exception {

        mPrefetcher.setMockNetworkState(NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryState.HIGH);

        final PrefetcherState oldState = mPrefetcher.getState();

        // setNetworkState is the change event the prefetcher reacts to, unlike the mock setter
        // above that only sets the starting condition.
        mPrefetcher.setNetworkState(NetworkState.MOBILE);
        if (!mPrefetcher.getState().equals(oldState))
            fail();
    }

    /**
     * Losing the network while prefetching on WIFI must cancel the current state.
     */
    public void testChangeNetworkToNone() throws Exception {

        mPrefetcher.setMockNetworkState(NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryState.HIGH);

        mPrefetcher.setNetworkState(NetworkState.NONE);
        if (!mPrefetcher.getState().isCancelled())
            fail();
    }

    /**
     * A battery drop to LOW while prefetching on WIFI must cancel the current state, the same as
     * losing the network.
     */
    public void testChangeBatteryToLow() throws Exception {

        mPrefetcher.setMockNetworkState(NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryState.HIGH);

        mPrefetcher.setBatteryState(BatteryState.LOW);
        if (!mPrefetcher.getState().isCancelled())
            fail();
    }

    /**
     * On WIFI with HIGH battery a cancel followed by a restart signal must leave a state that is
     * executing again.
     */
    public void testRestart() throws Exception {

        mPrefetcher.setMockNetworkState(NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryState.HIGH);

        // The cancel has to come first; the restart signal is what brings the cancelled state back
        // into execution.
        mPrefetcher.onCommandCancelled(null);
        mPrefetcher.onReadyRestart();

        if (!mPrefetcher.isStateExecuted())
            fail();
    }

    /**
     * On MOBILE, unlike WIFI, a change of profile must not rebuild the bodies prefetch: the state
     * stays equal to the captured one.
     */
    public void testContextChangedProfile3G() throws Exception {
        final MailboxProfile profile = new MockMailboxProfile("bbb@pelraro.ru", "bbb");
        // The profile type is set explicitly here, so the outcome does not depend on the type the
        // mock profile starts with.
        profile.setType(Authenticator.Type.DEFAULT);

        final BaseMailboxContext context = new BaseMailboxContext(profile);

        mPrefetcher.setMockNetworkState(NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryState.HIGH);

        final PrefetcherState oldState = mPrefetcher.getState();
        mPrefetcher.onContextChanged(context);

        if (!oldState.equals(mPrefetcher.getState()))
            fail();
    }

    /**
     * A loaded body on MOBILE with HIGH battery still leads to the nearby state, the same result
     * as on WIFI.
     */
    public void testEmailBodyLoaded3G() throws Exception {

        mPrefetcher.setMockNetworkState(NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryState.HIGH);

        mPrefetcher.onEmailBodyLoaded("2342354293859238742");

        if (!(mPrefetcher.getState() instanceof NearbyPrefetchState))
            fail();

    }

    /**
     * A push for a named login on MOBILE with HIGH battery still leads to the single-body push
     * state, as on WIFI.
     */
    public void testonPush3G() throws Exception {

        mPrefetcher.setMockNetworkState(NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryState.HIGH);

        final NewMailPush push = new NewMailPush();
        push.login = "aaa@pelraro.ru";
        mPrefetcher.onPush(push);

        assertTrue(mPrefetcher.getState() instanceof BodyPrefetchState);
    }

    /**
     * A check-new for the current context on MOBILE must not restart the bodies prefetch.
     */
    public void testOnChecknew3G() throws Exception {

        mPrefetcher.setMockNetworkState(NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryState.HIGH);

        final PrefetcherState oldState = mPrefetcher.getState();
        mPrefetcher.onCheckNew(mDataManager.getMailboxContext());

        if (!mPrefetcher.getState().equals(oldState))
            fail();
    }

    /**
     * Moving from MOBILE to WIFI while the bodies state is active keeps the same state rather than
     * rebuilding it.
     */
    public void testChangeNetworkFrom3GToWIFI() throws Exception {

        mPrefetcher.setMockNetworkState(NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryState.HIGH);

        final PrefetcherState oldState = mPrefetcher.getState();

        mPrefetcher.setNetworkState(NetworkState.WIFI);
        if (!mPrefetcher.getState().equals(oldState))
            fail();
    }

    /**
     * Losing the network while on MOBILE cancels the state, as it does on WIFI.
     */
    public void testChangeNetworkFrom3GToNone() throws Exception {

        mPrefetcher.setMockNetworkState(NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryState.HIGH);

        mPrefetcher.setNetworkState(NetworkState.NONE);
        if (!mPrefetcher.getState().isCancelled())
            fail();
    }

    /**
     * A battery drop to LOW on MOBILE cancels the state, as it does on WIFI.
     */
    public void testChange3GBatteryToLow() throws Exception {

        mPrefetcher.setMockNetworkState(NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryState.HIGH);

        mPrefetcher.setBatteryState(BatteryState.LOW);
        if (!mPrefetcher.getState().isCancelled())
            fail();
    }

    /**
     * On MOBILE a cancel followed by a restart signal is expected to end with a state equal to the
     * one captured before the cancel.
     */
    public void testRestart3G() throws Exception {

        mPrefetcher.setMockNetworkState(NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryState.HIGH);

        final PrefetcherState oldState = mPrefetcher.getState();

        mPrefetcher.onCommandCancelled(null);
        mPrefetcher.onReadyRestart();

        if (!oldState.equals(mPrefetcher.getState()))
            fail();
    }

    /**
     * With no network every event in this group must leave the state equal to the captured one,
     * except the switch to WIFI below.
     */
    public void testContextChangedProfileNone() throws Exception {

        final BaseMailboxContext context = new BaseMailboxContext(new MockMailboxProfile("bbb@pelraro.ru", "bbb"));

        mPrefetcher.setMockNetworkState(NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryState.HIGH);

        final PrefetcherState oldState = mPrefetcher.getState();
        mPrefetcher.onContextChanged(context);

        if (!oldState.equals(mPrefetcher.getState()))
            fail();
    }

    public void testContextChangedFolderNone() throws Exception {

        mPrefetcher.setMockNetworkState(NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryState.HIGH);
    }

    /**
     * A loaded body with no network must not move to the nearby state.
     */
    public void testEmailBodyLoadedNone() throws Exception {

        mPrefetcher.setMockNetworkState(NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryState.HIGH);

        final PrefetcherState oldState = mPrefetcher.getState();
        mPrefetcher.onEmailBodyLoaded("2342354293859238742");

        if (!oldState.equals(mPrefetcher.getState()))
            fail();
    }

    /**
     * A push with no login and no network leaves the state as it was.
     */
    public void testonPushNone() throws Exception {

        mPrefetcher.setMockNetworkState(NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryState.HIGH);

        final PrefetcherState oldState = mPrefetcher.getState();
        mPrefetcher.onPush(new NewMailPush());

        if (!oldState.equals(mPrefetcher.getState()))
            fail();
    }

    /**
     * A check-new for the current context with no network leaves the state as it was.
     */
    public void testOnChecknewNone() throws Exception {

        mPrefetcher.setMockNetworkState(NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryState.HIGH);

        final PrefetcherState oldState = mPrefetcher.getState();
        mPrefetcher.onCheckNew(mDataManager.getMailboxContext());

        if (!oldState.equals(mPrefetcher.getState()))
            fail();
    }

    /**
     * Gaining only a MOBILE connection from no network is not enough to change the state.
     */
    public void testChangeNetworkNoneToMobile() throws Exception {

        mPrefetcher.setMockNetworkState(NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryState.HIGH);

        final PrefetcherState oldState = mPrefetcher.getState();

        mPrefetcher.setNetworkState(NetworkState.MOBILE);
        if (!oldState.equals(mPrefetcher.getState()))
            fail();
    }

    /**
     * Gaining WIFI from no network with HIGH battery must set the state executing.
     */
    public void testChangeNetworkNoneToWIFI() throws Exception {

        mPrefetcher.setMockNetworkState(NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryState.HIGH);

        mPrefetcher.setNetworkState(NetworkState.WIFI);
        if (!mPrefetcher.isStateExecuted())
            fail();
    }

    /**
     * A battery drop while there is no network changes nothing, because nothing is running to
     * cancel.
     */
    public void testChangeBatteryToLowNone() throws Exception {

        mPrefetcher.setMockNetworkState(NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryState.HIGH);

        final PrefetcherState oldState = mPrefetcher.getState();

        mPrefetcher.setBatteryState(BatteryState.LOW);
        if (!oldState.equals(mPrefetcher.getState()))
            fail();
    }

    /**
     * With no network, cancel plus restart must leave a state equal to the captured one.
     */
    public void testRestartNone() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryState.HIGH);

        final PrefetcherState oldState = mPrefetcher.getState();
        mPrefetcher.onCommandCancelled(null);
        mPrefetcher.onReadyRestart();

        if (!oldState.equals(mPrefetcher.getState()))
            fail();
    }

    /**
     * With LOW battery on WIFI, every event in this group must leave the state equal to the
     * captured one, except the battery rising to HIGH.
     */
    public void testContextChangedWithLowBattery() throws Exception {
        final BaseMailboxContext context = new BaseMailboxContext(new MockMailboxProfile("bbb@pelraro.ru", "bbb"));

        mPrefetcher.setMockNetworkState(NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryState.LOW);

        final PrefetcherState oldState = mPrefetcher.getState();
        mPrefetcher.onContextChanged(context);

        if (!oldState.equals(mPrefetcher.getState()))
            fail();
    }

    /**
     * A loaded body on WIFI with LOW battery must not move to the nearby state.
     */
    public void testEmailBodyLoadedWithLowBattery() throws Exception {

        mPrefetcher.setMockNetworkState(NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryState.LOW);

        final PrefetcherState oldState = mPrefetcher.getState();
        mPrefetcher.onEmailBodyLoaded("2342354293859238742");

        if (!oldState.equals(mPrefetcher.getState()))
            fail();

    }

    /**
     * A push on WIFI with LOW battery, here without a login, leaves the state unchanged.
     */
    public void testonPushLowBattery() throws Exception {

        mPrefetcher.setMockNetworkState(NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryState.LOW);

        final PrefetcherState oldState = mPrefetcher.getState();
        mPrefetcher.onPush(new NewMailPush());

        if (!oldState.equals(mPrefetcher.getState()))
            fail();
    }

    /**
     * A check-new on WIFI with LOW battery leaves the state unchanged.
     */
    public void testOnChecknewWithLowBattery() throws Exception {

        mPrefetcher.setMockNetworkState(NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryState.LOW);

        final PrefetcherState oldState = mPrefetcher.getState();
        mPrefetcher.onCheckNew(mDataManager.getMailboxContext());

        if (!oldState.equals(mPrefetcher.getState()))
            fail();
    }

    /**
     * A drop from WIFI to MOBILE with LOW battery leaves the state unchanged.
     */
    public void testChangeNetworkWIFIToMobile() throws Exception {

        mPrefetcher.setMockNetworkState(NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryState.LOW);

        final PrefetcherState oldState = mPrefetcher.getState();

        mPrefetcher.setNetworkState(NetworkState.MOBILE);
        if (!oldState.equals(mPrefetcher.getState()))
            fail();
    }

    /**
     * Losing the network with LOW battery leaves the state equal to the captured one, which is
     * checked by equals here rather than through the cancelled flag.
     */
    public void testChangeNetworkWIFIToNone() throws Exception {

        mPrefetcher.setMockNetworkState(NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryState.LOW);

        final PrefetcherState oldState = mPrefetcher.getState();

        mPrefetcher.setNetworkState(NetworkState.NONE);
        if (!oldState.equals(mPrefetcher.getState()))
            fail();
    }

    /**
     * Battery rising to HIGH on WIFI must set the state executing, the counterpart of the
     * no-network to WIFI case.
     */
    public void testChangeBatteryToHigh() throws Exception {

        mPrefetcher.setMockNetworkState(NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryState.LOW);

        mPrefetcher.setBatteryState(BatteryState.HIGH);
        if (!mPrefetcher.isStateExecuted())
            fail();
    }

    /**
     * With LOW battery on WIFI, cancel plus restart must leave a state equal to the captured one.
     */
    public void testRestartLowBattery() throws Exception {

        mPrefetcher.setMockNetworkState(NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryState.LOW);

        final PrefetcherState oldState = mPrefetcher.getState();

        mPrefetcher.onCommandCancelled(null);
        mPrefetcher.onReadyRestart();

        if (!oldState.equals(mPrefetcher.getState()))
            fail();
    }

    /**
     * With MOBILE and LOW battery, every event in this group, including the battery rising to
     * HIGH, must leave the state equal to the captured one.
     */
    public void testContextChanged3GWithLowBattery() throws Exception {
        final BaseMailboxContext context = new BaseMailboxContext(new MailboxProfile("bbb@pelraro.ru", "bbb"));

        mPrefetcher.setMockNetworkState(NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryState.LOW);

        final PrefetcherState oldState = mPrefetcher.getState();
        mPrefetcher.onContextChanged(context);

        if (!oldState.equals(mPrefetcher.getState()))
            fail();
    }

    /**
     * A loaded body on MOBILE with LOW battery does not lead to the nearby state.
     */
    public void testEmailBodyLoaded3GWithLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryState.LOW);

        final PrefetcherState oldState = mPrefetcher.getState();
        mPrefetcher.onEmailBodyLoaded("2342354293859238742");

        if (!oldState.equals(mPrefetcher.getState()))
            fail();
    }

    /**
     * A push without a login on MOBILE with LOW battery leaves the state unchanged.
     */
    public void testonPush3GLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryState.LOW);

        final PrefetcherState oldState = mPrefetcher.getState();
        mPrefetcher.onPush(new NewMailPush());

        if (!oldState.equals(mPrefetcher.getState()))
            fail();
    }

    /**
     * A check-new for the current context on MOBILE with LOW battery leaves the state unchanged.
     */
    public void testOnChecknew3GWithLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryState.LOW);

        final PrefetcherState oldState = mPrefetcher.getState();
        mPrefetcher.onCheckNew(mDataManager.getMailboxContext());

        if (!oldState.equals(mPrefetcher.getState()))
            fail();
    }

    /**
     * Gaining WIFI while the battery is LOW must not change the state.
     */
    public void testChangeNetwork3GToWIFI() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryState.LOW);

        final PrefetcherState oldState = mPrefetcher.getState();
        mPrefetcher.setNetworkState(NetworkState.WIFI);

        if (!oldState.equals(mPrefetcher.getState()))
            fail();
    }

    /**
     * Losing the network from MOBILE with LOW battery leaves the state equal to the captured one.
     */
    public void testChangeNetwork3GToNone() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryState.LOW);

        final PrefetcherState oldState = mPrefetcher.getState();
        mPrefetcher.setNetworkState(NetworkState.NONE);

        if (!oldState.equals(mPrefetcher.getState()))
            fail();
    }

    /**
     * On MOBILE, battery rising to HIGH does not change the state, unlike the same event on WIFI.
     */
    public void testChange3GBatteryToHigh() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryState.LOW);

        final PrefetcherState oldState = mPrefetcher.getState();
        mPrefetcher.setBatteryState(BatteryState.HIGH);

        if (!oldState.equals(mPrefetcher.getState()))
            fail();
    }

    /**
     * With MOBILE and LOW battery, cancel plus restart leaves a state equal to the captured one.
     */
    public void testRestart3GLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryState.LOW);

        final PrefetcherState oldState = mPrefetcher.getState();
        mPrefetcher.onCommandCancelled(null);
        mPrefetcher.onReadyRestart();

        if (!oldState.equals(mPrefetcher.getState()))
            fail();
    }

    /**
     * With neither network nor battery available, every event in this group must leave the state
     * equal to the captured one.
     */
    public void testContextChangedNoneWithLowBattery() throws Exception {
        final BaseMailboxContext context = new BaseMailboxContext(new MockMailboxProfile("bbb@pelraro.ru", "bbb"));

        mPrefetcher.setMockNetworkState(NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryState.LOW);

        final PrefetcherState oldState = mPrefetcher.getState();
        mPrefetcher.onContextChanged(context);

        if (!oldState.equals(mPrefetcher.getState()))
            fail();
    }

    /**
     * A loaded body with no network and LOW battery leaves the state unchanged.
     */
    public void testEmailBodyLoadedNoneWithLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryState.LOW);

        final PrefetcherState oldState = mPrefetcher.getState();
        mPrefetcher.onEmailBodyLoaded("2342354293859238742");

        if (!oldState.equals(mPrefetcher.getState()))
            fail();
    }

    /**
     * A push without a login, with no network and LOW battery, leaves the state unchanged.
     */
    public void testonPushNoneLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryState.LOW);

        final PrefetcherState oldState = mPrefetcher.getState();
        mPrefetcher.onPush(new NewMailPush());

        if (!oldState.equals(mPrefetcher.getState()))
            fail();
    }

    /**
     * A check-new for the current context with no network and LOW battery leaves the state
     * unchanged.
     */
    public void testOnChecknewNoneWithLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryState.LOW);

        final PrefetcherState oldState = mPrefetcher.getState();
        mPrefetcher.onCheckNew(mDataManager.getMailboxContext());

        if (!oldState.equals(mPrefetcher.getState()))
            fail();
    }

    /**
     * Gaining WIFI is not enough while the battery is still LOW; the state must stay as it was.
     */
    public void testChangeNetworkNoneToWIFIWithLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryState.LOW);

        final PrefetcherState oldState = mPrefetcher.getState();
        mPrefetcher.setNetworkState(NetworkState.WIFI);

        if (!oldState.equals(mPrefetcher.getState()))
            fail();
    }

    /**
     * Gaining MOBILE from no network with LOW battery leaves the state unchanged.
     */
    public void testChangeNetworkNoneTo3G() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryState.LOW);

        final PrefetcherState oldState = mPrefetcher.getState();
        mPrefetcher.setNetworkState(NetworkState.MOBILE);

        if (!oldState.equals(mPrefetcher.getState()))
            fail();
    }

    /**
     * Battery rising to HIGH is not enough while there is still no network.
     */
    public void testChangeNoneBatteryToHigh() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryState.LOW);

        final PrefetcherState oldState = mPrefetcher.getState();
        mPrefetcher.setBatteryState(BatteryState.HIGH);

        if (!oldState.equals(mPrefetcher.getState()))
            fail();
    }

    /**
     * With no network and LOW battery, cancel plus restart leaves a state equal to the captured
     * one.
     */
    public void testRestartNoneLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryState.LOW);

        final PrefetcherState oldState = mPrefetcher.getState();
        mPrefetcher.onCommandCancelled(null);
        mPrefetcher.onReadyRestart();

        if (!oldState.equals(mPrefetcher.getState()))
            fail();
    }
}
