// Stand-in for the hub's auth module API (jetbrains.jetpass.api.authority.module).
package jetbrains.jetpass.api.authority.module

interface AuthModule {
    val id: String?
    val name: String?
}
