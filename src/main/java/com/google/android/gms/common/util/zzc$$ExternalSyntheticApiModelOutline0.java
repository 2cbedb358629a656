/*
 * Static helpers that each wrap one constructor or call from the Android credential service and
 * slice APIs, for building actions, credential options, request and response builders, create
 * entries and credential entries, or for reading a per-class cached value; the class keeps no
 * state and needs no call order.
 */
package com.google.android.gms.common.util;

import android.app.slice.Slice;
import android.os.Bundle;
import android.service.credentials.Action;
import android.service.credentials.BeginGetCredentialOption;
import android.service.credentials.BeginGetCredentialRequest;
import android.service.credentials.BeginGetCredentialResponse;
import android.service.credentials.CreateEntry;
import android.service.credentials.CredentialEntry;

public final /* synthetic */ class zzc$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ Action m(Slice slice) {
        return new Action(slice);
    }

    /**
     * Arguments go straight to the platform constructor in the order id, type, then the candidate
     * query data bundle.
     */
    public static /* synthetic */ BeginGetCredentialOption m(String str, String str2, Bundle bundle) {
        return new BeginGetCredentialOption(str, str2, bundle);
    }

    public static /* synthetic */ BeginGetCredentialRequest.Builder m() {
        return new BeginGetCredentialRequest.Builder();
    }

    public static /* synthetic */ BeginGetCredentialResponse.Builder m_2() {
        return new BeginGetCredentialResponse.Builder();
    }

    public static /* synthetic */ CreateEntry m_3(Slice slice) {
        return new CreateEntry(slice);
    }

    public static /* synthetic */ CredentialEntry m(BeginGetCredentialOption beginGetCredentialOption, Slice slice) {
        return new CredentialEntry(beginGetCredentialOption, slice);
    }

    /**
     * Returns the value that ClassValue computes for cls on first use and caches, so later calls
     * with the same class get the same value.
     */
    public static /* synthetic */ Object m(ClassValue cache, Class cls) {
        return cache.get(cls);
    }

    /**
     * Empty body, like the m$ variants below: calling it has no effect.
     */
    public static /* synthetic */ void m_4() {
    }

    public static /* synthetic */ void m$1() {
    }

    public static /* synthetic */ void m$2() {
    }

    public static /* synthetic */ void m$3() {
    }

    public static /* synthetic */ void m$4() {
    }
}
