/*
 * Builds a DnnOperator from an install root and names the operator.
 */
package com.dorrolia.rni.match.internal;

import java.io.IOException;
import java.nio.file.Path;

public interface DnnOperatorFactory {
    DnnOperator create(Path installRoot) throws IOException;

    String getOperatorName();
}
