// Stand-in for the host's access control domains: who is acting on the data.
package jetbrains.charisma.customfields.accessControl

enum class AccessControlDomain { USER, WORKFLOW, IMPORT, SYSTEM }
