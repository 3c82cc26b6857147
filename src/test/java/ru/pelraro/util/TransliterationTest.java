/*
 * Checks that two MailAddress objects, written out with toString and each followed by a comma,
 * parse back through AddressParser into exactly two addresses. This means the trailing comma after
 * the last address must not produce a third entry.
 */
package ru.pelraro.util;

import junit.framework.TestCase;

import ru.pelraro.util.address.MailAddress;
import ru.pelraro.util.address.AddressParser;

public class TransliterationTest extends TestCase {
    public void testTransliteration() {
        MailAddress[] addresses = {
                new MailAddress("Jane Doe",
                        "",
                        null),
                new MailAddress("jane.doe",
                              "",
                              null),
        };
        StringBuilder sb = new StringBuilder();
        for (MailAddress addr : addresses) {
            sb.append(addr.toString()).append(",");
        }
        MailAddress[] parsed = AddressParser.parse(sb.toString());

        assertEquals(2, parsed.length);
    }


}
