/*
 * Checks FiltersCommand two ways: one test fetches the live filter list from the server, and two
 * tests run FiltersCommand's static classifiers over a fixed JSON of six filters. For the fixed
 * filters, each result is compared with a hand-written expectation in a map keyed by filter id.
 * The tests that need a session call authorize first, which runs a TORNADO_MPOP authorization
 * request.
 */
package ru.pelraro.mailbox.cmd.server;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.ServerRequest;

public class FiltersCommandTest extends ServerCommandTestBase {

    /**
     * The filters are shaped like the server response. The expected maps below are keyed by these
     * ids, so the two must be edited together.
     */
    private static final String filtersJson = "{\"body\":[{\"conditionsOr\":false,\"actions\":{\"remove\":false,\"move\":\"9\",\"forward\":[],\"flag\":false,\"reply\":null,\"read\":false,\"reject\":false,\"notify\":[]},\"applyToSpam\":false,\"continue\":false,\"id\":\"af3933282061800b2be657c33b43e01a\",\"conditions\":[{\"value\":\"*sender.one@host.example*\",\"name\":\"from\",\"not\":false}],\"enabled\":true},{\"conditionsOr\":false,\"actions\":{\"remove\":false,\"move\":\"500002\",\"forward\":[],\"flag\":false,\"reply\":null,\"read\":true,\"reject\":false,\"notify\":[]},\"applyToSpam\":false,\"continue\":false,\"id\":\"cb83fd49f55a2b5498f3c944e7d6ca87\",\"conditions\":[{\"value\":\"*tester@host.example*\",\"name\":\"to\",\"not\":false}],\"enabled\":true},{\"conditionsOr\":false,\"actions\":{\"remove\":false,\"move\":null,\"forward\":[],\"flag\":false,\"reply\":null,\"read\":true,\"reject\":false,\"notify\":[]},\"applyToSpam\":false,\"continue\":false,\"id\":\"1fbdfd5f1ab893d09eb74145485e5e44\",\"conditions\":[{\"value\":\"*sender.two@host.example*\",\"name\":\"from\",\"not\":false}],\"enabled\":true},{\"conditionsOr\":false,\"actions\":{\"remove\":false,\"move\":null,\"forward\":[],\"flag\":false,\"reply\":null,\"read\":true,\"reject\":false,\"notify\":[]},\"applyToSpam\":false,\"continue\":false,\"id\":\"06acc7b14c600714e1f8d8a393a6e8fc\",\"conditions\":[{\"value\":\"*sender.three@host.example*\",\"name\":\"from\",\"not\":false},{\"value\":\"*sender.four@host.example*\",\"name\":\"from\",\"not\":false}],\"enabled\":true},{\"conditionsOr\":false,\"actions\":{\"remove\":false,\"move\":\"9\",\"forward\":[],\"flag\":true,\"reply\":null,\"read\":true,\"reject\":false,\"notify\":[]},\"applyToSpam\":false,\"continue\":false,\"id\":\"963bcffd4fe4af670d50fd062287d4fa\",\"conditions\":[{\"value\":\"*sender.five@host.example*\",\"name\":\"from\",\"not\":false}],\"enabled\":true},{\"conditionsOr\":false,\"actions\":{\"remove\":true,\"move\":null,\"forward\":[],\"flag\":false,\"reply\":null,\"read\":false,\"reject\":false,\"notify\":[]},\"applyToSpam\":false,\"continue\":false,\"id\":\"84d827558c18a766c61ff6979972e9fc\",\"conditions\":[{\"value\":\"*sender.six@host.example*\",\"name\":\"from\",\"not\":false}],\"enabled\":true}],\"email\":\"tester@host.example\",\"status\":200,\"last_modified\":1395053568,\"htmlencoded\":false}";

    public void testFilterCount() {
        authorize();
        // execute is called before the status and the filter list are read, and both assertions
        // below depend on that order.
        final FiltersCommand filtersCommand = new FiltersCommand(getInstrumentation().getTargetContext(), getMailboxContext());
        filtersCommand.execute();
        assertEquals(ServerRequest.Status.OK, filtersCommand.getStatus());
        // This counts the live account's filters, so the expected 1 depends on what the server
        // holds for the test account.
        assertEquals(filtersCommand.getFilters().size(), 1);
    }
    
    /**
     * Expected only-move-from results: a "to" condition or a null move gives false. The filter
     * with flag true still gives true here, because flag is not checked by this method.
     */
    private Map<String, Boolean> moveFromResults = new HashMap<String, Boolean>() {
        {
            // The first filter moves to folder "9" on a single "from" condition, with remove and
            // flag false, so it gives true.
            put("af3933282061800b2be657c33b43e01a", true);
            put("1fbdfd5f1ab893d09eb74145485e5e44", false);
            put("cb83fd49f55a2b5498f3c944e7d6ca87", false);
            // This filter has two "from" conditions but a null move, so it gives false.
            put("06acc7b14c600714e1f8d8a393a6e8fc", false);
            put("963bcffd4fe4af670d50fd062287d4fa", true);
            put("84d827558c18a766c61ff6979972e9fc", false);
        }
    };
    
    /**
     * Unboxing the map value throws if an id is not listed, so every id in the JSON needs an
     * entry.
     */
    private boolean isExpectedMoveFrom(String filterId) {
        return moveFromResults.get(filterId);
    }

    public void testMoveFromMatch() {
        authorize();
        try {
            // Each test parses the string again, so the two loops share no parsed objects.
            final JSONObject filters = new JSONObject(filtersJson);
            final JSONArray filtersArray = filters.getJSONArray("body");
            for (int i = 0; i < filtersArray.length(); i++) {
                final JSONObject filter = filtersArray.getJSONObject(i);
                final JSONArray conditions = filter.getJSONArray("conditions");
                final JSONObject actions = filter.getJSONObject("actions");
                // The id is only used to look up the expectation. A filter without an id makes
                // getString throw into the catch below.
                final String id = filter.getString("id");
                // Only the conditions array and the actions object are passed, so fields such as
                // enabled, applyToSpam and conditionsOr cannot affect the result.
                assertEquals(FiltersCommand.hasOnlyMoveFromConditions(conditions, actions), isExpectedMoveFrom(id));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Expected no-action results: a null move still counts as no action. The filters with flag
     * true or remove true give false.
     */
    private Map<String, Boolean> noActionResults = new HashMap<String, Boolean>() {
        {
            // A filter that only moves to folder "9", with remove and flag false, still counts as
            // having no action, so move is not one of the actions this classifier looks at.
            put("af3933282061800b2be657c33b43e01a", true);
            // read is true here, yet the expected value is true, so read does not make a filter
            // count as having an action.
            put("1fbdfd5f1ab893d09eb74145485e5e44", true);
            put("cb83fd49f55a2b5498f3c944e7d6ca87", true);
            put("06acc7b14c600714e1f8d8a393a6e8fc", true);
            // This is the same move to "9" as the first filter but with flag true, which turns the
            // result to false.
            put("963bcffd4fe4af670d50fd062287d4fa", false);
            // remove true with a null move gives false, so remove alone is enough to count as an
            // action.
            put("84d827558c18a766c61ff6979972e9fc", false);
        }
    };
    
    private boolean isExpectedNoAction(String filterId) {
        // Like isExpectedMoveFrom, an id missing from the map throws on unboxing.
        return noActionResults.get(filterId);
    }
    
    public void testNoActionMatch() {
        authorize();
        try {
            final JSONObject filters = new JSONObject(filtersJson);
            final JSONArray filtersArray = filters.getJSONArray("body");
            for (int i = 0; i < filtersArray.length(); i++) {
                final JSONObject filter = filtersArray.getJSONObject(i);
                final JSONArray conditions = filter.getJSONArray("conditions");
                final JSONObject actions = filter.getJSONObject("actions");
                final String id = filter.getString("id");
                assertEquals(FiltersCommand.hasNoActions(conditions, actions), isExpectedNoAction(id));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Has no body or assertions, so it passes unless the fixture from the base class fails.
     */
    public void testPlaceholder() {
    }

    /**
     * Creates the TORNADO_MPOP authorization request for the test profile, casts it to Command and
     * executes it. The session it sets up is what the authorized tests rely on.
     */
    @Override
    protected void authorize() {
        ((ru.pelraro.mailbox.cmd.Command) Authorization.Api.TORNADO_MPOP.getStrategy().createRequest(getInstrumentation().getTargetContext(), getProfile())).execute();
    }
}
