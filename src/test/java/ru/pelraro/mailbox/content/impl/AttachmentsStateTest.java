/*
 * Checks how a prefetcher that starts in an AttachmentsPrefetchState reacts to events under each
 * pairing of network (WIFI, MOBILE, NONE) and battery (HIGH, LOW). Each test first sets the
 * conditions with the setMock calls and captures the current state. It then fires one event:
 * cancel, context change, body loaded, push, check-new, a network or battery change, or restart.
 * Finally it checks for a specific state class, the cancelled flag, the executed flag, or equality
 * with the captured state. mPrefetcher and mDataManager come from PrefetchStateBaseTest.
 */
package ru.pelraro.mailbox.content.impl;

import ru.pelraro.mailbox.BatteryStateReceiver;
import ru.pelraro.mailbox.NetworkStateReceiver;
import ru.pelraro.mailbox.content.impl.prefetch.mailclick.NearbyPrefetchState;
import ru.pelraro.mailbox.content.impl.prefetch.ordinary.AttachmentsPrefetchState;
import ru.pelraro.mailbox.content.impl.prefetch.push.BodyPrefetchState;
import ru.pelraro.util.gcm.NewMailPush;

/**
 * Tests are grouped by starting conditions: WIFI/HIGH first, then MOBILE/HIGH, NONE/HIGH,
 * WIFI/LOW, MOBILE/LOW and NONE/LOW. Only the first two groups expect transitions. Every test in
 * the last four groups, except the two recovery cases, expects the captured state to survive the
 * event unchanged.
 */
public class AttachmentsStateTest extends PrefetchStateBaseTest {

    /**
     * super.setUp must run first because the attachments state is built from mDataManager's
     * mailbox context and installed on mPrefetcher, and both are prepared by the base class. The
     * state is installed with the flag false before any test sets network or battery conditions.
     */
    @Override
    protected void setUp() throws Exception {
        super.setUp();
        AttachmentsPrefetchState attachmentsState = new AttachmentsPrefetchState(mPrefetcher, mDataManager.getMailboxContext());
        mPrefetcher.setState(attachmentsState, false);
    }

    /**
     * The tests build contexts and pushes with this same login to mean "same account". Contexts
     * built with the other login stand for a switch to a different profile.
     */
    @Override
    protected String getLogin() {
        return "aaa@pelraro.ru";
    }

    /**
     * A cancel notification with no command argument must leave the current state marked cancelled
     * rather than replacing it with a fresh one. No network or battery conditions are set here.
     */
    public void testCancel() throws Exception {
        mPrefetcher.onCommandCancelled(null);
        if (!mPrefetcher.getState().isCancelled()) {
            fail();
        }
    }

    /**
     * On WIFI with high battery, switching to a context for a different profile must move the
     * prefetcher off the captured attachments state. The test only checks that the state is no
     * longer equal, not which state follows.
     */
    public void testContextChangedProfile() throws Exception {
        BaseMailboxContext context = new BaseMailboxContext(EntityFactory.createProfile("bbb@pelraro.ru", "bbb"));
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onContextChanged(context);
        if (mPrefetcher.getState().equals(state)) {
            fail();
        }
    }

    /**
     * A context for the same login on WIFI/HIGH counts as a folder change. The prefetcher must
     * keep an AttachmentsPrefetchState, and it must be equal to the captured one, so the running
     * attachments work is not restarted.
     */
    public void testContextChangedFolder() throws Exception {
        BaseMailboxContext context = new BaseMailboxContext(EntityFactory.createProfile("aaa@pelraro.ru", "aaa"));
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onContextChanged(context);
        if (!(mPrefetcher.getState() instanceof AttachmentsPrefetchState)) {
            fail();
        } else if (!mPrefetcher.getState().equals(state)) {
            fail();
        }
    }

    /**
     * On WIFI/HIGH, a loaded email body switches the prefetcher to NearbyPrefetchState. The
     * message id string is an arbitrary example value. The check uses the Java assert statement,
     * so it only has effect when the JVM runs with assertions enabled.
     */
    public void testEmailBodyLoaded() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        mPrefetcher.onEmailBodyLoaded("2342354293859238742");
        assert mPrefetcher.getState() instanceof NearbyPrefetchState;
    }

    /**
     * A push for the same login as the current profile must switch the prefetcher from attachments
     * to body prefetching on WIFI/HIGH. Here the check uses assertTrue, which always runs.
     */
    public void testonPush() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        NewMailPush push = new NewMailPush();
        push.login = "aaa@pelraro.ru";
        mPrefetcher.onPush(push);
        assertTrue(mPrefetcher.getState() instanceof BodyPrefetchState);
    }

    /**
     * Check-new on WIFI/HIGH must produce a new attachments state. Both conditions are needed: the
     * type must still be AttachmentsPrefetchState and the instance must not equal the captured
     * one. Together they show the attachments pass was restarted rather than kept.
     */
    public void testOnChecknew() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        BaseMailboxContext context = new BaseMailboxContext(EntityFactory.createProfile("aaa@pelraro.ru", "aaa"));
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onCheckNew(context);
        if (!(mPrefetcher.getState() instanceof AttachmentsPrefetchState)) {
            fail();
        } else if (mPrefetcher.getState().equals(state)) {
            fail();
        }
    }

    /**
     * Dropping from WIFI to MOBILE while attachments are prefetching must not replace or cancel
     * the state; the captured state must still be the current one.
     */
    public void testChangeNetworkToMobile() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.setNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        if (!mPrefetcher.getState().equals(state)) {
            fail();
        }
    }

    /**
     * Losing the network entirely on WIFI/HIGH must cancel the current state. Contrast this with
     * the MOBILE case above, where the state is kept.
     */
    public void testChangeNetworkToNone() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        mPrefetcher.setNetworkState(NetworkStateReceiver.NetworkState.NONE);
        if (!mPrefetcher.getState().isCancelled()) {
            fail();
        }
    }

    /**
     * With WIFI kept, a battery drop to LOW alone must be enough to cancel the attachments state.
     */
    public void testChangeBatteryToLow() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        mPrefetcher.setBatteryState(BatteryStateReceiver.BatteryState.LOW);
        if (!mPrefetcher.getState().isCancelled()) {
            fail();
        }
    }

    /**
     * Cancel followed by onReadyRestart on WIFI/HIGH must leave the prefetcher executing a state
     * again. The check is on isStateExecuted, not on which state runs, so a new instance would
     * also pass.
     */
    public void testRestart() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        mPrefetcher.onCommandCancelled(null);
        mPrefetcher.onReadyRestart();
        if (!mPrefetcher.isStateExecuted()) {
            fail();
        }
    }

    /**
     * Unlike the WIFI case, a profile switch on MOBILE must leave the captured state in place. The
     * equality is checked from the captured side, state.equals(current).
     */
    public void testContextChangedProfile3G() throws Exception {
        BaseMailboxContext context = new BaseMailboxContext(EntityFactory.createProfile("bbb@pelraro.ru", "bbb"));
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onContextChanged(context);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * A loaded body switches to NearbyPrefetchState even on MOBILE, so this transition does not
     * depend on WIFI as long as the battery is HIGH. This test checks with fail() rather than
     * assert.
     */
    public void testEmailBodyLoaded3G() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        mPrefetcher.onEmailBodyLoaded("2342354293859238742");
        if (!(mPrefetcher.getState() instanceof NearbyPrefetchState)) {
            fail();
        }
    }

    /**
     * A same-login push switches to body prefetching on MOBILE as well. The check uses the assert
     * statement, which only has effect when JVM assertions are enabled.
     */
    public void testonPush3G() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        NewMailPush push = new NewMailPush();
        push.login = "aaa@pelraro.ru";
        mPrefetcher.onPush(push);
        assert mPrefetcher.getState() instanceof BodyPrefetchState;
    }

    /**
     * On MOBILE, check-new must not restart attachments: the captured state stays current. On WIFI
     * the same event produced a new instance.
     */
    public void testOnChecknew3G() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        BaseMailboxContext context = new BaseMailboxContext(EntityFactory.createProfile("aaa@pelraro.ru", "aaa"));
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onCheckNew(context);
        if (!mPrefetcher.getState().equals(state)) {
            fail();
        }
    }

    /**
     * Moving from MOBILE to WIFI must not replace the captured state. An improving network does
     * not by itself trigger a new attachments pass here.
     */
    public void testChangeNetworkFrom3GToWIFI() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.setNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        if (!mPrefetcher.getState().equals(state)) {
            fail();
        }
    }

    /**
     * Losing the network from MOBILE cancels the state, the same as from WIFI.
     */
    public void testChangeNetworkFrom3GToNone() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        mPrefetcher.setNetworkState(NetworkStateReceiver.NetworkState.NONE);
        if (!mPrefetcher.getState().isCancelled()) {
            fail();
        }
    }

    /**
     * A battery drop to LOW on MOBILE cancels the state, the same as on WIFI.
     */
    public void testChange3GBatteryToLow() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        mPrefetcher.setBatteryState(BatteryStateReceiver.BatteryState.LOW);
        if (!mPrefetcher.getState().isCancelled()) {
            fail();
        }
    }

    /**
     * On MOBILE, cancel then restart must come back to a state equal to the captured attachments
     * state. On WIFI the check was only that some state is executing.
     */
    public void testRestart3G() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onCommandCancelled(null);
        mPrefetcher.onReadyRestart();
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * With no network, a profile change must leave the captured state untouched.
     */
    public void testContextChangedProfileNone() throws Exception {
        BaseMailboxContext context = new BaseMailboxContext(EntityFactory.createProfile("bbb@pelraro.ru", "bbb"));
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onContextChanged(context);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * This test only sets NONE/HIGH conditions. It fires no event and checks nothing, so it passes
     * as long as setup and the two setters do not throw.
     */
    public void testContextChangedFolderNone() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
    }

    /**
     * With no network, a loaded body must not switch to nearby prefetching; the captured state
     * remains.
     */
    public void testEmailBodyLoadedNone() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onEmailBodyLoaded("2342354293859238742");
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * The push here has no login set. With NONE/HIGH the captured state must remain.
     */
    public void testonPushNone() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onPush(new NewMailPush());
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * Check-new with no network must not restart the attachments state.
     */
    public void testOnChecknewNone() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        PrefetcherState state = mPrefetcher.getState();
        BaseMailboxContext context = new BaseMailboxContext(EntityFactory.createProfile("aaa@pelraro.ru", "aaa"));
        mPrefetcher.onCheckNew(context);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * Going from NONE to MOBILE is not enough to leave the captured state; only WIFI triggers work
     * in the next test.
     */
    public void testChangeNetworkNoneToMobile() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.setNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * Going from NONE to WIFI with HIGH battery must start execution. This is the recovery path
     * paired with the cancel-on-NONE tests above.
     */
    public void testChangeNetworkNoneToWIFI() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        mPrefetcher.setNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        if (!mPrefetcher.isStateExecuted()) {
            fail();
        }
    }

    /**
     * When the network is already NONE, a battery drop to LOW must not change the state, cancelled
     * or otherwise.
     */
    public void testChangeBatteryToLowNone() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.setBatteryState(BatteryStateReceiver.BatteryState.LOW);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * Cancel then restart with no network must end with a state equal to the captured one, rather
     * than switching to a new state.
     */
    public void testRestartNone() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onCommandCancelled(null);
        mPrefetcher.onReadyRestart();
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * With LOW battery, even WIFI does not let a profile change move off the captured state. This
     * contrasts with testContextChangedProfile.
     */
    public void testContextChangedWithLowBattery() throws Exception {
        BaseMailboxContext context = new BaseMailboxContext(EntityFactory.createProfile("bbb@pelraro.ru", "bbb"));
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onContextChanged(context);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * LOW battery blocks the body-loaded switch to nearby prefetching on WIFI.
     */
    public void testEmailBodyLoadedWithLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onEmailBodyLoaded("2342354293859238742");
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * LOW battery on WIFI keeps the captured state after a push. As in the NONE case, the push
     * here carries no login.
     */
    public void testonPushLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onPush(new NewMailPush());
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * LOW battery on WIFI keeps the captured state after check-new, instead of producing a new
     * attachments state.
     */
    public void testOnChecknewWithLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        BaseMailboxContext context = new BaseMailboxContext(EntityFactory.createProfile("aaa@pelraro.ru", "aaa"));
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onCheckNew(context);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * From WIFI/LOW, switching to MOBILE leaves the captured state.
     */
    public void testChangeNetworkWIFIToMobile() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.setNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * From WIFI/LOW, losing the network leaves the captured state; under HIGH battery the same
     * change cancelled it.
     */
    public void testChangeNetworkWIFIToNone() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.setNetworkState(NetworkStateReceiver.NetworkState.NONE);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * Raising the battery to HIGH on WIFI must start execution. This is the battery counterpart of
     * testChangeNetworkNoneToWIFI.
     */
    public void testChangeBatteryToHigh() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        mPrefetcher.setBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        if (!mPrefetcher.isStateExecuted()) {
            fail();
        }
    }

    /**
     * Cancel then restart under WIFI/LOW ends with the captured state still current.
     */
    public void testRestartLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onCommandCancelled(null);
        mPrefetcher.onReadyRestart();
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * MOBILE with LOW battery: a profile change keeps the captured state.
     */
    public void testContextChanged3GWithLowBattery() throws Exception {
        BaseMailboxContext context = new BaseMailboxContext(EntityFactory.createProfile("bbb@pelraro.ru", "bbb"));
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onContextChanged(context);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * MOBILE/LOW blocks the switch to nearby prefetching that MOBILE/HIGH allowed.
     */
    public void testEmailBodyLoaded3GWithLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onEmailBodyLoaded("2342354293859238742");
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * MOBILE/LOW: a push without a login leaves the captured state.
     */
    public void testonPush3GLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onPush(new NewMailPush());
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * MOBILE/LOW: check-new leaves the captured state.
     */
    public void testOnChecknew3GWithLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        BaseMailboxContext context = new BaseMailboxContext(EntityFactory.createProfile("aaa@pelraro.ru", "aaa"));
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onCheckNew(context);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * MOBILE/LOW to WIFI keeps the captured state; the LOW battery still holds.
     */
    public void testChangeNetwork3GToWIFI() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.setNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * MOBILE/LOW to NONE keeps the captured state; under HIGH battery this cancelled it.
     */
    public void testChangeNetwork3GToNone() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.setNetworkState(NetworkStateReceiver.NetworkState.NONE);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * MOBILE/LOW back to HIGH keeps the captured state. Compare WIFI, where the same change starts
     * execution.
     */
    public void testChange3GBatteryToHigh() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.setBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * MOBILE/LOW: cancel then restart keeps the captured state.
     */
    public void testRestart3GLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onCommandCancelled(null);
        mPrefetcher.onReadyRestart();
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * NONE/LOW, the most restrictive pairing: a profile change keeps the captured state.
     */
    public void testContextChangedNoneWithLowBattery() throws Exception {
        BaseMailboxContext context = new BaseMailboxContext(EntityFactory.createProfile("bbb@pelraro.ru", "bbb"));
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onContextChanged(context);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * NONE/LOW: a loaded body keeps the captured state.
     */
    public void testEmailBodyLoadedNoneWithLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onEmailBodyLoaded("2342354293859238742");
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * NONE/LOW: a push without a login keeps the captured state.
     */
    public void testonPushNoneLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onPush(new NewMailPush());
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * NONE/LOW: check-new keeps the captured state.
     */
    public void testOnChecknewNoneWithLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        BaseMailboxContext context = new BaseMailboxContext(EntityFactory.createProfile("aaa@pelraro.ru", "aaa"));
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onCheckNew(context);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * NONE/LOW to WIFI keeps the captured state. WIFI only triggers execution when the battery is
     * HIGH, as in testChangeNetworkNoneToWIFI.
     */
    public void testChangeNetworkNoneToWIFIWithLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.setNetworkState(NetworkStateReceiver.NetworkState.WIFI);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * NONE/LOW to MOBILE keeps the captured state.
     */
    public void testChangeNetworkNoneTo3G() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.setNetworkState(NetworkStateReceiver.NetworkState.MOBILE);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * NONE/LOW to HIGH battery keeps the captured state while there is still no network.
     */
    public void testChangeNoneBatteryToHigh() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.setBatteryState(BatteryStateReceiver.BatteryState.HIGH);
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }

    /**
     * NONE/LOW: cancel then restart ends with the captured state still current.
     */
    public void testRestartNoneLowBattery() throws Exception {
        mPrefetcher.setMockNetworkState(NetworkStateReceiver.NetworkState.NONE);
        mPrefetcher.setMockBatteryState(BatteryStateReceiver.BatteryState.LOW);
        PrefetcherState state = mPrefetcher.getState();
        mPrefetcher.onCommandCancelled(null);
        mPrefetcher.onReadyRestart();
        if (!state.equals(mPrefetcher.getState())) {
            fail();
        }
    }
}
