package com.Renrivo.android.chayns.calls.data;

/**
 * The user and token information a page receives when its access token changes (AccessTokenChangeCall).
 */
public class GlobalInformation {

    private String accessToken;
    private int userId;
    private String personId;
    private String firstName;
    private String lastName;

    public GlobalInformation(String accessToken, int userId, String personId, String firstName, String lastName) {
        this.accessToken = accessToken;
        this.userId = userId;
        this.personId = personId;
        this.firstName = firstName;
        this.lastName = lastName;
    }
}
