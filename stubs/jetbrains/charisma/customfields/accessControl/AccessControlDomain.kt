// Stand-in for the host's access control domains: who is acting on the data (the scripts' own domains).
package jetbrains.charisma.customfields.accessControl

typealias AccessControlDomain = jetbrains.youtrack.scripts.access.AccessControlDomain
