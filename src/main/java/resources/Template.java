package resources;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A text whose placeholders, written {{KEY}}, are replaced by the values appended under each key.
 * A placeholder with no value stays as it is.
 */
public class Template {

    private static final Pattern PATTERN_KEY = Pattern.compile("\\{\\{([A-Z_]+)\\}\\}");

    private final String text;
    private final Map<String, StringBuilder> values = new HashMap<>();

    private Template(String text) {
        this.text = text;
    }

    public static Template build(String text) {
        return new Template(text);
    }

    /**
     * Adds the value after what the key already holds.
     */
    public Template append(String key, String value) {
        values.computeIfAbsent(key, k -> new StringBuilder()).append(value);
        return this;
    }

    public String getContent() {
        Matcher matcher = PATTERN_KEY.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            StringBuilder value = values.get(matcher.group(1));
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value == null ? matcher.group() : value.toString()));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    @Override
    public String toString() {
        return getContent();
    }
}
