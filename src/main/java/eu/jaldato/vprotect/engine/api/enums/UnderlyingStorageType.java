/*
 * Kinds of underlying storage a backup can sit on: file, Ceph or Pure.
 */
package eu.jaldato.vprotect.engine.api.enums;

public enum UnderlyingStorageType {
    FILE,
    CEPH,
    PURE
}
