package com.dorrolia.rlp.names.hmm;

import org.junit.jupiter.api.Test;

import java.io.File;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Operator resolves the relative training paths of a model file against the model's directory.
 */
class OperatorTest {

    @Test
    void resolvesAgainstBareModelFileName() throws Exception {
        // A model named without a directory lies in the working directory.
        assertEquals(new File("tables", "trans").getCanonicalPath(),
                Operator.constructAbsolutePath("tables/trans", new File("model.hmm")));
    }
}
