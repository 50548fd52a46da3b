package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository;

/**
 * Projects as the central server keeps them.
 */
public interface OpenstackProjectRepository {
}
