// Stand-in for the maker's date utility class, which can't be had: only the members this project calls.
package Cav.ML.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeMorpher {

    public static long dateToMillis(String date, String format) throws ParseException {
        return new SimpleDateFormat(format).parse(date).getTime();
    }

    public static String millisToDate(double millis, String format) {
        return new SimpleDateFormat(format).format(new Date((long) millis));
    }
}
