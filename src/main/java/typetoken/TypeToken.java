/*
 * Captures a full generic Type at runtime, together with its raw class and a cached hash, for
 * comparison and lookup. A subclass, usually anonymous, written with a type argument recovers that
 * argument through the protected constructor from its generic superclass. Alternatively, get and
 * fromType wrap a known Class or Type directly. Both construction paths canonicalize the type
 * through Types before storing it, so equals, hashCode and toString all work on the canonical
 * form.
 */
package typetoken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import typeutil.TypeWrapper;
import typeutil.Types;

public class TypeToken<T> {
    final Type type;
    final Class<? super T> rawType;
    final int hashValue;

    /**
     * For a subclass such as new TypeToken<List<String>>(){}, getClass() is that subclass, and its
     * generic superclass supplies List<String>.
     */
    protected TypeToken() {
        this.type = resolveSuperclassType(getClass());
        this.rawType = (Class<? super T>) Types.rawType(type);
        this.hashValue = type.hashCode();
    }

    public static <T> TypeToken<T> get(Class<T> type) {
        return new TypeToken<>(type);
    }

    public static TypeToken<?> fromType(Type type) {
        return new TypeToken<>(type);
    }

    /**
     * Returns the first type argument of the generic superclass of {@code clazz}.
     */
    static Type resolveSuperclassType(Class<?> clazz) {
        final Type superclass = clazz.getGenericSuperclass();
        // A subclass that extends TypeToken without a type argument has a plain Class as
        // superclass, so there is no argument to read.
        if (superclass instanceof Class) {
            throw new RuntimeException("Missing type parameter.");
        }
        final ParameterizedType parameterized = (ParameterizedType) superclass;
        final Type[] parameters = parameterized.getActualTypeArguments();
        return Types.canonicalize(parameters[0]);
    }

    public final Class<? super T> getRawType() {
        return rawType;
    }

    public final Type getType() {
        return type;
    }

    @Override
    public final boolean equals(Object o) {
        return o instanceof TypeToken && Types.equals(type, ((TypeToken<?>) o).type);
    }

    @Override
    public final int hashCode() {
        return hashValue;
    }

    @Override
    public final String toString() {
        return Types.typeToString(type);
    }

    /**
     * Wraps the given type through TypeWrapper before canonicalizing it, a step the subclass-based
     * constructor does not take.
     */
    TypeToken(Type type) {
        this.type = Types.canonicalize(TypeWrapper.wrap(type));
        this.rawType = (Class<? super T>) Types.rawType(this.type);
        this.hashValue = this.type.hashCode();
    }
}
