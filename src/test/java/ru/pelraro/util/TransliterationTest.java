package ru.pelraro.util;

import junit.framework.TestCase;

import ru.pelraro.util.address.Address;
import ru.pelraro.util.address.AddressParser;

public class TransliterationTest extends TestCase {
    public void testTransliteration() {
        Address[] addresses = {
                new Address("Jane Doe",
                        "",
                        null),
                new Address("jane.doe",
                              "",
                              null),
        };
        StringBuilder sb = new StringBuilder();
        for (Address addr : addresses) {
            sb.append(addr.toString()).append(",");
        }
        Address[] parsed = AddressParser.parse(sb.toString());

        assertEquals(2, parsed.length);
    }


}
