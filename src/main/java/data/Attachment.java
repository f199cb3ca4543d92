/*
 * Wraps one attachment record, read from a decoded JSON object, in immutable fields, and adds
 * formatted size and date views plus byte fetching through the shared reader in VelnoFen.
 * Attachments order newest first, so sorted sets of them iterate from the latest creation date.
 */
package data;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Date;

import velnofen.VelnoFen;

public class Attachment implements Comparable<Attachment> {

    private final String filename;
    private final String content_type;
    private final String description;
    private final String content_url;
    private final int id;
    private final int filesize;
    private final Date created_on;

    /**
     * Every field is read from a path under "attachment/". The id and size go through
     * Number.intValue, so a decoded JSON number such as 1234.0 becomes 1234. A missing number
     * fails on the unboxing call.
     */
    public Attachment(RedmineReader.RedmineObject ro) throws ParseException {
        this.filename = ro.getString("attachment/filename");
        this.content_type = ro.getString("attachment/content_type");
        this.description = ro.getString("attachment/description");
        this.content_url = ro.getString("attachment/content_url");
        this.id = ro.getNumber("attachment/id").intValue();
        this.filesize = ro.getNumber("attachment/filesize").intValue();
        this.created_on = Data.getDate(ro.getString("attachment/created_on"));
    }

    public int getId() {
        return id;
    }

    public String getFilename() {
        return filename;
    }

    public int getFilesize() {
        return filesize;
    }

    public String getFormatedSize() {
        return RedmineFormater.formatSize(filesize);
    }

    public Date getCreated_on() {
        return created_on;
    }

    public String getCreatedFormated() {
        return RedmineFormater.formatDate(created_on);
    }

    public String getContent_url() {
        return content_url;
    }

    /**
     * A null or empty stored type falls back on the file name. A name ending in ".svg" gives
     * "image/svg+xml" and any other name gives "". The suffix check is case-sensitive, so
     * "LOGO.SVG" gets "".
     */
    public String getContent_type() {

        if (content_type == null || content_type.isEmpty()) {
            if (filename.endsWith(".svg")) {
                return "image/svg+xml";
            }
            return "";
        }
        return content_type;
    }

    /**
     * Copies the download straight into the caller's stream without holding the whole file in
     * memory.
     */
    public void output(OutputStream output) throws IOException {
        VelnoFen.redmineReader.getByte(getContent_url(), output);
    }

    @Override
    public int compareTo(Attachment o) {
        // The comparison is negated so that the newest sorts first. Two attachments with the same
        // created_on compare as 0, so a TreeSet keeps only one of them.
        return -1 * created_on.compareTo(o.getCreated_on());
    }

    /**
     * Any failure gives null instead of an exception, so callers such as Project.loadLogo must
     * check the result.
     */
    public byte[] getByte() {
        try {
            return VelnoFen.redmineReader.getByte(getContent_url());
        } catch (Exception ex) {
            return null;
        }
    }
}
