// Stand-in for the host's value of a secret plugin setting, such as a password.
package jetbrains.youtrack.scripts.sandbox

data class SecretAttributeValue(val value: String?)
