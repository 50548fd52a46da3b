package featuretoggle;

/**
 * Feature toggles the engine asks the toggle service about.
 */
public enum FeatureToggleDefinitions {
    NIO_MIGRATION,
    OPENSTACK_AUTH_DOMAIN_AUTOSCAN,
    OPENSTACK_NEW_VOLUME_ATTACHER,
    OPENSTACK_NOVA_MICROVERSION_ORCHESTRATION_ROUTER,
    OPENSTACK_PURE_INTEGRATION,
    OPENSTACK_UPDATE_MISSING_PROXYID_IN_EXPORT
}
