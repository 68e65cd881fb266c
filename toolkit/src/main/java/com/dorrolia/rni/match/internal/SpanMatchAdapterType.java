package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.match.SpanMatch;

import lombok.Getter;
import lombok.Setter;

/**
 * JAXB-friendly form of a {@link SpanMatch}: the reason plus the start and end of each span as
 * plain numbers. A start stays -1 when its span is absent, which MatchResultAdapter.unmarshal reads
 * back as no span.
 */
@Getter
@Setter
public class SpanMatchAdapterType {
    private SpanMatch.Reason reason;
    private int leftStart = -1;
    private int leftEnd = -1;
    private int rightStart = -1;
    private int rightEnd = -1;
}
