// Stand-in for the Kontakt.io Android SDK, which no registry serves (stubs/, README): only the members the app calls.
package com.kontakt.sdk.android.cloud.response.paginated;

import com.kontakt.sdk.android.common.model.Config;

import java.util.List;

public class Configs {
    private final List<Config> m_content;

    public Configs(List<Config> content) {
        m_content = content;
    }

    public List<Config> getContent() {
        return m_content;
    }
}
