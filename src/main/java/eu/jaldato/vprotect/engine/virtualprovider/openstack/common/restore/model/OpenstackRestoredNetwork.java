package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.model;

public class OpenstackRestoredNetwork {
}
