package com.dorrolia.rni.index.internal;

import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.date.DateSpec;
import com.dorrolia.rni.match.internal.Matchable;
import com.dorrolia.util.LanguageCode;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The .jsonl line parsers of RNICLI's date and doc modes.
 */
class JsonLineParserUtilsTest {

    private static Map<String, List<Matchable>> doc(String line) throws IOException {
        return DocJsonParserUtils.parseJsonDocLine(line, LanguageCode.ENGLISH, LanguageCode.ENGLISH, null, 65536, false, 7);
    }

    @Test
    void dateLineGivesOneDatePerValueWithLineNumberUid() throws IOException {
        List<Matchable> dates = DateSpecJsonParserUtils.parseJsonDateLine(
                "{\"otherDates\": [\"1974-10-20\", {\"data\": \"2001-02-03\", \"uid\": \"b\"}]}", false, 7)
                .get("otherDates");
        assertEquals(2, dates.size());
        DateSpec first = (DateSpec) dates.get(0);
        assertEquals(1974, first.getYear());
        assertEquals(10, first.getMonth());
        assertEquals(20, first.getDay());
        assertEquals("7", first.getUID());
        assertEquals("b", dates.get(1).getUID());
    }

    @Test
    void dateLineRejectsNameField() {
        assertThrows(IllegalArgumentException.class,
                () -> DateSpecJsonParserUtils.parseJsonDateLine("{\"primaryName\": \"John Smith\"}", false, 1));
    }

    @Test
    void docLineTypesEachFieldInOrder() throws IOException {
        Map<String, List<Matchable>> fields = doc(
                "{\"primaryName\": \"John Smith\", \"aka\": [\"J. Smith\", \"Johnny\"], \"dateOfBirth\": \"1974-10-20\"}");
        assertEquals(List.of("primaryName", "aka", "dateOfBirth"), List.copyOf(fields.keySet()));
        assertEquals("John Smith", ((Name) fields.get("primaryName").get(0)).getData());
        assertEquals(2, fields.get("aka").size());
        assertEquals(20, ((DateSpec) fields.get("dateOfBirth").get(0)).getDay());
    }

    @Test
    void docLineRejectsNonObjectAndUnknownField() {
        assertThrows(IOException.class, () -> doc("[\"John Smith\"]"));
        assertThrows(RuntimeException.class, () -> doc("{\"nickname\": \"Johnny\"}"));
    }
}
