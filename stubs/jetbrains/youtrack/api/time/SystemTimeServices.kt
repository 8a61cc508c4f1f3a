// Stand-in for the host's clock: the local clock.
package jetbrains.youtrack.api.time

val systemTimeService: SystemTimeService = SystemTimeService { System.currentTimeMillis() }
