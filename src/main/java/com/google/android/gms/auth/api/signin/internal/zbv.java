/*
 * Loader callbacks for SignInHubActivity. Creating the loader wraps every registered
 * GoogleApiClient in a zbc. When that load finishes, the activity sets its result from two values
 * read through SignInHubActivity's static accessors and then closes. Resetting the loader does
 * nothing.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Set;

import v0.LoaderManager;

import w0.Loader;

final class zbv implements LoaderManager.LoaderCallbacks {
    final SignInHubActivity zba;

    public zbv(SignInHubActivity signInHubActivity, zbw marker) {
        this.zba = signInHubActivity;
    }

    @Override
    public final Loader onCreateLoader(int id, Bundle bundle) {
        Set<GoogleApiClient> allClients = GoogleApiClient.getAllClients();
        return new zbc(this.zba, allClients);
    }

    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        // The loader's data is always null and is not used here; this runs only after the wait in
        // zbc has ended.
        this.zba.setResult(SignInHubActivity.zba(this.zba), SignInHubActivity.zbb(this.zba));
        this.zba.finish();
    }

    @Override
    public final void onLoaderReset(Loader loader) {
    }
}
