/*
 * Loads the database from the first argument, or a fixed default path when none is given. It then
 * runs the same twelve address lookups 1000 times, discarding every result.
 */
package net.telvania.main;

import net.telvania.memory.MemoryApi;

public class Test {

    public static void main(String[] args) {
        MemoryApi api = MemoryApi.create(args.length > 0 ? args[0] : "E:\\DataBaseBackUp\\2018-02-09\\IPMarkerGEO_PRO_1.0.9.9");
        for (int i = 0; i < 1000; i++) {
            api.query("2.104.177.180");
            api.query("172.16.2.23");
            api.query("192.168.0.34");
            api.query("127.0.0.1");
            api.query("211.94.162.23");
            api.query("211.93.163.15");
            api.query("111.205.62.34");
            api.query("8.8.8.8");
            api.query("111.205.62.3");
            api.query("202.108.211.4");
            api.query("20.1.1.1");
            api.query("183.91.70.32");
        }
        // Runs only after all 12000 lookups finish, since it resets the shared mapped buffer.
        api.clear();
    }
}
