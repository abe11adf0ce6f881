/*
 * Gives subclasses one insertion-ordered map through getCache, alongside an abstract resolve for
 * each ResolverKey.
 */
package viewmodel;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class MapBackedResolver {
    private final Map cache = new LinkedHashMap();

    public final Map getCache() {
        return this.cache;
    }

    public abstract Object resolve(ResolverKey key);
}
