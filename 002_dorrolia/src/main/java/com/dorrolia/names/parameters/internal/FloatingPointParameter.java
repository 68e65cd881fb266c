package com.dorrolia.names.parameters.internal;

import com.dorrolia.names.parameters.ParameterCheck;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link RangeParameter} whose type is {@link Double}.
 */
class FloatingPointParameter extends RangeParameter<Double> {
    /**
     * Logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(Parameter.class);
    /**
     * @param name
     * @param isDeprecated
     * @param defaultValue
     * @param legalMin
     * @param legalMax
     * @param saneMin
     * @param saneMax
     * @param increment
     * @param isStatic
     * @throws ParameterDefinitionException
     */
    FloatingPointParameter(final String name, final boolean isStatic, final boolean isDeprecated,
                              final Double defaultValue, final Double increment,
                              final Double legalMin, final Double legalMax,
                              final Double saneMin, final Double saneMax)
        throws ParameterDefinitionException {
        // All range and increment validation is left to RangeParameter.
        super(name, Double.class, isStatic, isDeprecated, defaultValue, increment, legalMin, legalMax, saneMin, saneMax);
    }

    @Override
    void applyRemedy(final ParameterInstance<Double> instance, final ParameterCheck check,
                     final ParameterCheck.Remedy remedy)
        throws ParameterValueException {
        switch (remedy) {
        case INCREASE:
            // For INCREASE the search starts from the current value and moves toward legalMax;
            // legalMin is the far side used for clamping.
            binarySearch(instance, check, remedy, legalMin.doubleValue(), instance.get().doubleValue(), legalMax.doubleValue());
            break;
        case DECREASE:
            // DECREASE mirrors INCREASE: bisect toward legalMin, clamp against legalMax.
            binarySearch(instance, check, remedy, legalMax.doubleValue(), instance.get().doubleValue(), legalMin.doubleValue());
            break;
        default:
            // OK is not a remedy, so being asked to apply it is treated as an error.
            throw new RuntimeException("Unknown remedy: " + remedy);
        }
    }

    private void binarySearch(final ParameterInstance<Double> instance, final ParameterCheck check,
                                 final ParameterCheck.Remedy remedy, // INCREASE DECREASE
                                 final double otherlimit, double badval, final double limit)
        throws ParameterValueException {

        // Bisect between the failing value and the limit until the
        // interval is smaller than just under one increment.
        
        final double smallunit = 0.9 * increment.doubleValue();
        // A nudge of a thousandth of an increment, used to test just past the rounded value.
        final double epsilon = 0.001 * increment.doubleValue();
        
        // The limit is assumed to pass; badval starts at the failing current value.
        double goodval = limit;
        double val;
        double testval;
        
        // Stops once the interval is under 0.9 increments, e.g. increment 0.1 stops at width 0.09
        // or less.
        while (Math.abs(badval - goodval) > smallunit) {
            double newval = (badval + goodval)/2;
            instance.set(newval);
            // Still wanting the same remedy means newval is still on the failing side.
            if (check.check()==remedy) { // too broad
                badval = newval;
            }
            else {
                goodval = newval;
            }
        }
        
        // Round the good value to a multiple of the increment, clamped
        // to otherlimit, and test a value just epsilon beyond it.
        
        if (otherlimit < limit) {
            // Decreasing case: floor to a multiple of the increment, e.g. good 0.437 with
            // increment 0.1 gives 0.4, never below otherlimit.
            val = Math.max(otherlimit, Math.floor(goodval/increment) * increment);
            testval = Math.max(otherlimit, val - epsilon);
        }
        else {
            // Increasing case: ceil, e.g. good 0.437 with increment 0.1 gives 0.5, never above
            // otherlimit.
            val = Math.min(otherlimit, Math.ceil(goodval/increment) * increment);
            testval = Math.min(otherlimit, val + epsilon);
        }

        // Leaves testval set if the check below throws.
        instance.set(testval);
        
        // if that still fails the check, move the value
        // one increment towards the limit.
        
        if (check.check() == remedy) {
            if (otherlimit < limit) {
                // Moves one increment further toward the limit but not past it.
                val = Math.min(limit, val + increment);
            }
            else {
                val = Math.max(limit, val - increment);
            }
        }
        
        
        // Reported before setting so the noise stream shows each remedy.
        ParameterProfile.report("New value for %s: %s", instance.getName(), val);
        instance.set(val);

        // the final value must pass the check; otherwise there is no workable value.
        
        if (check.check() == remedy) {
            // Even the limit failed, so no legal value satisfies the check.
            throw new RuntimeException("Unable to find any workable value for " + instance);
        }

    }
  
}
