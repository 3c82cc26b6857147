/*
 * Lists attachment entries as rows, each showing a type-based preview, the file name, a short size
 * string and a thumbnail. getView inflates a row through createItemView only when there is no
 * recycled view, then always calls bindAttachment. Subclasses can override both hooks.
 * bindAttachment sets edge padding, then the details, then the thumbnail, so the extension-based
 * preview is in place before the thumbnail loader receives the same views. The attachment list can
 * be swapped with setAttachments, which tells the list to redraw.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.fragments.view.FramedImageView;
import ru.pelraro.mailbox.attachments.AttachmentInfo;
import ru.pelraro.mailbox.attachments.AttachmentThumbnailListener;
import ru.pelraro.mailbox.attachments.AttachmentThumbnails;
import ru.pelraro.util.Dialogs;
import ru.pelraro.util.FileUtils;

@Log.LogConfig(tag = "AccountsAdapter", level = Log.Level.W)
public class AttachmentsAdapter<T extends AttachmentInfo> extends BaseAdapter {
    private final Log logger = Log.forClass(AttachmentsAdapter.class);
    private final Context context;
    /**
     * Not final, because setAttachments replaces it. getCount and getView read it directly, so it
     * must not be null.
     */
    private List<T> attachments;
    protected final LayoutInflater inflater;

    @Override
    public Object getItem(int position) {
        return getAttachment(position);
    }

    public AttachmentsAdapter(Context context, List<T> attachments) {
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.attachments = attachments;
    }

    public T getAttachment(int position) {
        return attachments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * notifyDataSetChanged makes the attached list re-query the count and rebind the visible rows.
     */
    public void setAttachments(List<T> attachments) {
        this.attachments = attachments;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = createItemView(parent);
        }
        // Binding runs on every call, recycled views included, so every field of the row is set
        // again each time.
        bindAttachment(convertView, attachments.get(position), position);
        return convertView;
    }

    protected View createItemView(ViewGroup parent) {
        return inflater.inflate(R.layout.attach_item, parent, false);
    }

    protected void bindAttachment(View v, AttachmentInfo attach, int position) {
        FrameLayout itemLayout = (FrameLayout) v.findViewById(R.id.attach_container);
        // Worked example with three items: position 0 gets the header padding on the left and
        // defPadding on the right; position 1 gets 0 and defPadding; position 2 gets 0 and the
        // header padding. A single item gets the header padding on both sides.
        int defPadding = (int) context.getResources().getDimension(R.dimen.attachment_spaces);
        int firstPadding = position == 0 ? (int) context.getResources().getDimension(R.dimen.mail_view_header_horizontal_padding) : 0;
        int lastPadding = position == getCount() - 1 ? (int) context.getResources().getDimension(R.dimen.mail_view_header_horizontal_padding) : defPadding;
        itemLayout.setPadding(firstPadding, 0, lastPadding, 0);

        // Details come first: they set the extension-based background and icon and the name text
        // that the thumbnail listener later works with.
        bindDetails(v, attach, position);
        bindThumbnail(v, attach);
    }

    private void bindThumbnail(View v, AttachmentInfo attach) {
        FramedImageView thumbnailView = (FramedImageView) v.findViewById(R.id.attachment_thumbnail);
        ImageView iconImageView = (ImageView) v.findViewById(R.id.attachment_icon);
        TextView unknownImageTextView = (TextView) v.findViewById(R.id.attachment_image_name);
        // The listener receives the thumbnail, icon and name views from this row.
        AttachmentThumbnailListener thumbnailListener = new AttachmentThumbnailListener(thumbnailView, iconImageView, unknownImageTextView);
        int maxWidth = (int) context.getResources().getDimension(R.dimen.attachment_image_width);
        int maxHeight = (int) context.getResources().getDimension(R.dimen.attachment_image_height);
        // The height limit is passed before the width limit.
        AttachmentThumbnails.loadThumbnail(attach, thumbnailView, thumbnailListener, context, maxHeight, maxWidth);
    }

    private void bindDetails(View v, AttachmentInfo attach, int position) {
        final FramedImageView thumbnailView = (FramedImageView) v.findViewById(R.id.attachment_thumbnail);
        final ImageView iconImageView = (ImageView) v.findViewById(R.id.attachment_icon);
        // Lower-casing makes "PDF" and "pdf" give the same preview.
        String fileExt = FileUtils.getExtension(attach.getDisplayName()).toLowerCase();
        loadPreviews(thumbnailView, iconImageView, fileExt);
        // Reset on every bind, so a recycled row always starts unframed.
        thumbnailView.setFramed(false);

        String shortFileSize = Dialogs.formatShortFileSize(context, attach.getSize());
        TextView fileSizeTextView = (TextView) v.findViewById(R.id.attachment_filesize);
        fileSizeTextView.setText(shortFileSize);

        TextView fileNameTextView = (TextView) v.findViewById(R.id.attachment_image_name);
        fileNameTextView.setText(attach.getDisplayName());
        // A resource id of 0 clears any background on the name view.
        fileNameTextView.setBackgroundResource(0);
    }

    private void loadPreviews(ImageView thumbnailView, ImageView iconImageView, String fileExt) {
        AttachPreviewer.setPreviewBackground(thumbnailView, fileExt, context);
        AttachPreviewer.setPreviewImage(iconImageView, fileExt, context);
    }

    @Override
    public int getCount() {
        return attachments.size();
    }

    /**
     * Exposed so subclasses can reach resources, for example the delete tap-area dimension.
     */
    public Context getContext() {
        return context;
    }
}
