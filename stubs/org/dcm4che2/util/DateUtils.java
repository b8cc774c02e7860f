package org.dcm4che2.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Replacement for the dcm4che2 class of the same name (dcm4che2 is not served by any registry;
 * PixelMed has no parser for these): parses DICOM DA (YYYYMMDD, or the old YYYY.MM.DD) and TM
 * (HH[MM[SS[.FFFFFF]]], or the old HH:MM:SS) values in the local time zone; the parts a value
 * leaves out are 0. The callers pass end false (the start of a range), the only form given here.
 * Malformed values throw IllegalArgumentException.
 */
public final class DateUtils
{
    private DateUtils()
    {
    }

    public static Date parseDA(String value, boolean end)
    {
        String digits = value == null ? "" : value.trim().replace(".", "");
        if (!digits.matches("[0-9]{8}"))
        {
            throw new IllegalArgumentException("Not a DICOM date: " + value);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.setLenient(false);
        calendar.set(Integer.parseInt(digits.substring(0, 4)), Integer.parseInt(digits.substring(4, 6)) - 1,
            Integer.parseInt(digits.substring(6, 8)));
        return time(calendar, value);
    }

    public static Date parseTM(String value, boolean end)
    {
        String text = value == null ? "" : value.trim().replace(":", "");
        if (!text.matches("[0-9]{2}([0-9]{2}([0-9]{2}(\\.[0-9]{0,6})?)?)?"))
        {
            throw new IllegalArgumentException("Not a DICOM time: " + value);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.setLenient(false);
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(text.substring(0, 2)));
        calendar.set(Calendar.MINUTE, text.length() >= 4 ? Integer.parseInt(text.substring(2, 4)) : 0);
        calendar.set(Calendar.SECOND, text.length() >= 6 ? Integer.parseInt(text.substring(4, 6)) : 0);
        String fraction = text.length() > 7 ? (text.substring(7) + "000").substring(0, 3) : null;
        calendar.set(Calendar.MILLISECOND, fraction != null ? Integer.parseInt(fraction) : 0);
        return time(calendar, value);
    }

    private static Date time(Calendar calendar, String value)
    {
        try
        {
            return calendar.getTime();
        }
        catch (IllegalArgumentException e)
        {
            throw new IllegalArgumentException("Not a DICOM date or time: " + value, e);
        }
    }
}
