/*
 * Fetches the account's mail filters from the server and keeps only the ones it can represent. A
 * filter is kept if it is enabled, not applied to spam, every condition is a non-negated "from"
 * match, and its action is a move to a folder, optionally with mark-as-read. None of the remove,
 * forward, flag, reply, reject or notify actions may be set. Each kept filter gets the name of its
 * target folder from the local folder table, which is loaded once per command and cached. Results
 * collect in a list that callers read through getFilters after the command has run.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.my.mail.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.FilterCondition;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

@Authorization(api = Authorization.Api.TORNADO_MPOP)
public class FiltersCommand extends GzipServerCommand {

    /**
     * Filled by handleResult in the order of the response array and empty until a response is
     * parsed.
     */
    private final List<Filter> filters = new ArrayList<Filter>();
    /**
     * Stays null until the first folder-name lookup, then serves every later filter in the same
     * response without another query.
     */
    private List<MailBoxFolder> cachedFolders;
    private final AsyncDbHandler dbHandler = new AsyncDbHandler();

    public FiltersCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext, new ServerUrlBuilder(context, "new_mail_api", R.string.new_mail_api_defualt_scheme, R.string.new_mail_api_default_host));
    }

    @Override
    protected void handleResult(Response response) {
        final JSONObject json;
        try {
            json = new JSONObject(response.getText());
            final JSONArray bodyArray = json.getJSONArray("body");
            for (int i = 0; i < bodyArray.length(); i++) {
                final JSONObject filter = bodyArray.getJSONObject(i);
                final JSONArray conditions = filter.getJSONArray("conditions");
                final JSONObject actions = filter.getJSONObject("actions");
                final String id = filter.getString("id");
                final boolean isEnabled = filter.getBoolean("enabled");
                // A filter with an empty conditions array passes both checks, because each check
                // loops over no conditions. For such a filter, getLong("move") below throws if
                // "move" is missing.
                if (hasOnlyMoveFromConditions(conditions, actions) && hasNoActions(conditions, actions)
                        && !filter.getBoolean("applyToSpam") && isEnabled) {
                    final long folderId = actions.getLong("move");
                    final boolean markAsRead = actions.getBoolean("read");
                    // The folder name is null when no local folder has this id, for example before
                    // folders have been synced.
                    final Filter parsedFilter = new Filter(getMailboxContext().getProfile().getLogin(),
                                    id, folderId, getFolderName(folderId), markAsRead, isEnabled);
                    // Conditions are parsed after the Filter exists because each FilterCondition
                    // is built with a reference to its filter.
                    parsedFilter.setConditions(parseConditions(conditions, parsedFilter));
                    // The index is the position in the server array, counting skipped entries. If
                    // only entries 0 and 2 are kept, their order indexes are 0 and 2.
                    parsedFilter.setOrderIndex(i);
                    this.filters.add(parsedFilter);
                }
            }
        } catch (JSONException e) {
            // A missing or mistyped key in any entry stops the whole loop, and filters added
            // before that entry stay in the list.
            setStatus(ServerRequest.Status.ERROR);
            e.printStackTrace();
        }
    }

    private ArrayList<FilterCondition> parseConditions(JSONArray conditions, final Filter filter) throws JSONException {
        final ArrayList<FilterCondition> result = new ArrayList<FilterCondition>();
        for (int i = 0; i < conditions.length(); i++) {
            final JSONObject condition = conditions.getJSONObject(i);
            final FilterCondition filterCondition = new FilterCondition(condition.getString("name"),
                            condition.getString("value"), filter);
            result.add(filterCondition);
        }
        return result;
    }
    
    /**
     * Blocks until the folders for the current login have been read. On an SQL error or an
     * interruption it returns an empty list, so every folder name then resolves to null.
     */
    private List<MailBoxFolder> loadFolders() {
        final Dao<MailBoxFolder, Integer> dao = MailContentProvider.getFoldersDao(context);
        final QueryBuilder<MailBoxFolder, Integer> queryBuilder = dao.queryBuilder();
        final Where<MailBoxFolder, Integer> where = queryBuilder.where();
        try {
        	where.eq("account", getMailboxContext().getProfile().getLogin());
        	return dbHandler.queryBlocking(dao, queryBuilder);
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return new ArrayList<MailBoxFolder>();
    }

    /**
     * Linear scan of the cached folders by id; returns null when nothing matches.
     */
    private String getFolderName(long folderId) {
        if (cachedFolders == null) {
            cachedFolders = loadFolders();
        }
        for (MailBoxFolder folder : cachedFolders) {
            if (folder.getId() == folderId) {
                return folder.getName();
            }
        }
        return null;
    }

    /**
     * Despite its name, this also rejects any negated condition. The reply action passes only when
     * it reads as the text "null", and forward and notify must be empty arrays. Any missing key
     * throws JSONException.
     */
    static boolean hasNoActions(JSONArray conditions, JSONObject actions) throws JSONException {
        for (int i = 0; i < conditions.length(); i++) {
            final JSONObject condition = conditions.getJSONObject(i);
            final boolean condIsNot = condition.getBoolean("not");
            if (condIsNot) {
                return false;
            }
        }
        return (!actions.getBoolean("remove") && actions.getJSONArray("forward").length() <= 0
                && !actions.getBoolean("flag") && actions.getString("reply").equals("null")
                && !actions.getBoolean("reject") && actions.getJSONArray("notify").length() <= 0);
    }

    /**
     * Returns true for an empty conditions array.
     */
    static boolean hasOnlyMoveFromConditions(JSONArray conditions, JSONObject actions) throws JSONException {
        for (int i = 0; i < conditions.length(); i++) {
            final JSONObject condition = conditions.getJSONObject(i);
            if (!isMoveFromCondition(condition, actions)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isMoveFromCondition(JSONObject condition, JSONObject actions) throws JSONException {
        final String name = condition.getString("name");
        // optInt falls back to -1 when "move" is absent or not numeric, so those cases fail. A
        // move value of exactly -1 is treated the same way.
        return name.equals("from") && actions.optInt("move", -1) != -1;
    }
    
    @Override
    protected Uri buildUri(Uri.Builder uriBuilder) throws BadSessionException {
        // Appends api/v1/filters to the base URL, with the login as the email parameter and
        // htmlencoded set to false.
        uriBuilder.appendPath("api").appendPath("v1").appendPath("filters")
                  .appendQueryParameter("email", getMailboxContext().getProfile().getLogin())
                  .appendQueryParameter("htmlencoded", String.valueOf(false));
        return uriBuilder.build();
    }

    public List<Filter> getFilters() {
        return filters;
    }

}
