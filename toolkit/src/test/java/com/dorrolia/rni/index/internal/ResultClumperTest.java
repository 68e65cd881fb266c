package com.dorrolia.rni.index.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrolia.rni.index.NameIndexQuery;
import com.dorrolia.rni.index.NameIndexQueryResult;
import com.dorrolia.rni.match.Name;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class ResultClumperTest {

    @Test
    void aClumpThatReachesBelowTheCutoffKeepsItsResultsAboveIt() {
        NameIndexQuery query = new NameIndexQuery(new Name());
        query.setMinimumScoreToCheck(0.5);
        query.setScoreToCheckRestriction(0);
        NameIndexQueryResult above = new NameIndexQueryResult(new Name(), 0.50000005);
        NameIndexQueryResult below = new NameIndexQueryResult(new Name(), 0.49999995);
        List<NameIndexQueryResult> returned = new ArrayList<>();
        ResultClumper.iterable(List.of(above, below), query, false).forEach(returned::add);
        assertEquals(List.of(above), returned);
    }
}
