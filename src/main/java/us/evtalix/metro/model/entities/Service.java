package us.evtalix.metro.model.entities;

/**
 * A service that trips run under. Like a Shape it is known by its id alone.
 */
public class Service implements Entity<Integer> {
    private int id = 0;

    public Service(int id) {
        setId(id);
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }
}
