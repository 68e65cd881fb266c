/*
 * Immutable result for one token, carrying its frequency, an error text and optional explain info.
 */
package com.dorrolia.rni.frequency;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@AllArgsConstructor
@Builder @Getter
public final class TokenFrequencyResult {
	private final String token;
	/**
	 * Lombok's getter is turned off here; the explicit getFrequency below returns the field
	 * instead.
	 */
	@Getter(AccessLevel.NONE)
	private final double frequency;
	private final String error;
	private final FrequencyScoreExplainInfo frequencyScoreExplainInfo;

	public double getFrequency() {
		return frequency;
	}
}
