package encoding;

import androidx.annotation.NonNull;

import java.io.IOException;

/**
 * Encodes an object field by field. obj and ctx are typed Object, so implementations must cast
 * them.
 */
public interface ObjectEncoder<T> {
    /**
     * encodes the given obj into the given ObjectEncoderContext.
     *
     * @param obj The object to encode.
     * @param ctx The context to use for encoding the given object.
     * @throws IOException if unable to encode with the given ctx
     */
    void encode(@NonNull Object obj, @NonNull Object ctx) throws IOException;
}
