package jetbrains.youtrack.imports.runtime.references

import jetbrains.youtrack.imports.persistence.XdArticleImportSnapshot
import jetbrains.youtrack.imports.persistence.XdArticleParentImportStub
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.link.xdLink0_1_opposite_single
import kotlinx.dnq.link.xdLink1_opposite_single

/**
 * A snapshot has at most one parent stub; deleting the stub clears this link rather than deleting
 * the snapshot.
 */
var XdArticleImportSnapshot.parentStub: XdArticleParentImportStub? by xdLink0_1_opposite_single(XdArticleParentImportStub::snapshot, onTargetDelete = OnDeletePolicy.CLEAR)

/**
 * Every stub must point to exactly one snapshot, and deleting that snapshot deletes the stub with
 * it.
 */
val XdArticleParentImportStub.snapshot: XdArticleImportSnapshot by xdLink1_opposite_single(XdArticleImportSnapshot::parentStub, onTargetDelete = OnDeletePolicy.CASCADE)
