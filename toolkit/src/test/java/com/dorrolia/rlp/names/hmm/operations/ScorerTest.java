package com.dorrolia.rlp.names.hmm.operations;

import com.dorrolia.rlp.names.hmm.Operator;
import com.dorrolia.rlp.names.hmm.topology.HMMGraph;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Scorer sums the paths through the fully connected graph, clouds skipped without emitting
 * included.
 */
class ScorerTest {

    @Test
    void skipPathBetweenTwoCloudsEntersTheSecondFromTheSkippedCloud(@TempDir Path dir) throws Exception {
        // Two clouds, "a" and "b", each begin(0) -> emit(1) -> end(2), or begin straight to end.
        File model = dir.resolve("model.hmm").toFile();
        Files.write(model.toPath(), String.join("\n", "#", "trans", "obs", "ctrans", "#", "dict", "src",
                "#", "0\t1\t2", "1\t2", "#", "a\t0", "b\t0", "#", "a", "b", "").getBytes(StandardCharsets.UTF_8));
        // The tables are not trained and start empty.
        Operator op = new Operator(model, true) { };
        // Cloud weights a->a 1, a->b 3, b->a 1, b->b 1: P(a,a) .25, P(a,b) .75, P(b,a) .5, P(b,b) .5.
        op.getCtTable().load(2, 2, 1);
        op.getCtTable().load(2, 3, 3);
        op.getCtTable().load(3, 2, 1);
        op.getCtTable().load(3, 3, 1);
        for (int sym = 2; sym <= 3; sym++) {
            op.getTransTable().setProbability(sym, 0, 1, 0.5);
            op.getTransTable().setProbability(sym, 0, 2, 0.5); // skip the cloud
            op.getTransTable().setProbability(sym, 1, 2, 1.0);
            op.getObsTable().setProbability(sym, 1, sym - 2, 1.0); // a emits only "a", b only "b"
        }
        HMMGraph graph = op.getRxt().makeFullyConnectedGraph(op.getCtTable());

        double toA = 0.5 + 0.5 * 0.25 * 0.5 + 0.5 * 0.5 * 0.5;   // start -> a, direct or skipping a or b
        double aToB = 0.75 + 0.25 * 0.5 * 0.75 + 0.75 * 0.5 * 0.5; // a -> b, direct or skipping a or b
        double fromB = 0.5 + 0.5 * 0.5 * 0.5 + 0.5 * 0.5 * 0.5;  // b -> finish, direct or skipping a or b
        assertEquals(toA * 0.5 * aToB * 0.5 * fromB, new Scorer(1, op, graph).getUnconstrained("ab"), 1e-12);
    }
}
