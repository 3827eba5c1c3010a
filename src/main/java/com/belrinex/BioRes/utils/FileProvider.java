package com.belrinex.BioRes.utils;

/**
 * The app's content provider for sharing its files (PDFs, the update APK), registered in the
 * manifest under R.string.fileprovider.
 */
public class FileProvider extends android.support.v4.content.FileProvider {
}
