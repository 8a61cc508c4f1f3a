// Stand-in for the entity store's link delegate functions (kotlinx.dnq): only the forms this module and its host use.
package kotlinx.dnq

import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.link.XdToManyLink
import kotlinx.dnq.link.XdToOneLink
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.util.XdPropertyCachedProvider
import kotlin.reflect.KProperty1

private val CLEAR = OnDeletePolicy.CLEAR

fun <R : XdEntity, T : XdEntity> xdLink0_1(
    entityType: XdEntityType<T>, dbPropertyName: String? = null, onDelete: OnDeletePolicy = CLEAR, onTargetDelete: OnDeletePolicy = CLEAR
) = XdPropertyCachedProvider { XdToOneLink<R, T?>(entityType, null, dbPropertyName, null, false, onDelete, onTargetDelete, false) }

fun <R : XdEntity, T : XdEntity> xdLink1(
    entityType: XdEntityType<T>, dbPropertyName: String? = null, onDelete: OnDeletePolicy = CLEAR, onTargetDelete: OnDeletePolicy = CLEAR
) = XdPropertyCachedProvider { XdToOneLink<R, T>(entityType, null, dbPropertyName, null, false, onDelete, onTargetDelete, true) }

fun <R : XdEntity, T : XdEntity> xdLink0_N(
    entityType: XdEntityType<T>, dbPropertyName: String? = null, onDelete: OnDeletePolicy = CLEAR, onTargetDelete: OnDeletePolicy = CLEAR
) = XdPropertyCachedProvider { XdToManyLink<R, T>(entityType, null, dbPropertyName, null, false, onDelete, onTargetDelete) }

/**
 * This is built the same way as xdLink0_N in this stub, so an empty link is allowed, while
 * kotlinx.dnq rejects it on flush.
 */
fun <R : XdEntity, T : XdEntity> xdLink1_N(
    entityType: XdEntityType<T>, dbPropertyName: String? = null, onDelete: OnDeletePolicy = CLEAR, onTargetDelete: OnDeletePolicy = CLEAR
) = XdPropertyCachedProvider { XdToManyLink<R, T>(entityType, null, dbPropertyName, null, false, onDelete, onTargetDelete) }

/** This side of a many-to-one pair: the opposite is the to-many link of the target. */
fun <R : XdEntity, T : XdEntity> xdLink0_1(
    oppositeLink: KProperty1<T, XdMutableQuery<R>>, dbPropertyName: String? = null, onDelete: OnDeletePolicy = CLEAR, onTargetDelete: OnDeletePolicy = CLEAR
) = XdPropertyCachedProvider { XdToOneLink<R, T?>(null, oppositeLink, dbPropertyName, null, true, onDelete, onTargetDelete, false) }

fun <R : XdEntity, T : XdEntity> xdLink1(
    oppositeLink: KProperty1<T, XdMutableQuery<R>>, dbPropertyName: String? = null, onDelete: OnDeletePolicy = CLEAR, onTargetDelete: OnDeletePolicy = CLEAR
) = XdPropertyCachedProvider { XdToOneLink<R, T>(null, oppositeLink, dbPropertyName, null, true, onDelete, onTargetDelete, true) }

/** The to-many side of a one-to-many pair: the opposite is the to-one link of the target. */
fun <R : XdEntity, T : XdEntity> xdLink0_N(
    oppositeLink: KProperty1<T, R?>, dbPropertyName: String? = null, onDelete: OnDeletePolicy = CLEAR, onTargetDelete: OnDeletePolicy = CLEAR
) = XdPropertyCachedProvider { XdToManyLink<R, T>(null, oppositeLink, dbPropertyName, null, false, onDelete, onTargetDelete) }

/**
 * This is the same as xdLink0_N here too, while the library requires at least one target.
 */
fun <R : XdEntity, T : XdEntity> xdLink1_N(
    oppositeLink: KProperty1<T, R?>, dbPropertyName: String? = null, onDelete: OnDeletePolicy = CLEAR, onTargetDelete: OnDeletePolicy = CLEAR
) = XdPropertyCachedProvider { XdToManyLink<R, T>(null, oppositeLink, dbPropertyName, null, false, onDelete, onTargetDelete) }
