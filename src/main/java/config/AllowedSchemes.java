package config;

/** Link schemes besides web addresses that the page may open outside the app. */
public final class AllowedSchemes {
    public static final String[] schemes = {"mailto", "tel", "sms", "market", "bankid"};
}
