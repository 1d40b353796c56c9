package core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.consumer.ConsumerManager;
import app.statemachine.QueueBase;
import app.statemachine.StateSource;
import chat.core.CipherFactory;
import logging.Logger;
import messaging.Attribute;
import runtime.SdkRuntime;
import startup.InitResultCallback;

/**
 * The messaging engine's root: the application context, the main-thread handler, a background
 * executor, the account it was started for, its consumer manager and the stored-text codec.
 */
public class AppContext {

    public static final AppContext instance = new AppContext();

    private static final String TAG = "AppContext";

    private final ExecutorService background = Executors.newCachedThreadPool();
    private final SdkRuntime runtime = new SdkRuntime();
    private final EncryptionStore encryptionStore = new EncryptionStore();
    private final TextCodec textCodec = new TextCodec();
    private volatile Context context;
    private volatile Handler handler;
    private volatile boolean running;
    private Attribute accountInfo;
    private ConsumerManager consumerManager;
    private String deviceId;
    private String pushToken;

    public Context getContext() {
        return context;
    }

    public Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    public void runAsync(Runnable runnable) {
        background.execute(runnable);
    }

    public SdkRuntime getRuntime() {
        return runtime;
    }

    public EncryptionStore getEncryptionStore() {
        return encryptionStore;
    }

    public TextCodec getTextCodec() {
        return textCodec;
    }

    /** The account the engine was started for; its key is the account id. */
    public Attribute getAccountInfo() {
        return accountInfo;
    }

    /** Null until initialize or init has run. */
    public ConsumerManager getConsumerManager() {
        return consumerManager;
    }

    public boolean isRunning() {
        return running;
    }

    private synchronized void setUp(Context ctx, Attribute attribute) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        accountInfo = attribute;
        String brandId = attribute.getKey();
        if (consumerManager == null || !brandId.equals(ConsumerManager.getBrandId(consumerManager.getConsumer()))) {
            consumerManager = new ConsumerManager(context, brandId);
        }
    }

    /**
     * Starts the engine for the account and tells the source's callback how it went.
     */
    public void initialize(Context ctx, Attribute attribute, StateSource source) {
        try {
            setUp(ctx, attribute);
            source.start();
            running = true;
            source.getState().onComplete();
        } catch (Exception e) {
            Logger.instance.error(TAG, "initialize failed", e);
            source.getState().onError(e);
        }
    }

    /**
     * Restarts the engine through the queue: once the running session has ended, the queue is
     * stopped and started again, and the result goes to the queue's handler. The engine counts as
     * not running until the next initialize.
     */
    public void init(Context ctx, Attribute attribute, QueueBase queue) {
        setUp(ctx, attribute);
        queue.scheduleTask(() -> {
            running = false;
            queue.stop();
            queue.start();
            queue.post(new InitResultCallback() {
                @Override
                public void onSuccess() {
                    queue.getHandler().onSuccess();
                }

                @Override
                public void onError(Exception error) {
                    queue.getHandler().onFailure(error);
                }
            });
        });
    }

    /** Keeps the device id and push token the pusher registration sends. */
    public void registerPush(Context ctx, String deviceId, String pushToken) {
        if (context == null) {
            context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        }
        this.deviceId = deviceId;
        this.pushToken = pushToken;
    }

    /** Drops the consumer's authentication (the conversation was closed); the consumer swapped in stays. */
    public void resetState() {
        ConsumerManager manager = consumerManager;
        if (manager != null) {
            manager.setNotAuthenticated();
        }
    }

    /** Stops the engine and forgets its account. */
    public synchronized void reset() {
        running = false;
        if (consumerManager != null) consumerManager.reset();
        consumerManager = null;
        accountInfo = null;
    }

    /**
     * Holds the key that protects stored message text; clear() drops it, so text stored under it
     * can no longer be read.
     */
    public final class EncryptionStore {
        private static final String FILE = "engine_encryption";
        private static final String KEY = "text_key";

        private SharedPreferences prefs() {
            return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        }

        synchronized SecretKey getKey() throws GeneralSecurityException {
            String stored = prefs().getString(KEY, null);
            if (stored != null) {
                return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
            }
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            SecretKey key = generator.generateKey();
            prefs().edit().putString(KEY, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).apply();
            return key;
        }

        public synchronized void clear() {
            prefs().edit().remove(KEY).apply();
        }
    }

    /**
     * Encrypts text with AES-GCM under the store's key: Base64 of the 12-byte IV followed by the
     * cipher text. Text that cannot be decrypted is returned as it is. As its callers use them,
     * decode seals text for storage (VersionedText.decodeForVersion) and encode opens it.
     */
    public final class TextCodec {
        private static final String TRANSFORMATION = "AES/GCM/NoPadding";
        private final CipherFactory cipherFactory = new CipherFactory();
        private final SecureRandom random = new SecureRandom();

        public String decode(String text) {
            if (text == null) return null;
            try {
                byte[] iv = new byte[12];
                random.nextBytes(iv);
                byte[] sealed = cipherFactory.createWithSpec(TRANSFORMATION, Cipher.ENCRYPT_MODE,
                        encryptionStore.getKey(), new GCMParameterSpec(128, iv))
                        .transform(text.getBytes(StandardCharsets.UTF_8));
                return Base64.encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array(), Base64.NO_WRAP);
            } catch (GeneralSecurityException e) {
                Logger.instance.error(TAG, "encode failed", e);
                return text;
            }
        }

        public String encode(String text) {
            if (text == null) return null;
            try {
                byte[] all = Base64.decode(text, Base64.NO_WRAP);
                if (all.length <= 12) return text;
                byte[] plain = cipherFactory.createWithSpec(TRANSFORMATION, Cipher.DECRYPT_MODE,
                        encryptionStore.getKey(), new GCMParameterSpec(128, all, 0, 12))
                        .transform(java.util.Arrays.copyOfRange(all, 12, all.length));
                return new String(plain, StandardCharsets.UTF_8);
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                Logger.instance.warn(TAG, "decode failed", e);
                return text;
            }
        }
    }
}
