package com.branonor.radius.core;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * This class makes the ID management functional and this delegates the
 * responsibility to associate the number to the flow.
 * <p>
 * Important note:
 * <p>
 * To assign a fix ID you must assign it firstly and then call any other
 * operation related to the saving of the element, otherwise the element will
 * get the ID for "Next available"
 *
 */
@SuppressWarnings("rawtypes")
public abstract class IDPojo implements Cloneable {
    
    private static final int MIN_ID = 1000;

    private Integer id = null;

    /**
     * One id map per concrete class, shared by all instances of that class.
     */
    private static Map<Class, SortedMap<Integer, IDPojo>> cache = new HashMap<>();

    /** This Constructor initialize and connect this object with the cache of IDs.
     * 
     */
    public IDPojo() {
        // The class's map is created on first construction so setId and ensureId find it.
        if (!cache.containsKey(this.getClass())) {
            cache.put(this.getClass(), new TreeMap<Integer, IDPojo>());
        }
    }
    
    /**Get ID for the service
     * @return report the ID
     */
    public Integer getId() {
        ensureId();
        return id;
    }

    /**Assign a fix ID to the service
     * @param id associate the ID
     */
    public void setId(Integer id) {
        this.id = id;
        // A fixed id replaces any earlier holder of that number in the cache; the old id entry, if
        // any, is not removed.
        cache.get(this.getClass()).put(id, this);
    }

    private void ensureId() {
        SortedMap<Integer, IDPojo> s = cache.get(this.getClass());
        if (id == null) {
            synchronized (s) {
	            if (s.isEmpty()) {
	                id = MIN_ID;
	            } else {
	                // New ids follow the highest id in use; with ids 1000 and 1005 taken the next
	                // is 1006, so gaps are never reused.
	                id = s.lastKey() + 1;
	            }
	            s.put(id, this);
            }
        } else if (!s.containsKey(id)) {
            synchronized (s) {
                s.put(id, this);
            }
        }
    }

    /**Retrieve an object(e.g. Service) by the ID.
     * @param c the service to search
     * @param id the id
     * @param <T> generic principal class type
     * @return the object by id
     */
    @SuppressWarnings("unchecked")
    public static final <T extends IDPojo> T getById(Class<T> c, int id) {
        SortedMap<Integer, IDPojo> cCache = cache.get(c);
        return cCache == null ? null : ((T) cCache.get(id));
    }

    /**This method is intended to be used to clear the Cache of the IDs.
     * @param target this is the class whose cache is cleared
     */
    protected synchronized static void clearCacheFor(final Class target) {
        // Old ids are dropped and new endpoints number again from 1000.
        cache.remove(target);
        cache.put(target, new TreeMap<Integer, IDPojo>());
    }

}
