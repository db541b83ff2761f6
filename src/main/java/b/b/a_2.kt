@file:JvmName("a_2")

package b.b

import b.c.b_2

/**
 * Returns the class for this value, with a primitive class swapped for its wrapper class, so a
 * type argument such as Int gives Integer rather than int.
 */
fun <T> b_2<T>.a(): Class<T> {
    val clazz = (this as b.b.b.b_2).a()

    // Only primitive classes need the mapping; reference classes go straight through the cast
    // below.
    if (clazz.isPrimitive) {

        // Primitive classes are mapped to their boxed counterparts; anything else is returned as is
        return when (clazz.name) {
            "int" -> java.lang.Integer::class.java
            "long" -> java.lang.Long::class.java
            "short" -> java.lang.Short::class.java
            "char" -> java.lang.Character::class.java
            "byte" -> java.lang.Byte::class.java
            "double" -> java.lang.Double::class.java
            "float" -> java.lang.Float::class.java
            "boolean" -> java.lang.Boolean::class.java
            "void" -> java.lang.Void::class.java
            else -> clazz
        } as Class<T>
    }
    else return clazz as Class<T>
}
