package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository;

/**
 * Virtual machine disks as the central server keeps them.
 */
public interface OpenstackVirtualMachineDiskRepository {
}
