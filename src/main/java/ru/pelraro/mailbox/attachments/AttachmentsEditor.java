/*
 * Tracks edits to a message's attachment list. entries holds the original attachments; a removal
 * is recorded both as an index into entries and as the removed entry, and newly picked files go to
 * mAddedEntries. getEffectiveEntries merges these into the list to show and to total, and
 * getSelectedIds maps the removed indices to server file ids through the attaches list. State
 * carries the lists through serialization, and restoring rebuilds the removed entries from the
 * saved indices. Changes notify an optional ChangeListener.
 */
package ru.pelraro.mailbox.attachments;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.Log;

@Log.LogConfig(level = Log.Level.D, tag = "AttachmentsEditor")
public class AttachmentsEditor {

    private static final Log LOG = Log.forClass(AttachmentsEditor.class);

    private final ArrayList<MailAttacheEntry> entries;
    /**
     * Positions in entries of removed originals. getSelectedIds reads the same positions from
     * attaches, so both lists must be in the same order.
     */
    private List<Integer> mSelectedIndices = new ArrayList<Integer>();
    private ArrayList<MailAttacheEntry> mAddedEntries = new ArrayList<MailAttacheEntry>();
    private List<MailAttacheEntry> removedEntries = new ArrayList<MailAttacheEntry>();

    private List<Attach> attaches = new ArrayList<Attach>();

    private ChangeListener listener;

    public AttachmentsEditor(ArrayList<MailAttacheEntry> entries) {
        this.entries = entries;
    }

    /**
     * Takes the state's lists by reference. Saved indices past the end of entries are skipped when
     * removedEntries is rebuilt.
     */
    public AttachmentsEditor(State state) {
        this.entries = state.getEntries();
        this.mSelectedIndices = state.getSelectedIndices();
        this.mAddedEntries = state.getAddedEntries();
        this.attaches = state.getAttaches();
        for(Integer index : mSelectedIndices) {
            if (index < entries.size()) {
                removedEntries.add(entries.get(index));
            }
        }
    }

    public void setListener(ChangeListener listener) {
        this.listener = listener;
        // Calls the listener at once so it sees the current state, so the listener must not be
        // null.
        listener.onChanged();
    }

    public long getTotalSize() {
        long size = 0;
        for(MailAttacheEntry entry : getEffectiveEntries()) {
            size += entry.getSize();
        }
        return size;
    }

    public void replaceEntries(List<MailAttacheEntry> list) {
        // Clears and refills the same list, so the saved indices now point into the new contents.
        entries.clear();
        entries.addAll(list);
        notifyListener();
    }

    public ArrayList<MailAttacheEntry> getEffectiveEntries() {
        // Both the removal and the duplicate check use each entry type's equals; for example,
        // virtual entries match by display name and local and remote files by URI.
        ArrayList<MailAttacheEntry> result = new ArrayList<MailAttacheEntry>(entries);
        for(MailAttacheEntry entry : removedEntries) {
            if(result.contains(entry)) {
                result.remove(entry);
            }
        }
        for(MailAttacheEntry entry : mAddedEntries) {
            if(!result.contains(entry)) {
                result.add(entry);
            }
        }
        return result;
    }

    public void removeEntry(MailAttacheEntry entry) {
    	// An added entry with the same display name is looked for first and simply dropped; only
    	// if there is none is an original with that name marked removed. Only the first match
    	// changes per call.
    	if(mAddedEntries!=null){
    		for(int i = 0; i < mAddedEntries.size(); i++) {  	
    			if(mAddedEntries.get(i).getDisplayName().equals(entry.getDisplayName())){
    				mAddedEntries.remove(i);
    				notifyListener();
    				return;
    			}
    		}
    	}
    	if(entries!=null){
    		for(int i = 0; i < entries.size(); i++) {
    			if(entries.get(i).getDisplayName().equals(entry.getDisplayName())){
    				mSelectedIndices.add(i);
    				removedEntries.add(entry);
    				notifyListener();
    				return;
    			}
    		}
    	}
    }

    private void notifyListener() {
        if (listener != null) listener.onChanged();
    }

    public void addEntry(MailAttacheEntry file) {
        mAddedEntries.add(file);
        notifyListener();
    }

    public void addEntries(List<MailAttacheEntry> entries) {
        mAddedEntries.addAll(entries);
        notifyListener();
    }

    /**
     * Removing an original or adding a file counts as a change; replacing entries does not.
     */
    public boolean hasChanges() {
        return !mSelectedIndices.isEmpty() || !mAddedEntries.isEmpty();
    }

    public boolean hasAttachments() {
        return !getEntries().isEmpty() || !mAddedEntries.isEmpty();
    }

    public List<String> getSelectedIds() {
        List<String> ids = new ArrayList<String>();
        for(Integer index : mSelectedIndices) {
            // Indices past the end of attaches are skipped, so removing an original when no Attach
            // list was added gives no id.
            if (index < attaches.size()) {
                ids.add(attaches.get(index).getFileId());
            }
        }
        return ids;
    }

    public void addAttaches(List<Attach> attaches) {
        if (attaches != null) {
            this.attaches.addAll(attaches);
        }
    }

    public ArrayList<MailAttacheEntry> getAddedEntries() {
        return mAddedEntries;
    }
    
    public ArrayList<MailAttacheEntry> getEntries() {
        return entries;
    }

    /**
     * The saved state holds the live lists rather than copies. It leaves out removedEntries, which
     * the restoring constructor rebuilds.
     */
    public State saveState() {
        return new State(entries, mSelectedIndices, mAddedEntries, attaches);
    }

    public interface ChangeListener {
        void onChanged();
    }



    public static class State implements Serializable {
        private static final long serialVersionUID = 173310856106478813L;
        private final ArrayList<MailAttacheEntry> entries;
        private List<Attach> attaches = new ArrayList<Attach>();
        private final List<Integer> mSelectedIndices;
        private final ArrayList<MailAttacheEntry> mAddedEntries;

        private State(ArrayList<MailAttacheEntry> entries, List<Integer> selectedIndices, ArrayList<MailAttacheEntry> addedEntries, List<Attach> attaches) {
            this.entries = entries;
            mSelectedIndices = selectedIndices;
            mAddedEntries = addedEntries;
            this.attaches = attaches;
        }

        public List<Attach> getAttaches() {
            return attaches;
        }

        public void setAttaches(List<Attach> attaches) {
            this.attaches = attaches;
        }

        public ArrayList<MailAttacheEntry> getEntries() {
            return entries;
        }

        public List<Integer> getSelectedIndices() {
            return mSelectedIndices;
        }

        public ArrayList<MailAttacheEntry> getAddedEntries() {
            return mAddedEntries;
        }
    }
}
