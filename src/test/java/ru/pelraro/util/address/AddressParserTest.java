/*
 * Checks that AddressParser splits a recipients line into addresses and that an address's text
 * form parses back.
 */
package ru.pelraro.util.address;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddressParserTest {

    @Test
    public void splitsARecipientsLineIntoAddresses() {
        // The line mixes a quoted name holding a comma, a parenthesised comment, ";" and "," as
        // separators, and an empty entry.
        MailAddress[] addresses = AddressParser.parse(
                "\"Doe, Jane\" <jane@mail.example> (work); bob@mail.example, , Ann <ann@mail.example>");
        // The empty entry between the two commas yields no address, so three remain.
        assertEquals(3, addresses.length);
        assertEquals("Doe, Jane", addresses[0].getName());
        assertEquals("jane@mail.example", addresses[0].getEmail());
        assertNull(addresses[1].getName());
        assertEquals("bob@mail.example", addresses[1].getEmail());
        assertEquals("Ann", addresses[2].getName());
        assertEquals("\"Ann\" <ann@mail.example>", addresses[2].toString());
        // The first address's text keeps its name's comma inside quotes, so parsing it again
        // yields one address, not two.
        assertEquals(1, AddressParser.parse(addresses[0].toString()).length);
    }
}
