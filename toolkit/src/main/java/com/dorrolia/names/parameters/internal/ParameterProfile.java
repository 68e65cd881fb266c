package com.dorrolia.names.parameters.internal;

import com.dorrolia.names.parameters.ParameterCheck;
import com.dorrolia.names.parameters.ParameterUniverse;
import com.dorrolia.util.LanguageCode;

import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A named profile through which parameter instances are set and looked up. Profiles have parents; a value is found by
 * searching this profile and then its ancestors along a linearized search path.
 *
 * Parameters are not directly settable or gettable, but only on the basis of some profile.
 */
public final class ParameterProfile {

    private static final Logger LOG = LoggerFactory.getLogger(Parameter.class);

    /**
     * For a name with no defined profile, exactly one rule must report itself applicable, and its
     * run must define that profile.
     */
    interface Rule {
        boolean applicable(String name);

        void run(String name);
    }

    /**
     * Maximum number of rounds when running checks until the parameter values converge.
     */
    private static final int CONVERGENCE_COUNT = 100;

    /**
     * Concurrent so lookups of known profiles can read it without the class lock. Writes happen
     * only under that lock.
     */
    private static final Map<String, ParameterProfile> PROFILES = new ConcurrentHashMap<>();
    private static final Collection<Rule> PROFILE_RULES = new ArrayList<>();
    /**
     * Read and written under the class lock in this class.
     */
    private static final Map<String, Parameter<?>> PARAMETERS = new HashMap<>();
    private static final Collection<ParameterCheckInstance> CHECKS = new ArrayList<>();
    /**
     * Freed setting universes wait here for reuse.
     */
    private static final Queue<ParameterUniverse> SETTING_UNIVERSES = new ArrayDeque<>();
    private static final String STANDARD_CONFIG_NAME = "(Standard Configuration)";

    private static long settingUniverseCount;
    private static Supplier<Collection<ParameterInstanceSetting>> configHook = () -> null;

    private static PrintStream noise;

    private final String name;
    private final String universePrefix;
    private final List<ParameterProfile> parents;
    private final boolean isStatic;
    private final List<ParameterProfile> searchPath;

    /**
     * One parameter set per class for this profile, created by getParameterSet.
     */
    private final Map<Class<? extends ParameterSet>, ParameterSet> clients = new ConcurrentHashMap<>();

    private ParameterProfile(String name, String universePrefix, List<ParameterProfile> parents, boolean isStatic) {
        this.name = name;
        this.universePrefix = universePrefix;
        this.parents = parents;
        this.isStatic = isStatic;
        this.searchPath = computeSearchPath();
    }

    /**
     * Defining an existing name again is accepted only with identical parents, static flag and
     * universe prefix, and returns the existing profile. This keeps one object per name.
     */
    static synchronized ParameterProfile define(String name, List<ParameterProfile> parents,
            boolean isStatic, String universePrefix) {
        ParameterProfile pp = PROFILES.get(name);
        if (pp != null) {
            // Parent lists are compared element by element with equals.
            if (!parents.equals(pp.parents)) {
                throw new RuntimeParameterException(
                    String.format("Parents of %s are %s not %s", pp, pp.parents, parents));
            }
            if (isStatic != pp.isStatic) {
                throw new RuntimeParameterException(
                    String.format("%s is %s not %s", pp,
                        pp.isStatic ? "static" : "non static",
                        isStatic ? "static" : "non static"));
            }
            if (!universePrefix.equals(pp.universePrefix)) {
                throw new RuntimeParameterException(
                    String.format("%s is in the '%s' universe not the '%s' universe", pp,
                        pp.universePrefix, universePrefix));
            }
        } else {
            pp = new ParameterProfile(name, universePrefix, parents, isStatic);
            PROFILES.put(name, pp);
        }
        return pp;
    }

    static synchronized void defineRule(Rule rule) {
        PROFILE_RULES.add(rule);
    }

    /**
     * Look up a ParameterProfile by name
     * @param name the name
     * @return the ParameterProfile (the same object is always returned when you ask for the same name)
     */
    public static ParameterProfile lookup(String name) {
        try {
            return lookupOrThrow(name);
        } catch (ParameterLookupException e) {
            throw new RuntimeParameterException(e);
        }
    }

    /**
     * Reads of known profiles skip the lock because PROFILES is a ConcurrentHashMap. The map is
     * checked again under the lock because initialization or another thread may have defined the
     * profile meanwhile.
     */
    private static ParameterProfile lookupOrThrow(String name) throws ParameterLookupException {
        ParameterProfile pp = PROFILES.get(name);
        if (pp != null) { // optimization for known profiles
            return pp;
        }
        synchronized (ParameterProfile.class) {
            ProfileDefinitions.initialize();
            pp = PROFILES.get(name);
            if (pp != null) { // check for profiles already created via a Rule
                return pp;
            }
            Rule rule = null;
            int count = 0;
            for (Rule r : PROFILE_RULES) {
                if (r.applicable(name)) {
                    rule = r;
                    count++;
                }
            }
            // Exactly one rule must apply. No rule raises a checked lookup exception, which lookup
            // turns into a runtime one. Several rules are always a runtime error.
            if (count > 1) {
                throw new RuntimeParameterException("Multiple rules to create ParameterProfile: " + name);
            }
            if (rule == null) {
                throw new ParameterLookupException("No rule to create ParameterProfile: " + name);
            }
            // The rule must define the profile under this exact name, normally through define.
            // Otherwise the lookup fails.
            rule.run(name);
            pp = PROFILES.get(name);
            if (pp == null) {
                throw new RuntimeParameterException("Rule failed to create ParameterProfile: " + name);
            }
            return pp;
        }
    }

    static synchronized Parameter<?> lookupParameter(String parameterName) throws ParameterLookupException {
        ParameterDefinitions.initialize();
        Parameter<?> parameter = PARAMETERS.get(parameterName);
        if (parameter == null) {
            throw new ParameterLookupException("Parameter not found: "
                       + parameterName);
        }
        return parameter;
    }

    public static synchronized <T> Parameter<T> lookupParameter(String parameterName, Class<T> type)
                  throws ParameterLookupException, ParameterTypeException {
        Parameter<?> parameter = lookupParameter(parameterName);
        // Classes must match exactly. A parameter defined as Long is not found with Integer.class,
        // and boxed classes are required.
        if (parameter.type != type) {
            throw new ParameterTypeException(String.format("Parameter %s is of type %s, not %s",
                parameterName, parameter.type, type));
        }
        @SuppressWarnings("unchecked") // cured by the above check
            Parameter<T> result = (Parameter<T>)parameter;
        return result;
    }

    static <T> Parameter<T> runtimeLookupParameter(String parameterName, boolean mustBeStatic, Class<T> type) {
        Parameter<T> parameter;
        try {
            parameter = lookupParameter(parameterName, type);
        } catch (ParameterException e) {
            throw new RuntimeParameterException(e);
        }
        // Static parameter sets may read only parameters defined as static.
        if (mustBeStatic && !parameter.isStatic) {
            throw new RuntimeParameterException(
                String.format("Non-static parameter in StaticParameterSet: %s", parameterName));
        }
        return parameter;
    }

    public synchronized static <T> void defineParameter(
        String parameterName, Class<T> type, boolean isStatic, boolean isDeprecated, T defaultValue)
                throws ParameterDefinitionException {
        // Parameter names are unique across plain, range and floating-point parameters.
        if (null != PARAMETERS.get(parameterName)) {
            throw new ParameterDefinitionException("Parameter already defined: " + parameterName);
        }
        Parameter<T> parameter = new Parameter<>(parameterName, type, isStatic, isDeprecated, defaultValue);
        PARAMETERS.put(parameterName, parameter);
    }

    public synchronized static <T extends Comparable<T>> void defineRangeParameter(
        String parameterName, Class<T> type, boolean isStatic, boolean isDeprecated,
        T defaultValue, T increment,
        T legalMin, T legalMax, T saneMin, T saneMax)
                throws ParameterDefinitionException {
        if (null != PARAMETERS.get(parameterName)) {
            throw new ParameterDefinitionException("Parameter already defined: " + parameterName);
        }
        Parameter<T> parameter = new RangeParameter<>(parameterName, type, isStatic, isDeprecated,
            defaultValue, increment, legalMin, legalMax, saneMin, saneMax);
        PARAMETERS.put(parameterName, parameter);
    }

    public synchronized static void defineFloatingPointParameter(String parameterName, boolean isStatic,
            boolean isDeprecated, double defaultValue, double increment,
             double legalMin, double legalMax, double saneMin, double saneMax)
                 throws ParameterDefinitionException {
        if (null != PARAMETERS.get(parameterName)) {
            throw new ParameterDefinitionException("Parameter already defined: " + parameterName);
        }
        Parameter<Double> parameter = new FloatingPointParameter(parameterName, isStatic, isDeprecated,
                defaultValue, increment, legalMin, legalMax, saneMin, saneMax);
        PARAMETERS.put(parameterName, parameter);
    }

    /**
     * Get a parameter set tied to this ParameterProfile. Calling this multiple times returns the same value.
     * @param <T> the type of parameter set
     * @param klass the parameter set class
     * @return the parameter set
     */
    public <T extends ParameterSet> T getParameterSet(Class<T> klass) {
        // The config hook is consulted on every call, including when the set already exists.
        checkConfigHook();
        T params = klass.cast(clients.get(klass));
        if (params != null) {
            return params; // optimization for already created parameter sets
        }
        // The second check under the lock ensures one set per class per profile. The set is
        // published only after its profile is assigned and setUp has run, so readers on the
        // unlocked path never see a half-built set.
        synchronized (ParameterProfile.class) {
            params = klass.cast(clients.get(klass));
            if (params != null) { // check existence again
                return params;
            }
            try {
                // Parameter set classes need an accessible no-argument constructor; any failure to
                // build one becomes a runtime exception.
                params = klass.getDeclaredConstructor().newInstance();
            } catch (InstantiationException
                    | IllegalAccessException
                    | NoSuchMethodException
                    | InvocationTargetException e) {
                throw new RuntimeParameterException(e);
            }
            params.profile = this;
            params.setUp();
            clients.put(klass, params);
            return params;
        }
    }

    /**
     * Slightly safer version of getParameterSet in default universe
     * without large type-safety hole
     * (but exceptions instead of compile-time errors on static mismatch).
     * Calling this multiple times returns the same value.
     * @param <T> the type of parameter set
     * @param klass the parameter set class
     * @return the parameter set
     */
    public static <T extends StaticParameterSet> T getStaticParameterSet(Class<T> klass) {
        return defaultProfile().getParameterSet(klass);
    }

    /**
     * Slightly safer version of getParameterSet in particular universe
     * without large type-safety hole.
     * (but exceptions instead of compile-time errors on static mismatch).
     * Calling this multiple times returns the same value.
     * @param <T> the type of parameter set
     * @param klass the parameter set class
     * @param universe the universe from which the ParameterProfile is acquired
     * @return the parameter set
     */
    public static <T extends StaticParameterSet> T getStaticParameterSet(
              Class<T> klass, ParameterUniverse universe) {
        return defaultProfile(universe).getParameterSet(klass);
    }

    <T> ParameterInstance<T> findInstance(Parameter<T> parameter) {
        // Returns the nearest explicit instance along the search path, so a value set on this
        // profile overrides one on an ancestor.
        for (ParameterProfile pf : searchPath) {
            ParameterInstance<T> instance = parameter.instances.get(pf);
            if (instance != null) {
                return instance;
            }
        }
        // With no instance anywhere on the path, a default instance is created on the last profile
        // of the search path and stored. Later lookups from any profile whose path ends there then
        // share it. For a profile without parents, the path is just this profile. Reading
        // therefore changes parameter.instances.
        ParameterProfile pf = searchPath.get(searchPath.size() - 1);
        ParameterInstance<T> instance = new ParameterInstance<>(pf, parameter);
        parameter.instances.put(pf, instance);
        return instance;
    }

    <T> T getValue(String parameterName, boolean mustBeStatic, Class<T> type) {
        return findInstance(runtimeLookupParameter(parameterName, mustBeStatic, type)).get();
    }

    double getDouble(
        String parameterName, boolean mustBeStatic,
        double legalMin, double legalMax, double saneMin, double saneMax) {
        Parameter<Double> parameter = runtimeLookupParameter(parameterName, mustBeStatic, Double.class);
        // The bounds the caller declares are checked against the parameter's definition before the
        // value is read.
        parameter.checkBounds(legalMin, legalMax, saneMin, saneMax);
        return findInstance(parameter).get();
    }

    long getInteger(
        String parameterName, boolean mustBeStatic,
        long legalMin, long legalMax, long saneMin, long saneMax) {
        Parameter<Long> parameter = runtimeLookupParameter(parameterName, mustBeStatic, Long.class);
        parameter.checkBounds(legalMin, legalMax, saneMin, saneMax);
        return findInstance(parameter).get();
    }

    /**
     * After removal, later reads of this profile fall through to ancestors. All parameter sets are
     * set up again so they show the new values.
     */
    private void setUndefined(Parameter<?> parameter) {
        synchronized (ParameterProfile.class) {
            parameter.instances.remove(this);
            setUpAll();
        }
    }

    public void setUndefined(String parameterName) throws ParameterLookupException {
        setUndefined(lookupParameter(parameterName));
    }

    public <T> void setValue(Parameter<T> parameter, T value) throws ParameterValueException {
        synchronized (ParameterProfile.class) {
            ParameterInstance<T> instance = parameter.getInstance(this);
            instance.set(value);
        }
    }

    private void parseAndSet(Parameter<?> parameter, String string) throws ParameterException {
        synchronized (ParameterProfile.class) {
            ParameterInstance<?> instance = parameter.getInstance(this);
            instance.parseAndSet(string);
        }
    }

    public static synchronized <T> T instanceGetValue(String instanceName, Class<T> type) {
        try {
            ParameterProfile profile = instanceNameProfile(instanceName);
            return profile.findInstance(instanceNameParameter(instanceName, type)).get();
        } catch (ParameterException e) {
            throw new RuntimeParameterException("Error trying to get '" + instanceName + "'", e);
        }
    }

    public static synchronized <T> void instanceSetValue(String instanceName, Class<T> type, T val) {
        try {
            ParameterProfile profile = instanceNameProfile(instanceName);
            profile.setValue(instanceNameParameter(instanceName, type), val);
        } catch (ParameterException e) {
            throw new RuntimeParameterException("Error trying to set '" + instanceName + "'", e);
        }
    }

    public static synchronized void instanceParseAndSet(String instanceName, String string) {
        try {
            ParameterProfile profile = instanceNameProfile(instanceName);
            profile.parseAndSet(instanceNameParameter(instanceName), string);
        } catch (ParameterException e) {
            throw new RuntimeParameterException("Error trying to set '" + instanceName + "'", e);
        }
    }

    static synchronized void configParseAndSet(String instanceName, String string) throws ParameterException {
        ParameterProfile profile = instanceNameProfile(instanceName);
        profile.parseAndSet(instanceNameParameter(instanceName), string);
    }

    public static synchronized void instanceSetUndefined(String instanceName) {
        try {
            ParameterProfile profile = instanceNameProfile(instanceName);
            profile.setUndefined(instanceNameParameter(instanceName));
        } catch (ParameterException e) {
            throw new RuntimeParameterException("Error trying to unset '" + instanceName + "'", e);
        }
    }

    static ParameterProfile instanceNameProfile(String instanceName)
                  throws ParameterLookupException {
        // The limit -1 keeps trailing empty fields. "p" names parameter p in the default profile,
        // and "prof.p" names p in profile "prof". "a.b.c" is rejected, and "prof." splits into two
        // fields with an empty parameter name instead of one field.
        String[] names = instanceName.split("[.]", -1);
        if (names.length == 1) {
            return defaultProfile();
        }
        if (names.length == 2) {
            return lookupOrThrow(names[0]);
        }
        throw new ParameterLookupException("Bad parameter instance name: '" + instanceName + "'");
    }

    private static <T> Parameter<T> instanceNameParameter(String instanceName, Class<T> type)
                  throws ParameterLookupException, ParameterTypeException {
        String[] names = instanceName.split("[.]", -1);
        if (names.length == 1) {
            return lookupParameter(names[0], type);
        }
        if (names.length == 2) {
            return lookupParameter(names[1], type);
        }
        throw new ParameterLookupException("Bad parameter instance name: '" + instanceName + "'");
    }

    static Parameter<?> instanceNameParameter(String instanceName) throws ParameterLookupException {
        String[] names = instanceName.split("[.]", -1);
        if (names.length == 1) {
            return lookupParameter(names[0]);
        }
        if (names.length == 2) {
            return lookupParameter(names[1]);
        }
        throw new ParameterLookupException("Bad parameter instance name: '" + instanceName + "'");
    }

    /**
     * Might throw a ParameterValueException in the middle of setting things up.
     * @param settings the settings
     * @throws ParameterValueException if one parameter cannot be set
     */
    public static synchronized void batchSetInstanceValues(
            Iterable<ParameterInstanceSetting> settings) throws ParameterValueException {
        try {
            for (ParameterInstanceSetting setting : settings) {
                // Settings are applied one at a time. If one throws, the earlier ones stay
                // applied.
                setting.parameter.getInstance(setting.profile).checkAndSetUncleanly(setting.value);
            }
        } finally {
            // Runs even after a failure so that every parameter set reflects whatever was actually
            // set.
            setUpAll(); // keep the invariant
        }
    }

    static void setUpAll() {
        for (ParameterProfile profile : PROFILES.values()) {
            for (ParameterSet client : profile.clients.values()) {
                client.setUp();
            }
        }
    }

    private static void clearInstances() {
        for (Parameter<?> parameter : PARAMETERS.values()) {
            parameter.instances.clear();
        }
    }

    public static synchronized void addCheck(ParameterCheck check) {
        // The check takes effect only when installChecks next runs, through runAllChecks or
        // testAllChecks.
        CHECKS.add(new ParameterCheckInstance(check));
    }

    /**
     * Get all settings
     * @param includeStatic include static parameter settings
     * @param includeDeprecated include deprecated settings
     * @return the settings
     */
    public static synchronized List<ParameterInstanceSetting> getAllSettings(boolean includeStatic, boolean includeDeprecated) {
        // Definitions are loaded and the hook is polled first so that the listing reflects the
        // current configuration.
        ProfileDefinitions.initialize();
        ParameterDefinitions.initialize();
        checkConfigHook();
        List<ParameterInstanceSetting> rv = new ArrayList<>();
        for (Parameter<?> parameter : PARAMETERS.values()) {
            if (!includeStatic && parameter.isStatic) {
                continue;
            }
            if (!includeDeprecated && parameter.isDeprecated) {
                continue;
            }
            parameter.getAllSettings(rv);
        }
        return rv;
    }

    public static synchronized List<String> getParameterUniverseNames() {
        ProfileDefinitions.initialize();
        ParameterDefinitions.initialize();
        checkConfigHook();
        Set<String> universes = new HashSet<>();
        for (ParameterProfile parameterProfile : PROFILES.values()) {
            if (!parameterProfile.isInDefaultUniverse()) {
                universes.add(parameterProfile.getUniverseName());
            }
        }
        return new ArrayList<>(universes);
    }

    /**
     * Display all settings
     * @param out where to write them to
     * @param sortByProfile whether to sort by profile
     */
    public static synchronized void displaySettings(PrintStream out, boolean sortByProfile) {
        ProfileDefinitions.initialize();
        ParameterDefinitions.initialize();
        checkConfigHook();
        SortedMap<String, String> settings = new TreeMap<>();
        for (Parameter<?> parameter : PARAMETERS.values()) {
            for (Map.Entry<ParameterProfile, String> entry : parameter.listSettings().entrySet()) {
                String key;
                if (sortByProfile) {
                    // NUL separates the two parts. It sorts below any printable character, so
                    // entries for a name are grouped together before entries for a longer name
                    // sharing its prefix.
                    key = entry.getKey().getName() + "\0" + parameter.getName();
                } else {
                    key = parameter.getName() + "\0" + entry.getKey().getName();
                }
                settings.put(key, entry.getValue());
            }
        }
        for (String setting : settings.values()) {
            out.println(setting);
        }
    }

    /**
     * Display all values of all parameters
     * @param out where to write them to
     */
    public void displayAllValues(PrintStream out) {
        synchronized (ParameterProfile.class) {
            ProfileDefinitions.initialize();
            ParameterDefinitions.initialize();
            checkConfigHook();
            for (Parameter<?> parameter : PARAMETERS.values()) {
                Object val = findInstance(parameter).get();
                out.format("%s = %s%n", parameter.getName(), val);
            }
        }
    }

    public static synchronized void displayParameterUniverses(PrintStream out) {
        List<String> universes = getParameterUniverseNames();
        universes.forEach(out::println);
    }

    public static synchronized void warnAboutInsanity() {
        for (Parameter<?> parameter : PARAMETERS.values()) {
            parameter.warnAboutInsanity();
        }
    }

    private static void installChecks() {
        ProfileDefinitions.initialize();
        ParameterDefinitions.initialize();
        // Checks are cleared first so that calling this again, as testAllChecks does each time,
        // does not attach the same check twice.
        for (Parameter<?> parameter : PARAMETERS.values()) {
            parameter.clearChecks();
        }
        try {
            for (ParameterCheckInstance check : CHECKS) {
                ParameterInstance<?> instance = instanceNameParameter(check.check.getTargetName())
                    .getInstance(instanceNameProfile(check.check.getTargetName()));
                instance.checks.add(check.check);
                check.target = instance;
            }
            // Dependencies are wired in a second pass so that every check's target is already set
            // when it is added to a dependency's dependents.
            for (ParameterCheckInstance check : CHECKS) {
                check.dependencies.clear();
                // Dependency names may be separated by whitespace, commas or both. A leading
                // separator yields an empty first token, which is skipped below.
                for (String dependencyName : check.check.getDependencyNames().split("[\\s,]+")) {
                    if (0 == dependencyName.length()) {
                        continue;
                    }
                    Parameter<?> parameter = instanceNameParameter(dependencyName);
                    // Unlike the target, a dependency is resolved through the search path, so it
                    // may be an ancestor's instance or a newly created default.
                    ParameterInstance<?> instance = instanceNameProfile(dependencyName)
                        .findInstance(parameter);
                    check.dependencies.add(instance);
                    instance.dependents.add(check.target);
                }
            }
        } catch (ParameterLookupException e) {
            throw new RuntimeParameterException(e);
        }
    }

    public static synchronized List<String> testAllChecks() {
        installChecks();
        List<String> failed = new ArrayList<>();
        for (Parameter<?> parameter : PARAMETERS.values()) {
            parameter.testChecks(failed);
        }
        return failed;
    }

    public static void runAllChecks() {
        runAllChecks(false);
    }

    /**
     * Run all checks, attempting to cannonicalize the values of parameters.
     * Throw RuntimeException if constraints cannot be satisfied.
     *
     * @param runOnce whether to fail at once instead of running again when some checks still fail
     */
    public static synchronized void runAllChecks(boolean runOnce) {
        installChecks();
        List<ParameterInstance<?>> instances = new ArrayList<>();
        // Each distinct target is collected once and marked to run; a target with several checks
        // is still run only once per round.
        for (ParameterCheckInstance check : CHECKS) {
            if (!instances.contains(check.target)) {
                instances.add(check.target);
                check.target.needToRunChecks = true;
            }
        }
        // Sorting gives a fixed order for running checks across rounds.
        Collections.sort(instances, ParameterInstance.COMPARE);
        runUntilConvergence(instances);
        report("Check for missing dependencies.");
        List<String> failed = testAllChecks();
        if (0 != failed.size()) {
            if (runOnce) {
                throw new RuntimeParameterException(
                    "Some parameter instances are missing some dependency information: " + failed);
            }
            // After failures every target is marked again. The loop body runs at most
            // CONVERGENCE_COUNT + 1 times, because count is tested before each decrement, and it
            // stops as soon as no check fails.
            int count = CONVERGENCE_COUNT;
            for (ParameterCheckInstance check : CHECKS) {
                check.target.needToRunChecks = true;
            }
            do {
                report("Some constraints remain unsatisfied. Running again.");
                runUntilConvergence(instances);
                failed = testAllChecks();
            } while (0 != failed.size() && 0 < count--);
            if (0 != failed.size()) {
                throw new RuntimeParameterException(
                    "Failed to satisfy all parameter constraints. More dependency information might be required: "
                    + failed);
            }
        }
        report("Done.");
    }

    private static void runUntilConvergence(Collection<ParameterInstance<?>> instances) {
        // Keeps passing over the instances while any runChecks call reports that it ran.
        int count = CONVERGENCE_COUNT;
        boolean ranSomething;
        do {
            ranSomething = false;
            for (ParameterInstance<?> instance : instances) {
                if (instance.runChecks()) {
                    ranSomething = true;
                }
            }
        warnAboutInsanity();
        } while (ranSomething && 0 < count--);
        // Still running checks after the last allowed pass means the values did not settle, so
        // this fails instead of returning values that may still be changing.
        if (ranSomething) {
            throw new RuntimeParameterException(
                "Parameters failed to converge even after " + CONVERGENCE_COUNT + " rounds!");
        }
        report("Parameters appear to have converged after %s rounds.", CONVERGENCE_COUNT - count);
    }

    /**
     * Snapshots only profiles holding an instance, including defaults created by earlier lookups;
     * inherited values are not copied per profile.
     */
    public static synchronized <T> Map<ParameterProfile, T> saveSettings(Parameter<T> parameter) {
        Map<ParameterProfile, T> settings = new HashMap<>();
        for (Map.Entry<ParameterProfile, ParameterInstance<T>> e : parameter.instances.entrySet()) {
            settings.put(e.getKey(), e.getValue().get());
        }
        return settings;
    }

    /**
     * Every existing instance is dropped first, so profiles missing from the map end up with no
     * explicit value.
     */
    public static synchronized <T> void restoreSettings(Parameter<T> parameter, Map<ParameterProfile, T> settings) {
        parameter.instances.clear();
        if (settings.isEmpty()) {
            // With nothing to set, the sets are refreshed here so they stop showing the cleared
            // values.
            setUpAll(); // restore invariant
        } else {
            try {
                for (Map.Entry<ParameterProfile, T> e : settings.entrySet()) {
                    e.getKey().setValue(parameter, e.getValue());
                }
            } catch (ParameterValueException e) {
                throw new RuntimeParameterException(e);
            }
        }
    }

    /**
     * Slurp in and set up global configuration from the stream. This will throw away the previous configuration and
     * replace it with these facts.
     * @param inStream the input stream
     */
    public static synchronized void setConfig(InputStream inStream) {
        // All instances of every parameter are dropped before loading, so values set earlier
        // through setValue do not survive.
        clearInstances();
        ParameterDefinitions.setConfig(STANDARD_CONFIG_NAME, inStream);
        setUpAll(); // restore invariant
    }

    /**
     * Slurp in and set up global configuration from the collection. This will throw away the previous configuration and
     * replace it with these facts.
     * @param settings the settings
     */
    public static synchronized void setConfig(Collection<ParameterInstanceSetting> settings) {
        clearInstances();
        ParameterDefinitions.setConfig(STANDARD_CONFIG_NAME, settings);
        setUpAll(); // restore invariant
    }

    /**
     * Clear the global configuration.
     */
    public static synchronized void clearConfig() {
        clearInstances();
        ParameterDefinitions.clearConfig(STANDARD_CONFIG_NAME);
    }

    //
    // setting universes, reused once freed
    //

    public static synchronized ParameterUniverse allocateSettingUniverse(
            Collection<ParameterInstanceSetting> settings) throws ParameterLookupException {
        // Freed universes are reused in first-in, first-out order. New ones are numbered from a
        // counter that only grows: "#0_SettingUniverse", "#1_SettingUniverse", and so on.
        ParameterUniverse universe = SETTING_UNIVERSES.poll();
        if (universe == null) {
            universe = new ParameterUniverse("#" + (settingUniverseCount++) + "_SettingUniverse");
        }
        String name = universe.getName();
        List<ParameterInstanceSetting> universeSettings = new ArrayList<>();
        // Each setting is rewritten to target this universe, so it does not touch the standard
        // configuration.
        for (ParameterInstanceSetting setting : settings) {
            universeSettings.add(setting.inUniverse(name));
        }
        // As with setConfig, every parameter's instances are dropped before the universe's
        // configuration is loaded.
        clearInstances();
        ParameterDefinitions.setConfig(name, universeSettings);
        return universe;
    }

    public static synchronized void freeSettingUniverse(ParameterUniverse universe) {
        clearInstances();
        ParameterDefinitions.clearConfig(universe.getName());
        // Once freed, the universe can be handed out again by the next allocation with different
        // settings, so callers must stop using it.
        SETTING_UNIVERSES.add(universe);
    }

    /**
     * Set the hook consulted for new global configuration settings.
     * @param hook the hook called to check for new configurations
     */
    public static void setConfigHook(Supplier<Collection<ParameterInstanceSetting>> hook) {
        configHook = hook;
    }

    /**
     * Ask the config hook for new settings. Null leaves the global config unchanged,
     * an empty collection clears it, anything else replaces it.
     */
    private static void checkConfigHook() {
        // Null leaves the configuration alone; the default hook always returns null.
        Collection<ParameterInstanceSetting> settings = configHook.get();
        if (settings == null) {
            return; // nothing to do
        }
        if (settings.isEmpty()) {
            clearConfig();
        } else {
            setConfig(settings);
        }
    }

    /**
     * Return the default "one size fits everything" profile.
     *
     * @return the profile
     */
    public static ParameterProfile defaultProfile() {
        // Every parameter set obtained without a profile comes from this profile, named "any".
        return lookup("any");
    }
    
    /**
     * Return the "one size fits everything" profile associated with a particular universe.
     *
     * @param universe the universe
     * @return the profile
     */
    public static ParameterProfile defaultProfile(ParameterUniverse universe) {
        return lookup(ProfileDefinitions.profileName(universe));
    }

    //
    // finer-grained profile lookup
    //

    /**
     * Return a named profile which isolates the use-cases of the given args.
     *
     * @param universe   the universe
     * @param lang1      first language
     * @param orig1      origin of the first language
     * @param lang2      second language
     * @param orig2      origin of the second language
     * @param entityType entity type
     * @return the parameter profile
     */
    public static ParameterProfile lookup(
            ParameterUniverse universe, LanguageCode lang1, LanguageCode orig1,
            LanguageCode lang2, LanguageCode orig2, int entityType) {
        return lookup(ProfileDefinitions.profileName(universe, lang1, orig1, lang2, orig2, entityType));
    }

    /**
     * Set the output for reports on loading and noteworthy actions.
     *
     * @param newNoise the output stream
     */
    public static void setNoise(PrintStream newNoise) {
        noise = newNoise;
    }

    /**
     * Report an event on the noise stream.
     * @param ctl the control
     * @param args the args
     */
    static void report(String ctl, Object... args) {
        // Without a noise stream set, reports are dropped. Each report is formatted and then ends
        // with a newline.
        if (noise != null) {
            noise.format(ctl, args);
            noise.println();
        }
    }

    /**
     * Figure out the search-path from this node up the DAG to the root(s). There's options about how to linearize this,
     * depending on what links we think bind more closely. For right now, cling to the left: always search profiles at
     * or to the left of the profile constraints.
     *
     * The location wherein a profile is found on the search path determines the setting it gets assigned if the search
     * on some given node finds that profile.
     *
     * If locally defined parameters can't be overridden by inherited, it's not hard to make this an arbitrary topo
     * traversal.
     * @return the search path, starting with this profile
     */
    private List<ParameterProfile> computeSearchPath() {
        // Copy each parent's search path as a constraint, and add the list of parents itself.
        List<List<ParameterProfile>> constraints = new ArrayList<>();
        for (ParameterProfile parent : parents) {
            constraints.add(new ArrayList<>(parent.searchPath));
        }
        constraints.add(new ArrayList<>(parents));
        // Keep finding things that aren't blocked until we have no more constraints.
        List<ParameterProfile> rv = new ArrayList<>();
        rv.add(this);
        for (;;) {
            ParameterProfile next = computeSearchPathNext(constraints, name);
            if (next == null) {
                return Collections.unmodifiableList(rv);
            }
            rv.add(next);
            for (List<ParameterProfile> constraint : constraints) {
                constraint.remove(next);
            }
        }
    }

    /**
     * Returns the first unblocked list head, trying lists in order, which keeps the search leaning
     * left. Null means every list is empty. If some list still has a head but every head is
     * blocked, no order satisfies all constraints, and this throws.
     */
    private static ParameterProfile computeSearchPathNext(List<List<ParameterProfile>> constraints, String name) {
        ParameterProfile next = null;
        for (List<ParameterProfile> constraint : constraints) {
            if (constraint.isEmpty()) {
                continue;
            }
            next = constraint.get(0);
            if (!isBlocked(next, constraints)) {
                return next;
            }
        }
        if (next != null) {
            throw new RuntimeParameterException(
                "ParameterProfile " + name + " defined circularly -- this should be impossible!");
        }
        return null;
    }

    /**
     * A profile is blocked while it is in any list other than at that list's head. Taking it then
     * would put it ahead of something that must precede it.
     */
    private static boolean isBlocked(ParameterProfile p, List<List<ParameterProfile>> constraints) {
        for (List<ParameterProfile> constraint : constraints) {
            int n = constraint.size();
            if (n > 1 && constraint.subList(1, n).contains(p)) {
                return true;
            }
        }
        return false;
    }

    //
    // more accessors
    //

    public String getName() {
        return name;
    }

    boolean isStatic() {
        return isStatic;
    }

    boolean isInDefaultUniverse() {
        return universePrefix.isEmpty();
    }

    private String getUniverseName() {
        if (universePrefix.isEmpty()) {
            return null;
        }
        // Drops the final character of the prefix, so a 5-character prefix gives a 4-character
        // universe name.
        return universePrefix.substring(0, universePrefix.length() - 1);
    }

    @Override
    public String toString() {
        return "[ParameterProfile " + name + "]";
    }

}
