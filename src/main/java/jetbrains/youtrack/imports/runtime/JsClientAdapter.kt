package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.imports.api.Client
import jetbrains.youtrack.imports.misc.createException
import org.graalvm.polyglot.Value
import org.graalvm.polyglot.proxy.ProxyObject
import kotlin.reflect.KProperty1

// Wraps calls into a JavaScript client object: optional and required member calls,
// conversion of returned JS arrays into Kotlin lists, and building JS objects from properties.
class JsClientAdapter(private val clientObject: Value) : Client {
  /**
   * Returns null when the member is absent or the call yields JS null/undefined; a member that
   * exists but is not invocable is an error rather than a skip.
   */
  private fun callOptionalJs(functionName: String, vararg args: Any?): Value? {
    if (!clientObject.hasMember(functionName)) {
      importLogger.debug { "Function $functionName is not defined in the client, skipping" }
      return null
    }
    if (!clientObject.canInvokeMember(functionName)) {
      throw createException(null, "JsClientAdapter.Can_not_call_{0}_not_a_function", functionName)
    }
    val ret = clientObject.invokeMember(functionName, *args).let {
      // Maps both a Kotlin null and a polyglot null (isNull) to null, so callers test a single
      // null case.
      if (it?.isNull != false) {
        null
      } else {
        it
      }
    }
    importLogger.trace { "$functionName returned $ret" }
    return ret
  }

  /**
   * Unlike callOptionalJs, a missing member throws here; a null result is still returned as null.
   */
  private fun callJs(functionName: String, vararg args: Any?): Any? {
    if (!clientObject.hasMember(functionName)) {
      throw createException(null, "JsClientAdapter.Can_not_call_{0}_not_a_function", functionName)
    }
    return callOptionalJs(functionName, *args)
  }

  // Array elements that are JS null/undefined are skipped; a non-array value becomes a single-element list
  private fun Value.asList(): Iterable<Value> = when {
    hasArrayElements() -> {
      buildList {
        for (index in 0L until arraySize) {
          getArrayElement(index).takeIf { !it.isNull }?.let { add(it) }
        }
      }
    }
    isNull -> emptyList()
    else -> listOf(this)
  }

  private inline fun <reified T> asList(functionName: String, original: Any?): Iterable<T?>? {
    if (original == null) {
      return null
    }
    // Only polyglot arrays are accepted; any other non-null result, including a single Value, is
    // rejected rather than wrapped.
    if (original is Value && original.hasArrayElements()) {
      return buildList<T?> {
        for (index in 0L until original.arraySize) {
          val elem = original.getArrayElement(index)
          // Elements that are JS null/undefined arrive as Values with isNull set, not as Kotlin
          // null, so they pass the cast and are added.
          if (elem == null) {
            add(null)
          } else {
            // With reified T = Value every element passes, so this check only narrows when T is a
            // more specific type.
            val casted = elem as? T
                         ?: throw createException(
                             null,
                             "JsClientAdapter.Call_to_{0}_one_of_returned_elements_has_unexpected_type_{1}",
                             functionName, elem::class.qualifiedName ?: "")

            add(casted)
          }
        }
      }
    }
    throw createException(null, "JsClientAdapter.Call_to_{0}_expected_an_array_got_{1}",
                          functionName, original::class.qualifiedName ?: "")
  }

  private inline fun <T> asNoNulls(functionName: String, original: Iterable<T?>?) = original?.map {
    // Rejects both Kotlin null and JS null/undefined, naming which one in the error.
    if (it is Value && it.isNull || it == null) {
      throw createException(null, "JsClientAdapter.Call_to_{0}_returned_array_contains_{1}_values",
                            functionName, if (it == null) "null" else "undefined")
    }
    it
  }

  private inline fun <reified T> getList(functionName: String, vararg args: Any?) =
      asList<T>(functionName, callJs(functionName, *args))

  private inline fun <reified T> getListNoNulls(functionName: String, vararg args: Any?) =
      asNoNulls(functionName, getList<T?>(functionName, *args))

  private inline fun <reified T> getOptionalList(functionName: String, vararg args: Any?) =
      asList<T>(functionName, callOptionalJs(functionName, *args))

  private inline fun <reified T> getOptionalListNoNulls(functionName: String, vararg args: Any?) =
    asNoNulls(functionName, getOptionalList<T>(functionName, *args))

  private inline fun <T> T.createJsRepresentation(
      vararg props: KProperty1<T, *>
  ): Value = Value.asValue(ProxyObject.fromMap(props.map { it.name to it.get(this) }.toMap()))

  /**
   * Entries in attribs are added after the properties, so an attrib key equal to a property name
   * overrides that property's value.
   */
  private inline fun <T> T.createJsRepresentation(
      attribs: Map<String, Any?>, vararg props: KProperty1<T, *>
  ): Value = Value.asValue(ProxyObject.fromMap(
      props.map { it.name to it.get(this) }.toMap() + attribs
  ))

  override fun prepareToImport() {
    // The result is ignored and a client without this function is skipped.
    callOptionalJs("prepareToImport")
  }
}
