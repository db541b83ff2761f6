/*
 * Expects Integer.class back for int's Kotlin class and String.class for String's, both made
 * through Kotlin's Reflection.
 */
package b.b;

import static org.junit.Assert.assertEquals;

import kotlin.jvm.internal.Reflection;

import org.junit.Test;

public class BoxedClassTest {
    @Test
    public void primitiveClassesGiveTheirBoxAndOthersThemselves() {
        assertEquals(Integer.class, a_2.a(Reflection.getOrCreateKotlinClass(int.class)));
        assertEquals(String.class, a_2.a(Reflection.getOrCreateKotlinClass(String.class)));
    }
}
