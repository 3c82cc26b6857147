/*
 * Handles compose-style intents: ACTION_SEND typed "plain/text", VIEW or SENDTO with a mailto Uri,
 * and any other SENDTO. canHandle parses recipients into fields, plus cc, bcc, subject and body in
 * the mailto case, and apply copies those fields to the builder. The fields are not reset between
 * intents. A value parsed for an earlier intent therefore remains if a later one does not set it.
 */
package ru.pelraro.share.intent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import ru.pelraro.share.NewMailParameters;

class EmailShareHandler extends BaseShareHandler {

    private String[] to;
    private String[] cc;
    private String[] bcc;
    private String subject;
    private String body;
    
    protected EmailShareHandler(NewMailParameters.Builder builder, Context context) {
        super(builder, context);
    }

    /**
     * Looks for recipients in this order: EXTRA_EMAIL, then the data Uri, then an empty array when
     * there are neither extras nor data. When extras exist but hold no email and there is no data,
     * the result is null.
     */
    private String[] getRecipients2(Intent intent) {
        Bundle extras = intent.getExtras();
        Uri data = intent.getData();
        if (extras != null) {
            String[] recipients = getRecipientsFromExtras(extras);
            if (recipients == null && data != null) {
                recipients = getRecipientsFromUri(data);
            }
            return recipients;
        } else if (data != null) {
            return getRecipientsFromUri(data);
        } else {
            return new String[0];
        }
    }
    
    private String[] getRecipientsFromExtras(Bundle bundle) {
        return (String[]) bundle.get(Intent.EXTRA_EMAIL);
    }
    
    private String[] getRecipientsFromUri(Uri data) {
        return new String[] {data.getSchemeSpecificPart()};
    }

    private String getQuerySubject(Intent intent) {
        Uri data = intent.getData();
        return data != null ? data.getQueryParameter("subject") : null;
    }

    @Override
    boolean canHandle(Intent intent) {
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            // Matched literally, so an intent typed "text/plain" is not accepted by this branch.
            if ("plain/text".equals(intent.getType())) {
                to = getRecipients2(intent);
                return true;
            }
        } else {
            if ((Intent.ACTION_VIEW.equals(intent.getAction()) || Intent.ACTION_SENDTO.equals(intent.getAction()))
                    && intent.getData() != null && intent.getData().getScheme().equals("mailto")) {
                parseMailto(intent);
                return true;
            }
            // Covers SENDTO with no data or a non-mailto Uri.
            if (Intent.ACTION_SENDTO.equals(intent.getAction())) {
                to = getRecipients2(intent);
                return true;
            }
        }
        
        return false;
    }

    private void parseMailto(Intent intent) {
        MailtoParser mailtoParser = new MailtoParser();
        mailtoParser.parse(intent.getData());
        if (mailtoParser.getTo() != null) {
            // Splits on "," without trimming. MailtoParser joins with ", ", so "a@x, b@y" becomes
            // {"a@x", " b@y"}.
            to = mailtoParser.getTo().split(",");
        }
        if (mailtoParser.getCc() != null) {
            cc = mailtoParser.getCc().split(",");
        }
        if (mailtoParser.getBcc() != null) {
            bcc = mailtoParser.getBcc().split(",");
        }
        // Subject and body are assigned even when null; the builder's setters then keep their
        // previous values.
        subject = mailtoParser.getSubject();
        body = mailtoParser.getBody();
    }
    
    @Override
    void apply() {
        // A null to, cc or bcc replaces any array set earlier, while null subject or body leave
        // the builder unchanged.
        builder.setRecipients(to)
        .setCc(cc)
        .setBcc(bcc)
        .setSubject(subject)
        .setBody(body);
    }
}
