package args;

import java.util.HashMap;
import java.util.Map;

public class Args {

    /**
     * "-name value" gives the key "name" with that value. A "-name" followed by another "-..." or
     * by nothing is a flag: its key is present with a null value.
     */
    public static Map<String, String> getArgs(String[] args) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            if (!args[i].startsWith("-")) {
                continue;
            }
            String value = null;
            if (i + 1 < args.length && !args[i + 1].startsWith("-")) {
                value = args[i + 1];
            }
            map.put(args[i].substring(1), value);
            if (value != null) {
                i++;
            }
        }
        return map;
    }
}
