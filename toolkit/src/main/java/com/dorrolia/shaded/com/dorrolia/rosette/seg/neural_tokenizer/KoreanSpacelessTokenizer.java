/*
 * Runs a neural segmentation model, loaded from the kor/kor-segmentation-ffnn folder under the
 * given model directory, and hands its tokens out one at a time through the pull-style Tokenizer
 * interface. After setReader, the first next() call reads the whole reader into one string and
 * annotates it in a single call. It then converts every annotated token into a bl Token and
 * returns them one per call. Once the list runs out, the drained reader yields nothing, so next()
 * returns null, and finalOffset reports the end offset of the last token returned.
 */
package com.dorrolia.shaded.com.dorrolia.rosette.seg.neural_tokenizer;

import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.Token;
import com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal.RoseNetAnnotatorPrivilegedAction;
import com.dorrolia.rosenet.config.ModelDirectory;
import com.dorrolia.rosenet.config.RoseNetFactoryConfiguration;
import com.dorrolia.rosette.dm.Annotator;
import com.dorrolia.rosette.rosenet.annotator.RoseNetAnnotatorFactory;
import com.dorrolia.shaded.com.dorrolia.rosette.breaks.Tokenizer;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Path;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class KoreanSpacelessTokenizer implements Tokenizer {
    private static final int BUFFER_SIZE = 4096;
    private final char[] charBuffer = new char[BUFFER_SIZE];
    private final Annotator neuralTokenizer;

    private Reader reader;
    private Iterator<Token> tokens;
    private int finalOffset;
    private boolean done;

    public KoreanSpacelessTokenizer(Path modelDirectory) {
        RoseNetFactoryConfiguration conf = new RoseNetFactoryConfiguration()
                .setModelDirectory(ModelDirectory.Basic.open(
                        modelDirectory
                        .resolve("kor")
                        .resolve("kor-segmentation-ffnn")));
        RoseNetAnnotatorFactory factory = new RoseNetAnnotatorFactory(conf);
        // The annotator is built inside AccessController.doPrivileged, so its creation runs with
        // this class's own permissions rather than those of the callers on the stack.
        neuralTokenizer = AccessController.doPrivileged(new RoseNetAnnotatorPrivilegedAction(factory));
    }

    @Override
    public Token next() throws IOException {
        // A null iterator means setReader just ran. An exhausted one causes another read, which
        // gets -1 at once from the drained reader, so prepareTokens sets done.
        if (tokens == null || !tokens.hasNext()) {
            prepareTokens();
        }

        if (!done) {
            Token toReturn = tokens.next();
            // Recorded per token so finalOffset() reflects the original end offset of the latest
            // token handed out.
            finalOffset = toReturn.getOriginalEnd();
            return toReturn;
        } else {
            return null;
        }
    }

    @Override
    public int finalOffset() {
        return finalOffset;
    }

    @Override
    public boolean providesAnalysis() {
        return false;
    }


    @Override
    public void setReader(Reader reader) {
        // Clears all per-input state, so one instance can be reused for a new text.
        this.reader = reader;
        this.done = false;
        this.finalOffset = 0;
        this.tokens = null;
    }

    private void prepareTokens() throws IOException {
        if (done) {
            return;
        }
        StringBuilder sb = new StringBuilder(BUFFER_SIZE);
        int read;
        // Reads the entire input in 4096-char chunks before annotating, so the model always sees
        // the full text at once.
        while ((read = reader.read(charBuffer)) != -1) {
            sb.append(charBuffer, 0, read);
        }

        // Empty input ends tokenization; next() then returns null without touching the iterator.
        if (sb.length() == 0) {
            done = true;
        }

        String currentString = sb.toString();
        com.dorrolia.rosette.dm.AnnotatedText at = neuralTokenizer.annotate(currentString);

        tokens = atToBlTokens(at).listIterator();
        if (!tokens.hasNext()) {
            done = true;
        }
    }

    private static List<Token> atToBlTokens(com.dorrolia.rosette.dm.AnnotatedText at) {
        List<Token> blTokens = new ArrayList<>();
        for (com.dorrolia.rosette.dm.Token dmToken : at.getTokens()) {
            Token blToken = new Token();
            blToken.setSurfaceChars(dmToken.getText().toCharArray());
            blToken.setOriginalStart(dmToken.getStartOffset());
            blToken.setOriginalEnd(dmToken.getEndOffset());
            // Surface chars are a fresh copy of the token text, so the surface span is always 0 to
            // its length, while the original offsets point into the input.
            blToken.setSurfaceStart(0);
            blToken.setSurfaceEnd(blToken.getSurfaceChars().length);
            blTokens.add(blToken);
        }

        return blTokens;
    }

}
