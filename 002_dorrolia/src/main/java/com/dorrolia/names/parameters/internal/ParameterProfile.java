/*
 * Keeps process-wide registries of named profiles, parameter definitions and parameter checks, and
 * lets each profile resolve a parameter's value by walking a precomputed search path (itself, then
 * its ancestors merged so each parent's own order is kept) and taking the first profile that holds
 * an instance. Profiles are created on demand: lookupOrThrow runs ProfileDefinitions.initialize
 * and then asks exactly one registered Rule to define a missing name. Writers such as
 * setUndefined, batch settings, config loads and setting universes change instances under the
 * class lock and then call setUpAll, so every cached ParameterSet reads its values again.
 * runAllChecks attaches checks to their target instances, wires up their dependencies and reruns
 * them until no check changes anything or a round limit is reached. Almost all shared state is
 * guarded by locking on the class object.
 */
package com.dorrolia.names.parameters.internal;

import com.dorrolia.names.parameters.ParameterCheck;
import com.dorrolia.names.parameters.ParameterUniverse;

import java.io.InputStream;
import java.io.PrintStream;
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
 * A named collection of parameter settings, with parent profiles from which unset values are inherited.
 * Also holds the global registry of profiles, {@link Parameter}s and parameter checks.
 */
public final class ParameterProfile {

    private static final Logger LOG = LoggerFactory.getLogger(Parameter.class);

    /**
     * Bounds the passes in runUntilConvergence and the retry loop in runAllChecks; because those
     * loops test count-- > 0 after each pass, up to CONVERGENCE_COUNT + 1 passes can run (101 with
     * the value 100).
     */
    private static final int CONVERGENCE_COUNT = 100;

    /**
     * A concurrent map so that lookup can read it on its unlocked fast path; entries are only
     * added inside the synchronized define.
     */
    private static final Map<String, ParameterProfile> PROFILES = new ConcurrentHashMap<String, ParameterProfile>();
    /**
     * Only read or changed while holding the class lock, in defineRule and lookupOrThrow.
     */
    private static final Collection<Rule> PROFILE_RULES = new ArrayList<Rule>();

    /**
     * Keyed by parameter name; the define methods reject a name that is already present, so each
     * name maps to exactly one definition.
     */
    private static final Map<String, Parameter<?>> PARAMETERS = new HashMap<String, Parameter<?>>();
    private static final Collection<ParameterCheckInstance> CHECKS = new ArrayList<ParameterCheckInstance>();

    /**
     * Pool of freed setting universes; allocateSettingUniverse takes from the front and
     * freeSettingUniverse adds to the back, so the universe freed first is reused first.
     */
    private static final Queue<ParameterUniverse> SETTING_UNIVERSES = new ArrayDeque<ParameterUniverse>();

    private static final String STANDARD_CONFIG_NAME = "(Standard Configuration)";

    /**
     * Only advanced when the pool is empty, so new universes get names #0_SettingUniverse,
     * #1_SettingUniverse and so on.
     */
    private static long settingUniverseCount = 0;

    /**
     * Polled by checkConfigHook: a null reply leaves the configuration alone, an empty collection
     * clears it and a non-empty one replaces it. The default always replies null.
     */
    private static Supplier<Collection<ParameterInstanceSetting>> configHook = () -> null;
    /**
     * Destination for progress messages from report; while null, nothing is printed.
     */
    private static PrintStream noise;

    /**
     * Creates a profile for names it accepts. lookupOrThrow requires exactly one applicable rule
     * for a name, and run must register the profile (through define) before it returns.
     */
    interface Rule {
        boolean applicable(String profileName);
        void run(String profileName);
    }

    private final String name;
    /**
     * Empty for the default universe; otherwise getUniverseName drops its last character to get
     * the universe name.
     */
    private final String universePrefix;
    private final List<ParameterProfile> parents;
    private final boolean isStatic;
    /**
     * Fixed at construction from the parents' own search paths, so every parent must already be
     * built; entry 0 is always this profile.
     */
    private final List<ParameterProfile> searchPath;
    /**
     * One ParameterSet per class, created lazily by getParameterSet and refreshed by setUpAll.
     */
    private final Map<Class<? extends ParameterSet>, ParameterSet> clients = new ConcurrentHashMap<Class<? extends ParameterSet>, ParameterSet>();

    private ParameterProfile(String name, String universePrefix, List<ParameterProfile> parents, boolean isStatic) {
        this.name = name;
        this.universePrefix = universePrefix;
        this.parents = parents;
        this.isStatic = isStatic;
        // Runs after parents is assigned, because computeSearchPath reads it.
        this.searchPath = computeSearchPath();
    }

    static synchronized ParameterProfile define(String name, List<ParameterProfile> parents, boolean isStatic, String universePrefix) {
        // Defining an existing name with identical parents (same order), staticness and universe
        // prefix returns the existing profile; any difference throws.
        ParameterProfile pp = PROFILES.get(name);
        if (pp != null) {
            if (!parents.equals(pp.parents)) {
                throw new RuntimeException(String.format("Parents of %s are %s not %s", pp, pp.parents, parents));
            }
            if (isStatic != pp.isStatic) {
                throw new RuntimeException(String.format("%s is %s not %s", pp, pp.isStatic ? "static" : "non static", isStatic ? "static" : "non static"));
            }
            if (!universePrefix.equals(pp.universePrefix)) {
                throw new RuntimeException(String.format("%s is in the '%s' universe not the '%s' universe", pp, pp.universePrefix, universePrefix));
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
     * Same as lookupOrThrow but wraps the checked failure in a RuntimeException.
     */
    public static ParameterProfile lookup(String name) {
        try {
            return lookupOrThrow(name);
        } catch (ParameterLookupException e) {
            throw new RuntimeException(e);
        }
    }

    private static ParameterProfile lookupOrThrow(String name) throws ParameterLookupException {
        // Unlocked fast path: a registered profile is returned without taking the class lock.
        ParameterProfile pp = PROFILES.get(name);
        if (pp != null) {
            return pp;
        }

        synchronized (ParameterProfile.class) {
            // Initialization may register the profile directly, so the map is checked again before
            // any rule is consulted.
            ProfileDefinitions.initialize();
            pp = PROFILES.get(name);
            if (pp != null) {
                return pp;
            }
            Rule rule = null;
            int count = 0;
            // Scans all rules instead of stopping at the first match, so an ambiguous name is
            // detected: two matches throw a RuntimeException, while none throws the checked
            // ParameterLookupException, which callers such as instanceNameProfile pass on.
            for (Rule r : PROFILE_RULES) {
                if (r.applicable(name)) {
                    rule = r;
                    ++count;
                }
            }
            if (count > 1) {
                throw new RuntimeException("Multiple rules to create ParameterProfile: " + name);
            } else if (rule == null) {
                throw new ParameterLookupException("No rule to create ParameterProfile: " + name);
            }
            rule.run(name);
            // The rule must have registered the profile under exactly this name; otherwise the
            // lookup fails here.
            pp = PROFILES.get(name);
            if (pp == null) {
                throw new RuntimeException("Rule failed to create ParameterProfile: " + name);
            }
            return pp;
        }
    }

    // PARAMETERS

    static synchronized Parameter<?> lookupParameter(String parameterName) throws ParameterLookupException {
        // Makes sure parameter definitions are loaded, so the first lookup of any name sees them.
        ParameterDefinitions.initialize();
        Parameter<?> parameter = PARAMETERS.get(parameterName);
        if (parameter == null) {
            throw new ParameterLookupException("Parameter not found: " + parameterName);
        }
        return parameter;
    }

    /**
     * The type check compares Class objects for identity, so a parameter defined as Long and
     * requested as long.class or Number.class is rejected with ParameterTypeException.
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T> Parameter<T> lookupParameter(String parameterName, Class<T> type)
            throws ParameterLookupException, ParameterTypeException {
        Parameter<?> parameter = lookupParameter(parameterName);
        if (parameter.type != type) {
            throw new ParameterTypeException(String.format("Parameter %s is of type %s, not %s", parameterName,
                    parameter.type, type));
        }
        return (Parameter<T>) parameter;
    }

    /**
     * Turns lookup and type failures into RuntimeExceptions for the typed getters; with
     * mustBeStatic set, a non-static parameter is also rejected, as the error message ties it to
     * StaticParameterSet.
     */
    static <T> Parameter<T> runtimeLookupParameter(String parameterName, boolean mustBeStatic, Class<T> type) {
        Parameter<T> parameter;
        try {
            parameter = lookupParameter(parameterName, type);
        } catch (ParameterException e) {
            throw new RuntimeException(e);
        }
        if (mustBeStatic && !parameter.isStatic) {
            throw new RuntimeException(String.format("Non-static parameter in StaticParameterSet: %s", parameterName));
        }
        return parameter;
    }

    /**
     * Create a new {@link Parameter}.
     */
    public static synchronized <T> void defineParameter(
            String parameterName,
            Class<T> type,
            boolean isStatic,
            boolean isDeprecated,
            T defaultValue) throws ParameterDefinitionException {
        // A name can be defined only once across all three define methods, since they share
        // PARAMETERS.
        if (null != PARAMETERS.get(parameterName)) {
            throw new ParameterDefinitionException("Parameter already defined: " + parameterName);
        }
        Parameter<T> parameter = new Parameter<T>(parameterName, type, isStatic, isDeprecated, defaultValue);
        PARAMETERS.put(parameterName, parameter);
    }

    /**
     * Create a new ranged {@link Parameter}.
     */
    public static synchronized <T extends Comparable<T>> void defineRangeParameter(
            String parameterName,
            Class<T> type,
            boolean isStatic,
            boolean isDeprecated,
            T defaultValue,
            T increment,
            T legalMin,
            T legalMax,
            T saneMin,
            T saneMax) throws ParameterDefinitionException {
        if (null != PARAMETERS.get(parameterName)) {
            throw new ParameterDefinitionException("Parameter already defined: " + parameterName);
        }
        // The range arguments are passed to RangeParameter unchanged; no check on their order is
        // made here.
        Parameter<T> parameter = new RangeParameter<T>(parameterName, type, isStatic, isDeprecated, defaultValue, increment,
                legalMin, legalMax, saneMin, saneMax);
        PARAMETERS.put(parameterName, parameter);
    }

    /**
     * Create a new floating-point {@link Parameter}.
     */
    public static synchronized void defineFloatingPointParameter(
            String parameterName,
            boolean isStatic,
            boolean isDeprecated,
            double defaultValue,
            double increment,
            double legalMin,
            double legalMax,
            double saneMin,
            double saneMax) throws ParameterDefinitionException {
        if (null != PARAMETERS.get(parameterName)) {
            throw new ParameterDefinitionException("Parameter already defined: " + parameterName);
        }
        // Stores the double-typed parameter under the same name space as the other kinds.
        Parameter<Double> parameter = new FloatingPointParameter(parameterName, isStatic, isDeprecated,
                defaultValue, increment, legalMin, legalMax, saneMin, saneMax);
        PARAMETERS.put(parameterName, parameter);
    }

    // PARAMETER SETS

    @SuppressWarnings("unchecked")
    public <T extends ParameterSet> T getParameterSet(Class<T> klass) {
        // Runs on every call, before the cache is read, so a hook reply can reload the
        // configuration even when the set is already cached.
        checkConfigHook();
        T params = klass.cast(clients.get(klass));
        if (params != null) {
            // Fast return. Second case below is a recheck in the locked tier.
            return params;
        }
        synchronized (ParameterProfile.class) {
            params = klass.cast(clients.get(klass));
            if (params != null) {
                // Another thread created it while we waited for the lock.
                return params;
            }
            try {
                // Requires a no-argument constructor that is accessible here; failures surface as
                // RuntimeException.
                params = klass.newInstance();
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            // The profile is assigned and setUp is run before the set goes into clients, so a
            // thread taking the unlocked fast path never gets a set that is not set up.
            params.profile = this;
            params.setUp();
            clients.put(klass, params); // klass == params.getClass()
            return params;
        }
    }

    public static <T extends StaticParameterSet> T getStaticParameterSet(Class<T> klass) {
        // Static sets always come from the profile named any.
        return defaultProfile().getParameterSet(klass);
    }

    public static <T extends StaticParameterSet> T getStaticParameterSet(Class<T> klass, ParameterUniverse universe) {
        // Uses the universe's default profile, whose name ProfileDefinitions.profileName supplies.
        return defaultProfile(universe).getParameterSet(klass);
    }

    // GET setting

    /**
     * Does the search up the ParameterProfile iheritance tree to get the ParameterInstance.
     * Assumes external synchronization.
     */
    <T> ParameterInstance<T> findInstance(Parameter<T> parameter) {
        ParameterProfile pf;
        for (ParameterProfile parameterProfile : searchPath) {
            pf = parameterProfile;
            @SuppressWarnings("unchecked")
            ParameterInstance<T> instance = (ParameterInstance<T>) parameter.instances.get(pf);
            if (instance != null) {
                return instance;
            }
        }
        // Nothing set anywhere on the path: create an instance at the last profile of the path.
        pf = searchPath.get(searchPath.size() - 1);
        // For a path of child, parent, any with nothing set, the new instance is stored under any,
        // so later lookups from other profiles whose path ends there find the same instance.
        ParameterInstance<T> instance = new ParameterInstance<T>(pf, parameter);
        parameter.instances.put(pf, instance);
        return instance;
    }

    /**
     * Get the value of a parameter for this profile, if necessary walking up the inheritance
     * chain.
     */
    <T> T getValue(String parameterName, boolean mustBeStatic, Class<T> type) {
        // Resolves the definition by name, checks type and staticness, then reads the inherited or
        // newly created instance.
        return findInstance(runtimeLookupParameter(parameterName, mustBeStatic, type)).get();
    }

    double getDouble(String parameterName, boolean mustBeStatic, double legalMin, double legalMax, double saneMin,
            double saneMax) {
        Parameter<Double> parameter = runtimeLookupParameter(parameterName, mustBeStatic, Double.class);
        // The caller's declared bounds go to the definition's checkBounds before the value is
        // read.
        parameter.checkBounds(legalMin, legalMax, saneMin, saneMax);
        return findInstance(parameter).get();
    }

    long getInteger(String parameterName, boolean mustBeStatic, long legalMin, long legalMax, long saneMin, long saneMax) {
        Parameter<Long> parameter = runtimeLookupParameter(parameterName, mustBeStatic, Long.class);
        parameter.checkBounds(legalMin, legalMax, saneMin, saneMax);
        return findInstance(parameter).get();
    }

    //CHECKSTYLE:OFF
    private void setUndefined(Parameter<?> parameter) {
        synchronized (ParameterProfile.class) {
            // Only this profile's own entry is removed; later reads fall through to the next
            // profile on the search path that has one.
            parameter.instances.remove(this);
            // Cached parameter sets in every profile are refreshed, since the inherited value may
            // differ from the removed one.
            setUpAll();
        }
    }
    //CHECKSTYLE:ON

    /** Remove this profile's own setting of a parameter. */
    public void setUndefined(String parameterName) throws ParameterLookupException {
        // Unknown names raise ParameterLookupException before anything is changed.
        setUndefined(lookupParameter(parameterName));
    }

    /**
     * Set the value of a parameter for this profile.
     */
    public <T> void setValue(Parameter<T> parameter, T value) throws ParameterValueException {
        synchronized (ParameterProfile.class) {
            // The instance comes from the parameter's getInstance for this profile, and the value
            // is set on it there.
            ParameterInstance<T> instance = parameter.getInstance(this);
            instance.set(value);
        }
    }

    private void parseAndSet(Parameter<?> parameter, String string) throws ParameterException {
        synchronized (ParameterProfile.class) {
            ParameterInstance<?> instance = parameter.getInstance(this);
            // The text is parsed and stored by the instance; parse or value failures propagate as
            // ParameterException.
            instance.parseAndSet(string);
        }
    }

    // SETTING

    public static synchronized <T> T instanceGetValue(String instanceName, Class<T> type) {
        try {
            // The instance name is either param, read from the default profile, or profile.param;
            // anything else fails and is wrapped in a RuntimeException.
            ParameterProfile profile = instanceNameProfile(instanceName);
            return profile.findInstance(instanceNameParameter(instanceName, type)).get();
        } catch (ParameterException e) {
            throw new RuntimeException("Error trying to get '" + instanceName + "'", e);
        }
    }

    public static synchronized <T> void instanceSetValue(String instanceName, Class<T> type, T val) {
        try {
            ParameterProfile profile = instanceNameProfile(instanceName);
            // Same name resolution as instanceGetValue, but the value is written into the named
            // profile's own instance.
            profile.setValue(instanceNameParameter(instanceName, type), val);
        } catch (ParameterException e) {
            throw new RuntimeException("Error trying to set '" + instanceName + "'", e);
        }
    }

    public static synchronized void instanceParseAndSet(String instanceName, String string) {
        try {
            ParameterProfile profile = instanceNameProfile(instanceName);
            // Uses the untyped parameter lookup, since the instance parses the string into its own
            // type.
            profile.parseAndSet(instanceNameParameter(instanceName), string);
        } catch (ParameterException e) {
            throw new RuntimeException("Error trying to set '" + instanceName + "'", e);
        }
    }

    /**
     * Like instanceParseAndSet, but passes the {@link ParameterException} on to the caller.
     */
    static synchronized void configParseAndSet(String instanceName, String string) throws ParameterException {
        // Unlike instanceParseAndSet, a ParameterException escapes unwrapped.
        ParameterProfile profile = instanceNameProfile(instanceName);
        profile.parseAndSet(instanceNameParameter(instanceName), string);
    }

    public static synchronized void instanceSetUndefined(String instanceName) {
        try {
            ParameterProfile profile = instanceNameProfile(instanceName);
            // Removes only the named profile's own setting, then refreshes all cached sets.
            profile.setUndefined(instanceNameParameter(instanceName));
        } catch (ParameterException e) {
            throw new RuntimeException("Error trying to unset '" + instanceName + "'", e);
        }
    }

    static ParameterProfile instanceNameProfile(String instanceName) throws ParameterLookupException {
        // The limit of -1 keeps empty trailing parts: fast.timeout names profile fast, timeout
        // uses the default profile, fast. yields the parts fast and an empty name whose parameter
        // lookup then fails, and a.b.c is rejected outright.
        String[] names = instanceName.split("[.]", -1);
        if (names.length == 1) {
            return defaultProfile();
        } else if (names.length == 2) {
            return lookupOrThrow(names[0]);
        } else {
            throw new ParameterLookupException("Bad parameter instance name: '" + instanceName + "'");
        }
    }

    private static <T> Parameter<T> instanceNameParameter(String instanceName, Class<T> type)
            throws ParameterLookupException, ParameterTypeException {
        // Splits the same way as instanceNameProfile, so both halves of an instance name are
        // always read consistently.
        String[] names = instanceName.split("[.]", -1);
        if (names.length == 1) {
            return lookupParameter(names[0], type);
        } else if (names.length == 2) {
            return lookupParameter(names[1], type);
        } else {
            throw new ParameterLookupException("Bad parameter instance name: '" + instanceName + "'");
        }
    }

    /**
     * Untyped twin of the method above, used where only parsing or wiring is needed.
     */
    static Parameter<?> instanceNameParameter(String instanceName) throws ParameterLookupException {
        String[] names = instanceName.split("[.]", -1);
        if (names.length == 1) {
            return lookupParameter(names[0]);
        } else if (names.length == 2) {
            return lookupParameter(names[1]);
        } else {
            throw new ParameterLookupException("Bad parameter instance name: '" + instanceName + "'");
        }
    }

    // BATCH

    public static synchronized void batchSetInstanceValues(Iterable<ParameterInstanceSetting> settings)
            throws ParameterValueException {
        // Values are applied one by one; if one is rejected, the earlier ones stay applied, and
        // finally still refreshes every cached set.
        try {
            for (ParameterInstanceSetting setting : settings) {
                setting.parameter.getInstance(setting.profile).checkAndSetUncleanly(setting.value);
            }
        } finally {
            setUpAll();
        }
    }

    /**
     * Callers hold the class lock; every ParameterSet in every profile reads its values again.
     */
    static void setUpAll() {
        for (ParameterProfile profile : PROFILES.values()) {
            for (ParameterSet client : profile.clients.values()) {
                client.setUp();
            }
        }
    }

    private static void clearInstances() {
        // Drops every stored instance across all profiles, so a configuration loaded next starts
        // from nothing.
        for (Parameter<?> parameter : PARAMETERS.values()) {
            parameter.instances.clear();
        }
    }

    // CHECKS

    public static synchronized void addCheck(ParameterCheck check) {
        // Only recorded here; the check is attached to its target each time installChecks runs.
        CHECKS.add(new ParameterCheckInstance(check));
    }

    public static synchronized List<ParameterInstanceSetting> getAllSettings(boolean includeStatic, boolean includeDeprecated) {
        ProfileDefinitions.initialize();
        ParameterDefinitions.initialize();
        checkConfigHook();
        List<ParameterInstanceSetting> rv = new ArrayList<ParameterInstanceSetting>();
        for (Parameter<?> parameter : PARAMETERS.values()) {
            // A parameter is listed unless it is static and includeStatic is false, or it is
            // deprecated and includeDeprecated is false.
            if ((includeStatic || !parameter.isStatic) && (includeDeprecated || !parameter.isDeprecated)) {
                parameter.getAllSettings(rv);
            }
        }
        return rv;
    }

    public static synchronized List<String> getParameterUniverseNames() {
        ProfileDefinitions.initialize();
        ParameterDefinitions.initialize();
        checkConfigHook();
        // A set removes duplicates because many profiles can share a universe prefix; the returned
        // order is therefore unspecified.
        Set<String> universes = new HashSet<String>();
        for (ParameterProfile parameterProfile : PROFILES.values()) {
            if (!parameterProfile.isInDefaultUniverse()) {
                universes.add(parameterProfile.getUniverseName());
            }
        }
        return new ArrayList<String>(universes);
    }

    public static synchronized void displaySettings(PrintStream out, boolean sortByProfile) {
        ProfileDefinitions.initialize();
        ParameterDefinitions.initialize();
        checkConfigHook();
        // Collect the lines under sort keys so they print in profile or parameter order.
        SortedMap<String, String> settings = new TreeMap<String, String>();
        for (Parameter<?> parameter : PARAMETERS.values()) {
            for (Map.Entry<ParameterProfile, String> entry : parameter.listSettings().entrySet()) {
                String key;
                if (sortByProfile) {
                    // The NUL separator sorts keys by the whole first name before the second: a
                    // followed by z sorts before ab followed by c, because NUL is lower than any
                    // other character.
                    key = entry.getKey().getName() + "\0" + parameter.getName();
                } else {
                    key = parameter.getName() + "\0" + entry.getKey().getName();
                }
                settings.put(key, entry.getValue());
            }
        }
        // Only the formatted lines are printed; the keys serve solely for ordering.
        for (String setting : settings.values()) {
            out.println(setting);
        }
    }

    public void displayAllValues(PrintStream out) {
        synchronized (ParameterProfile.class) {
            ProfileDefinitions.initialize();
            ParameterDefinitions.initialize();
            checkConfigHook();
            for (Parameter<?> parameter : PARAMETERS.values()) {
                // findInstance may create an instance at the end of the search path for a
                // parameter that was never set.
                Object val = findInstance(parameter).get();
                out.format("%s = %s%n", parameter.getName(), val);
            }
        }
    }

    public static synchronized void displayParameterUniverses(PrintStream out) {
        List<String> universes = getParameterUniverseNames();
        // Prints the same unordered names returned by getParameterUniverseNames, one per line.
        universes.forEach(out::println);
    }

    public static synchronized void warnAboutInsanity() {
        for (Parameter<?> parameter : PARAMETERS.values()) {
            // Each definition reports on its own values; runUntilConvergence calls this after
            // every pass.
            parameter.warnAboutInsanity();
        }
    }

    /**
     * Rebuilds the check wiring from scratch: old checks are cleared, each check is attached to
     * the instance its target name selects, and then each dependency is resolved and the target is
     * registered as one of its dependents.
     */
    private static void installChecks() {
        ProfileDefinitions.initialize();
        ParameterDefinitions.initialize();
        for (Parameter<?> parameter : PARAMETERS.values()) {
            parameter.clearChecks();
        }
        try {
            for (ParameterCheckInstance check : CHECKS) {
                // The target uses getInstance on the named profile, while dependencies use
                // findInstance and so may resolve to an inherited instance.
                ParameterInstance<?> instance = instanceNameParameter(check.check.getTargetName()).getInstance(
                        instanceNameProfile(check.check.getTargetName()));
                instance.checks.add(check.check);
                check.target = instance;
            }
            for (ParameterCheckInstance check : CHECKS) {
                check.dependencies.clear();
                // Dependency names are separated by whitespace or commas; a leading separator
                // yields an empty first token, which is skipped.
                for (String dependencyName : check.check.getDependencyNames().split("[\\s,]+")) {
                    if (dependencyName.length() == 0) {
                        continue;
                    }
                    Parameter<?> parameter = instanceNameParameter(dependencyName);
                    ParameterInstance<?> instance = instanceNameProfile(dependencyName).findInstance(parameter);
                    check.dependencies.add(instance);
                    instance.dependents.add(check.target);
                }
            }
        } catch (ParameterLookupException e) {
            throw new RuntimeException(e);
        }
    }

    public static synchronized List<String> testAllChecks() {
        // Reinstalls checks on every call, so checks added since the last run are included.
        installChecks();
        List<String> failed = new ArrayList<String>();
        for (Parameter<?> parameter : PARAMETERS.values()) {
            parameter.testChecks(failed);
        }
        return failed;
    }

    /**
     * Executes the check methods of installed parameter checks.
     */
    public static void runAllChecks() {
        runAllChecks(false);
    }

    /**
     * Executes the check methods of installed parameter checks.
     * @param runOnce only run the checks once, don't iterate.
     */
    public static synchronized void runAllChecks(boolean runOnce) {
        installChecks();
        // Collects each distinct target once and flags it to run, so a target with several checks
        // is not listed twice.
        List<ParameterInstance<?>> instances = new ArrayList<ParameterInstance<?>>();
        for (ParameterCheckInstance check : CHECKS) {
            if (!instances.contains(check.target)) {
                instances.add(check.target);
                check.target.needToRunChecks = true;
            }
        }
        // Targets run in the order ParameterInstance.COMPARE defines.
        Collections.sort(instances, ParameterInstance.COMPARE);
        runUntilConvergence(instances);

        // Check for missing dependencies.
        report("Check for missing dependencies.");
        // testAllChecks reinstalls checks, which resets the dependency wiring before testing.
        List<String> failed = testAllChecks();

        if (failed.size() != 0) {
            if (runOnce) {
                throw new RuntimeException("Some parameter instances are missing some dependency information: " + failed);
            }

            // Some constraints remain unsatisfied. Schedule a new round.

            int count = CONVERGENCE_COUNT;
            // All targets are flagged again, because the previous convergence left them marked as
            // done.
            for (ParameterCheckInstance check : CHECKS) {
                check.target.needToRunChecks = true;
            }
            do {
                report("Some constraints remain unsatisfied. Running again.");
                runUntilConvergence(instances);
                failed = testAllChecks();
            } while (failed.size() != 0 && count-- > 0);

            if (failed.size() != 0) {
                throw new RuntimeException(
                        "Failed to satisfy all parameter constraints. More dependency information might be required: " + failed);
            }
        }
        report("Done.");
    }

    /**
     * One pass runs every instance's checks in order; passes repeat while any instance reports
     * that it ran something, and the warnings about insanity are issued after each pass.
     */
    private static void runUntilConvergence(Collection<ParameterInstance<?>> instances) {
        // Circular dependencies among the checks can keep these iterations from converging.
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
        } while (ranSomething && count-- > 0);
        if (ranSomething) {
            throw new RuntimeException("Parameters failed to converge even after " + CONVERGENCE_COUNT + " rounds!");
        }
        // The figure reported is passes minus one: if the first pass runs nothing, count stays 100
        // and 0 rounds are reported; if two passes are needed, count is 99 and 1 is reported.
        report("Parameters appear to have converged after %s rounds.", CONVERGENCE_COUNT - count);
    }

    // SAVED SETTINGS AND CONFIGURATION

    public static synchronized <T> Map<ParameterProfile, T> saveSettings(Parameter<T> parameter) {
        // Snapshots the current value of each profile's own instance; inherited values are not
        // included.
        Map<ParameterProfile, T> settings = new HashMap<ParameterProfile, T>();
        for (Map.Entry<ParameterProfile, ParameterInstance<T>> e : parameter.instances.entrySet()) {
            settings.put(e.getKey(), e.getValue().get());
        }
        return settings;
    }

    public static synchronized <T> void restoreSettings(Parameter<T> parameter, Map<ParameterProfile, T> settings) {
        // Every existing instance of the parameter is dropped first, so profiles absent from the
        // map lose their settings.
        parameter.instances.clear();
        if (settings.isEmpty()) {
            // With nothing to restore no setValue runs, so cached sets are refreshed explicitly.
            setUpAll();
        } else {
            try {
                for (Map.Entry<ParameterProfile, T> e : settings.entrySet()) {
                    e.getKey().setValue(parameter, e.getValue());
                }
            } catch (ParameterValueException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static synchronized void setConfig(InputStream inStream) {
        // Instances are cleared before loading, so no value from the previous configuration
        // survives; the new configuration is stored under the standard name, and then sets are
        // refreshed.
        clearInstances();
        ParameterDefinitions.setConfig(STANDARD_CONFIG_NAME, inStream);
        setUpAll();
    }

    public static synchronized void setConfig(Collection<ParameterInstanceSetting> settings) {
        // Same order as the stream form: clear, load under the standard name, refresh.
        clearInstances();
        ParameterDefinitions.setConfig(STANDARD_CONFIG_NAME, settings);
        setUpAll();
    }

    public static synchronized void clearConfig() {
        // Removes the standard configuration and all stored instances, then refreshes sets.
        clearInstances();
        ParameterDefinitions.clearConfig(STANDARD_CONFIG_NAME);
        setUpAll();
    }

    // SETTING UNIVERSE

    public static synchronized ParameterUniverse allocateSettingUniverse(Collection<ParameterInstanceSetting> settings)
            throws ParameterLookupException {
        // Reuses a freed universe when one exists, so its name is recycled.
        ParameterUniverse universe = SETTING_UNIVERSES.poll();
        if (universe == null) {
            universe = new ParameterUniverse("#" + settingUniverseCount++ + "_SettingUniverse");
        }
        String name = universe.getName();
        List<ParameterInstanceSetting> universeSettings = new ArrayList<ParameterInstanceSetting>();
        for (ParameterInstanceSetting setting : settings) {
            // Each setting is rewritten into the universe by name before loading.
            universeSettings.add(setting.inUniverse(name));
        }
        // Clears stored instances in every profile, not just this universe, before the universe's
        // settings are loaded.
        clearInstances();
        ParameterDefinitions.setConfig(name, universeSettings);
        setUpAll();
        return universe;
    }

    /**
     * The universe's configuration is removed before it goes back into the pool for reuse.
     */
    public static synchronized void freeSettingUniverse(ParameterUniverse universe) {
        clearInstances();
        ParameterDefinitions.clearConfig(universe.getName());
        setUpAll();
        SETTING_UNIVERSES.add(universe);
    }

    public static void setConfigHook(Supplier<Collection<ParameterInstanceSetting>> hook) {
        // Unsynchronized assignment; the hook is polled by every getParameterSet call and by the
        // display and listing methods.
        configHook = hook;
    }

    private static void checkConfigHook() {
        // Polled on every call, so a hook that keeps returning a non-empty collection reloads the
        // configuration each time.
        Collection<ParameterInstanceSetting> settings = configHook.get();
        if (settings == null) {
            return;
        }
        if (settings.isEmpty()) {
            clearConfig();
        } else {
            setConfig(settings);
        }
    }

    // DEFAULT UNIVERSE PROFILE

    public static ParameterProfile defaultProfile() {
        // Name of the root profile of the default universe.
        return lookup("any");
    }

    public static ParameterProfile defaultProfile(ParameterUniverse universe) {
        // ProfileDefinitions maps the universe to its profile name, and the profile is created by
        // a rule if needed.
        return lookup(ProfileDefinitions.profileName(universe));
    }

    // MAINTENANCE

    public static void setNoise(PrintStream newNoise) {
        noise = newNoise;
    }

    static void report(String ctl, Object... args) {
        if (noise != null) {
            // The arguments are formatted with String.format syntax, so the %s in the convergence
            // message is filled from args.
            noise.format(ctl, args);
            noise.println();
        }
    }

    // HELPERS

    /**
     * Compute the list of {@link ParameterProfile}s that is used to look upward for values of parameters. The list
     * begins with this and includes each parent and parent's parents. Earlier list entries
     * override later ones. The list keeps the order of each parent's own search path and the order of the parents.
     * @return the list of ParameterProfiles in the form explained above.
     */
    private List<ParameterProfile> computeSearchPath() {
        // One ordering constraint per parent search path, plus the order of the parents themselves.
        List<List<ParameterProfile>> constraints = new ArrayList<List<ParameterProfile>>();
        // Example: D with parents B, C, where B's path is B, A and C's is C, A, gives constraints
        // [B, A], [C, A], [B, C]. B is taken and then removed; A is blocked by [C, A], so C is
        // taken; A comes last, giving D, B, C, A.
        for (ParameterProfile parent : parents) {
            constraints.add(new ArrayList<ParameterProfile>(parent.searchPath));
        }
        constraints.add(new ArrayList<ParameterProfile>(parents));
        // The profile itself comes first.
        List<ParameterProfile> rv = new ArrayList<ParameterProfile>();
        rv.add(this);
        // Repeatedly add one more item until rv == searchPath.
        while (true) {
            // A null result means every constraint is empty, so the path is complete.
            ParameterProfile next = computeSearchPathNext(constraints);
            if (next == null) {
                break;
            }
            rv.add(next);
            // The item is placed, so drop it from every constraint.
            for (List<ParameterProfile> constraint : constraints) {
                // Removing the profile makes the next head of each list a candidate.
                constraint.remove(next);
            }
        }
        return Collections.unmodifiableList(rv);
    }

    /**
     * Compute the next element of the search path, using the given constraints.
     * Takes the first head of a non-empty constraint list that does not appear
     * later in any other constraint list.
     * @param constraints the remaining ordering constraints
     * @return the next element, or null if all constraints are exhausted
     */
    private static ParameterProfile computeSearchPathNext(List<List<ParameterProfile>> constraints) {
        // After the loop, next holds the last non-empty head examined, so a non-null value means
        // every head was blocked.
        ParameterProfile next = null;
        // Prefer unblocked ones.
        for (List<ParameterProfile> constraint : constraints) {
            if (!constraint.isEmpty()) {
                next = constraint.get(0);
                if (!isBlocked(next, constraints)) {
                    return next;
                }
            }
        }
        if (next != null) {
            // Every candidate is blocked, so the constraints are contradictory.
            throw new RuntimeException("ParameterProfiles defined circularly -- this should be impossible!");
        }
        return null;
    }

    /**
     * Decide whether the given {@link ParameterProfile} appears after the first
     * position of any of the given constraints.
     * @param p the {@link ParameterProfile} to consider
     * @param constraints the constraints
     * @return true if p appears in the tail of some constraint, else false
     */
    private static boolean isBlocked(ParameterProfile p, List<List<ParameterProfile>> constraints) {
        // Example: with constraints [C, A] and [A], A is blocked by the first list's tail, while C
        // is not blocked.
        for (List<ParameterProfile> constraint : constraints) {
            int n = constraint.size();
            // A list of size 0 or 1 has no tail and so blocks nothing.
            if (n > 1 && constraint.subList(1, n).contains(p)) {
                return true;
            }
        }
        // Not blocked by any at this time.
        return false;
    }

    // PROPERTIES

    public String getName() {
        return name;
    }

    boolean isStatic() {
        return isStatic;
    }

    boolean isInDefaultUniverse() {
        // An empty prefix marks the default universe; other profiles report a universe name.
        return universePrefix.isEmpty();
    }

    private String getUniverseName() {
        // null for the default universe; otherwise the last character is dropped, so a
        // five-character prefix yields its first four characters.
        if (universePrefix.isEmpty()) {
            return null;
        }
        return universePrefix.substring(0, universePrefix.length() - 1);
    }

    @Override
    public String toString() {
        // Used in the error messages from define.
        return "[ParameterProfile " + name + "]";
    }
}
