/*
 * Base class for prefetch steps. Each subclass supplies a server command through getPrefetchCmd
 * and setPrefetchCmd. This class decides, from the network and battery states, when to submit that
 * command, cancel it, or switch the prefetcher to a different step. Steps form a chain through
 * mNextState: after a command reports OK, the prefetcher moves to the next step, which runs if
 * conditions still allow. Push-triggered chains end with the step that created them, so control
 * returns to it afterwards.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import ru.pelraro.Log;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.BatteryStateReceiver.BatteryState;
import ru.pelraro.mailbox.NetworkStateReceiver.NetworkState;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.OnPrefetcherStateChanged;
import ru.pelraro.mailbox.content.impl.prefetch.MailAttachmentsPrefetchState;
import ru.pelraro.mailbox.content.impl.prefetch.mailclick.NearbyPrefetchState;
import ru.pelraro.mailbox.content.impl.prefetch.ordinary.HeadersPrefetchState;
import ru.pelraro.mailbox.content.impl.prefetch.push.BodyPrefetchState;
import ru.pelraro.mailbox.net.RequestArbitor;
import ru.pelraro.util.gcm.NewMailPush;

@Log.LogConfig(level = Log.Level.D, tag = "PrefetcherState")
public abstract class PrefetcherState implements RequestArbitor.CompletionListener, OnPrefetcherStateChanged {

    private static final Log LOG = Log.forClass(PrefetcherState.class);

    protected final Prefetcher mPrefetcher;
    /**
     * Command sent by execute. It is created and replaced by the subclass through setPrefetchCmd.
     */
    protected ServerCommand prefetchCmd;
    private final MailboxContext mContext;
    /**
     * Step that takes over after this one completes successfully. setNextState inserts new steps
     * at the front of this chain.
     */
    private PrefetcherState mNextState;


    private boolean isCancelled;

    protected PrefetcherState getRawNextState() {
        return mNextState;
    }


    protected boolean isWiFi(NetworkState networkState) {
        return networkState == NetworkState.WIFI;
    }

    /**
     * Only HIGH counts as acceptable battery. Any other level blocks new work, and
     * onStateChanged(network, battery) cancels current work.
     */
    protected boolean isBatteryOk(BatteryState batteryState) {
        return batteryState == BatteryState.HIGH;
    }

    protected boolean is3G(NetworkState networkState) {
        return networkState == NetworkState.MOBILE;
    }

    public PrefetcherState(Prefetcher prefetcher, MailboxContext context) {
        mPrefetcher = prefetcher;
        mContext = context;
    }

    public void cancel() {
        prefetchCmd.cancel();
        mPrefetcher.setStateExecuted(false);
        isCancelled = true;
    }

    public boolean isCancelled(){
        return isCancelled;
    }

    @Override
    public void onStateChanged(NetworkState networkState, BatteryState batteryState, String mailId) {
        if (isBatteryOk(batteryState) && (is3G(networkState) || isWiFi(networkState))) {
            changeState(networkState, batteryState, mailId);
        }
    }

    @Override
    public void onStateChanged(MailboxContext mailboxContext, NetworkState networkState, BatteryState batteryState, boolean needCheckNew) {
        if (isBatteryOk(batteryState) && isWiFi(networkState)) {
            changeState(mailboxContext, networkState, batteryState, needCheckNew);
        }
    }

    @Override
    public void onStateChanged(MailboxContext mailboxContext, NetworkState networkState, BatteryState batteryState, NewMailPush pushMessageInfo) {
        if (isBatteryOk(batteryState)) {
            changeState(mailboxContext, networkState, batteryState, pushMessageInfo, isAttachmentsPrefetchAllowed(networkState));
        }
    }

    /**
     * Maps the user's attachment setting to a yes or no for the given network. For example, with
     * the WIFI setting, MOBILE gives false and WIFI gives true.
     */
    protected boolean isAttachmentsPrefetchAllowed(NetworkState networkState) {
        final CommonDataManager dataManager = mPrefetcher.getDataManager();
        final Context context = dataManager.getApplicationContext();
        final BaseSettingsActivity.PrefetchAttach prefetchAttachSetting = BaseSettingsActivity.getPrefetchAttach(context);
        final boolean isAttachmentsPrefetchAllowed;
        switch(prefetchAttachSetting) {
            case ALWAYS:
                isAttachmentsPrefetchAllowed = true;
                break;
            case WIFI:
                isAttachmentsPrefetchAllowed = isWiFi(networkState);
                break;
            case NEVER:
                isAttachmentsPrefetchAllowed = false;
                break;
            default:
                throw new IllegalArgumentException("Unknown Prefetch attach preference " + prefetchAttachSetting);
        }
        return isAttachmentsPrefetchAllowed;
    }

    @Override
    public void onStateChanged(NetworkState networkState, BatteryState batteryState) {
        if ((is3G(networkState) || isWiFi(networkState)) && isBatteryOk(batteryState)) {
            if (!mPrefetcher.isLock()) {
                execute();
            }
        } else if (isNetMissing(networkState) || !isBatteryOk(batteryState)) {
            cancel();
        }
    }

    protected boolean isNetMissing(NetworkState networkState) {
        return networkState == NetworkState.NONE;
    }

    protected void changeState(NetworkState networkState, BatteryState batteryState, String mailId) {
        final boolean isAttachmentsPrefetchAllowed = isAttachmentsPrefetchAllowed(networkState);
        final String login = mContext.getProfile().getLogin();
        // The new step uses the prefetcher's current mailbox context, while the login comes from
        // this step's own context.
        changeState(new NearbyPrefetchState(mPrefetcher, mPrefetcher.getDataManager().getMailboxContext(), mailId, isAttachmentsPrefetchAllowed, login));
    }

    protected void changeState(MailboxContext mailboxContext, NetworkState networkState, BatteryState batteryState, boolean needCheckNew) {
        changeState(new HeadersPrefetchState(mPrefetcher, mailboxContext));
    }

    /**
     * Builds a chain that returns here. With attachments allowed it is body, then attachments,
     * then this step; without them it is body, then this step. So after the pushed mail is
     * fetched, the interrupted step runs again.
     */
    protected void changeState(MailboxContext mailboxContext, NetworkState networkState, BatteryState batteryState, NewMailPush pushMessageInfo, boolean isAttachmentsPrefetchAllowed) {
        final BodyPrefetchState bodyState = new BodyPrefetchState(mPrefetcher, mailboxContext, pushMessageInfo);
        if (isAttachmentsPrefetchAllowed) {
            final MailAttachmentsPrefetchState attachmentsState = new MailAttachmentsPrefetchState(mPrefetcher, mailboxContext, pushMessageInfo.subject);
            bodyState.setNextState(attachmentsState);
            attachmentsState.setNextState(this);
        } else {
            bodyState.setNextState(this);
        }
        changeState(bodyState);
    }

    /**
     * The running command is cancelled before the switch. setState then executes the new step
     * unless the prefetcher is locked.
     */
    private void changeState(PrefetcherState state) {
        cancel();
        mPrefetcher.setState(state);
    }

    /**
     * Nothing is sent for a profile that is missing or has an empty password. A cancelled command
     * is rebuilt and resubmitted even if the executed flag is still set. A live command is skipped
     * when the flag is already set, which prevents duplicate submits.
     */
    protected void execute() {
        if (checkContextConditions()) {
            mPrefetcher.setStateExecuted(false);
            return;
        }
        if (getPrefetchCmd().isCancelled()) {
            setPrefetchCmd();
        } else {
            if (mPrefetcher.isStateExecuted()) {
                return;
            }
        }

        mPrefetcher.setStateExecuted(true);
        // This step is the completion listener, so onCommandComplete decides what happens after
        // the server answers.
        mPrefetcher.getDataManager().submitPrefetchRequest(getPrefetchCmd(), this);
    }

    private boolean checkContextConditions() {
        boolean isCancel = false;
        if (mContext.getProfile() == null || mContext.getProfile().isEmptyPassword()) {
            mPrefetcher.setStateExecuted(false);
            isCancel =  true;
        }
        return isCancel;
    }

    protected abstract ServerCommand getPrefetchCmd();

    protected abstract void setPrefetchCmd();

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * The next step is installed without executing. It is then asked to evaluate the current
     * network and battery, so it starts only if conditions still hold and the prefetcher is not
     * locked.
     */
    protected void successufullyComplete() {
        mPrefetcher.setStateExecuted(false);
        PrefetcherState nextState = getNextState();
        mPrefetcher.setState(nextState, false);
        nextState.onStateChanged(mPrefetcher.getNetworkState(), mPrefetcher.getBatteryState());
    }

    /**
     * Reaching the end of a chain is treated as an error rather than leaving the prefetcher
     * without a state.
     */
    protected PrefetcherState getNextState() {
        if (mNextState == null) {
            throw new IllegalStateException("Next Prefetcher state is null. Current state is " + this);
        }
        return mNextState;
    }

    @Override
    public void onCommandComplete(Command cmd) {
        // Cancelled commands and non-OK statuses leave the prefetcher on this step. The cast
        // expects every completed command to be a ServerRequest.
        if (!cmd.isCancelled() && ((ServerRequest) cmd).getStatus() == ServerRequest.Status.OK) {
            successufullyComplete();
        }
    }

    public MailboxContext getMailboxContext() {
        return mContext;
    }

    /**
     * The new step goes in front of the existing next step, and the existing one moves behind it.
     * For example, with A→B, calling A.setNextState(C) gives A→C→B. If C already led to D, the
     * result is A→C→B→D.
     */
    public void setNextState(PrefetcherState nextState) {
        if (mNextState == null) {
            mNextState = nextState;
        } else {
            final PrefetcherState prevNextState = mNextState;
            mNextState = nextState;
            nextState.setNextState(prevNextState);
        }
    }
}
