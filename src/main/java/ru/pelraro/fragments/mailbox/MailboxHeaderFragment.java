package ru.pelraro.fragments.mailbox;

import com.my.mail.R;

/**
 * Message view for the sent folder: the recipients lead the header and the sender and copies
 * sit in the block the show/hide button opens.
 */
public class MailboxHeaderFragment extends MailViewFragment {

    @Override
    protected int getHeaderLayoutId() {
        return R.layout.mailview_header_to_from;
    }

    @Override
    protected void bindAddresses(HeaderInfo<?> info, boolean fromLoading) {
        // Only the to block gets the show/hide button; from and cc fill the block it opens.
        fillAddressBlockWithExtras(getToAddressBlock(), info.getToAddress(), R.string.mailbox_to, getShowHiddenButtonView(), null);
        fillAddressBlock(getFromAddressBlock(), info.getFromAddress(), R.string.mailbox_from);
        fillAddressBlock(getCcAddressBlock(), info.getCcAddress(), R.string.mailbox_cc);
    }
}
