/*
 * ORMLite data access object for Contact rows keyed by the Long id, named as the daoClass in
 * Contact's table annotation. It adds nothing to BaseDaoImpl beyond forwarding its three
 * constructor forms and holding a class logger.
 */
package ru.pelraro.mailbox.content.contact;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;

import ru.pelraro.Log;

@Log.LogConfig(level = Log.Level.V, tag = "ContactDao")
public class ContactDao extends BaseDaoImpl<Contact, Long> {

    private final Log LOG = Log.forClass(ContactDao.class);

    public ContactDao(ConnectionSource connectionSource,
            DatabaseTableConfig<Contact> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public ContactDao(ConnectionSource connectionSource, Class<Contact> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }

    public ContactDao(Class<Contact> dataClass) throws SQLException {
        super(dataClass);
    }

}
