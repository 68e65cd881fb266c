/*
 * Builds a RoseNet annotator inside a PrivilegedAction. Each constructor ends up holding a single
 * annotator factory, built from a given factory, a factory configuration, or a configuration that
 * opens the given model directory path. run() asks that factory for an annotator using one shared
 * component configuration.
 */
package com.dorrolia.rni.shaded.com.dorrolia.rosette.bl.internal;

import com.dorrolia.rosenet.config.ModelDirectory;
import com.dorrolia.rosenet.config.RoseNetComponentConfiguration;
import com.dorrolia.rosenet.config.RoseNetFactoryConfiguration;
import com.dorrolia.rosette.dm.Annotator;
import com.dorrolia.rosette.rosenet.annotator.RoseNetAnnotatorFactory;

import java.nio.file.Path;
import java.security.PrivilegedAction;

public final class RoseNetAnnotatorPrivilegedAction implements PrivilegedAction<Annotator> {

  private final RoseNetAnnotatorFactory factory;
  /**
   * One default component configuration is shared by every instance and every run() call.
   */
  private static final RoseNetComponentConfiguration COMPONENT_CONFIGURATION = new RoseNetComponentConfiguration();

  public RoseNetAnnotatorPrivilegedAction(RoseNetAnnotatorFactory factory) {
    this.factory = factory;
  }

  public RoseNetAnnotatorPrivilegedAction(RoseNetFactoryConfiguration configuration) {
    this(new RoseNetAnnotatorFactory(configuration));
  }

  public RoseNetAnnotatorPrivilegedAction(Path modelPath) {
    this(new RoseNetFactoryConfiguration().setModelDirectory(ModelDirectory.Basic.open(modelPath)));
  }

  @Override
  public Annotator run() {
    return factory.createAnnotator(COMPONENT_CONFIGURATION);
  }
}
