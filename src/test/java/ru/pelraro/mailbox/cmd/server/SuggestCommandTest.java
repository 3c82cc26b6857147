/*
 * Instrumentation tests for SuggestCommand. After authorize, Latin, Cyrillic, mixed-script and
 * empty queries all end with OK, while a query sent without authorizing ends with BAD_SESSION.
 * Only the status is checked, not the returned suggestions.
 */
package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.cmd.ServerRequest;

public class SuggestCommandTest extends ServerCommandTestBase
{

    public void testSearchLatin()
    {
        authorize();
        SuggestCommand suggestCommand = hasAccount("test");
        assertEquals(ServerRequest.Status.OK, suggestCommand.getStatus());
    }

    public void testSearchCyrillic()
    {
        authorize();
        // Unicode escapes keep the non-Latin query independent of source encoding, and URLEncoder
        // turns it into UTF-8 percent escapes.
        SuggestCommand suggestCommand = hasAccount("\u0442\u0435\u0441\u0442");
        assertEquals(ServerRequest.Status.OK, suggestCommand.getStatus());
    }

    public void testSearchMixed()
    {
        authorize();
        SuggestCommand suggestCommand = hasAccount("te\u0441\u0442");
        assertEquals(ServerRequest.Status.OK, suggestCommand.getStatus());
    }

    public void testEmptySearch()
    {
        authorize();
        // An empty query still produces a well-formed data parameter with nothing between the
        // quotes.
        SuggestCommand suggestCommand = hasAccount("");
        assertEquals(ServerRequest.Status.OK, suggestCommand.getStatus());
    }

    public void testBadSession()
    {
        SuggestCommand suggestCommand = hasAccount("test");
        assertEquals(ServerRequest.Status.BAD_SESSION, suggestCommand.getStatus());
    }

    private SuggestCommand hasAccount(String query)
    {
        final SuggestCommand suggestCommand = new SuggestCommand(getInstrumentation().getTargetContext(), getMailboxContext(),query);
        suggestCommand.execute();
        return suggestCommand;
    }

}
