package com.belrinex.BioRes.activity;

/**
 * Hands a mail ("share", "feedback" or "PDF") on to the platform's send intent.
 */
public class EmailActivity extends AbstractActivity {
}
