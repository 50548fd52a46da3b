package eu.jaldato.vprotect.engine.common.properties;

/**
 * Node properties with their keys and the value used when the properties file does not set them.
 */
public enum NodeProperty {
    VMWARE_TRANSPORT_MODES("vmware.transport.modes", "nbdssl"),
    DIRECT_TRANSFER_ENABLED("datatransfer.direct.enabled", "false");

    private final String key;
    private final String defaultValue;

    NodeProperty(String key, String defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public String getKey() {
        return key;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
