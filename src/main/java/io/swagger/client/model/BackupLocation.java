/*
 * Declares the two roles a backup location can hold, primary or secondary.
 */
package io.swagger.client.model;

public class BackupLocation {
    public enum RoleTypeEnum {
        PRIMARY,
        SECONDARY
    }
}
