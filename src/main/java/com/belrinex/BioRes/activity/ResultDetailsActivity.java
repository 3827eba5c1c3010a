/*
 * Shows the details of one search hit: either a local DB entry, when the intent carries
 * EXTRA_DB_ID, or a serialized web Result. onCreate fills the views from whichever it finds and
 * keeps that object in resultOrDB for the click handler. The DB branch hides the image, URL,
 * source and subtitle views and wires the show button. The web branch fills those views, hides any
 * whose value is empty, and hides the web area. The show button is enabled on each focus gain only
 * when the device is online, a session id exists and offline mode is off; tapping it loads the
 * server details page into the WebView.
 */
package com.belrinex.BioRes.activity;

import android.annotation.SuppressLint;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrinex.BioRes.Const;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DB;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.FlowController;
import com.belrinex.BioRes.utils.NetworkUtility;
import com.belrinex.BioRes.utils.WebClient;

	/**
	 * Activity für die Beschreibung eines bestimmten Ergebnis
	 *
	 */
	public class ResultDetailsActivity extends AbstractActivity implements View.OnClickListener {

		/**
		 * Intent-Extra für dem durch das Ergebnis gefundenen DB-Eintrag
		 */
		public static final String EXTRA_DB_ID = "db-id";
		/**
		 * <p>
		 * Intent-Extra für das auszuwertende Ergebnis.
		 * </p>
		 */
		public static final String EXTRA_RESULT = "result";
		/**
		 * Holds either a DB or a Result; onClick tells them apart with instanceof and casts
		 * anything that is not a DB to Result.
		 */
		private Object resultOrDB;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_result_details);
			findViewById(R.id.btn_search).setOnClickListener(this);

			// Presence of this extra alone chooses the branch, even if EXTRA_RESULT is also
			// present.
			if (getIntent().hasExtra(EXTRA_DB_ID)) {
				// Use a local DB entry instead of a web result

				// Hide unnecessary elements
				findViewById(R.id.iv_resultImage).setVisibility(View.GONE);
				findViewById(R.id.tv_resultURL).setVisibility(View.GONE);
				findViewById(R.id.tv_resultSource).setVisibility(View.GONE);
				findViewById(R.id.tv_resultSubtitle).setVisibility(View.GONE);

				// Load necessary data
				DB db = DataSingleton.get().getDBbyID(getIntent().getIntExtra(EXTRA_DB_ID, 0));
				((TextView) findViewById(R.id.tv_resultTitle)).setText(db.getTitle());
				((TextView) findViewById(R.id.tv_resultDescr))
						.setText(NetworkUtility.parseHTML(db.getDescription()));
				resultOrDB = db;
				// Only this branch gives btn_show a listener.
				findViewById(R.id.btn_show).setOnClickListener(this);

			} else {
				// Use a web result
				Result result = (Result) getIntent().getExtras().getSerializable(EXTRA_RESULT);
				resultOrDB = result;
				// A missing image hides the view instead of decoding an empty bitmap.
				byte[] image = result.getImage();
				if (image != null) {
					((ImageView) findViewById(R.id.iv_resultImage)).setImageBitmap(BitmapFactory
							.decodeByteArray(image, 0, image.length));
				} else {
					((ImageView) findViewById(R.id.iv_resultImage)).setVisibility(View.GONE);
				}

				((TextView) findViewById(R.id.tv_resultTitle)).setText(result.getTitle());
				// Subtitle, URL and source are called directly with isEmpty, so Result must return
				// non-null strings; an empty one hides its view.
				if (!result.getSubtitle().isEmpty()) {
					((TextView) findViewById(R.id.tv_resultSubtitle)).setText(result.getSubtitle());
				} else {
					findViewById(R.id.tv_resultSubtitle).setVisibility(View.GONE);
				}
				if (!result.getURL().isEmpty()) {
					((TextView) findViewById(R.id.tv_resultURL))
							.setText(getString(R.string.more_info) + " " + result.getURL());
				} else {
					((TextView) findViewById(R.id.tv_resultURL)).setVisibility(View.GONE);
				}
				if (!result.getSource().isEmpty()) {
					((TextView) findViewById(R.id.tv_resultSource))
							.setText(getString(R.string.source) + " " + result.getSource());
				} else {
					((TextView) findViewById(R.id.tv_resultSource)).setVisibility(View.GONE);
				}
				TextView tv = ((TextView) findViewById(R.id.tv_resultDescr));
				tv.setText(NetworkUtility.parseHTML(result.getDescription()));
				// Makes links in the parsed HTML clickable; the DB branch does not set this.
				tv.setMovementMethod(LinkMovementMethod.getInstance());
				findViewById(R.id.ll_web).setVisibility(View.GONE);
			}
		}

		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			super.onWindowFocusChanged(hasFocus);
			// Rechecked each time the window regains focus, so the button follows changes in
			// connectivity and session.
			if (hasFocus) {
				View btn = findViewById(R.id.btn_show);
				btn.setEnabled(NetworkUtility.isOnline(getApplicationContext())
						&& !DataSingleton.get().SID.isEmpty() && !Config.offline);
			}
		}

		@SuppressLint("SetJavaScriptEnabled")
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_search:
				if (resultOrDB instanceof DB) {
					FlowController.launchWebSearch(((DB) resultOrDB).getTitle(), this);
				} else {
					FlowController.launchWebSearch(((Result) resultOrDB).getTitle(), this);
				}
				break;
			case R.id.btn_show:
				WebView web = (WebView) findViewById(R.id.tv_web);
				web.setWebViewClient(new WebClient());
				web.getSettings().setJavaScriptEnabled(true);
				web.getSettings().setLoadsImagesAutomatically(true);
				web.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
				// The query carries the current session id and the DB id from the intent;
				// getIntExtra falls back to 0 when the extra is missing.
				web.loadUrl(Const.getServiceURL() + "/details/?appkey=" + "YOUR_APP_KEY"
						+ "&api=" + 3 + "&sid=" + DataSingleton.get().SID
						+ "&db_id="
						+ getIntent().getIntExtra(ResultDetailsActivity.EXTRA_DB_ID, 0));
				web.setVisibility(View.VISIBLE);
				// The button is hidden once the page starts loading, so it cannot be loaded twice.
				v.setVisibility(View.GONE);
				break;
			default:
				DebugUtility.logError("no action for button " + v.getId());
				break;
			}
		}
	}
