// Stands in for the feature-toggle service: a set of enabled toggles, every other toggle is off.
package stubs.toggle;

import eu.jaldato.vprotect.featuretoggle.client.usecase.ToggleClient;

import featuretoggle.FeatureToggleDefinitions;

import java.util.List;
import java.util.Set;

public final class InMemoryToggleClient implements ToggleClient {
    private final Set<FeatureToggleDefinitions> enabled;

    public InMemoryToggleClient(FeatureToggleDefinitions... enabledToggles) {
        this.enabled = Set.copyOf(List.of(enabledToggles));
    }

    @Override
    public boolean isEnabled(FeatureToggleDefinitions toggle) {
        return enabled.contains(toggle);
    }

    @Override
    public boolean isDisabled(FeatureToggleDefinitions toggle) {
        return !isEnabled(toggle);
    }
}
