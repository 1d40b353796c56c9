/*
 * Receives an object's fields during encoding, and every method returns a context so calls can be
 * chained. Fields are named either by a FieldDescriptor or, in the deprecated methods, by a plain
 * string, with separate methods for int, long and boolean values.
 */
package encoding;

import androidx.annotation.NonNull;

import java.io.IOException;

public interface ObjectEncoderContext {
    @NonNull
    ObjectEncoderContext add(@NonNull FieldDescriptor field, Object value) throws IOException;

    @Deprecated
    @NonNull
    ObjectEncoderContext addBoolean(@NonNull String name, boolean value) throws IOException;

    @Deprecated
    @NonNull
    ObjectEncoderContext addLong(@NonNull String name, long value) throws IOException;

    @Deprecated
    @NonNull
    ObjectEncoderContext addInt(@NonNull String name, int value) throws IOException;

    @Deprecated
    @NonNull
    ObjectEncoderContext addObject(@NonNull String name, Object obj) throws IOException;

    @NonNull
    ObjectEncoderContext addIntField(@NonNull FieldDescriptor field, int value) throws IOException;

    @NonNull
    ObjectEncoderContext addLongField(@NonNull FieldDescriptor field, long value) throws IOException;
}
