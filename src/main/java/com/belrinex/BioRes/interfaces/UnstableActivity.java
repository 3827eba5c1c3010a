package com.belrinex.BioRes.interfaces;

/**
 * Empty marker interface. It declares no methods, so implementing it changes no behaviour.
 */
public interface UnstableActivity {
}
