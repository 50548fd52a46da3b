package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository;

/**
 * Resources allocated for a task (attached volumes), as the central server keeps them.
 */
public interface OpenstackAllocatedResourceRepository {
}
