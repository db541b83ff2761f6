/*
 * Holds a delegated property's value through a WeakReference, so reads return null once the
 * referent is collected or before any value is set.
 */
package me.zalrador.metronome.util2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KProperty;

import java.lang.ref.WeakReference;

// Property delegate that holds its value only weakly.
public final class WeakProperty<T, R> {
    private WeakReference<T> value;

    public WeakProperty() {
        value = (new WeakReference(null));
    }

    public T getValue(R thisRef, KProperty<?> property) {
        // The owner argument is ignored; only the property is checked for null.
        Intrinsics.checkParameterIsNotNull(property, "property");
        return (T) value.get();
    }

    public void setValue(R thisRef, KProperty<?> property, T newValue) {
        Intrinsics.checkParameterIsNotNull(property, "property");
        // Each set replaces the reference object; setting null clears the value.
        value = (new WeakReference(newValue));
    }
}
