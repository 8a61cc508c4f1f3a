// Stand-in for the host's colour pallet of tags and field values: colours by index.
package jetbrains.youtrack.core.color

enum class IndexedPallet {
    C0, C1, C2, C3, C4, C5, C6, C7, C8, C9, C10, C11, C12, C13, C14, C15, C16, C17, C18, C19, C20;

    val index: Int get() = ordinal
}
