package eu.jaldato.vprotect.engine.api.enums;

/**
 * Keystone catalog endpoint interface; the description is the catalog's "interface" value.
 */
public enum EndpointInterfaceType {
    PUBLIC("public"),
    INTERNAL("internal"),
    ADMIN("admin");

    private final String description;

    EndpointInterfaceType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
