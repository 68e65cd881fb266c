package com.dorrolia.shaded.com.dorrolia.rosette.dm.jackson;

import com.dorrolia.rosette.dm.MorphoAnalysis;
import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonInclude;
import com.dorrolia.shaded.com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.module.SimpleModule;

/**
 * Jackson module for the JSON form of the annotated data model: an AnnotatedText is written as
 * its data followed by each attribute, a list attribute as an array of its items. The model
 * classes carry no Jackson annotations; this module adds the ones they need as mix-ins.
 */
public final class AnnotatedDataModelModule extends SimpleModule {
    private static final long serialVersionUID = 1L;

    public AnnotatedDataModelModule() {
        super("AnnotatedDataModel");
        setMixInAnnotation(MorphoAnalysis.class, AnalysisKindMixin.class);
    }

    /**
     * Registers the module on the mapper. Attributes that no annotator set, and empty ones, are
     * left out of the JSON.
     * @param mapper the mapper to set up.
     * @return the same mapper.
     */
    public static ObjectMapper setupObjectMapper(ObjectMapper mapper) {
        mapper.registerModule(new AnnotatedDataModelModule());
        mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
        return mapper;
    }

    /**
     * Each analysis names its kind in a "type" property (e.g. "HanMorphoAnalysis"), since the
     * kinds differ in their fields.
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
    private abstract static class AnalysisKindMixin {
    }
}
