/*
 * Wraps an MSAL PublicClientApplication in a process-wide singleton that gets tokens either
 * interactively or silently, and passes each outcome to one caller-supplied
 * MSALAuthenticationCallback. getInstance must run first, because it creates both the manager and
 * the static client, and callAcquireTokenSilent uses that client without a null check. Each
 * acquire call stores its callback in mActivityCallback and replaces the previous one, so only the
 * most recent caller hears MSAL's reply. A successful result is kept in mAuthResult, which
 * getAccessToken reads and disconnect uses to remove the signed-in account.
 */
package com.Renrivo.android.slitte.manager.Azure;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;

import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.AuthenticationResult;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.io.IOException;

public class AuthenticationManager {

        private static final String TAG = AuthenticationManager.class.getName();

        /**
         * Instance for the singleton.
         */
        private static AuthenticationManager INSTANCE = null;


        /* Azure AD Variables */
        private AuthenticationResult mAuthResult;
        private MSALAuthenticationCallback mActivityCallback;
        /**
         * Static, so it outlives resetInstance; once built, later getInstance calls reuse it and
         * ignore their pSpn argument.
         */
        private static PublicClientApplication mPublicClientApplication;

        private AuthenticationManager() {

        }

        /**
         * The singleton getter.
         */
        public synchronized static AuthenticationManager getInstance(final String pSpn){

            // Created lazily under the class lock, so concurrent first calls share one instance.
            if (INSTANCE == null) {
                    INSTANCE = new AuthenticationManager();
            }

            if(mPublicClientApplication == null){
                mPublicClientApplication = new PublicClientApplication(Connect.getInstance(), pSpn);
           }

            return INSTANCE;
        }

        /**
         * Clears only the manager reference; mAuthResult and mActivityCallback are dropped with
         * the old instance, while the static client stays.
         */
        public synchronized static void resetInstance(){
                INSTANCE = null;
        }

        public String getAccessToken() throws AuthenticatorException, IOException, OperationCanceledException {
            // Precondition: a success callback must already have stored mAuthResult, which is null
            // before that. The body throws none of the declared checked exceptions.
            return mAuthResult.getAccessToken();
        }

        public PublicClientApplication getPublicClient(){

            return mPublicClientApplication;

        }

        public void disconnect(){
            // Removes the account of the last successful result from the client; with no result
            // yet nothing is removed, but the instance is still reset.
            if (mAuthResult != null) mPublicClientApplication.removeAccount(mAuthResult.getAccount());
            resetInstance();
        }

        public void callAcquireToken(Activity pActivity, MSALAuthenticationCallback pCallback){

            // Stored before the request starts so the asynchronous callback can find it.
            this.mActivityCallback = pCallback;

            if(mPublicClientApplication == null){
                mPublicClientApplication = new PublicClientApplication(Connect.getInstance(), "YOUR_CLIENT_ID");
            }

            // Starts a flow that needs pActivity for the sign-in UI; outcomes arrive in the
            // callback from getAuthInteractiveCallback.
            mPublicClientApplication.acquireToken(pActivity, Constants.SCOPES, getAuthInteractiveCallback());
        }

        public void callAcquireTokenSilent(final IAccount pAccount, boolean pForce,MSALAuthenticationCallback pCallback){

            this.mActivityCallback = pCallback;
            // Needs a client already built by getInstance and an account the client knows, for
            // example mAuthResult.getAccount() from an earlier success; pForce goes straight to
            // MSAL as its force-refresh flag.
            mPublicClientApplication.acquireTokenSilentAsync(Constants.SCOPES, pAccount, null, pForce, getAuthSilentCallback());

        }

        public Context getActivity(){

            // Returns the Context from Connect.getContext(); no Activity is involved.
            return Connect.getContext();
        }


        /* Callback used for the silent request. */
        private AuthenticationCallback getAuthSilentCallback() {

            // Each outcome is logged and then forwarded to whatever callback is stored when MSAL
            // replies, which may belong to a later request than this one.
            return new AuthenticationCallback() {
                @Override
                public void onSuccess(AuthenticationResult authenticationResult) {
                    /* Successfully got a token */
                    Log.v(TAG, "Successfully authenticated");
                    // Stored before forwarding so the listener can already call getAccessToken
                    // inside onSuccess.
                    mAuthResult = authenticationResult;
                    if(mActivityCallback != null)mActivityCallback.onSuccess(mAuthResult);
                }

                @Override
                public void onError(MsalException exception) {
                    /* Failed to acquireToken */
                    Log.v(TAG, "Authentication failed", new LogData().add("ex", exception.toString()));

                    if(mActivityCallback != null)mActivityCallback.onError(exception);

                }

                @Override
                public void onCancel() {
                    /* User canceled the authentication */
                    Log.v(TAG, "User cancelled login.");
                    if(mActivityCallback != null)mActivityCallback.onCancel();
                }
            };
        }


        /* Callback used for the interactive request. */
        private AuthenticationCallback getAuthInteractiveCallback() {

            // Behaves the same as the silent callback: it logs, stores the result on success and
            // forwards each outcome to mActivityCallback when that is set.
            return new AuthenticationCallback() {
                @Override
                public void onSuccess(AuthenticationResult authenticationResult) {
                    /* Successfully got a token */
                    Log.v(TAG, "Successfully authenticated");
                    mAuthResult = authenticationResult;
                    if(mActivityCallback != null)mActivityCallback.onSuccess(mAuthResult);

                }

                @Override
                public void onError(MsalException exception) {
                    /* Failed to acquireToken */
                    Log.v(TAG, "Authentication failed", new LogData().add("ex", exception.toString()));

                    if(mActivityCallback != null)mActivityCallback.onError(exception);
                }

                @Override
                public void onCancel() {
                    /* User canceled the authentication */
                    Log.v(TAG, "User cancelled login.");

                    if(mActivityCallback != null)mActivityCallback.onCancel();

                }
            };
        }
    }
