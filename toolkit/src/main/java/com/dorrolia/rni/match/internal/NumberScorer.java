/*
 * Scores how close two numbers are as one minus their difference over the larger magnitude.
 * Infinities, NaN, opposite signs and double zero are handled as special cases.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.match.NameMatchingException;

public class NumberScorer {

    public double score(Number n1, Number n2) throws NameMatchingException {
        return getResult(n1, n2).getScore();
    }

    public GenericMatchResult.NumberMatchResult getResult(Number n1, Number n2) throws NameMatchingException {
        if ((n1 == null) || (n2 == null)) {
            throw new NameMatchingException("Cannot compute number similarity on null value(s)");
        }
        double left = n1.doubleValue();
        double right = n2.doubleValue();
        // An infinity scores 1.0 only against an equal infinity.
        if (Double.isInfinite(left) || Double.isInfinite(right)) {
            return new GenericMatchResult.NumberMatchResult((left == right) ? 1.0 : 0.0);
        }
        if (Double.isNaN(left) || Double.isNaN(right)) {
            return new GenericMatchResult.NumberMatchResult(0.0);
        }

        double max = Math.max(left, right);
        double min = Math.min(left, right);

        // The scaled distance metric is not accurate across zero,
        // so just disallow it.
        if ((min < 0) && (max > 0)) {
            return new GenericMatchResult.NumberMatchResult(0.0);
        }

        double delta = max - min;
        double maxMagnitude = Math.max(Math.abs(min), Math.abs(max));
        // Both values zero scores 1.0 and avoids dividing by zero.
        if (maxMagnitude == 0) {
            return new GenericMatchResult.NumberMatchResult(1.0);
        }
        // 80 and 100 give 1 − 20/100 = 0.8, and −5 and −10 give 0.5. 0 and 5 give 1 − 5/5 = 0.
        return new GenericMatchResult.NumberMatchResult(1.0 - (delta / maxMagnitude));
    }
}
