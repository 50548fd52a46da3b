package eu.jaldato.vprotect.engine.remote.ssh.connector;

/**
 * An SSH session to a host, handed in by the caller.
 */
public interface SshConnector {
}
