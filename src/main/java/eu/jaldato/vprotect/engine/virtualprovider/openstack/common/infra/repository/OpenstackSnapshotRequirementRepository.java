package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository;

/**
 * Which disks need which kind of snapshot, as the central server keeps it.
 */
public interface OpenstackSnapshotRequirementRepository {
}
