package jetbrains.youtrack.imports.runtime.client
