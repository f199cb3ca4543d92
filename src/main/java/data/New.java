/*
 * Holds one news item: its author, title, summary, description and creation instant. The summary
 * and description are stored raw and run through the Textile formatter on every getter call, so
 * repeated calls redo the conversion. Items sort newest first.
 */
package data;

import java.text.ParseException;
import java.util.Date;

public class New implements Comparable<New> {

    private final User author;
    private final String title;
    private final String summary;
    private final String description;
    private final Date created;

    public New(User author, String title, String summary, String description, String created_on) throws ParseException {
        this.author = author;
        this.title = title;
        this.summary = summary;
        this.description = description;
        this.created = Data.getDate(created_on);
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return RedmineFormater.format(summary);
    }

    public String getDescription() {
        return RedmineFormater.format(description);
    }

    public Date getCreated() {
        return created;
    }

    public User getAuthor() {
        return author;
    }

    public String getCreatedFormated() {
        return RedmineFormater.formatDateTime(created);
    }

    @Override
    public String toString() {
        // Needs a non-null created date and author, because both are dereferenced here.
        return String.format("[%s, %s, %s, %s, %s]", this.title, this.summary, this.description, this.created.toString(), this.author.toString());
    }

    @Override
    public int compareTo(New o) {
        // Sorts newest first. Two items created at the same instant compare as 0, so the sorted
        // sets that hold news keep only the first of them.
        return -1 * created.compareTo(o.created);
    }
}
