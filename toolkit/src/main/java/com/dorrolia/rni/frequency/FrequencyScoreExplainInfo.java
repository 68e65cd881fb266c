/*
 * Collects named numeric parameters in the order they are added. Each addParameter call appends
 * one FrequencyScoreParameterInfo, and Lombok generates the list getter.
 */
package com.dorrolia.rni.frequency;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

@Getter
public final class FrequencyScoreExplainInfo {
	private final List<FrequencyScoreParameterInfo> parameters = new ArrayList<>();

	public void addParameter(String parameterName, double parameterValue) {
		parameters.add(FrequencyScoreParameterInfo.builder().parameterName(parameterName).parameterValue(parameterValue)
				.build());
	}
}
