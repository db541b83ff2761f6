/*
 * Converts a Kotlin class reference into its Java `Class`, swapping a JVM primitive for its boxed
 * wrapper, so callers always get a reference type.
 */
@file:JvmName("a_2")

package b.b

import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KClass

fun <T : Any> KClass<T>.a(): Class<T> {
    // A `KClass` that does not implement `ClassBasedDeclarationContainer` makes this cast throw
    // `ClassCastException`.
    val clazz = (this as ClassBasedDeclarationContainer).jClass

    // For example, `Int::class` yields the primitive `int`, which maps here to
    // `java.lang.Integer`. A `void` class maps to `java.lang.Void`.
    if (clazz.isPrimitive) {

        // Primitive classes are mapped to their boxed counterparts; anything else is returned as is
        return when (clazz.name) {
            "int" -> Int::class.javaObjectType
            "long" -> Long::class.javaObjectType
            "short" -> Short::class.javaObjectType
            "char" -> Char::class.javaObjectType
            "byte" -> Byte::class.javaObjectType
            "double" -> Double::class.javaObjectType
            "float" -> Float::class.javaObjectType
            "boolean" -> Boolean::class.javaObjectType
            "void" -> Void::class.java
            else -> clazz
        } as Class<T>
    }
    else return clazz as Class<T>
}
