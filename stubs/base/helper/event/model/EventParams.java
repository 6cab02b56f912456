package base.helper.event.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Replacement for the analytics SDK's event parameters: ordered key/value pairs whose text lists
 * every pair.
 */
public class EventParams {

    private final Map<String, String> params = new LinkedHashMap<>();

    public EventParams put(String key, String value) {
        params.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return params.toString();
    }
}
