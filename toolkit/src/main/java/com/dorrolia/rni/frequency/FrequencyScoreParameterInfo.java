/*
 * Immutable name and value of one score parameter, with Lombok builder, getters and constructor.
 */
package com.dorrolia.rni.frequency;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
@AllArgsConstructor
public final class FrequencyScoreParameterInfo {
	private final String parameterName;
	private final double parameterValue;
}
