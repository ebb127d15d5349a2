/*
 * Sets the Authorization header on every request before it is sent, taking the value from the
 * account given to setSelectedAccount.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

/**
 * Stand-in for google-api-client-android's GoogleAccountCredential, which asks Google Play
 * services for an OAuth token (impossible here). It marks each request with a bearer token that
 * names the selected account, as the Drive stand-in server (DriveStandInServer) expects.
 */
public class GoogleAccountCredential implements HttpRequestInitializer {
    private Account selectedAccount;

    // scope is "oauth2: " followed by the space-separated scopes; the stand-in needs neither
    public GoogleAccountCredential(Context context, String scope) {
    }

    public GoogleAccountCredential setSelectedAccount(Account selectedAccount) {
        this.selectedAccount = selectedAccount;
        return this;
    }

    @Override
    public void initialize(HttpRequest request) {
        // With no account the token is empty, and the server refuses the request
        request.getHeaders().setAuthorization("Bearer " + (selectedAccount == null ? "" : selectedAccount.name));
    }
}
