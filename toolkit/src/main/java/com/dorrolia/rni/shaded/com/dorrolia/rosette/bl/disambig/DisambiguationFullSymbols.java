package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.disambig;

import com.dorrolia.shaded.it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Manage symbols i.e. translation between strings and integer representations, for the disambiguator.
 * 
 * Based on Object2IntOpenHashMap from the fastutil package, this datastructure allows for bidirectional
 * mapping between feature strings (e.g. residual token) and numbers, which are used to index
 * disambiguator parameters.
 * 
 * When instantiation is turned on, symbols are automatically allocated indices.  If instantiation is off,
 * symbols are returned as :undef.
 *
 */
public class DisambiguationFullSymbols implements DisambiguationSymbols {
    /**
     * The table stores each id plus one, so the map's default of 0 for a missing key means absent.
     */
    private Object2IntOpenHashMap<String> table;
    private List<String> identifiers;
    private int maxId;
    
    private boolean instantiateP;
    
    /**
     * Instantiate a new empty symbol table.
     */
    public DisambiguationFullSymbols() {
        table = new Object2IntOpenHashMap<>();
        identifiers = new ArrayList<>(0);
        maxId = 0;
        instantiateP = true;
        // :undef is always created first, so it always gets index 0.
        instantiate(":undef");
    }
    
    @Override
    public int get(String identifier) {
        int id = table.getInt(identifier);
        // An unknown identifier gets a new index while instantiation is on, and otherwise maps to
        // 0, which is :undef.
        if (id == 0) {
            if (instantiateP)
                id = instantiate(identifier) + 1;
            else
                id = 1;
        }
        return id - 1;
    }
    
    @Override
    public int get(String identifier, boolean instantiate) {
        int id = table.getInt(identifier);
        if (id == 0) {
            if (instantiate)
                id = instantiate(identifier) + 1;
            else
                id = 1;
        }
        return id - 1;
    }

    @Override
    public int getNoInstantiate(String identifier) {
        int id = table.getInt(identifier);
        // An unknown identifier maps to 0 and never creates an entry.
        if (id == 0)
            return 0;
        else
            return id - 1;
    }
    
    /**
     * Gets the string associated with a given number.
     */
    public String get(int id) {
        String s = ":undef";
        // Ids past the end give ":undef".
        if (id < identifiers.size())
            s = identifiers.get(id);
        return s;
    }
    
    private int instantiate(String identifier) {
        // Stores id + 1. After the constructor, :undef is stored as 1 and returned as 0, and the
        // next identifier is stored as 2 and returned as 1.
        table.put(identifier, maxId + 1);
        identifiers.add(identifier);
        int id = maxId;
        maxId++;
        return id;
    }

    public int highestIndexAssigned() {
        // After the constructor this is 0, because only :undef is present.
        return identifiers.size() - 1;
    }

    /**
     * Turn on or off instantiation.
     */
    @Override
    public void setInstantiate(boolean instantiate) {
        instantiateP = instantiate;        
    }

    @Override
    public boolean getInstantiate() {
        return instantiateP;
    }
    
    /**
     * Get a debugging representation of the symbol table.
     */
    @Override
    public String toString() {
        return "ids: " + identifiers.toString() + "\ntbl: " + table.toString();
    }

    @Override
    public boolean isHashing() {
        return false;
    }    
}
