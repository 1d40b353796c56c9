/*
 * Decides for each message whether configured regular expressions must mask it, and returns a
 * MaskedMessage holding the database and server copies. The constructor reads two enable flags,
 * two regexes and two mask characters once; an empty or invalid regex leaves its pattern null,
 * which turns that mode off. validate tries real-time masking first, which masks both copies. It
 * then tries client-only masking, which masks only the stored copy and sends the original to the
 * server. With no match, or with both modes off, the message passes through unchanged.
 */
package app.content;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import config.Config;

import core.AppContext;
import com.dalribex.R;

import logging.Logger;

/**
 * Masks messages using the configured masking regular expressions.
 */
public class MessageValidator {

    private final String clientOnlyMaskChar;
    private final String realTimeMaskChar;
    private final String realTimeMaskSource;
    private final String clientOnlyMaskSource;

    private boolean clientOnlyEnabled;
    private final boolean realTimeEnabled;

    private Pattern clientOnlyPattern = null;
    private Pattern realTimePattern = null;

    public MessageValidator(boolean disableClientOnly, String realTimeMaskSource, String clientOnlyMaskSource) {

        clientOnlyEnabled = Config.getBoolean(R.bool.enable_client_only_masking);
        realTimeEnabled = Config.getBoolean(R.bool.enable_real_time_masking);

        // The caller's flag can only switch client-only masking off; it cannot turn it on against
        // the config.
        if (disableClientOnly) {
            clientOnlyEnabled = false;
        }
        String clientOnlyRegex = Config.getString(R.string.client_only_masking_regex);
        if (!TextUtils.isEmpty(clientOnlyRegex)) {
            try {
                clientOnlyPattern = Pattern.compile(clientOnlyRegex);
            } catch (PatternSyntaxException ex) {
                Logger.instance.logError("MessageValidator", "Client only masking regex is invalid. aborting.", ex);
                clientOnlyPattern = null;
            }
        }
        String realTimeRegex = Config.getString(R.string.real_time_masking_regex);
        if (!TextUtils.isEmpty(realTimeRegex)) {
            try {
                realTimePattern = Pattern.compile(realTimeRegex);
            } catch (PatternSyntaxException ex) {
                Logger.instance.logError("MessageValidator", "Real time masking regex is invalid. aborting.", ex);
                realTimePattern = null;
            }
        }
        Context context = AppContext.instance.getContext();
        clientOnlyMaskChar = context.getString(R.string.client_only_mask_character);
        realTimeMaskChar = context.getString(R.string.real_time_mask_character);

        this.realTimeMaskSource = realTimeMaskSource;
        this.clientOnlyMaskSource = clientOnlyMaskSource;
    }

    @NonNull
    private MaskedMessage unmasked(String msg) {
        return new MaskedMessage(msg, msg, false, null);
    }

    @Nullable
    private MaskedMessage maskClientOnly(String msg) {
        // Null means the message was not masked, so validate falls back to the next mode or to the
        // unmasked result.
        if (
                    !clientOnlyEnabled ||
                    clientOnlyPattern == null ||
                    clientOnlyMaskChar == null
        )
            return null;

        Matcher matcher = clientOnlyPattern.matcher(msg);
        if (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();

            // The mask length comes from the first match only, and replaceAll puts that same mask
            // in place of every match: with \d{4,}, mask "*" and "a 1234 b 567890", the result is
            // "a **** b ****".
            StringBuilder sb = new StringBuilder();
            for (int i = start; i < end; i++) {
                sb.append(clientOnlyMaskChar);
            }
            String maskedMsg = matcher.replaceAll(sb.toString());
            return new MaskedMessage(maskedMsg, msg, true, clientOnlyMaskSource); // dbMessage , serverMessage , isMasked
        }
        return null;
    }

    @Nullable
    private MaskedMessage maskRealTime(String msg) {
        if (
                !realTimeEnabled ||
                realTimePattern == null ||
                realTimeMaskChar == null
        )
            return null;

        Matcher matcher = realTimePattern.matcher(msg);
        if (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();

            StringBuilder sb = new StringBuilder();
            for (int i = start; i < end; i++) {
                sb.append(realTimeMaskChar);
            }
            String maskedMsg = matcher.replaceAll(sb.toString());
            // Unlike client-only masking, the server copy receives the masked text too.
            return new MaskedMessage(maskedMsg, maskedMsg, true, realTimeMaskSource);
        }
        return null;
    }

    // Real time masking is tried first, then client only masking
    public MaskedMessage validate(String msg, boolean fromPast) {
        // When fromPast is false the message is never masked, whatever the flags say.
        if (
                (!clientOnlyEnabled && !realTimeEnabled) ||
                !fromPast
        )
            return unmasked(msg);

        MaskedMessage maskedMessage = maskRealTime(msg);
        if (maskedMessage == null) maskedMessage = maskClientOnly(msg);
        return maskedMessage == null ? unmasked(msg) : maskedMessage;
    }
}
