/*
 * Describes one field to encode: its name plus a set of annotation values keyed by their
 * annotation type. A descriptor comes from of, with no properties, or from a Builder that collects
 * properties and then copies them into a read-only map, so the descriptor does not change once
 * built. Equality and hashing use both name and properties.
 */
package encoding;

import androidx.annotation.NonNull;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FieldDescriptor {
    private final String name;
    private final Map<Class<?>, Object> properties;

    @NonNull
    public static Builder builder(@NonNull String name) {
        return new Builder(name);
    }

    @NonNull
    public static FieldDescriptor of(@NonNull String name) {
        return new FieldDescriptor(name, Collections.<Class<?>, Object>emptyMap());
    }

    @NonNull
    public String getName() {
        return name;
    }

    /**
     * Looks the property up by the annotation type itself and returns null when no property of
     * that type was added.
     */
    public <T extends Annotation> T getProperty(@NonNull Class<T> protoClass) {
        return (T) properties.get(protoClass);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof FieldDescriptor)) {
            return false;
        }

        FieldDescriptor that = (FieldDescriptor) obj;
        // of("id") and builder("id").build() with no properties are equal, since both property
        // maps are empty.
        return this.name.equals(that.name) && this.properties.equals(that.properties);
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + properties.hashCode();
    }

    @Override
    @NonNull
    public String toString() {
        return "FieldDescriptor{"
                + "name=" + name
                + ", properties=" + properties.values()
                + "}";
    }

    private FieldDescriptor(String name, Map<Class<?>, Object> properties) {
        this.name = name;
        this.properties = properties;
    }

    public static final class Builder {
        private final String name;
        /**
         * Stays null until the first addProperty, so a builder without properties allocates no
         * map.
         */
        private Map<Class<?>, Object> properties = null;

        Builder(String name) {
            this.name = name;
        }

        @NonNull
        public FieldDescriptor build() {
            return new FieldDescriptor(name,
                    properties == null ? Collections.<Class<?>, Object>emptyMap()
                            : Collections.unmodifiableMap(new HashMap<>(properties)));
        }

        @NonNull
        public <T extends Annotation> Builder addProperty(@NonNull T property) {
            if (properties == null) {
                properties = new HashMap<>();
            }
            // Keyed by annotationType, so adding a second annotation of the same type replaces the
            // first one.
            properties.put(property.annotationType(), property);
            return this;
        }
    }
}
