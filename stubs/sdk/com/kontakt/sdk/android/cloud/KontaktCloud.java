// Stand-in for the Kontakt.io Android SDK, which no registry serves (stubs/, README): only the members the app calls.
package com.kontakt.sdk.android.cloud;

import com.kontakt.sdk.android.cloud.response.CloudCallback;
import com.kontakt.sdk.android.cloud.response.CloudError;
import com.kontakt.sdk.android.cloud.response.CloudHeaders;
import com.kontakt.sdk.android.cloud.response.paginated.Configs;
import com.kontakt.sdk.android.common.model.Config;
import com.kontakt.sdk.android.common.model.DeviceType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Kontakt.io cloud, a plain stand-in kept in memory: it holds the pending configuration of each beacon
 * (by unique id) and takes a configuration as applied once it carries the beacon's answer. Calls answer at once.
 */
public class KontaktCloud {
    private static final Map<String, Config> s_pending = new ConcurrentHashMap<>();

    /** What an administrator does in the cloud's panel: a new configuration waits for the beacon. */
    public static void addPendingConfig(Config config) {
        s_pending.put(config.getUniqueId(), config);
    }

    public ConfigsService configs() {
        return new ConfigsService();
    }

    public DevicesService devices() {
        return new DevicesService();
    }

    public static class ConfigsService {
        public ConfigsRequest fetch() {
            return new ConfigsRequest();
        }

        public ConfigsRequest secure() {
            return new ConfigsRequest();
        }
    }

    /** The pending configurations of the given beacons. */
    public static class ConfigsRequest {
        private final List<String> m_ids = new ArrayList<>();

        public ConfigsRequest type(DeviceType type) {
            return this;
        }

        public ConfigsRequest withIds(List<String> uniqueIds) {
            m_ids.addAll(uniqueIds);
            return this;
        }

        public ConfigsRequest withIds(String uniqueId) {
            m_ids.add(uniqueId);
            return this;
        }

        public void execute(CloudCallback<Configs> callback) {
            List<Config> found = new ArrayList<>();
            for (String id : m_ids) {
                Config config = s_pending.get(id);
                if (config != null) {
                    found.add(config);
                }
            }
            callback.onSuccess(new Configs(found), new CloudHeaders());
        }
    }

    public static class DevicesService {
        public ApplyRequest applySecureConfigs(Config[] configs) {
            return new ApplyRequest(configs);
        }
    }

    /** Takes the configurations that carry the beacon's answer off the pending list. */
    public static class ApplyRequest {
        private final Config[] m_configs;

        ApplyRequest(Config[] configs) {
            m_configs = configs;
        }

        public void execute(CloudCallback<Configs> callback) {
            for (Config config : m_configs) {
                // Needs the very object that was pending, not an equal copy, unlike the real
                // cloud, which receives configurations serialized over its REST API.
                if (config.getSecureResponse() == null || s_pending.get(config.getUniqueId()) != config) {
                    callback.onError(new CloudError(400, "No applicable secure response for " + config.getUniqueId()));
                    return;
                }
            }
            for (Config config : m_configs) {
                s_pending.remove(config.getUniqueId());
            }
            callback.onSuccess(new Configs(Arrays.asList(m_configs)), new CloudHeaders());
        }
    }
}
