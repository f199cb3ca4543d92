/*
 * Holds one wiki page: its title, its raw text, the HTML rendered once at construction, and its
 * attachments keyed by id. Project uses PAGES_TO_SHOW to choose which titles get servlets and
 * navigation entries, and uses findAttachment to look for a logo.
 */
package data;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WikiPage {

    /**
     * Titles are matched exactly and case-sensitively against wiki page titles.
     */
    public static final String[] PAGES_TO_SHOW = {"Installation", "Usage"};

    private final String title;
    private final String text;
    private final String formatedText;
    private final Map<Integer, Attachment> attachments = new HashMap<>();

    public WikiPage(String title, String text) {
        this.title = title;
        this.text = text;
        // Rendered once, eagerly, so the getter does no work. A null text fails here.
        this.formatedText = RedmineFormater.format(text);
    }

    public String getFormatedText() {
        return formatedText;
    }

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }

    /**
     * An attachment with an id already present replaces the earlier one.
     */
    public void addAttachment(Attachment attachment) {
        attachments.put(attachment.getId(), attachment);
    }

    public Attachment getAttachment(int id) {
        return attachments.get(id);
    }

    /**
     * The pattern must match the whole file name. When several attachments match, which one is
     * returned depends on HashMap order. Gives null when none match.
     */
    public Attachment findAttachment(Pattern pattern) {
        for (Attachment attachment : attachments.values()) {
            Matcher matcher = pattern.matcher(attachment.getFilename());
            if (matcher.matches()) {
                return attachment;
            }
        }
        return null;
    }
}
