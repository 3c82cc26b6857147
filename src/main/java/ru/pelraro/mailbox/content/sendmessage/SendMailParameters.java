/*
 * Holds one outgoing message's fields and turns them into the form pairs of a send request.
 * Builder collects the values, and the constructor copies them. It then calls the overridable
 * setSendingModeFields and createCommand, so subclasses choose the request mode and command type
 * while the base object is still being built. toNameValuePairList combines the mode fields with
 * the copied message fields.
 */
package ru.pelraro.mailbox.content.sendmessage;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.pelraro.mailbox.attachments.AttachmentsEditor;
import ru.pelraro.mailbox.cmd.send.ComplexSendMessage;
import ru.pelraro.mailbox.content.MailboxContext;

public class SendMailParameters {
    protected ComplexSendMessage command;
    private String mSendingModeMessageId;
    private Handler mProgressHandler;
    private String mMessageBody;
    private String mSubject;
    private String mCaptcha;
    private String mCc;
    private String mBcc;
    private String mTo;
    private boolean mIsHtml;
    private AttachmentsEditor mAttachmentsEditor;
    private String mBundleMessageId;
    /**
     * Generated per instance in setSendingModeFields; sent as "message" only while no bundle id is
     * set.
     */
    private String mUniqueMessageId;
    protected int progressHandlerAction;
    /**
     * Set by setSendingModeFields or its overrides; mMessageFieldName stays null in the base
     * class, so the base request has no message-id pair.
     */
    protected String mFuncFiledValue;
    protected String mSendingModeFiledName;
    protected String mMessageFieldName;

    protected SendMailParameters(Builder builder, Context context, MailboxContext mailboxContext) {
        // Order matters: values are copied first and mode fields set second, and the command is
        // built last because it receives this object. Subclass overrides run here, before any
        // subclass constructor body.
        setParams(builder);
        setSendingModeFields();
        this.command = createCommand(context, mailboxContext);
    }

    private void setParams(Builder builder) {
        this.mBundleMessageId = builder.mBundleMessageId;
        this.mSendingModeMessageId = builder.mSendingModeMessageId;
        this.mMessageBody = builder.mMessageBody;
        this.mSubject = builder.mSubject;
        this.mCaptcha = builder.mCaptcha;
        this.mCc = builder.mCc;
        this.mBcc = builder.mBcc;
        this.mTo = builder.mTo;
        this.mIsHtml = builder.mIsHtml;
        this.mProgressHandler = builder.mProgressHandler;
        this.mAttachmentsEditor = builder.mAttachmentsEditor;
    }

    /**
     * Overrides must call super first, since it makes mUniqueMessageId and the default send mode
     * that they partly replace.
     */
    protected void setSendingModeFields() {
        mUniqueMessageId = generateUniqueMailMessageId();
        mFuncFiledValue = "send";
        mSendingModeFiledName = "send";
        progressHandlerAction = 4;
    }

    protected ComplexSendMessage createCommand(Context context, MailboxContext mailboxContext) {
        return new ComplexSendMessage(context, mailboxContext, this);
    }

    // Last 8 hex digits of the current time in milliseconds
    private String generateUniqueMailMessageId() {
        String hexString = Long.toHexString(System.currentTimeMillis());
        int diff = hexString.length() - 8;
        // E.g. a timestamp whose hex form is "18f2a3b4c5d" (11 digits) gives diff 3 and
        // "2a3b4c5d"; a hex string of 8 digits or fewer is returned unpadded.
        if (diff > 0) {
            diff = hexString.length() - 8;
            hexString = hexString.substring(diff);
        }

        return hexString;
    }

    /**
     * Body, Subject and To are always added, even when null. CC and BCC are added when non-null,
     * even if empty. The captcha is added only when it is neither null nor empty. The base class
     * starts with func_name=send and send=1.
     */
    public List<NameValuePair> toNameValuePairList() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("func_name", mFuncFiledValue));
        params.add(new BasicNameValuePair(mSendingModeFiledName, "1"));

        // Both the subclass field name and the builder's id are required; if either is missing,
        // the pair is left out.
        if(mMessageFieldName != null && mSendingModeMessageId != null) {
            params.add(new BasicNameValuePair(mMessageFieldName, mSendingModeMessageId));
        }

        if(getIsHtml()) {
            params.add(new BasicNameValuePair("HTMLMessage", "1"));
        }

        params.add(new BasicNameValuePair("message", getBundleMessageId()));
        params.add(new BasicNameValuePair("Body", mMessageBody));
        params.add(new BasicNameValuePair("Subject", mSubject));
        params.add(new BasicNameValuePair("To", mTo));

        if (mCc != null) {
            params.add(new BasicNameValuePair("CC", mCc));
        }
        if (mBcc != null) {
            params.add(new BasicNameValuePair("BCC", mBcc));
        }
        if (!TextUtils.isEmpty(mCaptcha)) {
            params.add(new BasicNameValuePair("security_image_word", mCaptcha));
        }
        return params;
    }

    public String getSendingModeMessageId() {
        return mSendingModeMessageId;
    }

    public Handler getProgressHandler() {
        return mProgressHandler;
    }

    public String getMessageBody() {
        return mMessageBody;
    }

    public String getSubject() {
        return mSubject;
    }

    public String getCaptcha() {
        return mCaptcha;
    }

    public String getCc() {
        return mCc;
    }

    public String getBcc() {
        return mBcc;
    }

    public String getTo() {
        return mTo;
    }

    public boolean getIsHtml() {
        return mIsHtml;
    }

    public AttachmentsEditor getAttachmentsEditor() {
        return mAttachmentsEditor;
    }

    public String getBundleMessageId() {
        // Falls back to the id made in the base setSendingModeFields, so it is non-null whenever
        // that ran.
        return mBundleMessageId != null ? mBundleMessageId : mUniqueMessageId;
    }

    public void setBundleMessageId(String bundleMessageId) {
        // Replaces the id after construction; later toNameValuePairList calls send the new value.
        this.mBundleMessageId = bundleMessageId;
    }

    public int getProgressHandlerAction() {
        return progressHandlerAction;
    }

    public ComplexSendMessage getCommand() {
        return command;
    }

    /**
     * Every field defaults to null or false, and each setter returns this for chaining; the outer
     * constructor reads these private fields directly.
     */
    public static class Builder {
        private String mSendingModeMessageId;
        private Handler mProgressHandler;
        private String mMessageBody;
        private String mSubject;
        private String mCaptcha;
        private String mCc;
        private String mBcc;
        private String mTo;
        private boolean mIsHtml;
        private AttachmentsEditor mAttachmentsEditor;
        private String mBundleMessageId;

        public Builder() {

        }

        public Builder setSendingModeMessageId(String sendingModeMessageId) {
            mSendingModeMessageId = sendingModeMessageId;
            return this;
        }

        public Builder setProgressHandler(Handler progressHandler) {
            mProgressHandler = progressHandler;
            return this;
        }

        public Builder setMessageBody(String message) {
            mMessageBody = message;
            return this;
        }

        public Builder setSubject(String subject) {
            mSubject = subject;
            return this;
        }

        public Builder setCaptcha(String captcha) {
            mCaptcha = captcha;
            return this;
        }

        public Builder setCc(String cc) {
            mCc = cc;
            return this;
        }

        public Builder setBcc(String bcc) {
            mBcc = bcc;
            return this;
        }

        public Builder setTo(String to) {
            mTo = to;
            return this;
        }

        public Builder setHtml(boolean isHtml) {
            mIsHtml = isHtml;
            return this;
        }

        public Builder setAttachmentsEditor(AttachmentsEditor attachmentsEditor) {
            mAttachmentsEditor = attachmentsEditor;
            return this;
        }

        public Builder setBundleMessageId(String bundleMessageId) {
            mBundleMessageId = bundleMessageId;
            return this;
        }

        /**
         * Subclass builders override this to return their own parameters type; the command is
         * created inside this call.
         */
        public SendMailParameters build(Context context, MailboxContext mailboxContext) {
            return new SendMailParameters(this, context, mailboxContext);
        }
    }
}
