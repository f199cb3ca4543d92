/*
 * Turns an ISO-8601 date-time that carries an offset or "Z" into a Date at the same instant.
 */
package data;

import java.text.ParseException;
import java.time.OffsetDateTime;
import java.util.Date;

public class Data {

    public static Date getDate(String date) throws ParseException {
        return Date.from(OffsetDateTime.parse(date).toInstant());
    }

}
