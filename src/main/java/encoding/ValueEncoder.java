package encoding;

import androidx.annotation.NonNull;

import java.io.IOException;

/**
 * Encodes a single value rather than fields. Both parameters are typed Object, so implementations
 * cast them.
 */
public interface ValueEncoder<T> {
    /**
     * encodes the given obj into the given ValueEncoderContext.
     *
     * @param obj The object to encode.
     * @param ctx The context to use for encoding the given object.
     * @throws IOException if unable to encode with the given ctx
     */
    void encode(@NonNull Object obj, @NonNull Object ctx) throws IOException;
}
