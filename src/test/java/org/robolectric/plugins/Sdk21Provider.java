package org.robolectric.plugins;

import java.util.TreeMap;
import javax.annotation.Priority;
import javax.inject.Inject;
import org.robolectric.internal.dependency.DependencyResolver;
import org.robolectric.pluginapi.Sdk;

/** Offers Robolectric the API 21 platform alone, so that it looks for no other. */
@Priority(1)
public class Sdk21Provider extends DefaultSdkProvider {
  @Inject
  public Sdk21Provider(DependencyResolver dependencyResolver) {
    super(dependencyResolver);
  }

  @Override
  protected void populateSdks(TreeMap<Integer, Sdk> knownSdks) {
    // Only key 21 is added, so no other SDK level can be chosen.
    knownSdks.put(21, new DefaultSdk(21, "5.0.2_r3", "r0", "REL", 8));
  }
}
