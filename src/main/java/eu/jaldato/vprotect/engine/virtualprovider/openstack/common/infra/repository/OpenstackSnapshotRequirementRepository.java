package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository;

import eu.jaldato.vprotect.engine.api.enums.UnderlyingStorageType;

import java.util.Optional;

/**
 * Which disks need which kind of snapshot, as the central server keeps it.
 */
public interface OpenstackSnapshotRequirementRepository {
    /**
     * The storage whose own snapshots a disk of the VM must be read through; empty when the disk
     * goes through changed-block tracking.
     */
    Optional<UnderlyingStorageType> findStorageType(String vmGuid, String diskUuid);
}
