/*
 * STAND-IN. The Tamil Snowball stemmer that StemmerAnalyzer names is in no artifact of the Maven
 * registry (the relocated snowball-stemmer jar has the other languages only). This stand-in keeps
 * StemmerAnalyzer, and all that is built on it, in the build: a Tamil word is its own stem.
 */
package com.dorrolia.shaded.org.tartarus.snowball.ext;

import com.dorrolia.shaded.org.tartarus.snowball.SnowballStemmer;

public class tamilStemmer extends SnowballStemmer {

    @Override
    public boolean stem() {
        return true;
    }
}
