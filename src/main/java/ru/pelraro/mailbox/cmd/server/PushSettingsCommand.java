/*
 * Sends push notification settings for a list of profiles in two chained steps. The group starts
 * with a ProfilesLoadCommand. When that finishes, its onDone adds a SendPushSettingsCommand built
 * from the notification toggle, the GCM registration id and the profiles, and the send command's
 * result is copied into status.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.List;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.AnalyticsManager;
import ru.pelraro.util.gcm.GcmUtil;
import ru.pelraro.util.gcm.PushAccounts;

public class PushSettingsCommand extends CommandGroup {

    /**
     * Null until the send step finishes.
     */
    private ServerRequest.Status status;

    public PushSettingsCommand(Context context, MailboxContext mailboxContext, List<MailboxProfile> profiles) {
        super();
        addCommand(new ProfilesLoadCommand(context, mailboxContext, profiles));
    }

    public ServerRequest.Status getPushSettingsStatus() {
        return status;
    }

    private class ProfilesLoadCommand extends ServerCommand {

        private final List<MailboxProfile> profiles;

        public ProfilesLoadCommand(Context mContext, MailboxContext mailboxContext, List<MailboxProfile> profiles) {
            super(mContext, mailboxContext);
            this.profiles = profiles;
        }

        @Override
        protected void onDone() {
            PushAccounts settings = new PushAccounts(
                    getContext(),
                    BaseSettingsActivity.isNotificationsEnabled(getContext()),
                    GcmUtil.getRegistrationId(getContext()),
                    profiles);

            // Sends on behalf of the first profile only, so the list must not be empty. The
            // settings still cover every profile in the list.
            PushSettingsCommand.this.addCommand(new SendPushSettingsCommand(getContext(), profiles.get(0), settings) {
                @Override
                protected void onDone() {
                    PushSettingsCommand.this.status = getStatus();
                    AnalyticsManager.trackOnce(context, "notifications");
                }
            });
        }
    }
}
