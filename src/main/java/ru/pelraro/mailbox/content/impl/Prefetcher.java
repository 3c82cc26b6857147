/*
 * Runs mail prefetching as a state machine: it holds one current PrefetcherState and forwards
 * every outside event (check-new, push, context change, body loaded, network or battery change,
 * lock and unlock) to that state, which decides whether to start its command or to replace itself.
 * The prefetcher also owns the shared flags that the states read and write: the lock flag, which
 * stops states from executing, and the "state executed" flag, which stops one command from being
 * submitted twice. The last known network and battery states are cached here and passed along with
 * each event.
 */
package ru.pelraro.mailbox.content.impl;

import ru.pelraro.Log;
import ru.pelraro.mailbox.BatteryStateReceiver.BatteryState;
import ru.pelraro.mailbox.NetworkStateReceiver.NetworkState;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.prefetch.ordinary.HeadersPrefetchState;
import ru.pelraro.util.gcm.NewMailPush;

@Log.LogConfig(level = Log.Level.D, tag = "Prefetcher")
public class Prefetcher {

    private static final Log LOG = Log.forClass(Prefetcher.class);

    private final CommonDataManager mDataManager;
    /**
     * Current state. It is replaced through setState, either by the state itself or when a command
     * finishes.
     */
    private PrefetcherState mState;
    /**
     * While true, setState and onStateChanged(network, battery) do not start commands.
     */
    private boolean isLock;
    private boolean isStateExecuted;
    protected NetworkState mNetworkState;
    protected BatteryState mBatteryState;

    public Prefetcher(CommonDataManager dataManager, BatteryState batteryState, NetworkState networkState) {
        mBatteryState = batteryState;
        mNetworkState = networkState;
        if (dataManager == null) {
            throw new IllegalArgumentException("dataManager == null");
        }
        mDataManager = dataManager;
        final MailboxContext mailboxContext = mDataManager.getMailboxContext();
        // The initial headers state is installed without executing, so nothing is sent to the
        // server until the first event arrives.
        setState(new HeadersPrefetchState(this, mailboxContext), false);
    }

    public CommonDataManager getDataManager() {
        return mDataManager;
    }

    public void cancel() {
        mState.cancel();
    }

    public boolean isLock() {
        return isLock;
    }

    private void setLock(boolean isLock) {
        this.isLock = isLock;
    }

    public void setState(PrefetcherState state) {
        setState(state, true);
    }

    /**
     * A new state runs at once only when the prefetcher is unlocked and the caller asks for it.
     * Otherwise the executed flag is cleared so the new state can submit its command later.
     */
    public void setState(PrefetcherState state, boolean needExecute) {
        mState = state;
        if (!isLock && needExecute) {
            mState.execute();
        } else {
            setStateExecuted(false);
        }
    }

    public boolean isStateExecuted() {
        return isStateExecuted;
    }

    public void setStateExecuted(boolean isStateExecuted) {
        this.isStateExecuted = isStateExecuted;
    }

    public NetworkState getNetworkState() {
        return mNetworkState;
    }

    public BatteryState getBatteryState() {
        return mBatteryState;
    }

    public void onCheckNew(MailboxContext context) {
        mState.onStateChanged(context, mNetworkState, mBatteryState, true);
    }

    /**
     * Unlike setBatteryState, there is no equality check here: the state is told about every
     * report, and the cached value is updated only after the state has reacted.
     */
    public void onBatteryStateChanged(BatteryState newBatteryState) {
        mState.onStateChanged(mNetworkState, newBatteryState);
        mBatteryState = newBatteryState;
    }

    public void onNetworkStateChanged(NetworkState newNetworkState) {
        // A repeated network value is dropped, so the state only reacts to real transitions.
        if (mState != null && !newNetworkState.equals(mNetworkState)) {
            mState.onStateChanged(newNetworkState, mBatteryState);
        }
        mNetworkState = newNetworkState;
    }

    /**
     * A push is ignored when it is null or its login matches no known account. Otherwise a fresh
     * context pointed at the push's folder is built, so the state prefetches there and not in the
     * folder currently shown.
     */
    public void onPush(NewMailPush newMailPush) {
        if (newMailPush != null) {
            final MailboxProfile mailboxProfile = getDataManager().getAccount(newMailPush.login);
            if (mailboxProfile != null) {
                BaseMailboxContext mailboxContext = new BaseMailboxContext(mailboxProfile);
                mailboxContext.setFolder(newMailPush.folderId);
                mState.onStateChanged(mailboxContext, mNetworkState, mBatteryState, newMailPush);
            }
        }
    }

    public void onContextChanged(MailboxContext context) {
        mState.onStateChanged(context, mNetworkState, mBatteryState, false);
    }

    public void onEmailBodyLoaded(String mailId) {
        mState.onStateChanged(mNetworkState, mBatteryState, mailId);
    }

    /**
     * The lock is cleared first, so the onStateChanged call that follows is allowed to execute the
     * state if network and battery permit.
     */
    public void unlock() {
        setLock(false);
        mState.onStateChanged(mNetworkState, mBatteryState);
    }

    /**
     * The lock is set before cancelling, so nothing that reacts to the cancel can start a new
     * command.
     */
    public void lock() {
        setLock(true);
        cancel();
    }

    protected PrefetcherState getState() {
        return mState;
    }

    void setNetworkState(NetworkState networkState) {
        if (mState != null && !networkState.equals(mNetworkState)) {
            mState.onStateChanged(networkState, mBatteryState);
        }
        mNetworkState = networkState;
    }

    void setBatteryState(BatteryState batteryState) {
        if (mState != null && !batteryState.equals(mBatteryState)) {
            mState.onStateChanged(mNetworkState, batteryState);
        }
        mBatteryState = batteryState;
    }

    /**
     * Package-level counterpart of unlock.
     */
    void onReadyRestart() {
        isLock = false;
        mState.onStateChanged(mNetworkState, mBatteryState);
    }

    /**
     * Package-level counterpart of lock. It cancels the state directly rather than through
     * cancel().
     */
    void onCommandCancelled() {
        isLock = true;
        mState.cancel();
    }
}
