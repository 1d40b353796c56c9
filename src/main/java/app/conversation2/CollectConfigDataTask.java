package app.conversation2;

import java.util.HashMap;
import java.util.Map;

import app.conversation.MessageListener;
import app.consumer.PreferenceStore;
import config.Config;
import configuration.ConfigValueType;
import logging.Logger;
import com.dalribex.R;

/**
 * This class represents Collect Configuration Data Task object.
 */
public class CollectConfigDataTask extends BaseTask {

    /**
     * publish configuration task will be executed at most once in a month, either it's the first time (see preference file) or it's the 30 days after the previous time.
     *
     * @return true if must publish configuration (once in a month)
     */
    private boolean shouldPublishConfig() {
        long currentTimeInMillis = System.currentTimeMillis();
        PreferenceStore preference = PreferenceStore.getInstance();
        // -1 means no publish date has been stored yet, which always triggers a publish.
        long mLastDatePublish = preference.getLong("configuration_data_publish_date_preference_key", "appLevelPreferences", -1L);
        Logger.INSTANCE.debug("CollectConfigurationDataTask", "Android configuration currentTimeInMillis: " + currentTimeInMillis);
        Logger.INSTANCE.debug("CollectConfigurationDataTask", "Android configuration mLastDatePublish: " + mLastDatePublish);

        // 30days = 30 * 24 * 60 * 60 * 1000
        return mLastDatePublish == -1L || //use case first time - file does not exist
                currentTimeInMillis - mLastDatePublish >= (2592000000L); //use case file exists but 30 days past
    }

    /**
     * Publish Configuration event.
     */
    private void publishConfig() {

        HashMap<Integer, String> featuresFlag = Config.getConfigMap(R.bool.class);
        Config.getConfigMap(R.string.class);
        HashMap<Integer, String> intFlag = Config.getConfigMap(R.integer.class);
        HashMap<Integer, String> dimensionIds = Config.getConfigMap(R.dimen.class);

        // Each section has one line per entry; for example, a Boolean flag gives "
        // configurationId= X value= true".
        String configurationString =
                "SDKConfiguration: " + buildConfigText(featuresFlag, ConfigValueType.Boolean) +
                        buildConfigText(intFlag, ConfigValueType.Integer) +
                        buildConfigText(dimensionIds, ConfigValueType.Dimension);

        Logger.INSTANCE.debug("CollectConfigurationDataTask", "Android configuration is: " + configurationString);

        MessageListener.onCollectConfigFinished();
        //update last publish time to preference
        PreferenceStore preference = PreferenceStore.getInstance();
        // The publish date is stored only after the text is built, so a failure before this point
        // leaves the next run due to publish again.
        preference.putLong("configuration_data_publish_date_preference_key", "appLevelPreferences", System.currentTimeMillis());
        Logger.INSTANCE.debug("CollectConfigurationDataTask", "Android configuration setLongValue: " + System.currentTimeMillis());

        listener.onSuccess();
    }

    /**
     * Collect flag values into StringBuilder
     *
     * @param flagHashMap {@link HashMap}
     * @param valueType   {@link ConfigValueType}
     * @return StringBuilder
     */
    private StringBuilder buildConfigText(HashMap<Integer, String> flagHashMap, ConfigValueType valueType) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<Integer, String> entry : flagHashMap.entrySet()) {
            String configurationId = entry.getValue();
            String value;
            switch (valueType) {
                case Boolean:
                    // The map key is the config id passed to the typed getter; the map value is
                    // only the printed name.
                    value = String.valueOf(Config.getBoolean((int) (entry.getKey())));
                    break;
                case Integer:
                    value = String.valueOf(Config.getInt((int) (entry.getKey())));
                    break;
                case Dimension:
                    value = String.valueOf(Config.getDimension((int) (entry.getKey())));
                    break;
                default:
                    // Fallback for any value type other than the three handled above.
                    value = "unknown value";
            }
            text.append(" configurationId= ");
            text.append(configurationId);
            text.append(" value= ");
            text.append(value);
            text.append("\n");
        }
        return text;
    }

    /**
     * Executes Publish Configuration Task.
     */
    @Override
    public void execute() {
        if (!shouldPublishConfig()) {
            Logger.INSTANCE.debug("CollectConfigurationDataTask", "Android configuration should not execute");
            // Within 30 days of the last publish nothing is collected, and the task still
            // succeeds.
            listener.onSuccess();
        } else {
            MessageListener.onCollectConfigStarted();
            // Publishing runs on a new thread, so listener.onSuccess is called from that thread,
            // not the caller's.
            new Thread(this::publishConfig).start();
        }
    }

    @Override
    public String getTaskName() {
        return "CollectConfigurationDataTask";
    }
}
