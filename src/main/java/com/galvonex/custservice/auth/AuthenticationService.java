/*
 * Exposes an Android account authenticator through a bound service. onCreate builds the inner
 * authenticator, and onBind hands its binder to the system's AccountManager, so onBind depends on
 * onCreate having run first. Of the authenticator callbacks, only addAccount does any work: it
 * replies with an intent that opens AuthLogin. confirmCredentials returns null, and every other
 * callback throws UnsupportedOperationException.
 */
package com.galvonex.custservice.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class AuthenticationService extends Service{
    public String tag = "Auth";
    /**
     * Created in onCreate. It is null until then, and onBind reads it without a check.
     */
    public AccountAuthenticator authenticator;

    @Override
    public void onCreate(){
        authenticator = new AccountAuthenticator(this);
    };

    @Override
    public IBinder onBind(Intent intent) {
        IBinder ret = null;
        ret = authenticator.getIBinder();
        return ret;
    }

    @Override
    public void onDestroy() {
    };

    public class AccountAuthenticator extends AbstractAccountAuthenticator {
        public final Context context;

        public AccountAuthenticator(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                                 String authTokenType, String[] requiredFeatures, Bundle options) {
            Intent intent = new Intent(context, AuthLogin.class);
            // Putting the response in the intent lets AuthLogin report the new account back to the
            // AccountManager request that started the flow.
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            Bundle reply = new Bundle();
            // A reply bundle holding KEY_INTENT tells AccountManager to launch that activity
            // rather than treating the request as finished here.
            reply.putParcelable(AccountManager.KEY_INTENT, intent);

            return reply;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
                                         Bundle options) {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                                   String authTokenType, Bundle loginOptions) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                                        String authTokenType, Bundle loginOptions) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            throw new UnsupportedOperationException();
        }
    }
}
