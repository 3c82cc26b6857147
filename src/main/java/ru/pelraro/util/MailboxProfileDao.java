/*
 * Adapts the raw ORMLite Dao interface to MailboxProfile records keyed by String ids. Where an
 * interface method takes a profile or an id as Object, it casts the argument and forwards it to a
 * typed public method of this class, such as upsert, findById, insert, removeById or hasId, and
 * returns that method's result unchanged. Callers that hold the class directly can therefore use
 * the typed signatures. A wrong argument type throws ClassCastException before the typed method
 * runs. The class declares no fields, so instances share no state.
 */
package ru.pelraro.util;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.CloseableWrappedIterable;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.dao.RawRowObjectMapper;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.GenericRowMapper;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.support.DatabaseResults;
import com.j256.ormlite.table.ObjectFactory;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import ru.pelraro.mailbox.content.MailboxProfile;

public class MailboxProfileDao implements Dao {

    /**
     * Casts the argument to MailboxProfile and returns upsert's CreateOrUpdateStatus unchanged. A
     * non-profile argument throws ClassCastException before upsert is reached.
     */
    @Override
    public CreateOrUpdateStatus createOrUpdate(Object profile) throws SQLException {
        return upsert((MailboxProfile) profile);
    }

    /**
     * Goes through extractProfileId, so the id handed back is a String even though the interface
     * declares Object.
     */
    @Override
    public Object extractId(Object data) throws SQLException {
        return extractProfileId((MailboxProfile) data);
    }

    /**
     * Returns a constant, so every instance gives callers the same answer whatever profile data
     * exists.
     */
    @Override
    public boolean isUpdatable() {
        return false;
    }

    /**
     * Both arguments are cast before isSameProfile sees them. A null reference passes through a
     * Java cast, while an object of another class throws ClassCastException.
     */
    @Override
    public boolean objectsEqual(Object data1, Object data2) throws SQLException {
        return isSameProfile((MailboxProfile) data1, (MailboxProfile) data2);
    }

    /**
     * The id must be a String, the same key type named in the builder signatures below; findById
     * receives it after the cast.
     */
    @Override
    public Object queryForId(Object id) throws SQLException {
        return findById((String) id);
    }

    /**
     * Passes the prepared query to findFirst without inspecting or rebuilding it.
     */
    @Override
    public Object queryForFirst(PreparedQuery p) throws SQLException {
        return findFirst(p);
    }

    @Override
    public List<MailboxProfile> queryForAll() throws SQLException {
        return null;
    }

    @Override
    public List<MailboxProfile> queryForEq(String fieldName, Object value) throws SQLException {
        return null;
    }

    /**
     * Routes to findMatching, while queryForMatchingArgs below routes to findMatchingArgs. Keep
     * this pairing when renaming either helper so the two interface variants do not collapse into
     * one.
     */
    @Override
    public List queryForMatching(Object data) throws SQLException {
        return findMatching((MailboxProfile) data);
    }

    @Override
    public List queryForMatchingArgs(Object data) throws SQLException {
        return findMatchingArgs((MailboxProfile) data);
    }

    @Override
    public List queryForFieldValues(Map fieldValues) throws SQLException {
        return null;
    }

    @Override
    public List queryForFieldValuesArgs(Map fieldValues) throws SQLException {
        return null;
    }

    /**
     * Forwards the cast profile to findSameId, whose result is returned as the interface's Object.
     */
    @Override
    public Object queryForSameId(Object data) throws SQLException {
        return findSameId((MailboxProfile) data);
    }

    @Override
    public QueryBuilder<MailboxProfile, String> queryBuilder() {
        return null;
    }

    @Override
    public UpdateBuilder<MailboxProfile, String> updateBuilder() {
        return null;
    }

    @Override
    public DeleteBuilder<MailboxProfile, String> deleteBuilder() {
        return null;
    }

    @Override
    public List query(PreparedQuery p) throws SQLException {
        return null;
    }

    /**
     * create routes to insert and returns insert's int result unchanged.
     */
    @Override
    public int create(Object data) throws SQLException {
        return insert((MailboxProfile) data);
    }

    /**
     * createIfNotExists routes to insertIfAbsent and returns whatever profile that method yields.
     */
    @Override
    public Object createIfNotExists(Object data) throws SQLException {
        return insertIfAbsent((MailboxProfile) data);
    }

    /**
     * Only this single-object overload reaches updateProfile; the PreparedUpdate overload further
     * down does not call it.
     */
    @Override
    public int update(Object data) throws SQLException {
        return updateProfile((MailboxProfile) data);
    }

    /**
     * Both arguments are cast, the new id to String, before changeId receives them. A non-String
     * id fails here rather than inside changeId.
     */
    @Override
    public int updateId(Object data, Object id) throws SQLException {
        return changeId((MailboxProfile) data, (String) id);
    }

    @Override
    public int update(PreparedUpdate preparedUpdate) throws SQLException {
        return 0;
    }

    /**
     * refresh routes to reload, passing the same profile object the caller supplied.
     */
    @Override
    public int refresh(Object data) throws SQLException {
        return reload((MailboxProfile) data);
    }

    /**
     * Deleting one object goes to removeProfile, and deleting by id goes to removeById after
     * casting the id to String.
     */
    @Override
    public int delete(Object data) throws SQLException {
        return removeProfile((MailboxProfile) data);
    }

    @Override
    public int deleteById(Object s) throws SQLException {
        return removeById((String) s);
    }

    @Override
    public int delete(Collection datas) throws SQLException {
        return 0;
    }

    @Override
    public int deleteIds(Collection ids) throws SQLException {
        return 0;
    }

    @Override
    public int delete(PreparedDelete preparedDelete) throws SQLException {
        return 0;
    }

    @Override
    public CloseableIterator<MailboxProfile> closeableIterator() {
        return null;
    }

    @Override
    public CloseableIterator<MailboxProfile> iterator() {
        return null;
    }

    @Override
    public CloseableIterator<MailboxProfile> iterator(int resultFlags) {
        return null;
    }

    @Override
    public CloseableIterator iterator(PreparedQuery preparedQuery) throws SQLException {
        return null;
    }

    @Override
    public CloseableIterator iterator(PreparedQuery preparedQuery, int resultFlags) throws SQLException {
        return null;
    }

    @Override
    public CloseableWrappedIterable<MailboxProfile> getWrappedIterable() {
        return null;
    }

    @Override
    public CloseableWrappedIterable getWrappedIterable(PreparedQuery preparedQuery) {
        return null;
    }

    @Override
    public void closeLastIterator() throws SQLException {
    }

    @Override
    public GenericRawResults<String[]> queryRaw(String query, String... arguments) throws SQLException {
        return null;
    }

    @Override
    public GenericRawResults queryRaw(String query, RawRowMapper mapper, String... arguments) throws SQLException {
        return null;
    }

    @Override
    public GenericRawResults<Object[]> queryRaw(String query, DataType[] columnTypes, String... arguments) throws SQLException {
        return null;
    }

    @Override
    public GenericRawResults queryRaw(String query, DataType[] columnTypes, RawRowObjectMapper mapper, String... arguments) throws SQLException {
        return null;
    }

    @Override
    public long queryRawValue(String query, String... arguments) throws SQLException {
        return 0;
    }

    @Override
    public int executeRaw(String statement, String... arguments) throws SQLException {
        return 0;
    }

    @Override
    public int executeRawNoArgs(String statement) throws SQLException {
        return 0;
    }

    @Override
    public int updateRaw(String statement, String... arguments) throws SQLException {
        return 0;
    }

    @Override
    public Object callBatchTasks(Callable callable) throws Exception {
        return null;
    }

    /**
     * Unlike most overrides, this one declares no SQLException. describe must therefore keep its
     * current signature with no checked exceptions, or this call will not compile.
     */
    @Override
    public String objectToString(Object data) {
        return describe((MailboxProfile) data);
    }

    /**
     * Typed lookup reached through queryForId. Like the other typed helpers in this block, it is
     * called by the casting overrides above.
     */
    public MailboxProfile findById(String id) throws SQLException {
        return null;
    }

    public MailboxProfile findFirst(PreparedQuery<MailboxProfile> preparedQuery) throws SQLException {
        return null;
    }

    public List<MailboxProfile> findMatching(MailboxProfile data) throws SQLException {
        return null;
    }

    public List<MailboxProfile> findMatchingArgs(MailboxProfile data) throws SQLException {
        return null;
    }

    public MailboxProfile findSameId(MailboxProfile data) throws SQLException {
        return null;
    }

    /**
     * Reached through create. The int it returns is what create reports to Dao callers.
     */
    public int insert(MailboxProfile profile) throws SQLException {
        return 0;
    }

    /**
     * Reached through createIfNotExists, which hands its returned profile straight back to the
     * caller.
     */
    public MailboxProfile insertIfAbsent(MailboxProfile profile) throws SQLException {
        return null;
    }

    /**
     * Reached through createOrUpdate. The CreateOrUpdateStatus it returns is passed on as is.
     */
    public CreateOrUpdateStatus upsert(MailboxProfile profile) throws SQLException {
        return null;
    }

    public int updateProfile(MailboxProfile profile) throws SQLException {
        return 0;
    }

    /**
     * Reached through updateId, which has already cast the new id to String.
     */
    public int changeId(MailboxProfile profile, String s) throws SQLException {
        return 0;
    }

    public int reload(MailboxProfile profile) throws SQLException {
        return 0;
    }

    public int removeProfile(MailboxProfile profile) throws SQLException {
        return 0;
    }

    /**
     * Reached through deleteById, with the id already cast to String.
     */
    public int removeById(String id) throws SQLException {
        return 0;
    }

    /**
     * Forwards the field name unchanged to assignEmptyCollection after casting the data object.
     */
    @Override
    public void assignEmptyForeignCollection(Object data, String fieldname) throws SQLException {
        assignEmptyCollection((MailboxProfile) data, fieldname);
    }

    /**
     * Select-star row mapping goes through mapRow, the typed counterpart below.
     */
    @Override
    public Object mapSelectStarRow(DatabaseResults results) throws SQLException {
        return mapRow(results);
    }

    @Override
    public ForeignCollection getEmptyForeignCollection(String fieldName) throws SQLException {
        return null;
    }

    @Override
    public FieldType findForeignFieldType(Class clazz) {
        return null;
    }

    /**
     * The data class is fixed to MailboxProfile, matching the cast that every forwarding method
     * applies to its data argument.
     */
    @Override
    public Class<MailboxProfile> getDataClass() {
        return MailboxProfile.class;
    }

    @Override
    public void setObjectCache(boolean enabled) throws SQLException {
    }

    @Override
    public void setObjectCache(ObjectCache objectCache) throws SQLException {
    }

    @Override
    public ObjectCache getObjectCache() {
        return null;
    }

    @Override
    public void clearObjectCache() {

    }

    @Override
    public boolean isTableExists() throws SQLException {
        return false;
    }

    @Override
    public long countOf() throws SQLException {
        return 0;
    }

    @Override
    public long countOf(PreparedQuery preparedQuery) throws SQLException {
        return 0;
    }

    /**
     * Typed counterpart reached through assignEmptyForeignCollection.
     */
    public void assignEmptyCollection(MailboxProfile data, String fieldName) throws SQLException {
    }

    /**
     * Typed counterpart reached through mapSelectStarRow, whose Object result is this method's
     * return value.
     */
    public MailboxProfile mapRow(DatabaseResults results) throws SQLException {
        return null;
    }

    @Override
    public GenericRowMapper<MailboxProfile> getSelectStarRowMapper() throws SQLException {
        return null;
    }

    @Override
    public RawRowMapper<MailboxProfile> getRawRowMapper() {
        return null;
    }

    /**
     * Casts the id to String and asks hasId, so non-String ids fail with ClassCastException.
     */
    @Override
    public boolean idExists(Object id) throws SQLException {
        return hasId((String) id);
    }

    @Override
    public DatabaseConnection startThreadConnection() throws SQLException {
        return null;
    }

    @Override
    public void endThreadConnection(DatabaseConnection connection) throws SQLException {

    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {

    }

    @Override
    public void setAutoCommit(DatabaseConnection connection, boolean autoCommit) throws SQLException {

    }

    @Override
    public boolean isAutoCommit() throws SQLException {
        return false;
    }

    @Override
    public boolean isAutoCommit(DatabaseConnection connection) throws SQLException {
        return false;
    }

    @Override
    public void commit(DatabaseConnection connection) throws SQLException {

    }

    @Override
    public void rollBack(DatabaseConnection connection) throws SQLException {

    }

    @Override
    public ConnectionSource getConnectionSource() {
        return null;
    }

    @Override
    public void setObjectFactory(ObjectFactory objectFactory) {

    }

    /**
     * Reached through objectToString. It declares no checked exception, which that override
     * depends on.
     */
    public String describe(MailboxProfile profile) {
        return null;
    }

    /**
     * Reached through objectsEqual, which may pass null references since casting null does not
     * throw.
     */
    public boolean isSameProfile(MailboxProfile profile1, MailboxProfile profile2) throws SQLException {
        return false;
    }

    /**
     * Reached through extractId.
     */
    public String extractProfileId(MailboxProfile profile) throws SQLException {
        return null;
    }

    /**
     * Reached through idExists, after the id has been cast to String.
     */
    public boolean hasId(String id) throws SQLException {
        return false;
    }
}
