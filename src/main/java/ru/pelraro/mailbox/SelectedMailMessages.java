/*
 * Tracks selected mail messages as an ordered list of entries, each holding a message id with its
 * cached flagged and new state, plus a set of ids removed from the selection. An id joins that set
 * through removeMessage and leaves it when added again or on clear. refresh copies current state
 * from a new message list into matching entries and marks those messages checked. Every lookup by
 * id scans the list linearly.
 */
package ru.pelraro.mailbox;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import ru.pelraro.Log;
import ru.pelraro.mailbox.content.MailMessage;

@Log.LogConfig(level = Log.Level.V, tag = "MailMessagesSelectedList")
public class SelectedMailMessages {
    private final static Log LOG = Log.forClass(SelectedMailMessages.class);

    private Set<String> selectedIds = new HashSet<String>();
    /**
     * Position arguments to isNew and isFlagged index this list in insertion order.
     */
    private List<MessageEntry> entries = new Vector<SelectedMailMessages.MessageEntry>();

    /**
     * Duplicates are not checked, so an id can appear twice, and indexOf then finds only the
     * first.
     */
    public void addMessage(MailMessage message) {
        entries.add(new MessageEntry(message));
        selectedIds.remove(message.getId());
    }

    int indexOf(String id) {
        int i = 0;
        for (MessageEntry m : entries) {
            if (m.id.equals(id)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    public void setFlagged(String messageId, boolean flagged) {
        int index = indexOf(messageId);
        if (index >= 0) {
            entries.get(index).flagged = flagged;
        }
    }

    public void removeMessage(String id) {
        int index = indexOf(id);
        // The id is recorded as removed even when no entry matched it.
        if (index > -1) {
            entries.remove(index);
        }
        selectedIds.add(id);
    }

    public boolean hasUnflagged() {
        for (MessageEntry e : entries) {
            if (e.flagged == false) {
                return true;
            }
        }
        return false;
    }

    /**
     * The position is a list index, not a message id, and an out-of-range value throws.
     */
    public boolean isNew(int position) {
        return entries.get(position).fresh;
    }

    public boolean isFlagged(int position) {
        return entries.get(position).flagged;
    }

    public ArrayList<String> getIds() {
        ArrayList<String> ids = new ArrayList<String>();
        for (MessageEntry m : entries) {
            ids.add(m.id);
        }
        return ids;
    }

    public void clear() {
        entries.clear();
        selectedIds.clear();
    }

    public boolean contains(String messageId) {
        return indexOf(messageId) > -1;
    }

    public int size() {
        return entries.size();
    }

    /**
     * Returns the live set, so changes made by callers act on this object.
     */
    public Set<String> getSelectedIds() {
        return selectedIds;
    }

    public void refresh(List<MailMessage> messages) {
        // Does nothing when nothing is selected or the given list is null or empty.
        if (entries.size() > 0 && messages != null && messages.size() > 0) {
            for (MailMessage msg : messages) {
                int index = indexOf(msg.getId());
                if (index > -1) {
                    // Matching messages keep their checked flag, while their flag and new state
                    // are copied into the entry.
                    msg.setChecked(true);
                    entries.get(index).flagged = msg.isFlagged();
                    entries.get(index).fresh = msg.isNew();
                }
            }
        }
    }

    static class MessageEntry {
        String id;
        boolean fresh;
        boolean flagged;

        MessageEntry() {}

        MessageEntry(MailMessage msg) {
            this.id = msg.getId();
            this.flagged = msg.isFlagged();
            this.fresh = msg.isNew();
        }
    }
}
