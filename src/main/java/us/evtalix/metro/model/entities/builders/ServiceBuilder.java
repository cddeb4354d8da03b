package us.evtalix.metro.model.entities.builders;

import us.evtalix.metro.model.entities.Service;

/**
 * Class to build Services
 * Has no configuration options as no data is in the database
 *
 * Usage:
 *   ServiceBuilder.getInstance().load(id)
 */
public class ServiceBuilder extends CachingBuilder<Integer, Service> {

    private static ServiceBuilder instance;

    private ServiceBuilder() {}

    public static ServiceBuilder getInstance() {
        if (instance == null) {
            instance = new ServiceBuilder();
        }
        return instance;
    }

    public Service load(int id) {
        if (!inCache(id)) {
            addToCache(new Service(id));
        }
        return getFromCache(id);
    }
}
