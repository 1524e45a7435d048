// Stand-in for Login with Amazon, a sign-in SDK that no registry serves (stubs/, README): only the members the app calls.
package com.amazon.identity.auth.device.api.authorization;

/** The token of an authorization, or none. */
public class AuthorizeResult {

    private final String m_accessToken;
    private final String m_authorizationCode;
    private final String m_redirectURI;

    public AuthorizeResult(String accessToken, String authorizationCode, String redirectURI) {
        m_accessToken = accessToken;
        m_authorizationCode = authorizationCode;
        m_redirectURI = redirectURI;
    }

    public String getAccessToken() {
        return m_accessToken;
    }

    public String getAuthorizationCode() {
        return m_authorizationCode;
    }

    public String getRedirectURI() {
        return m_redirectURI;
    }
}
