package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.inventorysync.byscope.infrastructure.fetcher.prepare;

import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.OsVirtualMachine;

import java.util.List;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;

/**
 * The VMs an inventory sync takes, with the distinct projects, key pairs and networks they use.
 */
@Getter
@Builder
public class PrepareStepOutput {
    private final List<OsVirtualMachine> virtualMachines;
    private final Set<String> vmsProjectsExternalIds;
    private final Set<String> vmsKeyPairNames;
    private final Set<String> networkNames;
}
