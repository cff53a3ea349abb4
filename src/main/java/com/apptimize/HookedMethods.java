/*
 * A registry that maps sequential ids, starting at 0, to methods.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// The hooked methods by the id the engine gives them; bbb.bbb(..) is called with that id.
final class HookedMethods {
    private static final Map<Long, Method> methods = new ConcurrentHashMap<>();

    static synchronized long register(Method method) {
        // The id is the map size taken under the class lock, so ids run 0, 1, 2 with no gaps;
        // registering the same Method twice gives it two ids.
        long id = methods.size();
        methods.put(id, method);
        return id;
    }

    static Method lookup(Long id) {
        return methods.get(id);
    }
}
