/*
 * Holds one lookup result: the queried address as a number in a long, and text fields keyed by
 * schema name, filled one at a time through setValue.
 */
package net.telvania.dbo;

import java.util.HashMap;
import java.util.Map;

/**
 * The record a lookup found: its description fields by schema name, and the queried address.
 */
public class IpBM {
    private long ip;
    private Map<String, String> values = new HashMap<>();

    public long getIp() {
        return ip;
    }

    public void setIp(long ip) {
        this.ip = ip;
    }

    /**
     * Gives null for a name that was never set.
     */
    public String getValue(String name) {
        return values.get(name);
    }

    /**
     * Setting the same name again replaces the earlier value.
     */
    public void setValue(String name, String value) {
        values.put(name, value);
    }
}
