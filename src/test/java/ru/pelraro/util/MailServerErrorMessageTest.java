/*
 * Checks the text ErrorMessageFormatter.format builds for status 400 from a list of invalid server
 * fields. Each test makes a list, formats it with the same code and body, and compares the result
 * with strings from app resources. The cases show three shapes. One field gives the single-field
 * text, a space and that field's name. A server and port of the same group give the plural text, a
 * space, then host and port joined by a comma. A null list, or two fields of the same kind from
 * different groups, gives the generic 400 text.
 */
package ru.pelraro.util;

import android.test.AndroidTestCase;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.auth.request.MailServerParametersRequest.ENUM_INVALID_FIELD;
import ru.pelraro.mailapp.ErrorMessageFormatter;

public class MailServerErrorMessageTest extends AndroidTestCase
{
    /**
     * A collect port alone maps to the port field name.
     */
    public void testCollectPortInvalid()
    {
        List<ENUM_INVALID_FIELD> fields = new ArrayList<ENUM_INVALID_FIELD>();
        fields.add(ENUM_INVALID_FIELD.COLLECT_PORT);
        String actualMsg = ErrorMessageFormatter.format(getContext(), 400, "body", fields);
        String expectMsg = getContext().getString(R.string.error_code_unknow_domain_400_single) + " " + getContext().getString(R.string.error_code_unknow_domain_field_port);
        assertTrue(actualMsg.equals(expectMsg));
    }
    
    /**
     * A collect server alone maps to the host field name, the same name used for the SMTP server.
     */
    public void testCollectServerInvalid()
    {
        List<ENUM_INVALID_FIELD> fields = new ArrayList<ENUM_INVALID_FIELD>();
        fields.add(ENUM_INVALID_FIELD.COLLECT_SERVER);
        String actualMsg = ErrorMessageFormatter.format(getContext(), 400, "body", fields);
        String expectMsg = getContext().getString(R.string.error_code_unknow_domain_400_single) + " " + getContext().getString(R.string.error_code_unknow_domain_field_host);
        assertTrue(actualMsg.equals(expectMsg));
    }
    
    /**
     * The SMTP server also maps to the host name, so the message does not say which server group
     * is wrong.
     */
    public void testSmtpServerInvalid()
    {
        List<ENUM_INVALID_FIELD> fields = new ArrayList<ENUM_INVALID_FIELD>();
        fields.add(ENUM_INVALID_FIELD.SMTP_SERVER);
        String actualMsg = ErrorMessageFormatter.format(getContext(), 400, "body", fields);
        String expectMsg = getContext().getString(R.string.error_code_unknow_domain_400_single) + " " + getContext().getString(R.string.error_code_unknow_domain_field_host);
        assertTrue(actualMsg.equals(expectMsg));
    }
    
    /**
     * The SMTP port uses the same port name as the collect port.
     */
    public void testSmtpPortInvalid()
    {
        List<ENUM_INVALID_FIELD> fields = new ArrayList<ENUM_INVALID_FIELD>();
        fields.add(ENUM_INVALID_FIELD.SMTP_PORT);
        String actualMsg = ErrorMessageFormatter.format(getContext(), 400, "body", fields);
        String expectMsg = getContext().getString(R.string.error_code_unknow_domain_400_single) + " " + getContext().getString(R.string.error_code_unknow_domain_field_port);
        assertTrue(actualMsg.equals(expectMsg));
    }
    
    /**
     * The CODE field maps to the captcha field name.
     */
    public void testCaptchaCodeInvalid()
    {
        List<ENUM_INVALID_FIELD> fields = new ArrayList<ENUM_INVALID_FIELD>();
        fields.add(ENUM_INVALID_FIELD.CODE);
        String actualMsg = ErrorMessageFormatter.format(getContext(), 400, "body", fields);
        String expectMsg = getContext().getString(R.string.error_code_unknow_domain_400_single) + " " + getContext().getString(R.string.error_code_unknow_domain_field_captcha);
        assertTrue(actualMsg.equals(expectMsg));
    }
    
    /**
     * Two port fields from different groups produce the generic text with no field names, not the
     * plural form.
     */
    public void testSmtpAndCollectPortInvalid()
    {
        List<ENUM_INVALID_FIELD> fields = new ArrayList<ENUM_INVALID_FIELD>();
        fields.add(ENUM_INVALID_FIELD.SMTP_PORT);
        fields.add(ENUM_INVALID_FIELD.COLLECT_PORT);
        String actualMsg = ErrorMessageFormatter.format(getContext(), 400, "body", fields);
        String expectMsg = getContext().getString(R.string.error_code_unknow_domain_400);
        assertTrue(actualMsg.equals(expectMsg));
    }
    
    /**
     * The same rule applies to two servers from different groups: the generic text is expected.
     */
    public void testSmtpAndCollectServerInvalid()
    {
        List<ENUM_INVALID_FIELD> fields = new ArrayList<ENUM_INVALID_FIELD>();
        fields.add(ENUM_INVALID_FIELD.SMTP_SERVER);
        fields.add(ENUM_INVALID_FIELD.COLLECT_SERVER);
        String actualMsg = ErrorMessageFormatter.format(getContext(), 400, "body", fields);
        String expectMsg = getContext().getString(R.string.error_code_unknow_domain_400);
        assertTrue(actualMsg.equals(expectMsg));
    }
    
    /**
     * A null list must not throw and gives the generic text.
     */
    public void testNullFieldsGeneric()
    {
        String actualMsg = ErrorMessageFormatter.format(getContext(), 400, "body", null);
        String expectMsg = getContext().getString(R.string.error_code_unknow_domain_400);
        assertTrue(actualMsg.equals(expectMsg));
    }
    
    /**
     * SMTP server and port together expect the plural text, then the host name, a comma and the
     * port name.
     */
    public void testSmtpServerAndPortPlural()
    {
        List<ENUM_INVALID_FIELD> fields = new ArrayList<ENUM_INVALID_FIELD>();
        fields.add(ENUM_INVALID_FIELD.SMTP_SERVER);
        fields.add(ENUM_INVALID_FIELD.SMTP_PORT);
        String actualMsg = ErrorMessageFormatter.format(getContext(), 400, "body", fields);
        String expectMsg = getContext().getString(R.string.error_code_unknow_domain_400_plural) + " "
                + getContext().getString(R.string.error_code_unknow_domain_field_host) + ", " + getContext().getString(R.string.error_code_unknow_domain_field_port);
        assertTrue(actualMsg.equals(expectMsg));
    }
    
    /**
     * Collect server and port follow the same plural pattern as the SMTP pair.
     */
    public void testCollectServerAndPortPlural()
    {
        List<ENUM_INVALID_FIELD> fields = new ArrayList<ENUM_INVALID_FIELD>();
        fields.add(ENUM_INVALID_FIELD.COLLECT_SERVER);
        fields.add(ENUM_INVALID_FIELD.COLLECT_PORT);
        String actualMsg = ErrorMessageFormatter.format(getContext(), 400, "body", fields);
        String expectMsg = getContext().getString(R.string.error_code_unknow_domain_400_plural) + " "
                + getContext().getString(R.string.error_code_unknow_domain_field_host) + ", " + getContext().getString(R.string.error_code_unknow_domain_field_port);
        assertTrue(actualMsg.equals(expectMsg));
    }
    
}
