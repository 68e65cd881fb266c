/*
 * Computes frequency results for each token of a name, using a TokenLMBin built once from the
 * profile's UnigramService and NameFrequencyParameters. getNameFrequency rejects empty name data,
 * completes the name if it is incomplete, then wraps the token results together with the data,
 * language and script of the completed name.
 */
package com.dorrolia.rni.frequency;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.rni.index.ImpossibleNameContentException;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.internal.MissingNameException;
import com.dorrolia.rni.match.internal.NameFrequencyParameters;
import com.dorrolia.rni.match.internal.TokenLMBin;
import com.dorrolia.rni.match.internal.UnigramService;

import java.util.List;

public class NameFrequency {
	private final TokenLMBin tokenLMBin;

	public NameFrequency(ParameterProfile parameterProfile) {
		final UnigramService unigramService = new UnigramService(parameterProfile);
		final NameFrequencyParameters nameFrequencyParameters = parameterProfile
				.getParameterSet(NameFrequencyParameters.class);
		this.tokenLMBin = new TokenLMBin(unigramService, nameFrequencyParameters);
	}

	public NameFrequencyResult getNameFrequency(Name name, boolean includeExplainInfo)
			throws ImpossibleNameContentException {
		// Null or empty data throws MissingNameException before any completion or token lookup
		// happens.
		if (name.getData() == null || name.getData().isEmpty()) {
			throw new MissingNameException("Name data cannot be null or empty");
		}

		// An incomplete name is replaced by the result of obtainCompletedName, so the language and
		// script reported come from the completed name rather than from the input.
		final Name newName;
		if (!name.checkComplete()) {
			newName = name.obtainCompletedName();
		} else {
			newName = name;
		}

		final List<TokenFrequencyResult> tokenFrequencies = tokenLMBin.getTokenFrequencyResults(newName,
				includeExplainInfo);
		return NameFrequencyResult.builder().name(newName.getData()).language(newName.getLanguage())
				.script(newName.getScript()).tokenFrequencies(tokenFrequencies).build();
	}
}
