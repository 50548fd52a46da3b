/*
 * Prepare step of a scope-based inventory sync, returning a PrepareStepOutput.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.inventorysync.byscope.infrastructure.fetcher.prepare;

public interface OpenstackPreparator {
    PrepareStepOutput prepare();
}
