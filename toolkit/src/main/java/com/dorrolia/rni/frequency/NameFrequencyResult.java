/*
 * Immutable result for one name, holding its text, script, language and per-token frequency
 * results; NameFrequency builds it with Lombok's builder.
 */
package com.dorrolia.rni.frequency;

import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@AllArgsConstructor
@Builder @Getter
public final class NameFrequencyResult {
	private final String name;
	private final ISO15924 script;
	private final LanguageCode language;
	private final List<TokenFrequencyResult> tokenFrequencies;
}
