/*
 * Editable variant of the attachment list, using a row layout that has a delete button. Each bind
 * first runs the base row binding and then wires the delete button. Tapping the button passes the
 * bound MailAttacheEntry to the OnDeleteListener given at construction. The adapter does not
 * change its own list; the owner can pass an updated list through setAttachments.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.mailbox.attachments.AttachmentInfo;
import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.util.MiscUtils;

@Log.LogConfig(tag = "AccountsAdapter", level = Log.Level.W)
public class AttachmentsEditAdapter extends AttachmentsAdapter<MailAttacheEntry> {
    /**
     * Called on every delete tap without a null check, so it must be non-null when a delete button
     * can be clicked.
     */
    private final OnDeleteListener listener;


    public AttachmentsEditAdapter(Context context, List<MailAttacheEntry> attachments, OnDeleteListener listener) {
        super(context, attachments);
        this.listener = listener;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    protected View createItemView(ViewGroup parent) {
        return inflater.inflate(R.layout.attach_add_item, parent, false);
    }

    @Override
    protected void bindAttachment(View v, AttachmentInfo attach, int position) {
        super.bindAttachment(v, attach, position);
        // Runs after the base binding so that the delete button is wired on a fully bound row.
        bindDeleteButton(v, attach, position);
    }

    private void bindDeleteButton(View v, AttachmentInfo attach, int position) {
        View deleteIcon = v.findViewById(R.id.attachment_delete_btn);
        float deleteExpandTapArea = getContext().getResources().getDimension(R.dimen.attach_delete_expand_tap_area);
        // Widens the clickable area around the small delete icon by the configured dimension.
        MiscUtils.expandTouchAreaByFactor(deleteIcon, deleteExpandTapArea);
        // The entry is kept in the tag and re-set on each bind, so a recycled row always reports
        // the attachment it currently shows. The cast in onClick holds because this adapter only
        // holds MailAttacheEntry items.
        deleteIcon.setTag(attach);
        deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDelete((MailAttacheEntry) v.getTag());
            }
        });
    }

    /**
     * Implemented by the owner of the list to react when the user removes an attachment.
     */
    public interface OnDeleteListener {
        void onDelete(MailAttacheEntry attachment);
    }
}
