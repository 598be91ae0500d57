// Example product plugin (the caller's part): the build date the kit compares with a licence's end of maintenance.
package example;

import java.util.Date;
import java.util.GregorianCalendar;

public class BuildUtils {
    public static Date getCurrentBuildDate() {
        return new GregorianCalendar(2026, 5, 1).getTime();
    }
}
