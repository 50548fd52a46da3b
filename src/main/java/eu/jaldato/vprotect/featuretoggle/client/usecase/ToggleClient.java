package eu.jaldato.vprotect.featuretoggle.client.usecase;

import featuretoggle.FeatureToggleDefinitions;

/**
 * The feature-toggle service, handed in by the caller.
 */
public interface ToggleClient {
    boolean isEnabled(FeatureToggleDefinitions toggle);

    boolean isDisabled(FeatureToggleDefinitions toggle);
}
