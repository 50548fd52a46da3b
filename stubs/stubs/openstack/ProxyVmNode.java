// Stands for the proxy VM node this engine runs on: its OpenStack configuration, the commands it
// runs (counting the volumes attached to it in the cloud) and its SCSI rescans.
package stubs.openstack;

import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.OpenstackCommandExecutor;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.OpenstackNodeConfiguration;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.OpenstackScsiOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackNodeRepository;

public final class ProxyVmNode {
    private ProxyVmNode() {
    }

    public static class Configuration implements OpenstackNodeConfiguration {
        private final int maxAttachedVolumes;

        public Configuration(int maxAttachedVolumes) {
            this.maxAttachedVolumes = maxAttachedVolumes;
        }

        @Override
        public int maxAttachedVolumes() {
            return maxAttachedVolumes;
        }
    }

    public static class CommandExecutor implements OpenstackCommandExecutor {
        private final InMemoryCloud cloud;
        private final OpenstackNodeRepository nodeRepository;

        public CommandExecutor(InMemoryCloud cloud, OpenstackNodeRepository nodeRepository) {
            this.cloud = cloud;
            this.nodeRepository = nodeRepository;
        }

        @Override
        public int countAttachedVolumes() {
            String proxyVmUuid = nodeRepository.getSelfInfo().getProxyVmUuid();
            return proxyVmUuid == null || !cloud.serverExists(proxyVmUuid) ? 0 : cloud.server(proxyVmUuid).volumeIds.size();
        }
    }

    public static class ScsiOperations implements OpenstackScsiOperations {
    }
}
