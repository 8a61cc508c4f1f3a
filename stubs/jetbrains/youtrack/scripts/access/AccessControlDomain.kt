// Stand-in for the host's access control domains: the kind of code that currently acts on the data.
package jetbrains.youtrack.scripts.access

enum class AccessControlDomain {
    DEFAULT,
    IMPORT
}
