package ru.pelraro.mailbox.content;

/**
 * An entity with a generated (database row) key besides its server id.
 */
public interface RawId<ID> {
    /**
     * A separate key from the server id; the two are never interchangeable.
     */
    ID getGeneratedId();
    void setGeneratedId(ID id);
}
