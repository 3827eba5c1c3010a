/*
 * Immutable pair of a therapist's ID and name.
 */
package com.belrinex.BioRes.model;

public class Therapist {
    public final String ID;
    public final String name;

    public Therapist(String ID, String name) {
        this.ID = ID;
        this.name = name;
    }
}
