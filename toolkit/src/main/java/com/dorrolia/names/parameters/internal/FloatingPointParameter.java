/*
 * Double-valued parameter with legal and sane bounds and an increment, all handled by
 * RangeParameter. When a ParameterCheck asks for INCREASE or DECREASE, the remedy bisects between
 * the current value and the far legal bound, setting the instance to each trial value and
 * rerunning the check. It then snaps the result to a multiple of the increment and checks it once
 * more.
 */
package com.dorrolia.names.parameters.internal;

import com.dorrolia.names.parameters.ParameterCheck;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Floating-point parameter.
 */
class FloatingPointParameter extends RangeParameter<Double> {
    @SuppressWarnings("unused")
    private static final Logger LOG = LoggerFactory.getLogger(Parameter.class);

    FloatingPointParameter(String name,
                           boolean isStatic,
                           boolean isDeprecated,
                           Double defaultValue,
                           Double increment,
                           Double legalMin, Double legalMax,
                           Double saneMin, Double saneMax) throws ParameterDefinitionException {
        super(name, Double.class, isStatic, isDeprecated,
            defaultValue, increment, legalMin, legalMax, saneMin, saneMax);
    }

    @Override
    void applyRemedy(ParameterInstance<Double> instance, ParameterCheck check, ParameterCheck.Remedy remedy) throws ParameterValueException {
        // The bounds are passed so that limit is the bound the search moves toward and otherlimit
        // is the opposite one.
        switch (remedy) {
        case INCREASE:
            binarySearch(instance, check, remedy, legalMin, instance.get(), legalMax);
            break;
        case DECREASE:
            binarySearch(instance, check, remedy, legalMax, instance.get(), legalMin);
            break;
        default:
            throw new RuntimeParameterException("Unknown remedy: " + remedy);
        }
    }

    // Searches between the current (bad) value and the limit for a value that passes the check,
    // then snaps it to a multiple of the increment.
    private void binarySearch(ParameterInstance<Double> instance, 
                              ParameterCheck check, 
                              ParameterCheck.Remedy remedy, 
                              double otherlimit, 
                              double badval, 
                              double limit) throws ParameterValueException {
        // Bisection stops once the bracket is narrower than 0.9 increments. epsilon is a small
        // nudge used to probe just beside the snapped value.
        double smallunit = increment * 0.9;
        double epsilon = increment * 0.001;
        double goodval = limit;
        // badval always still needs the remedy, and goodval starts at limit without being checked.
        // For example, with increment 0.1, value 0.2, limit 1.0 and passing values from 0.45
        // upward, the trials are 0.6, 0.4, 0.5 and 0.45, ending with goodval 0.45.
        while (Math.abs(badval - goodval) > smallunit) {
            double newval = (badval + goodval) / 2;
            instance.set(newval);
            if (check.check() == remedy) {
                badval = newval;
            } else {
                goodval = newval;
            }
        }
        double val;
        double testval;
        // Given the argument order above, otherlimit < limit holds for INCREASE. The max and min
        // calls keep the snapped value within otherlimit.
        if (otherlimit < limit) { // remedy is INCREASE
            val = Math.max(otherlimit, Math.floor(goodval / increment) * increment);
            testval = Math.max(otherlimit, val - epsilon);
        } else { // remedy is DECREASE
            val = Math.min(otherlimit, Math.ceil(goodval / increment) * increment);
            testval = Math.min(otherlimit, val + epsilon);
        } 
        // In the example, floor gives 0.4, and the probe at 0.3999 still needs INCREASE, so val
        // moves up one step to 0.5, capped at limit.
        instance.set(testval);
        if (check.check() == remedy) {
            if (otherlimit < limit) {
                val = Math.min(limit, val + increment);
            } else {
                val = Math.max(limit, val - increment);
            }
        }
        ParameterProfile.report("New value for %s: %s", instance.getName(), val);
        instance.set(val);
        // If this final check fails, the instance is left at val and the exception is thrown.
        if (check.check() == remedy) {
            throw new RuntimeParameterException("Unable to find any workable value for " + instance);
        }
    }

}
