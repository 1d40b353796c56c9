/*
 * Receives a single encoded value, either a string or a boolean, and the calls chain.
 */
package encoding;

import androidx.annotation.NonNull;

import java.io.IOException;

public interface ValueEncoderContext {
    @NonNull
    ValueEncoderContext add(String value) throws IOException;

    @NonNull
    ValueEncoderContext add(boolean value) throws IOException;
}
