package cl.calretro.stockcheck.handlers;

import static org.junit.Assert.*;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** The rules that the screens rest on: RUN and birthdate checks, zones, timestamps, units and messages. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void runsAreCheckedByTheirModulus11Digit() {
        // Modulus-11 worked example for 12345678: digits from the right times weights
        // 2,3,4,5,6,7,2,3 sum to 138, 138 mod 11 is 6, and 11 - 6 gives check digit 5.
        assertFalse(U.IsNotAValidRun("12345678-5"));
        assertFalse(U.IsNotAValidRun("9876543-3"));
        // For 10000013 the sum is 12, remainder 1, and 11 - 1 = 10, which is written K in either
        // case.
        assertFalse(U.IsNotAValidRun("10000013-K"));
        assertFalse(U.IsNotAValidRun("10000013-k"));
        // For 10000004 the sum is 11 and the remainder is 0, which gives check digit 0, so K is
        // rejected for it below.
        assertFalse(U.IsNotAValidRun("10000004-0"));

        assertTrue(U.IsNotAValidRun("12345678-4"));
        assertTrue(U.IsNotAValidRun("10000004-K"));
        // These fail on form: no hyphen, an empty check digit, and a letter in the body.
        assertTrue(U.IsNotAValidRun("123456785"));
        assertTrue(U.IsNotAValidRun("12345678-"));
        assertTrue(U.IsNotAValidRun("02345678-5"));
        // The digit is right here (the sum 77 leaves remainder 0), so only the six-digit body
        // makes it fail.
        assertTrue(U.IsNotAValidRun("123456-0"));
        assertTrue(U.IsNotAValidRun("1234567A-5"));
    }

    @Test
    public void birthdatesAreBetween15And80YearsAgo() {
        // The bounds compare years only: in 2026, 1-1-1946 and 31-12-2011 pass, while 1945 and
        // 2012 fail, even though someone born late in 2011 is still 14.
        int year = Integer.parseInt(U.Year());
        assertFalse(U.IsNotAValidBirthdate("1-1-" + (year - 80)));
        assertFalse(U.IsNotAValidBirthdate("31-12-" + (year - 15)));
        assertTrue(U.IsNotAValidBirthdate("1-1-" + (year - 81)));
        assertTrue(U.IsNotAValidBirthdate("1-1-" + (year - 14)));
        assertTrue(U.IsNotAValidBirthdate("32-1-1990"));
        assertTrue(U.IsNotAValidBirthdate("1-13-1990"));
        assertTrue(U.IsNotAValidBirthdate("0-1-1990"));
        assertTrue(U.IsNotAValidBirthdate("1/1/1990"));

        assertEquals("1990-03-05", U.FormatBirthdate("5-3-1990"));
        assertEquals("1990-12-25", U.FormatBirthdate("25-12-1990"));
    }

    @Test
    public void everyZoneOfTheListHasItsOwnDataSource() {
        String[] zones = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Zonas);
        Set<String> sources = new HashSet<>();
        // The loop starts at index 1, so the first entry of Zonas is never checked; any two zones
        // that map to the same source shrink the set and fail the test.
        for (int i = 1; i < zones.length; i++) sources.add(U.DataSource(zones[i]));
        assertEquals(zones.length - 1, sources.size());
        assertEquals("chillan", U.DataSource("Chillán"));
        assertEquals("isla-de-pascua", U.DataSource("Isla de Pascua"));
        assertEquals("maule", U.DataSource("Maule"));
        // An unaccented spelling is not matched as Chillán and gives the same source as Maule.
        assertEquals("maule", U.DataSource("Chillan"));
    }

    @Test
    public void timestampsCompareByHourAndByMonth() {
        // 19 characters is the length of yyyy-MM-dd HH:mm:ss.
        assertEquals(19, U.Timestamp().length());
        assertFalse(U.IsNotSameHour("2026-12-17 14:00:00", "2026-12-17 14:59:59"));
        assertTrue(U.IsNotSameHour("2026-12-17 14:59:59", "2026-12-17 15:00:00"));
        // Only the year differs here, and that is enough to count as a different hour.
        assertTrue(U.IsNotSameHour("2025-12-17 14:00:00", "2026-12-17 14:00:00"));
        assertFalse(U.IsNotSameMonth("2026-12-01 00:00:00", "2026-12-31 23:59:59"));
        assertTrue(U.IsNotSameMonth("2025-12-01 00:00:00", "2026-12-01 00:00:00"));
        assertTrue(U.IsNotSameMonth("0000-00-00 00:00:00", U.Timestamp()));

        assertEquals("02/11/2026", U.convertDateFormat("2026-11-02T09:30:00"));
        // Only the T-separated form converts; a space separator gives null.
        assertNull(U.convertDateFormat("2026-11-02 09:30:00"));
    }

    @Test
    public void unitsFollowTheUnidadesList() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        String[] units = resources.getStringArray(R.array.Unidades);
        assertEquals(8, units.length);
        // Both out-of-range ends are tried: 0 and 8 fall back to OTRA UNIDAD, and entry 0 of the
        // array is never a unit's text.
        for (int unit = 0; unit <= 8; unit++) {
            Remainder remainder = Remainder.ListFromJson("[{\"unit\":" + unit + "}]").get(0);
            assertEquals(unit >= 1 && unit <= 7 ? units[unit] : "OTRA UNIDAD", remainder.Unit());
        }
    }

    @Test
    public void serverErrorsHaveTheirMessages() {
        assertEquals("Error en el servidor (1)", HttpPost.Message("E1"));
        assertEquals("Error en el servidor (3)", HttpPost.Message("E3"));
        assertEquals("La Contraseña Actual es incorrecta.", HttpPost.Message("E5"));
        assertEquals("El RUN no está registrado en la Zona seleccionada.", HttpPost.Message("E7"));
        assertTrue(HttpPost.Message(HttpPost.UNKNOWN_ERROR).startsWith("No se ha logrado establecer la conexión"));
        // An unlisted code such as E9 gets the same text as UE.
        assertEquals(HttpPost.Message("UE"), HttpPost.Message("E9"));
    }

    @Test
    public void rationsSavedForAnEstablishmentAreFound() throws Exception {
        StandIn.Reset();
        HttpPost save = new HttpPost("chillan", null);
        save.SaveRations("[{\"level\":\"JARDÍN\",\"rations\":40}]", "2", "1");
        save.run();
        assertTrue(save.Response().has("success"));

        HttpPost search = new HttpPost("chillan", null);
        search.SearchRations("2");
        search.run();
        assertEquals("[{\"level\":\"JARDÍN\",\"rations\":40}]", search.Response().get("rations").getAsString());
    }
}
