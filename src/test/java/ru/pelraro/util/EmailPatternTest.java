/*
 * Checks AddressParser against a table of raw address strings, each paired with the number of
 * addresses it should yield. It also checks that each parsed email, apart from four listed
 * exceptions, matches Authenticator.EmailValidator2.EMAIL_PATTERN.
 */
package ru.pelraro.util;

import android.test.AndroidTestCase;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.util.address.AddressParser;
import ru.pelraro.util.address.MailAddress;

public class EmailPatternTest extends AndroidTestCase
{

    @SuppressWarnings("serial")
    public void testEmailPatterns() throws Exception {
        // Double-brace initialization creates an anonymous LinkedHashMap subclass, hence the
        // serial warning suppression. The linked map keeps insertion order, so inputs are logged
        // and checked in the order listed.
        Map<String, Integer> addresses = new LinkedHashMap<String, Integer>() {
            {
                put("", 1);
                put("", 1);
                put("", 1);
                put("", 1);
                put("", 2);
                put("", 2);
                put("", 2);
                put("", 2);
                put("", 2);
                put("", 1);
                put("", 1);
                put("", 2);
                put("", 1);
                put("", 1);
                put("", 1);
                put("", 1);
                put("", 1);
                put("", 1);
                put("", 2);
                put("", 2);
                put("", 3);
                put("", 3);
                put("", 2);
                put("", 1);
                put("", 1);
                put("", 1);
                put("", 1);
                put("", 1);
                put("", 2);
                put("", 2);
                put("", 1);
                put("", 2);
                put("", 2);
                put("", 4);
                put("", 4);
                put("", 4);
                put("", 2);
            }
        };

        for (String mime : addresses.keySet()) {
            Log.d(getName(), mime + "");
            MailAddress[] mailAddresses = AddressParser.parse(mime);
            // The input itself is the assertion message, so a failing count names the string that
            // caused it.
            assertEquals(mime, addresses.get(mime), (Integer) mailAddresses.length);
            for (MailAddress address : mailAddresses) {
                // Emails equal to any of the four listed values skip the pattern check; every
                // other email must match the pattern in full.
                if (!address.getEmail().equals("")
                        && !address.getEmail().equals("")
                        && !address.getEmail().equals("")
                        && !address.getEmail().equals("")) {
                    assertTrue(address.getEmail(),
                            Authenticator.EmailValidator2.EMAIL_PATTERN.matcher(address.getEmail())
                                    .matches());
                }
            }
        }
    }
}
