/*
 * Holds the disambiguator's weights as parallel arrays indexed by feature slot: current weights,
 * their time-weighted running sums in averaged, and in time the timestamp up to which each sum has
 * been brought. Training calls update per slot and finish at the end, after which averaged holds
 * each weight summed over the elapsed timestamps. useCurrent or useAveraged chooses which array
 * getParameterValue(int) reads. Symbols map feature strings to slots. A model is saved or loaded
 * either as UTF-8 text lines with full symbols or as a Java-serialized hashed model, and write
 * picks the format from symbols.isHashing().
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The collection of parameters used by the disambiguator.
 */
public class DisambiguationBasePerceptron extends DisambiguationMoreBasicPerceptron {

/**
 * Written first by writeHashed and checked first by readHashed; any other string makes readHashed
 * reject the stream.
 */
private static final String FILE_VERSION_SENTINEL = "This is a hashed model 2";

public DisambiguationBasePerceptron() {
    this(null);
}

public DisambiguationBasePerceptron(DisambiguationSymbols symbols) {
    // Starts with 200000 slots that grow on demand.
    this(symbols, 200000, false);
}

public DisambiguationBasePerceptron(DisambiguationSymbols symbols, int maxFeatures, boolean fixedSize) {
    this.symbols = symbols;
    this.maxFeatures = maxFeatures;
    current = new double[maxFeatures];
    time = new int[maxFeatures];
    averaged = new double[maxFeatures];
    this.fixedSize = fixedSize;
    // With fixedSize, every slot up to capacity counts as in use from the start and allocateSlot
    // is refused; otherwise size() starts at 0 and grows.
    if ( fixedSize ) curFeatures = maxFeatures;
    useCurrent();
}

private double[] current;
private double[] averaged;
/**
 * Alias of either current or averaged, set by useCurrent or useAveraged.
 */
private double[] active;

/**
 * Per slot, the timestamp up to which averaged already includes current's contribution.
 */
private int[] time;

private int maxFeatures;
/**
 * Slots in use; size() returns it, and reads at or beyond it yield 0.
 */
private int curFeatures;

private boolean currentIsActive;
private boolean fixedSize;

/** Record names from feature template system. Used to store away
    parameters in hashed data model. */
private String[] featureIds;

public int allocateSlot() {
    if ( fixedSize ) throw new RuntimeException("Calling allocateSlot not permitted when in fixedSize operation.");
    // Returns the old count, so slots are handed out as 0, 1, 2 and so on; growing as soon as the
    // count reaches capacity keeps the next slot in range.
    int newSlot = curFeatures++;
    if ( curFeatures == maxFeatures ) reallocate();
    return newSlot;
}

private void reallocate() {
    // Grows by half, so 200000 slots become 300000; copyOf pads the new slots with zeros.
    int newMax = (int)(maxFeatures * 1.5);
    current = Arrays.copyOf(current, newMax);
    averaged = Arrays.copyOf(averaged, newMax);
    time = Arrays.copyOf(time, newMax);
    maxFeatures = newMax;
    // The copies are new arrays, so active must be re-pointed at the new array of whichever kind
    // was in use.
    if (currentIsActive)
        useCurrent();
    else {
        useAveraged();
    }
}

public void update(int slot, double updateAmount, int timestamp) {
    while ( slot >= maxFeatures ) reallocate();
    if ( slot >= curFeatures ) curFeatures = (slot + 1);

    // Lazy averaging: before changing the weight, fold in the value it held since its last touch.
    // Example: current is 2 at time 3; update(+1) at time 5 adds 2*2=4 to averaged, sets time to
    // 5, then makes current 3.
    int t = time[slot];
    if (t < timestamp) {
        int backlog = timestamp - t;
        averaged[slot] += backlog * current[slot];
        time[slot] = timestamp;
    }
    current[slot] += updateAmount;
}

public void finish(int curTime) {
    // Brings every slot's sum up to curTime, so a slot untouched since an early update still
    // counts its weight for the remaining steps.
    for (int i = 0; i < size(); i++) {
        updateAveragedParameter(i, 0, curTime);
    }
}

public void adoptAveraged() {
    // Overwrites current with the accumulated sums, so reads through current then see the averaged
    // values.
    System.arraycopy(averaged, 0, current, 0, averaged.length);
}

/**
 * Get the value of a parameter.
 */
public double getParameterValue(boolean useAverage, int slot) {
    if (slot < size()) {
        return useAverage ? averaged[slot] : current[slot];
    } else {
        return 0;
    }
}

private void updateAveragedParameter(int i, int countDiff, int curTime) {
    // finish only passes indexes below size(), which allocateSlot, update and the readers keep
    // within capacity.
    if ( i >= maxFeatures ) reallocate();

    int t = time[i];
    if (t < curTime) {
        int delta = curTime - t;
        // countDiff is added once on top of the backlog; finish passes 0.
        double curValue = get(i, averaged) + get(i, current) * delta + countDiff;
        averaged[i] = curValue;
        time[i] = curTime;
    }
}

public final void useCurrent() {
    active = current;
    currentIsActive = true;
}

public void useAveraged() {
    active = averaged;
    currentIsActive = false;
}

/**
 * Reads whichever array was last selected; slots at or past size() read as 0 rather than throwing.
 */
public double getParameterValue(int slot) {
    if (slot < size()) {
        return active[slot];
    } else {
        return 0;
    }
}

/**
 * Bounds-checked read that returns 0 past the array end.
 */
private static double get(int i, double []parameters) {
    double v = 0;
    if ( i < parameters.length ) v = parameters[i];
    return v;
}

public int size() {
    return curFeatures;
}

public void readFull(InputStream inputStream) throws IOException {
    BufferedReader input = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
    
    StringTokenizer tokenizer;
    String identifier, paramStr;
    String line;
    int id;
    // With instantiation on, symbols.get assigns each new identifier the next id; the assert
    // expects that id to equal the line number, since each line fills one slot in file order.
    symbols.setInstantiate(true);
    setFeatureTemplatesControlSymbols(false);

    int lineNum = 0;
    while ((line = input.readLine()) != null) {
        tokenizer = new StringTokenizer(line, "\t");
        if (tokenizer.countTokens() != 2) 
            System.err.println("invalid input (line " + (lineNum + 1) + "): " + line);
        
        identifier = tokenizer.nextToken();
        paramStr = tokenizer.nextToken();
        
        id = symbols.get(identifier);
        assert (id == lineNum);
        // Grow before storing so the slot being filled is always in range.
        if (curFeatures == maxFeatures) reallocate();
        // Text models carry only averaged values, so they go straight into averaged, and
        // useAveraged follows.
        averaged[curFeatures++] = Double.parseDouble(paramStr);
        lineNum++;
    }
    useAveraged();
    // Lookups after loading must not add new identifiers.
    symbols.setInstantiate(false);
}

public void readHashed(InputStream modelIn, List<String> featureNames) throws IOException {
    DisambiguationHashPlusBloomSymbols symbols;
    symbols = new DisambiguationHashPlusBloomSymbols();
    
    ObjectInputStream input = new ObjectInputStream(modelIn);
    try {
        // Reads back in writeHashed's order: sentinel, slot count, feature-id array, symbol table,
        // then the averaged array; the feature ids are also appended to featureNames.
        String sentinel = (String)input.readObject();
        if (! FILE_VERSION_SENTINEL.equals(sentinel))
            throw new RuntimeException("Not valid model");
        maxFeatures = input.readInt();
        
        featureIds = (String[])input.readObject();
        Collections.addAll(featureNames, featureIds);
    } catch (ClassNotFoundException e1) {
        throw new RuntimeException(e1);
    }
    
    symbols.setFeatureCount(maxFeatures);
    symbols.read(input);
    
    // A hashed model's slot count comes from the file, so every slot is in use and allocateSlot is
    // refused.
    curFeatures = maxFeatures;
    fixedSize = true;
    try {
        averaged = (double[])input.readObject();
    } catch (ClassNotFoundException e) {
        throw new RuntimeException(e);
    }

    // current and time are resized to the file's slot count so they stay parallel with averaged.
    current = Arrays.copyOf(current, maxFeatures);
    time = Arrays.copyOf(time, maxFeatures);
    // Replaces any symbols given to the constructor with the hashed table just read.
    this.symbols = symbols;
    useAveraged();
    symbols.setInstantiate(false);
}

public void write(OutputStream outputStream, DisambiguationFeatureSet features)
        throws IOException {
    // The symbols type decides the format; writeFull and writeHashed cast symbols to the full or
    // the hashed class accordingly.
    if (symbols.isHashing())
        writeHashed(outputStream, features);
    else
        writeFull(outputStream);
}

private void writeFull(OutputStream outputStream) throws IOException {
    BufferedWriter output = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
    // A fixed first line, then one tab-separated identifier and value line per slot whose averaged
    // value is non-zero.
    output.write(":undef\t0\n");
    DisambiguationFullSymbols fullSymbols = (DisambiguationFullSymbols)symbols;

    for (int i = 0; i < size(); i++) {

        String s = fullSymbols.get(i);
        
        // Writes the averaged sums, not current; finish must have run for them to include every
        // time step.
        double value = get(i, averaged);
            
        if (value != 0) 
            output.write(s + "\t" + Double.toString(value) + "\n");

    }
    output.flush();
}

private void writeHashed(OutputStream outputStream,
        DisambiguationFeatureSet features) throws IOException 
{
    ObjectOutputStream oos = new ObjectOutputStream(outputStream);
    oos.writeObject(FILE_VERSION_SENTINEL);
    oos.writeInt(maxFeatures);
    
    // Identifiers are stored in the feature set's iteration order; readHashed hands them back
    // through featureNames.
    List<String> featureNames = new ArrayList<>();
    for (DisambiguationFeature df : features.getFeatures())
        featureNames.add(df.identifier);
    
    String[] identifiers = featureNames.toArray(new String[0]);
    oos.writeObject(identifiers);

    DisambiguationHashPlusBloomSymbols hSymbols = (DisambiguationHashPlusBloomSymbols) symbols;
    hSymbols.write(oos);
    
    oos.writeObject(averaged);
    oos.flush();
}

public String[] getFeatureIds() {
    return featureIds;
}

public int getHashedParameterCount() {
    return maxFeatures;
}

/**
 * Returns the averaged array itself, so a caller's changes reach this model.
 */
public double[] getHashedParameters() {
    return averaged;
}

public void setFeatureIds(String[] featureIds) {
    this.featureIds = featureIds;
}
}
