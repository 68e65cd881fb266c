package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.bl1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import org.junit.jupiter.api.Test;

class GuesserTest {

    @Test
    void scandinavianGuessersStripTheSOfWordsWithTheirOwnLetters() {
        assertEquals(Set.of("Børn", "børn"), new DanishGuesser().guessRegex("Børns"));
        assertEquals(Set.of("båt"), new NorwegianGuesser().guessRegex("båts"));
    }

    @Test
    void numeralStartingWithAMultiplierIsNumeric() {
        NumericToken fifteen = new NumericToken("十五", ',', '.');
        assertTrue(fifteen.isNumeric());
        assertEquals("15", fifteen.getNormalized());
    }
}
