/*
 * Shows the verdict for one scanned code and records it in scan history. onCreate reads the
 * content, barcode format, timestamp, state and new-scan flag from the launching intent, then
 * binds views and listeners. loadScanResult then picks one path: render plain text, reload a
 * stored record by timestamp, reuse an earlier verdict for the same text, or ask a remote service
 * (a whitelist-detail request or a search request). Most paths end in updateResultView, which
 * styles the screen from urlState and dismisses the progress dialog, and then in a HistoryRecord
 * saved through HistoryDao. Failures, timeouts and cancels call updateWebPageState, which starts
 * UpdateWebPageStateService for the url unless a refresh is in progress.
 */
package com.galsazo.anxinsao.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsazo.anxinsao.R;
import com.galsazo.anxinsao.base.BaseActivity;
import com.galsazo.anxinsao.base.Logger;
import com.galsazo.anxinsao.base.NetworkUtils;
import com.galsazo.anxinsao.dialog.LoadingDialogManager;
import com.galsazo.anxinsao.history.BarcodeFormats;
import com.galsazo.anxinsao.history.HistoryDao;
import com.galsazo.anxinsao.history.ShareHelper;
import com.galsazo.anxinsao.history.SimilarUrlView;
import com.galsazo.anxinsao.history.WhiteListDb;
import com.galsazo.anxinsao.model.HistoryRecord;
import com.galsazo.anxinsao.net.JsonHttpService;
import com.galsazo.anxinsao.net.ResultFetchTask;
import com.galsazo.anxinsao.service.UpdateWebPageStateService;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultActivity extends BaseActivity{
	private Toolbar toolbar;
	
	/**
	 * True means the content must be resolved now; false means loadScanResult reloads the stored
	 * record by timestamp. The refresh menu item forces it back to true.
	 */
	private boolean isNewScan = true;
	/**
	 * Set only by the refresh menu item. It makes loadScanResult ignore any earlier history
	 * verdict, and updateWebPageState clears it once instead of starting the service.
	 */
	private boolean isRefreshing = false;
	private long timestamp;
	private String url;
	private String format;
	/**
	 * Values this class handles: 6 is plain text, 1 is safe, 2 is dangerous and 3 is unknown; the
	 * intent default is 3, and any other value is styled like unknown.
	 */
	private int urlState;
	private long startTime, endTime;

	private RelativeLayout titleBackground;
	private RelativeLayout similarUrlsLayout;
	private LinearLayout similarUrlsContainer;
	
	private ImageView titleImage;
	private ImageView linkImage;
	private ImageView resultImage;
	private ImageView tagImage;
	private ImageView detailImage;
	
	private TextView titleText;
	private TextView urlText;
	private TextView timeText;
	private TextView resultText;
	private TextView formText;
	private TextView typeText;
	private TextView companyNameText;
	private TextView webScoreText;
	private TextView confidenceScoreText;
	private TextView minorScoreText;
	
	private String title, company;
	/**
	 * Scores are shown as numbers when they are 0 or more; -1 shows the unknown string. isPhish is
	 * 0 or 1 from the server and is mapped onto urlState.
	 */
	private int rate, trustworthiness, childRate, isPhish;
	private String date;
	/**
	 * Entries are joined by "||", so "a.com||b.com" shows two rows in the similar-url section.
	 */
	private String similarUrls;
	
	/**
	 * The record most recently written to history; the similar-url callback adds its list to this
	 * record and saves it again.
	 */
	private HistoryRecord scanRecord = null;
	private HistoryDao historyDao;
	private LoadingDialogManager progressDialog;
	private SimilarUrlView resultItemViewBuilder;
	
	/**
	 * Kept so the back key and the dialog's cancel listener can stop whichever request is running.
	 */
	private JsonHttpService httpTask = null;
	private ResultFetchTask similarUrlsTask = null;
	private ResultFetchTask.ResultCallback similarUrlsCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_result);
		
		//get recent scanned result from the intent
		readIntentExtras();	
		//initialize views
		initViews();
		//initialize click listeners
		initListeners();
		
		//initialize view items
		if(urlState == 6){
			updateResultView();
			
			if(isNewScan){
				scanRecord = new HistoryRecord(null, url, null, null, 0, null, null, 0, 0, 0, timestamp, urlState, BarcodeFormats.parseBarcodeFormat(format));
				historyDao.updateHistory(scanRecord);
			}
		}else
			loadScanResult();
	}
	
	/**
	 * Any restore sends the user to WelcomeActivity and closes this screen instead of rebuilding
	 * the result.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			super.onRestoreInstanceState(savedInstanceState);
		}
		Log.e("onRestoreInstanceState", "true");
		startActivity(new Intent().setClass(this, WelcomeActivity.class));
		finish();
	}
	
	/**
	 * Opens WelcomeActivity on top after a configuration change; this activity is not finished
	 * here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Log.i("ConfigurationChanged", "" + newConfig.toString());
		
		Intent intent = new Intent();
		intent.setClass(this, WelcomeActivity.class);
		startActivity(intent);		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_reasult, menu);
		return true;
	}

	/**
	 * The browser item passes type 6 for text content and 7 for anything else to WebViewActivity,
	 * the same extras the url click listeners send.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_report:
			showToastResource(R.string.comingSoon);
			break;
		case R.id.action_browser:
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("url", url);
			if (urlState == 6)
				intent.putExtra("type", 6);
			else
				intent.putExtra("type", 7);
			startActivity(intent);
			break;
		case R.id.action_about:
			showToastResource(R.string.comingSoon);
			break;
		case R.id.action_share:
			
			share();
			break;
			// Setting both flags makes loadScanResult skip the stored and earlier verdicts and go
			// straight to the whitelist or search request.
			case R.id.action_refresh:
			isNewScan = true;
			isRefreshing = true;
			loadScanResult();
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Shares the app name with fixed links and the app icon; results are reported only as toasts.
	 * onRequestPermissionsResult also calls this once permissions are granted.
	 */
	private void share(){
		ShareHelper shareHelper = new ShareHelper(this);
		shareHelper.share(getResources().getString(R.string.app_name),
				"http://www.scanner.example/",
				"http://www.scanner.example/",
				new UMImage(this, R.mipmap.app_icon),
				new UMShareListener() {
					@Override
					public void onResult(SHARE_MEDIA share_media) {
						showToast(getResources().getString(R.string.shareSuccess));
					}

					@Override
					public void onError(SHARE_MEDIA share_media, Throwable throwable) {
						String errorMsg = getResources().getString(R.string.shareFailed);
						// When the error message contains full-width colons, only the text after
						// the last one is shown, e.g. "abc：def" shows "def"; otherwise the generic
						// failure string stays.
						if(throwable != null && throwable.getMessage() != null){
							String[] msgs = throwable.getMessage().split("：");
							if(msgs.length > 1)
								errorMsg = msgs[msgs.length - 1];
						}

						showToast(errorMsg);
						Log.i("result share", share_media.toString() + " : " + errorMsg);
					}

					@Override
					public void onCancel(SHARE_MEDIA share_media) {
						showToast(getResources().getString(R.string.shareCancel));
					}
				});
	}
	
	/**
	 * Must run before initViews, which writes url, format and date into the views. Missing extras
	 * default to timestamp 0, state 3 and a new scan.
	 */
	private void readIntentExtras(){
		Intent intent = getIntent();
		url = intent.getStringExtra("content");
		format = intent.getStringExtra("format");		
		timestamp = intent.getLongExtra("timestamp", 0);
		urlState = intent.getIntExtra("urlstate", 3);
		isNewScan = intent.getBooleanExtra("isnewscan", true);
		similarUrls = null;
		
		// Formatted in the device locale; a timestamp of 0 formats as the epoch moment in local
		// time.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		date = sdf.format(new Date(timestamp));
		
		historyDao = new HistoryDao(this);
		
		//predefine similar urls view builder
		resultItemViewBuilder = new SimilarUrlView(this);
		// Drives the similar-url section for ResultFetchTask: a placeholder row at start, real
		// rows on success, and the section hidden on failure or on an empty result.
		similarUrlsCallback = new ResultFetchTask.ResultCallback() {
			@Override
			public void onStart() {
				similarUrlsLayout.setVisibility(View.VISIBLE);
				similarUrlsContainer.removeAllViews();
				resultItemViewBuilder.addSimilarUrl(similarUrlsContainer, getResources().getString(R.string.getting_information), false);
				similarUrlsContainer.requestLayout();
				
				Log.i("result activity", "getsimilarurls asynctask start! #################################");
			}

			@Override
			public void onSuccess(String result) {
				Log.i("service async task", "succeed : the result is 【"+ result +"】");
				// The literal string "null" counts as no result, as do null and the empty string.
				if(result != null && !result.equals("") && !result.equals("null")){
					similarUrlsLayout.setVisibility(View.VISIBLE);
					similarUrlsContainer.removeAllViews();
					
					// Empty pieces are skipped, so "a||||b" yields two rows, not three.
					String[] locals = result.split("\\|\\|");
					for(String s : locals){
						if(!s.equals(""))
							resultItemViewBuilder.addSimilarUrl(similarUrlsContainer, s, true);
					}									
					similarUrlsContainer.requestLayout();	
					
					similarUrls = result;
					// Expects scanRecord to be set; handleServerResponse assigns it right after
					// starting the task.
					scanRecord.setSimilarUrls(similarUrls);
					historyDao.updateHistory(scanRecord);
					
					isRefreshing = false;
				}else
					similarUrlsLayout.setVisibility(View.GONE);
			}

			@Override
			public void onFailure() {
				similarUrlsContainer.removeAllViews();
				similarUrlsLayout.setVisibility(View.GONE);
				updateWebPageState();
			}

			@Override
			public void onCancel() {
				// If a list was already stored, cancelling keeps the section as it is and skips
				// the state update.
				if(scanRecord == null || scanRecord.getSimilarUrls() == null || scanRecord.getSimilarUrls().equals("")){
					similarUrlsContainer.removeAllViews();
					similarUrlsLayout.setVisibility(View.GONE);
					updateWebPageState();
				}
			}
			
		};
	}

	/**
	 * Placeholder "unknown" texts are written so the screen reads sensibly while a request is
	 * still pending.
	 */
	private void initViews(){
		//initialize toolbar
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setupToolbar(toolbar);
		toolbar.setNavigationIcon(R.mipmap.ic_keyboard_arrow_left_white_24dp);
		//initialize progress dialog
		progressDialog = new LoadingDialogManager(this);
		//initialize view items
		titleImage = (ImageView) findViewById(R.id.result_title_image);
		titleText = (TextView) findViewById(R.id.result_title_text);
		titleBackground = (RelativeLayout) findViewById(R.id.result_title_background);
		linkImage = (ImageView) findViewById(R.id.result_link_image);
		urlText = (TextView)findViewById(R.id.result_url);
		timeText = (TextView)findViewById(R.id.result_time);
		resultImage = (ImageView) findViewById(R.id.result_image);
		resultText = (TextView)findViewById(R.id.result);			
		tagImage = (ImageView) findViewById(R.id.result_tag_image);
		formText = (TextView)findViewById(R.id.result_form);
		typeText = (TextView)findViewById(R.id.result_type);
		detailImage = (ImageView) findViewById(R.id.result_detail_image);
		companyNameText = (TextView)findViewById(R.id.result_company_name);
		webScoreText = (TextView)findViewById(R.id.result_web_score);
		confidenceScoreText = (TextView)findViewById(R.id.result_confidence_score);
		minorScoreText = (TextView)findViewById(R.id.result_minor_score);
		
		similarUrlsLayout = (RelativeLayout) findViewById(R.id.result_similar_urls_whole);
		// Hidden until a dangerous verdict brings a non-empty list.
		similarUrlsLayout.setVisibility(View.GONE);
		similarUrlsContainer = (LinearLayout) findViewById(R.id.result_similar_urls);
		similarUrlsContainer.removeAllViews();
		
		urlText.setText(url);
		formText.setText(format);
		timeText.setText(date);
		if(urlState == 6)
			typeText.setText(getResources().getString(R.string.text));
		else
			typeText.setText(getResources().getString(R.string.url));
		
		setMainInfoVisibility(View.VISIBLE);
		
		//set default values
		titleText.setText(getResources().getString(R.string.unknown_website));
		companyNameText.setText(getResources().getString(R.string.unknown));
		webScoreText.setText(getResources().getString(R.string.unknown));
		confidenceScoreText.setText(getResources().getString(R.string.unknown));
		minorScoreText.setText(getResources().getString(R.string.unknown));
	}
	
	private void initListeners(){
		//close when the navigation icon is clicked
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		//go back when click the cancel button or back key while progressing
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if(httpTask != null){
					httpTask.cancel();
					httpTask = null;
				}
				
				if(similarUrlsTask != null){
					similarUrlsTask.cancel(true);
					similarUrlsTask = null;
				}
				updateWebPageState();
				finish();
			}
		});
		
		//jump to url in browser when click url link
		urlText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ResultActivity.this, WebViewActivity.class);
				intent.putExtra("url", url);
				if(urlState == 6)
					intent.putExtra("type", 6);
				else
					intent.putExtra("type", 7);
				startActivity(intent);
			}
		});
		
		// The whole url row opens the same web view as the url text itself.
		findViewById(R.id.ll_result_url).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ResultActivity.this, WebViewActivity.class);
				intent.putExtra("url", url);
				if(urlState == 6)
					intent.putExtra("type", 6);
				else
					intent.putExtra("type", 7);
				startActivity(intent);
			}
		});
	}

	/**
	 * Loads or resolves the verdict for the current content and leaves the fields and views in
	 * step with it.
	 */
	private void loadScanResult(){
		//load a stored result by its timestamp
		if(!isNewScan){
			scanRecord = historyDao.getHistoryByTimestamp(timestamp);
			
			// A missing stored record switches to the new-scan path; the second call takes the
			// else branch, so this recurses only once.
			if(scanRecord == null){
				isNewScan = true;
				loadScanResult();
			}else{
				// The stored record's values replace those from the intent, including urlState.
				url = scanRecord.getText();
				format = scanRecord.getFormat();
				timestamp = scanRecord.getTimestamp();

				urlState = scanRecord.getUrlState();
				title = scanRecord.getTitle();
				company = scanRecord.getCompany();
				rate = scanRecord.getRate();
				trustworthiness = scanRecord.getTrustworthiness();
				childRate = scanRecord.getChildRate();
				isPhish = scanRecord.getPhish();
				similarUrls = scanRecord.getSimilarUrls();
				
				updateResultView();
			}
		}else{
			if(urlState == 6){
				updateResultView();
				return;
			}
			
			// Looks up a history record for the same text, passing "asc" ordering.
			HistoryRecord found = historyDao.getHistoryByTextOrdered(url, "asc");
			
			//reuse an earlier known result for this url
			if(!isRefreshing && found != null && found.getUrlState() != 3){
				Logger.info("history", found.toString());
				Logger.info("url state", ""+found.getUrlState());
				
				urlState = found.getUrlState();
				title = found.getTitle();
				company = found.getCompany();
				rate = found.getRate();
				trustworthiness = found.getTrustworthiness();
				childRate = found.getChildRate();
				isPhish = found.getPhish();
				similarUrls = found.getSimilarUrls();
				
				updateResultView();

				// Saves the reused verdict as a new record under the current scan's timestamp.
				scanRecord = new HistoryRecord(title, url, null, null, isPhish, similarUrls, company, trustworthiness, childRate, rate, timestamp, urlState, BarcodeFormats.parseBarcodeFormat(format));	
				historyDao.updateHistory(scanRecord);
			}else{
				String host = url.split("//").length>1?url.split("//")[1]:url;
				host = host.split("/")[0];
				host = host.startsWith("www.") ? host.substring(4) : host;

				// A whitelisted host is marked safe (state 1) before any reply, so the request
				// below only fills in title, company and scores.
				if(WhiteListDb.isUrlWhitelisted(this, host)){
					urlState = 1;
					title = getResources().getString(R.string.unknown);
					company = getResources().getString(R.string.unknown);
					isPhish = 0;
					similarUrls = null;
					rate = -1;
					trustworthiness = -1;
					childRate = -1;

					//fetch site info for a whitelisted host
					httpTask = new JsonHttpService(this);
					httpTask.setUrl("http://api.scanner.example/GetMsgsOfSafeWeb.aspx");
					// The url is escaped by JSONObject.quote, wrapped in a JSON object and
					// url-encoded after "s=".
					String param = "s=" + Uri.encode("{\"url\": " + JSONObject.quote(url) + "}");
					httpTask.setPostData(param);
					httpTask.setListener(new JsonHttpService.ResponseListener() {
						@Override
						public void onSuccess(JSONObject result) {
							try {
								// Fields are read in order, so a missing field keeps the earlier
								// ones, e.g. no "title" still updates the three scores but leaves
								// title and company as unknown.
								rate = result.getInt("rate");
								trustworthiness = result.getInt("trustworthiness");
								childRate = result.getInt("childrate");
								title = result.getString("title");
								company = result.getString("company");
							} catch (JSONException e) {
								e.printStackTrace();
							}

							updateResultView();

							scanRecord = new HistoryRecord(title, url, null, null, isPhish, similarUrls, company, trustworthiness, childRate, rate, timestamp, urlState, BarcodeFormats.parseBarcodeFormat(format));
							historyDao.updateHistory(scanRecord);
							progressDialog.dismiss();
						}

						@Override
						public void onError() {
							// An error or timeout still shows and saves the safe verdict with
							// placeholder details.
							updateResultView();

							scanRecord = new HistoryRecord(title, url, null, null, isPhish, similarUrls, company, trustworthiness, childRate, rate, timestamp, urlState, BarcodeFormats.parseBarcodeFormat(format));
							historyDao.updateHistory(scanRecord);
							progressDialog.dismiss();
						}

						@Override
						public void onStart() {
							progressDialog.show();
						}

						@Override
						public void onTimeout() {
							updateResultView();

							scanRecord = new HistoryRecord(title, url, null, null, isPhish, similarUrls, company, trustworthiness, childRate, rate, timestamp, urlState, BarcodeFormats.parseBarcodeFormat(format));
							historyDao.updateHistory(scanRecord);
							progressDialog.dismiss();
						}

						@Override
						public void onCancel() {
							// Cancelling saves the placeholders but does not update the views.
							scanRecord = new HistoryRecord(title, url, null, null, isPhish, similarUrls, company, trustworthiness, childRate, rate, timestamp, urlState, BarcodeFormats.parseBarcodeFormat(format));
							historyDao.updateHistory(scanRecord);
						}
					});
					httpTask.start();
				}else{
					if(!NetworkUtils.isNetworkAvailable(this)){
						// Offline, the scores show unknown and urlState keeps its value from the
						// intent, 3 by default.
						rate = trustworthiness = childRate = -1;
						updateResultView();
						
						showToast(getResources().getString(R.string.connectionError));
						updateWebPageState();
					}else{
						// The url object is quoted into a string and placed in the envelope's data
						// field, so data is JSON inside a JSON string; handleServerResponse parses
						// it a second time.
						String data = "{\"url\": " + JSONObject.quote(url) + "}";
						String param = "s=" + Uri.encode("{\"header\": {\"state\": 1,\"kind\": 0,\"token\": \"null\",\"version\": 1},\"data\": "
								+ JSONObject.quote(data)
								+ "}");
						Logger.info("string param", param);
						httpTask = new JsonHttpService(this);
						httpTask.setUrl("http://api.scanner.example/Search.aspx");
						httpTask.setPostData(param);
						httpTask.setListener(new JsonHttpService.ResponseListener() {
							@Override
							public void onSuccess(JSONObject result) {
								Logger.info("net result", result.toString());

								endTime = System.currentTimeMillis();
								handleServerResponse(result);
								progressDialog.dismiss();
							}
							
							@Override
							public void onError() {
								showServerError();
								endTime = System.currentTimeMillis();
								progressDialog.dismiss();
							}
							
							@Override
							public void onStart() {
								progressDialog.show();
							}
							
							@Override
							public void onTimeout() {
								showTimeoutError();
								endTime = System.currentTimeMillis();
								progressDialog.dismiss();
							}
							
							@Override
							public void onCancel() {
								updateWebPageState();
							}
						});
						httpTask.start();
					}

				}
			}
		}

	}
			
	//handle the decision result from cloud, and update views
	private void handleServerResponse(JSONObject response){
		try {
			JSONObject header = response.getJSONObject("header");
			if(header != null && header.getInt("state") == 1){
				JSONObject data = new JSONObject(response.getString("data"));
				title = data.getString("title");
				company = data.getString("company");
				rate = data.getInt("rate");
				trustworthiness = data.getInt("trustworthiness");
				childRate = data.getInt("childrate");
				isPhish = data.getInt("isphish");
				similarUrls = data.getString("similar");
				isRefreshing = false;
				
				switch(isPhish){
				case 0:
					urlState = 1;
					break;
				case 1:
					urlState = 2;
					if(similarUrls == null || similarUrls.equals(""))
						(similarUrlsTask = new ResultFetchTask(this, url, similarUrlsCallback)).execute();
					break;
				default:
					urlState = 3;
					break;
				}
				
				updateResultView();

				// Saved after the views update, so the similar-url callback finds this record when
				// it completes later.
				scanRecord = new HistoryRecord(title, url, null, null, isPhish, similarUrls, company, trustworthiness, childRate, rate, timestamp, urlState, BarcodeFormats.parseBarcodeFormat(format));	
				historyDao.updateHistory(scanRecord);
			}else
				showServerError();
		} catch (Exception e) {
			e.printStackTrace();
			showServerError();
		}
	}
	
	//show server error message when failed to fetch result from cloud
	private void showServerError(){
		showToast(getResources().getString(R.string.serverError));
		updateWebPageState();
	}
	
	private void showTimeoutError(){
		showToast(getResources().getString(R.string.connection_timeout_error));
		updateWebPageState();
	}
	
	/**
	 * State 6 uses the neutral style, hides the safety row and the main info block, and lets the
	 * text wrap. Otherwise it fills title, company and scores, then picks safe, dangerous or
	 * unknown styling. It always dismisses the dialog.
	 */
	private void updateResultView(){
		if(urlState == 6){
			TextView text = (TextView) findViewById(R.id.result_content_type);
			text.setText(getResources().getString(R.string.content));

			titleImage.setImageResource(R.mipmap.ic_result_title_unknown);
			titleText.setTextColor(ContextCompat.getColor(this, R.color.result_unknown));
			titleBackground.setBackgroundColor(ContextCompat.getColor(this, R.color.result_unknown_background));
			linkImage.setImageResource(R.mipmap.ic_result_link_unknown);
			tagImage.setImageResource(R.mipmap.ic_result_tag_unknown);
			
			resultImage.setImageResource(R.mipmap.ic_result_unknown);
			resultText.setTextColor(ContextCompat.getColor(this, R.color.result_unknown));
			findViewById(R.id.result_safe_state_layout).setVisibility(View.GONE);
			titleText.setText(getResources().getString(R.string.text));

			urlText.setSingleLine(false);
			urlText.requestLayout();
			
			setMainInfoVisibility(View.GONE);
		}else{
			// A title of null, empty or the string "null" shows the unknown-website text.
			if(title != null && !title.equals("") && !title.equals("null"))
				titleText.setText(title);
			else
				titleText.setText(getResources().getString(R.string.unknown_website));
			titleText.setMaxLines(1);
			titleText.setEllipsize(TextUtils.TruncateAt.END);
			// The placeholder is written back to the field, so a later saved record stores it as
			// the company.
			if(company == null || company.equals(""))
				company = getResources().getString(R.string.unknown);
			companyNameText.setText(company);
			webScoreText.setText(rate >= 0 ? (rate+"") : getResources().getString(R.string.unknown));
			confidenceScoreText.setText(trustworthiness >= 0 ? (trustworthiness+"") : getResources().getString(R.string.unknown));
			minorScoreText.setText(childRate >= 0 ? (childRate+"") : getResources().getString(R.string.unknown));
			
			if(urlState == 1){
				titleImage.setImageResource(R.mipmap.ic_result_title_safe);
				titleText.setTextColor(ContextCompat.getColor(this, R.color.result_safe));
				titleBackground.setBackgroundColor(ContextCompat.getColor(this, R.color.result_safe_background));
				linkImage.setImageResource(R.mipmap.ic_result_link_safe);
				tagImage.setImageResource(R.mipmap.ic_result_tag_safe);
				
				resultImage.setImageResource(R.mipmap.ic_result_safe);
				resultText.setText(getResources().getString(R.string.resultTextSafe));
				resultText.setTextColor(ContextCompat.getColor(this, R.color.result_safe));
				detailImage.setImageResource(R.mipmap.ic_result_details_safe);
				
				similarUrlsLayout.setVisibility(View.GONE);
			}else if(urlState == 2){
				titleImage.setImageResource(R.mipmap.ic_result_title_phish);
				titleText.setTextColor(ContextCompat.getColor(this, R.color.result_danger));
				titleBackground.setBackgroundColor(ContextCompat.getColor(this, R.color.result_danger_background));
				linkImage.setImageResource(R.mipmap.ic_result_link_phish);
				tagImage.setImageResource(R.mipmap.ic_result_tag_phish);
				
				resultImage.setImageResource(R.mipmap.ic_result_phish);
				resultText.setTextColor(ContextCompat.getColor(this, R.color.result_danger));
				detailImage.setImageResource(R.mipmap.ic_result_details_phish);
				resultText.setText(getResources().getString(R.string.resultTextDangerous));
				
				// Unlike the fetch callback, empty pieces are not skipped here; each piece from
				// the split becomes a row.
				if(similarUrls != null && !similarUrls.equals("")){
					similarUrlsLayout.setVisibility(View.VISIBLE);
					similarUrlsContainer.removeAllViews();
					
					String[] locals = similarUrls.split("\\|\\|");
					for(String s : locals){
						resultItemViewBuilder.addSimilarUrl(similarUrlsContainer, s, true);
					}						
				}else
					similarUrlsLayout.setVisibility(View.GONE);
				similarUrlsContainer.requestLayout();
			}else if(urlState == 3){
				titleImage.setImageResource(R.mipmap.ic_result_title_unknown);
				titleText.setTextColor(ContextCompat.getColor(this, R.color.result_unknown));
				titleBackground.setBackgroundColor(ContextCompat.getColor(this, R.color.result_unknown_background));
				linkImage.setImageResource(R.mipmap.ic_result_link_unknown);
				tagImage.setImageResource(R.mipmap.ic_result_tag_unknown);
				
				resultImage.setImageResource(R.mipmap.ic_result_unknown);
				resultText.setTextColor(ContextCompat.getColor(this, R.color.result_unknown));
				detailImage.setImageResource(R.mipmap.ic_result_details_unknown);
				resultText.setText(getResources().getString(R.string.resultTextUnknown));
				
				similarUrlsLayout.setVisibility(View.GONE);
			}else{
				titleImage.setImageResource(R.mipmap.ic_result_title_unknown);
				titleText.setTextColor(ContextCompat.getColor(this, R.color.result_unknown));
				titleBackground.setBackgroundColor(ContextCompat.getColor(this, R.color.result_unknown_background));
				linkImage.setImageResource(R.mipmap.ic_result_link_unknown);
				tagImage.setImageResource(R.mipmap.ic_result_tag_unknown);
				
				resultImage.setImageResource(R.mipmap.ic_result_unknown);
				resultText.setTextColor(ContextCompat.getColor(this, R.color.result_unknown));
				detailImage.setImageResource(R.mipmap.ic_result_details_unknown);
				resultText.setText(getResources().getString(R.string.resultTextUnknown));
				
				similarUrlsLayout.setVisibility(View.GONE);
			}
		}
		progressDialog.dismiss();
	}
	
	//control visibility of the main info block
	private void setMainInfoVisibility(int state){
		if(state == View.VISIBLE){
			findViewById(R.id.result_main_info).setVisibility(View.VISIBLE);
		}else if(state == View.GONE){
			findViewById(R.id.result_main_info).setVisibility(View.GONE);	
		}else if(state == View.INVISIBLE){
			findViewById(R.id.result_main_info).setVisibility(View.INVISIBLE);
		}		
	}
	
	/**
	 * A pending refresh flag is consumed here: the first call while refreshing only clears it. Any
	 * other call starts the service with the current url.
	 */
	public void updateWebPageState(){
		if(isRefreshing)
			isRefreshing = false;
		else{
			Intent intent = new Intent(this, UpdateWebPageStateService.class);
			intent.putExtra("url", url);
			startService(intent);
		}
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Back stops both requests and closes the screen. The url is reported only for an unknown
	 * verdict or a dangerous one with no similar list. Other keys go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(progressDialog.isShowing())
				progressDialog.dismiss();

			if(httpTask != null) {//system is connecting cloud
				httpTask.cancel();
				httpTask = null;
			}
			if(similarUrlsTask != null){
				similarUrlsTask.cancel(true);
				similarUrlsTask = null;
			}
			if(urlState == 3 || (urlState == 2 && similarUrls == null))
				updateWebPageState();
			finish();
		}else
			return super.onKeyDown(keyCode, event);
		return true;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Request code 32 leads to share; an empty grant array or any denial shows the
			// no-permission toast.
			case 32:
				if (grantResults.length > 0) {
					boolean isAllGranted = true;
					for (int grantResult : grantResults) {
						if (grantResult != PackageManager.PERMISSION_GRANTED) {
							isAllGranted = false;
							break;
						}
					}

					if (isAllGranted) {
						share();
					} else
						showToast(getResources().getString(R.string.no_share_permissions));
				} else
					showToast(getResources().getString(R.string.no_share_permissions));
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
		Log.i("result", "umeng share activity result");
	}
}
