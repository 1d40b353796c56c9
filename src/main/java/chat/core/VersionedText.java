/*
 * Encodes or decodes message text with the application context's text codec only for protocol
 * VERSION_1. Every other version, including null, gets the text back unchanged.
 */
package chat.core;

import app.content.ProtocolVersion;

import core.AppContext;

public class VersionedText {
    public static String encodeForVersion(ProtocolVersion protocolVersion, String text) {
        if (protocolVersion == ProtocolVersion.VERSION_1) {
            return AppContext.instance.getTextCodec().encode(text);
        }
        return text;
    }
    public static String decodeForVersion(ProtocolVersion protocolVersion, String text) {
        if (protocolVersion == ProtocolVersion.VERSION_1) {
            return AppContext.instance.getTextCodec().decode(text);
        }
        return text;
    }
}
