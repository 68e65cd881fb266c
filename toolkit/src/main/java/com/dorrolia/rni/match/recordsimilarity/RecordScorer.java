package com.dorrolia.rni.match.recordsimilarity;

import com.dorrolia.names.parameters.ParameterUniverse;
import com.dorrolia.names.parameters.internal.ParameterException;
import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.ParameterUtils;
import com.dorrolia.rni.match.MatchResult;
import com.dorrolia.rni.match.MatchScorer;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameMatchingException;
import com.dorrolia.rni.match.date.DateSpec;
import com.dorrolia.rni.match.internal.BooleanScorer;
import com.dorrolia.rni.match.internal.DateMatchResult;
import com.dorrolia.rni.match.internal.GenericMatchResult;
import com.dorrolia.rni.match.internal.NumberScorer;
import com.dorrolia.rni.match.internal.StringScorer;
import com.dorrolia.rni.match.internal.StringUtils;
import com.dorrolia.rni.match.internal.explain.JsonExplainInfo;
import com.dorrolia.rni.match.internal.explain.ScoreAdjustment;
import com.dorrolia.rni.match.internal.explain.recordsimilarity.RecordSimilarityExplainInfo;
import com.dorrolia.rni.match.internal.explain.recordsimilarity.RecordSimilarityFieldExplainInfo;
import com.dorrolia.rni.match.recordsimilarity.validation.RecordValidator;
import com.dorrolia.rosette.RosetteIllegalArgumentException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Distances between record fields are calculated and then combined into an aggregate score.
 */
public class RecordScorer {
    /* package */
    static final String MSG_ALL_INVALID = "Record similarity mapping must have at least one field with a valid type";
    static final String MSG_PARAMS_AND_UNIV = "Cannot specify both parameters and parameterUniverse";
    static final String MSG_NULL_AND_SPECIFIED = "Record similarity mapping cannot have both null and specified weights";
    /**
     * The maximum number of records in a pairwise or many-to-one request.
     */
    /* package */ static final int MAX_PAIRWISE_RECORDS = Integer.MAX_VALUE;
    /**
     * The maximum number of total cross matches of left and right records.
     */
    /* package */ static final int MAX_CROSS_RECORD_MULTIPLICATION = 100;
    /**
     * The maximum number of fields that a mapping can have.
     */
    /* package */ static final int MAX_FIELDS_IN_MAPPING = Integer.MAX_VALUE;
    /**
     * The minimum number of fields that a mapping can have.
     */
    /* package */ static final int MIN_FIELDS_IN_MAPPING = 1;

    /**
     * Lower bound for the "scoreIfNull" field when creating the mapping
     */
    /* package */ static final double SCORE_IF_NULL_LOWER_BOUND = 0.0;
    /**
     * Upper bound for the "scoreIfNull" field when creating the mapping
     */
    /* package */ static final double SCORE_IF_NULL_UPPER_BOUND = 1.0;
    /**
     * Weight for a field whose mapping gives none. Weights are all set or all null, so a mapping
     * without weights averages its fields evenly.
     */
    private static final double DEFAULT_FIELD_WEIGHT = 1.0;
    private static final double DEFAULT_THRESHOLD = 0.0;
    private static final double DEFAULT_MATCHING_FIELDS_BOOST_BIAS = 1.0;
    private static final boolean DEFAULT_INCLUDE_EXPLAIN_INFO = false;
    /**
     * An ONLY_DECREASE field enters the average only when it scores below this. A perfect 1.0 is
     * left out entirely.
     */
    private static final double ONLY_DECREASE_THRESHOLD = 1.0;
    /**
     * An ONLY_INCREASE field enters the average only when it scores at least this, so in practice
     * only an exact 1.0 counts.
     */
    private static final double ONLY_INCREASE_THRESHOLD = 1.0;
    /**
     * Owned by the caller. RecordScorerService shares one instance among all its scorers and
     * closes it.
     */
    private final MatchScorer ms;
    private final BooleanScorer booleanScorer;
    private final NumberScorer numberScorer;
    private final StringScorer stringScorer;
    private final Map<String, RecordSimilarityFieldInfo> fields;
    private final ParameterUniverse parameterUniverse;
    private final Map<String, String> parameters;
    private final double threshold;
    private final double matchingFieldsBoostBias;
    private final boolean includeExplainInfo;
    private final List<String> responseLevelInfo;
    private final RecordValidator recordValidator;


    /**
     * Given a mapping, configure the type -> matchers.
     * Problems with mapping field names or types, and defaulted properties, are recorded as
     * response-level info messages.
     *
     * @param fields      mapping of field names to field information
     * @param properties  optional scoring properties; missing values are defaulted
     * @param matchScorer scorer used for names and dates
     */
    public RecordScorer(Map<String, RecordSimilarityFieldInfo> fields, RecordSimilarityProperties properties, MatchScorer matchScorer) {
        ParameterUniverse universeHolder = null;
        Map<String, String> parametersHolder = null;
        // Must exist before validation runs, because validateMappingTypes and the defaulting
        // lambdas below append to it.
        this.responseLevelInfo = new ArrayList<>();

        // The size check must run first. For an empty mapping, the weight check would throw
        // MSG_NULL_AND_SPECIFIED (both flags false) and the type check would throw MSG_ALL_INVALID
        // (0 == 0), hiding the real problem.
        validateMappingSize(fields);
        validateMappingWeightsAndScoreIfNulls(fields);
        validateMappingTypes(fields);
        // A null properties object, or a getter returning null, falls back to the default and adds
        // one info message per property.
        this.threshold = Optional.ofNullable(properties)
                .map(RecordSimilarityProperties::getThreshold)
                .orElseGet(() -> {
                    responseLevelInfo.add("Threshold not specified, defaulting to 0.0");
                    return DEFAULT_THRESHOLD;
                });
        this.matchingFieldsBoostBias = Optional.ofNullable(properties)
                .map(RecordSimilarityProperties::getMatchingFieldsBoostBias)
                .orElseGet(() -> {
                    responseLevelInfo.add("MatchingFieldsBoostBias not specified, defaulting to 1.0");
                    return DEFAULT_MATCHING_FIELDS_BOOST_BIAS;
                });
        this.includeExplainInfo = Optional.ofNullable(properties)
                .map(RecordSimilarityProperties::getIncludeExplainInfo)
                .orElseGet(() -> {
                    responseLevelInfo.add("IncludeExplainInfo not specified, defaulting to false");
                    return DEFAULT_INCLUDE_EXPLAIN_INFO;
                });
        final String propertiesUniverse = properties != null ? properties.getParameterUniverse() : null;
        final Map<String, String> propertiesParameters = properties != null ? properties.getParameters() : null;
        // A null or empty universe name counts as unspecified, and so does a null or empty
        // parameter map.
        boolean universeSpecified = !StringUtils.isStringNullOrEmpty(propertiesUniverse);
        boolean mappingSpecified = propertiesParameters != null && !propertiesParameters.isEmpty();
        // Supplying both is rejected. Supplying neither leaves both fields null, so matching uses
        // ParameterUniverse.STANDARD.
        if (universeSpecified &&  mappingSpecified) {
            throw new UnprocessableRecordScorerRequestException(MSG_PARAMS_AND_UNIV);
        }
        if (universeSpecified) {
            universeHolder = new ParameterUniverse(propertiesUniverse);
        } else if (mappingSpecified) {
            parametersHolder = propertiesParameters;
        }
        this.parameterUniverse = universeHolder;
        this.parameters = parametersHolder;
        // This holds the caller's map itself, so later changes to that map change how records are
        // scored.
        this.fields = fields;
        this.ms = matchScorer;
        this.booleanScorer = new BooleanScorer();
        this.numberScorer = new NumberScorer();
        this.stringScorer = new StringScorer();
        this.recordValidator = new RecordValidator(fields);
    }

    /**
     * Checks that each type in the mapping is valid.  Adds an info message for every field
     * with an unknown type.  If all fields are invalid, throws exception.
     *
     * @param mapping mapping of field names to field information
     */
    private void validateMappingTypes(Map<String, RecordSimilarityFieldInfo> mapping) {
        // Unknown-typed fields stay in the mapping and are skipped later by matchField's default
        // branch.
        int count = 0;
        for (Map.Entry<String, RecordSimilarityFieldInfo> e : mapping.entrySet()) {
            String type = e.getValue().getType();
            if (RecordFieldType.UNKNOWN == RecordFieldType.fromString(type)) {
                String msg = String.format("Unknown type '%s' for field '%s'.  This field will be ignored", type, e.getKey());
                responseLevelInfo.add(msg);
                count++;
            }
        }

        // Throws only when every field is unknown. With three fields and one unknown, an info
        // message is recorded and construction continues.
        if (count == mapping.size()) {
            throw new UnprocessableRecordScorerRequestException(MSG_ALL_INVALID);
        }
    }

    /**
     * Validates the size of a mapping.  Mappings must contain between {@value com.dorrolia.rni.match.recordsimilarity.RecordScorer#MIN_FIELDS_IN_MAPPING}
     * and {@value com.dorrolia.rni.match.recordsimilarity.RecordScorer#MAX_FIELDS_IN_MAPPING} fields.
     *
     * @param mapping mapping of field names to field information
     */
    private static void validateMappingSize(Map<String, RecordSimilarityFieldInfo> mapping) {
        if (mapping.size() < MIN_FIELDS_IN_MAPPING) {
            throw new InvalidRecordScorerRequestException(
                    String.format("Record similarity mapping must have at least %s fields, found %s.", MIN_FIELDS_IN_MAPPING, mapping.size()));
        }
        if (mapping.size() > MAX_FIELDS_IN_MAPPING) {
            throw new UnprocessableRecordScorerRequestException(
                    String.format("Record similarity mapping must have no more than %s fields, found %s.", MAX_FIELDS_IN_MAPPING, mapping.size()));
        }

    }

    /**
     * Checks that every non-null scoreIfNull is in bounds, and that weights are set on every field
     * or on none. A mix of null and specified weights is rejected.
     */
    private static void validateMappingWeightsAndScoreIfNulls(Map<String, RecordSimilarityFieldInfo> mapping) {
        boolean nullFound = false;
        boolean specifiedFound = false;

        for (RecordSimilarityFieldInfo field : mapping.values()) {
            if (field.getScoreIfNull() != null) {
                validateScoreIfNullBounds(field.getScoreIfNull());
            }
            boolean fieldHasWeight = field.getWeight() != null;
            nullFound = nullFound || !fieldHasWeight;
            specifiedFound = specifiedFound || fieldHasWeight;
        }

        // Equal flags mean either both are true (mixed weights) or both are false (no fields at
        // all).
        if (nullFound == specifiedFound) {
            throw new UnprocessableRecordScorerRequestException(MSG_NULL_AND_SPECIFIED);
        }
    }

    private static void validateScoreIfNullBounds(double scoreIfNull) {
        // NaN and infinities fail isFinite. The bounds are inclusive, so 0.0 and 1.0 are accepted.
        if (!Double.isFinite(scoreIfNull) || scoreIfNull < SCORE_IF_NULL_LOWER_BOUND || scoreIfNull > SCORE_IF_NULL_UPPER_BOUND) {
            throw new UnprocessableRecordScorerRequestException(
                    String.format("scoreIfNull value %s is out of bounds. Must be between %.1f and %.1f (inclusive)",
                            scoreIfNull, SCORE_IF_NULL_LOWER_BOUND, SCORE_IF_NULL_UPPER_BOUND));
        }
    }


    /**
     * Scores left[i] against right[i]. Results are filtered by threshold, so the response can be
     * shorter than the input and positions need not line up. Empty lists are an invalid request;
     * unequal sizes are unprocessable.
     */
    public RecordSimilarityResponse matchPairwise(List<Map<String, RecordSimilarityField>> left, List<Map<String, RecordSimilarityField>> right) {
        if (left.isEmpty() || right.isEmpty()) {
            throw new InvalidRecordScorerRequestException(
                    "Left and right record lists must be non-empty but were of size " + left.size() + " and " + right.size() + " respectively");
        }
        if (left.size() != right.size()) {
            throw new UnprocessableRecordScorerRequestException(
                    "Left and right record lists must be the same size but were " + left.size() + " and " + right.size() + " respectively");
        }
        if (left.size() > MAX_PAIRWISE_RECORDS) {
            throw new UnprocessableRecordScorerRequestException(
                    "Pairwise matching is limited to " + MAX_PAIRWISE_RECORDS + " records");
        }

        List<RecordSimilarityResult> results = new ArrayList<>();
        Iterator<Map<String, RecordSimilarityField>> leftRecords = left.iterator();
        Iterator<Map<String, RecordSimilarityField>> rightRecords = right.iterator();

        // Precedence: the named universe, then one allocated from the parameter map, then
        // STANDARD.
        ParameterUniverse universe = ParameterUniverse.STANDARD;
        boolean allocatedUniverse = false;
        if (this.parameterUniverse != null) {
            universe = this.parameterUniverse;
         } else  if (parameters != null) {
            try {
                universe = ParameterProfile.allocateSettingUniverse(ParameterUtils.mapToSettings(parameters));
                allocatedUniverse = true;
            } catch (ParameterException e) {
                // A parameter map that cannot be turned into settings is reported as an invalid
                // request.
                throw new InvalidRecordScorerRequestException(e);
            }
        }

        try {
            while (leftRecords.hasNext() && rightRecords.hasNext()) {
                RecordSimilarityResult result = matchRecord(leftRecords.next(), rightRecords.next(), universe);
                // The comparison is inclusive, so with the default threshold of 0.0 every pair is
                // kept. Errored pairs carry a score of 0.0 and are kept regardless of the threshold.
                if (result.getScore() >= threshold || result.hasError()) {
                    results.add(result);
                }
            }
        } finally {
            // Only a universe allocated in this call is freed. The named universe is a field reused by
            // later calls, and STANDARD is shared.
            if (allocatedUniverse) {
                ParameterProfile.freeSettingUniverse(universe);
            }
        }

        return new RecordSimilarityResponse(results, responseLevelInfo);
    }


    /**
     * Scores every left record against every right record in left-major order, always with
     * ParameterUniverse.STANDARD. Example: 10 * 10 = 100 is allowed, while 11 * 10 is rejected.
     * Empty lists return an empty result.
     */
    public List<RecordSimilarityResult> matchCross(List<Map<String, RecordSimilarityField>> left, List<Map<String, RecordSimilarityField>> right) {
        if (left.size() * right.size() > MAX_CROSS_RECORD_MULTIPLICATION) {
            throw new UnprocessableRecordScorerRequestException("Cross matching is limited to " + MAX_CROSS_RECORD_MULTIPLICATION + " total cross matches. "
                    + "The number of left records multiplied by the number of right records (" + left.size() + " * " + right.size() + ") exceeds this limit");
        }

        List<RecordSimilarityResult> results = new ArrayList<>();

        for (Map<String, RecordSimilarityField> leftRecord : left) {
            for (Map<String, RecordSimilarityField> rightRecord : right) {
                RecordSimilarityResult result = matchRecord(leftRecord, rightRecord, ParameterUniverse.STANDARD);
                if (result.getScore() >= threshold || result.hasError()) {
                    results.add(result);
                }
            }
        }
        return results;
    }

    /**
     * The target is the left side of every comparison. Universe selection, threshold filtering and
     * freeing follow matchPairwise.
     */
    public RecordSimilarityResponse matchMany(Map<String, RecordSimilarityField> target, List<Map<String, RecordSimilarityField>> candidates) {
        if (candidates.isEmpty()) {
            throw new InvalidRecordScorerRequestException("Candidate record list must be non-empty");
        }
        if (candidates.size() > MAX_PAIRWISE_RECORDS) {
            throw new UnprocessableRecordScorerRequestException(
                    "Pairwise matching is limited to " + MAX_PAIRWISE_RECORDS + " records");
        }

        ParameterUniverse universe = ParameterUniverse.STANDARD;
        boolean allocatedUniverse = false;
        if (this.parameterUniverse != null) {
            universe = this.parameterUniverse;
        }  else if (parameters != null) {
            try {
                universe = ParameterProfile.allocateSettingUniverse(ParameterUtils.mapToSettings(parameters));
                allocatedUniverse = true;
            } catch (ParameterException e) {
                throw new InvalidRecordScorerRequestException(e);
            }
        }
        List<RecordSimilarityResult> results = new ArrayList<>();
        try {
            for (Map<String, RecordSimilarityField> candidate : candidates) {
                RecordSimilarityResult result = matchRecord(target, candidate, universe);
                if (result.getScore() >= threshold || result.hasError()) {
                    results.add(result);
                }
            }
        } finally {
            if (allocatedUniverse) {
                ParameterProfile.freeSettingUniverse(universe);
            }
        }
        return new RecordSimilarityResponse(results, responseLevelInfo);
    }

    /**
     * One entry in the weighted average. A null weight becomes 1.0 so compileScores can sum plain
     * doubles.
     */
    private static class FieldInfo {
        private final String name;
        private final double score;
        private final double weight;
        private final JsonExplainInfo explainInfo;

        FieldInfo(String name, double score, Double weight, JsonExplainInfo explainInfo) {
            this.name = name;
            this.score = score;
            this.weight = weight == null ? DEFAULT_FIELD_WEIGHT : weight;
            this.explainInfo = explainInfo;
        }
    }

    /**
     * Calculates the weighted average of the field scores of the specified record pair.
     * For fields present in one record but not the other, the scoreIfNull value specified by that
     * field's mapping is used as the field score.  If no scoreIfNull is specified by the mapping,
     * that field is ignored.
     * If a field in the mapping has data that fails validation, the input pair will not be matched
     * and will be returned with a score of 0.0 with an associated error message.
     *
     * @param left              the left record to compare
     * @param right             the right record to compare
     * @param parameterUniverse the parameter universe used for name and date scoring
     * @return a {@link RecordSimilarityResult} holding the matching score of the two records
     */
    RecordSimilarityResult matchRecord(Map<String, RecordSimilarityField> left, Map<String, RecordSimilarityField> right, ParameterUniverse parameterUniverse) {
        List<FieldInfo> matchedFields = new ArrayList<>();
        RecordSimilarityExplainInfo.Builder explainInfo = new RecordSimilarityExplainInfo.Builder();
        // Validation looks at key sets only. Its error list is reused below, so scoring errors are
        // appended to the same list.
        RecordValidator.RecordValidationResult validationResult = recordValidator.validate(left.keySet(), right.keySet());

        // Handle the case where a field is present only on the left
        // If a scoreIfNull exists, add the scoreIfNull's value to list of matched fields
        // If no scoreIfNull exists, ignore this field
        for (String s : left.keySet()) {
            if (!right.containsKey(s)) {
                if (includeExplainInfo) {
                    // Explain output lists every one-sided key, including keys that are not in the
                    // mapping and are never scored.
                    explainInfo.addLeftOnlyField(s);
                }
                if (fields.containsKey(s) && fields.get(s).getScoreIfNull() != null) {
                    matchedFields.add(new FieldInfo(s, fields.get(s).getScoreIfNull(), fields.get(s).getWeight(), null));
                }
            }
        }

        // Handle the case where a field is present only on the right
        // If a scoreIfNull exists, add the scoreIfNull's value to list of matched fields
        // If no scoreIfNull exists, ignore this field
        for (String s : right.keySet()) {
            if (!left.containsKey(s)) {
                if (includeExplainInfo) {
                    explainInfo.addRightOnlyField(s);
                }
                if (fields.containsKey(s) && fields.get(s).getScoreIfNull() != null) {
                    matchedFields.add(new FieldInfo(s, fields.get(s).getScoreIfNull(), fields.get(s).getWeight(), null));
                }
            }
        }

        // Handle the case where a field is present on both the left and the right
        // Get the score for a field and add the info to matched fields
        // Ignore only increase or only decrease as specified
        List<String> resultLevelErrors = validationResult.getErrors();
        final List<String> resultLevelInfo = validationResult.getInfos();

        for (Map.Entry<String, RecordSimilarityField> field : left.entrySet()) {
            String fieldName = field.getKey();
            RecordSimilarityField leftField = field.getValue();
            RecordSimilarityField rightField = right.get(fieldName);
            // Mapped fields with an unknown type still reach matchField, where they are dropped.
            if (rightField == null || !fields.containsKey(fieldName)) {
                continue;
            }
            // Scoring continues after an error so that every failing field is reported in one
            // result.
            matchField(parameterUniverse, fieldName, leftField, rightField, resultLevelErrors, matchedFields);
        }
        // Any error, from validation or scoring, discards all field scores. The pair gets 0.0 and
        // no explain info.
        if (!resultLevelErrors.isEmpty()) {
            return new RecordSimilarityResult(0.0, left, right, null, resultLevelInfo, resultLevelErrors);

        }
        double finalScore = compileScores(matchedFields, matchingFieldsBoostBias, explainInfo, includeExplainInfo);
        // The builder is filled even when explain is off; it is only built when includeExplainInfo
        // is set.
        explainInfo.setFinalScore(finalScore);
        return new RecordSimilarityResult(finalScore, left, right, includeExplainInfo ? explainInfo.build() : null, resultLevelInfo, resultLevelErrors);
    }

    /**
     * Adds one FieldInfo for a field present on both sides, or appends an error and adds nothing.
     * Unknown types return silently, since their info message was recorded at construction.
     */
    private void matchField(ParameterUniverse parameterUniverse,
                            String fieldName,
                            RecordSimilarityField leftField,
                            RecordSimilarityField rightField,
                            List<String> errors,
                            List<FieldInfo> matchedFields) {
        double score;
        RecordSimilarityFieldInfo fieldInfo = fields.get(fieldName);
        RecordFieldType matchType = RecordFieldType.fromString(fieldInfo.getType());
        double weight = fieldInfo.getWeight() == null ? DEFAULT_FIELD_WEIGHT : fieldInfo.getWeight();
        JsonExplainInfo expInfo = null;
        switch (matchType) {
            case RNI_NAME:
                try {
                    // A field object of the wrong kind throws ClassCastException here. The catch
                    // below turns it into a per-pair error instead of failing the request.
                    Name leftName = (Name) leftField.convertToMatchable();
                    Name rightName = (Name) rightField.convertToMatchable();
                    MatchResult nameResult = ms.getResult(leftName, rightName, parameterUniverse, false, includeExplainInfo);
                    score = nameResult.getScore();
                    expInfo = nameResult.getExplainInfo();
                } catch (Exception e) {
                    errors.add("Failed to score names: " + e.getMessage());
                    return;
                }
                break;
            case RNI_DATE:
                try {
                    DateSpec leftDate = (DateSpec) leftField.convertToMatchable();
                    DateSpec rightDate = (DateSpec) rightField.convertToMatchable();

                    DateMatchResult dateResult = ms.getResult(leftDate, rightDate, parameterUniverse, false, includeExplainInfo);
                    score = dateResult.getScore();
                    expInfo = dateResult.getExplainInfo();
                } catch (Exception e) {
                    errors.add("Failed to score dates: " + e.getMessage());
                    return;
                }
                break;
            case RNI_STRING:
            case RNI_NUMBER:
            case RNI_BOOLEAN:
                try {
                    MatchScorer.Result res = getGenericMatchResult(matchType, leftField, rightField);
                    score = res.getScore();
                } catch (Exception e){
                    errors.add(String.format("Failed to score data of type %s: %s", matchType.getStringValue(), e.getMessage()));
                    return;
                }
                break;
            default:
                return;
        }
        // Ignore only_decrease and only_increase as specified
        RecordSimilarityFieldScoringMethod sm = fieldInfo.getScoringMethod() == null ? RecordSimilarityFieldScoringMethod.STANDARD : fieldInfo.getScoringMethod();
        switch (sm) {
            case ONLY_DECREASE:
                // Example: a score of 0.6 is averaged in, but 1.0 is dropped, as if the field were
                // one-sided with no scoreIfNull.
                if (score < ONLY_DECREASE_THRESHOLD) {
                    matchedFields.add(new FieldInfo(fieldName,score, weight, expInfo));
                }
                break;
            case ONLY_INCREASE:
                // Example: 1.0 is averaged in, but 0.9 is dropped.
                if (score >= ONLY_INCREASE_THRESHOLD) {
                    matchedFields.add(new FieldInfo(fieldName, score, weight, expInfo));
                }
                break;
            default:
                matchedFields.add(new FieldInfo(fieldName, score, weight, expInfo));
        }
    }

    /**
     * Version of matchRecord that assumes standard parameters.
     */
    RecordSimilarityResult matchRecord(Map<String, RecordSimilarityField> left, Map<String, RecordSimilarityField> right) {
        return matchRecord(left, right, ParameterUniverse.STANDARD);
    }

    /**
     * The returned score is a weighted average of all field scores.  Each score is multiplied by a
     * proportional weight calculated from the field's weight divided by the total weight of all matched fields.
     * If the total weight of all fields is 0, the final score returned will be 0.
     * If at least one field scored exactly 1.0 and the boost bias is not 1.0, the total score is adjusted
     * by the bias raised to the number of such fields.
     *
     * @param matchedFields           all scores to average together
     * @param matchingFieldsBoostBias bias increasing scores when fields match
     * @param explainInfo             explain information for the scores
     * @param includeExplainInfo      boolean to determine whether explain is returned
     * @return the aggregate of all of the scores
     */
    private static double compileScores(Collection<FieldInfo> matchedFields,
                                        double matchingFieldsBoostBias,
                                        RecordSimilarityExplainInfo.Builder explainInfo, boolean includeExplainInfo) {
        // Example: weights 2 and 1 with scores 0.9 and 0.3 give 2/3 * 0.9 + 1/3 * 0.3 = 0.6 + 0.1
        // = 0.7.
        double totalWeight = 0.0;
        double totalScore = 0.0;
        for (FieldInfo fieldInfo : matchedFields) {
            totalWeight += fieldInfo.weight;
        }
        // With no matched fields, or a total weight of zero, this returns 0.0 instead of dividing
        // by zero. No explain entries are added in that case.
        if (totalWeight <= 0.0) {
            return 0.0;
        }
        int matchingFields = 0;
        for (FieldInfo fieldInfo : matchedFields) {
            double calculatedWeight = fieldInfo.weight / totalWeight;
            double fieldScore = calculatedWeight * fieldInfo.score;
            // Exact equality, so 0.9999 does not count. One-sided fields whose scoreIfNull is 1.0
            // do count.
            if (fieldInfo.score == 1.0) {
                matchingFields++;
            }
            if (includeExplainInfo) {
                RecordSimilarityFieldExplainInfo fieldExplainInfo = RecordSimilarityFieldExplainInfo.builder()
                        .weight(fieldInfo.weight)
                        .calculatedWeight(calculatedWeight)
                        .rawScore(fieldInfo.score)
                        .finalScore(fieldScore)
                        .details(fieldInfo.explainInfo).build();
                explainInfo.addField(fieldInfo.name, fieldExplainInfo);
            }
            totalScore += fieldScore;
        }
        // A bias of 1 means no adjustment. Example: a bias of 1.1 with two perfect fields passes
        // 1.1^2 = 1.21 to updateScoreWithBias.
        if (matchingFields > 0 && matchingFieldsBoostBias != 1) {
            double scoreBeforeBias = totalScore;
            double bias = Math.pow(matchingFieldsBoostBias, matchingFields);
            totalScore = ParameterUtils.updateScoreWithBias(totalScore, bias);
            // Recorded whether or not explain is requested; it is returned only when it is.
            explainInfo.addScoreAdjustment(new ScoreAdjustment(scoreBeforeBias, totalScore, "matchingFieldsBoostBias"));
        }
        return totalScore;
    }



    /**
     * Scores string, number and boolean fields with the scorer for their type.
     */
    private GenericMatchResult getGenericMatchResult(RecordFieldType type, RecordSimilarityField leftField, RecordSimilarityField rightField) throws NameMatchingException {
        // Each cast assumes the field object matches the mapping type. A mismatch throws
        // ClassCastException, which matchField reports as an error.
        switch (type) {
            case RNI_STRING:
                String leftStr = ((StringField) leftField).convertToMatchable();
                String rightStr = ((StringField) rightField).convertToMatchable();
                return stringScorer.getResult(leftStr, rightStr);
            case RNI_NUMBER:
                Number leftNum = ((NumberField) leftField).convertToMatchable();
                Number rightNum = ((NumberField) rightField).convertToMatchable();
                return numberScorer.getResult(leftNum, rightNum);
            case RNI_BOOLEAN:
                Boolean leftBool = ((BooleanField) leftField).convertToMatchable();
                Boolean rightBool = ((BooleanField) rightField).convertToMatchable();
                return booleanScorer.getResult(leftBool, rightBool);
            default:
                // matchField only passes string, number and boolean types, so this branch is not
                // reached from there.
                throw new RosetteIllegalArgumentException(String.format("Type %s is not a valid generic type", type));
        }
    }

    /**
     * Used for an empty mapping, empty record lists, and parameter maps that cannot be applied.
     */
    public static class InvalidRecordScorerRequestException extends RecordMatchingException {
        InvalidRecordScorerRequestException() {
        }

        InvalidRecordScorerRequestException(String message) {
            super(message);
        }

        InvalidRecordScorerRequestException(Throwable cause) {
            super(cause);
        }

        InvalidRecordScorerRequestException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Used for size limits, mixed weights, out-of-range scoreIfNull, all-unknown types, and
     * supplying both parameters and a universe.
     */
    public static class UnprocessableRecordScorerRequestException extends RecordMatchingException {
        UnprocessableRecordScorerRequestException() {
        }

        UnprocessableRecordScorerRequestException(String message) {
            super(message);
        }

        UnprocessableRecordScorerRequestException(Throwable cause) {
            super(cause);
        }

        UnprocessableRecordScorerRequestException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
