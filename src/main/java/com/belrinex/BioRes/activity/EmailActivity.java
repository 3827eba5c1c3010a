package com.belrinex.BioRes.activity;

import android.content.Intent;
import android.os.Bundle;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.utils.FileProvider;
import com.belrinex.BioRes.utils.NetworkUtility;

import java.io.File;

/**
 * Hands a mail ("share", "feedback" or "PDF" with "filename") on to the platform's send intent.
 */
public class EmailActivity extends AbstractActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent mail = new Intent(Intent.ACTION_SEND);
		mail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		switch (getIntent().getStringExtra("mode")) {
			case "share":
				mail.setType("text/html");
				mail.putExtra(Intent.EXTRA_TEXT, NetworkUtility.parseHTML(DataSingleton.get().recommendHTML));
				break;
			case "feedback":
				mail.setType("message/rfc822");
				mail.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.feedback_address)});
				break;
			case "PDF":
				mail.setType("application/pdf");
				mail.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getString(R.string.fileprovider),
						new File(getIntent().getStringExtra("filename"))));
				mail.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				break;
		}
		startActivity(Intent.createChooser(mail, null));
		finish();
	}
}
