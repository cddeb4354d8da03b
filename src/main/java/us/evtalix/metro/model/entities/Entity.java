package us.evtalix.metro.model.entities;

/**
 * A row of the database, known by its id.
 *
 * @param <T> the type of the id
 */
public interface Entity<T> {
    T getId();

    void setId(T id);
}
