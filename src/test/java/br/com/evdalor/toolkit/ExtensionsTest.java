/*
 * Checks the date helpers and HTML parsing under Robolectric. Ages are measured from dates derived
 * from today, so the expectations stay true whenever the tests run. The parsing test uses a German
 * locale to exercise the device's date format. The selection test checks that the selection
 * helpers leave their input untouched. The last test confirms that markup turns into styled text.
 */
package br.com.evdalor.toolkit;

import static org.junit.Assert.assertEquals;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import br.com.evdalor.toolkit.core.util.StringExtentionFunctionsKt;
import br.com.evdalor.toolkit.domain.extension.DateKt;
import br.com.evdalor.toolkit.domain.extension.DateUtil;
import br.com.evdalor.toolkit.domain.extension.LongKt;
import com.lorvetor.tappandroid.AppTest;
import java.util.Calendar;
import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The toolkit's extensions: dates (DateUtil, Date, Long) and String.parseHtml. */
@RunWith(RobolectricTestRunner.class)
public class ExtensionsTest extends AppTest {

    /**
     * Gives a date 30 years before today, shifted by days. For example, days = 1 gives a birthday
     * that falls tomorrow, so the age is still 29.
     */
    private static Date thirtyYearsAgoPlusDays(int days) {
        Calendar calendar = Calendar.getInstance();
        // Starts from DateUtil's today rather than a fixed date.
        calendar.setTime(DateUtil.INSTANCE.getToday());
        calendar.add(Calendar.YEAR, -30);
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return calendar.getTime();
    }

    @Test
    public void ageCountsOnlyBirthdaysAlreadyReached() {
        // A birthday today or yesterday has been reached, giving 30. One tomorrow or 40 days ahead
        // has not, giving 29.
        assertEquals(30, DateUtil.INSTANCE.getAge(thirtyYearsAgoPlusDays(0)));
        assertEquals(30, DateUtil.INSTANCE.getAge(thirtyYearsAgoPlusDays(-1)));
        assertEquals(29, DateUtil.INSTANCE.getAge(thirtyYearsAgoPlusDays(1)));
        assertEquals(29, DateUtil.INSTANCE.getAge(thirtyYearsAgoPlusDays(40)));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void fromStringReadsTheDevicesDateFormat() throws Exception {
        // The de-DE qualifier makes the device's short date format day.month.year, so "15.03.1990"
        // must read as 15 March 1990.
        Date date = DateUtil.INSTANCE.fromString("15.03.1990", RuntimeEnvironment.getApplication());

        assertEquals(15, DateKt.readDayOfMonth(date));
        // Calendar months are zero-based, so March is Calendar.MARCH, which is 2.
        assertEquals(Calendar.MARCH, DateKt.readMonth(date));
        assertEquals(1990, DateKt.readYear(date));
    }

    @Test
    public void selectDayAndMonthChangeACopyOnly() {
        Date start = LongKt.asDate(0L);
        // selectMonth counts months from 1. Passing 7 must read back as Calendar.JULY, which is 6.
        Date picked = DateKt.selectMonth(DateKt.selectDay(start, 20), 7);

        // start still holds 0 ms, so neither call changed it in place.
        assertEquals(0L, start.getTime());
        assertEquals(20, DateKt.readDayOfMonth(picked));
        assertEquals(Calendar.JULY, DateKt.readMonth(picked));
        // The year is compared with start's rather than with 1970, because the epoch falls in 1969
        // in time zones west of UTC.
        assertEquals(DateKt.readYear(start), DateKt.readYear(picked));
    }

    @Test
    public void parseHtmlTurnsTagsIntoStyles() {
        Spanned text = StringExtentionFunctionsKt.parseHtml("<b>Bold</b> text");

        // The tags are removed from the text, and one bold span covers "Bold", ending at 4, the
        // length of that word.
        assertEquals("Bold text", text.toString());
        StyleSpan bold = text.getSpans(0, text.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals(4, text.getSpanEnd(bold));
    }
}
