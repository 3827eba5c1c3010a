package com.belrinex.BioRes.activity;

/**
 * The extra-text step of manual sending.
 */
public class ExtratextActivity extends AbstractActivity {
}
