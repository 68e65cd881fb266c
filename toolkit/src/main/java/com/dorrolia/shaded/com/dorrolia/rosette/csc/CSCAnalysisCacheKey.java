package com.dorrolia.shaded.com.dorrolia.rosette.csc;

import com.dorrolia.util.LanguageCode;

import lombok.Value;

/**
 * Key for the shared analysis caches: analyzers with the same language, target and conversion
 * level give the same answers, so they share one cache.
 */
@Value
class CSCAnalysisCacheKey {
    LanguageCode language;
    LanguageCode targetLanguage;
    CSConversionLevel conversionLevel;
}
