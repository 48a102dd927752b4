/*
 * Lists the three provisioning modes: encryption, ephemeral messaging and demo.
 */
package app.provision;

public enum ProvisionedMode {

    PROVISIONED_ENCRYPTION,
    PROVISIONED_EPHEMERAL_MESSAGING,
    PROVISIONED_DEMO
}
