/*
 * Runs the home screen: a scan counter, a "start at scan" toggle, and three ways in, namely camera
 * scanning, typing a URL, or decoding a picture picked from the gallery. Picking an image first
 * checks the storage permission, and the picker is launched on the host activity with request code
 * 32. For that code, onActivityResult resolves the image's file path, decodes a downsampled bitmap
 * and runs a ZXing reader over it. A decoded code is saved to history, bumps the "scan_times"
 * preference and opens ResultActivity. The counter and checkbox are refreshed from preferences on
 * resume and on visibility changes.
 */
package com.galsazo.anxinsao.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.galsazo.anxinsao.R;
import com.galsazo.anxinsao.activity.CaptureActivity;
import com.galsazo.anxinsao.activity.ResultActivity;
import com.galsazo.anxinsao.activity.InputUrlActivity;
import com.galsazo.anxinsao.base.AppConstants;
import com.galsazo.anxinsao.base.Logger;
import com.galsazo.anxinsao.base.PreferencesHelper;
import com.galsazo.anxinsao.dialog.LoadingDialogManager;
import com.galsazo.anxinsao.model.CodeSettings;
import com.galsazo.anxinsao.history.HistoryDao;
import com.galsazo.anxinsao.zxing.BarcodeFormats;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

public class WelcomeFragment extends Fragment {
	private View rootView;
	private TextView contributeView;
	private TextView totalTimesText;
	private ImageView scanButton;
	private RelativeLayout editUrlLayout;
	private PreferencesHelper preferences;
	/**
	 * Set to true at the end of onCreateView and never reset in this class.
	 */
	private boolean viewCreated;
	/**
	 * Cache of the "scan_times" preference, which updateScanTimes reloads.
	 */
	private int scanTimes = 0;
	private CheckBox startAtScanCheckBox;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_main_welcome, container,
				false);

		Logger.info("welcome","on create view");

		// Order matters: bindViews reads preferences and calls updateScanTimes, so preferences
		// must exist first, and the listeners need the bound views.
		loadPreferences();
		bindViews();
		setClickListeners();
		viewCreated = true;
		return rootView;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The null check skips calls that arrive before onCreateView has bound the checkbox. Once
		// it exists, both branches resync the checkbox and counter from preferences.
		if(startAtScanCheckBox != null){
			if(isVisibleToUser){
				startAtScanCheckBox.setChecked(preferences.getBoolean("startAtScan", false));
				updateScanTimes();
			}else{
				if(viewCreated){
					startAtScanCheckBox.setChecked(preferences.getBoolean("startAtScan", false));
					updateScanTimes();
				}
			}
		}
	}

	private void loadPreferences(){
		preferences = new PreferencesHelper(getActivity());
		scanTimes = preferences.getInt("scan_times", 0);
	}

	private void bindViews(){
		totalTimesText = (TextView) rootView
				.findViewById(R.id.fragment_main_welcome_total_times);
		contributeView = (TextView) rootView
				.findViewById(R.id.fragment_main_welcome_contribute);
		startAtScanCheckBox = (CheckBox) rootView.findViewById(R.id.include_setting_item_check_box);
		editUrlLayout = (RelativeLayout) rootView
				.findViewById(R.id.relative_layout_edit_url);
		// INVISIBLE keeps the view's layout space, unlike GONE.
		contributeView.setVisibility(View.INVISIBLE);
		scanButton = (ImageView) rootView.findViewById(R.id.scan_button);
		updateScanTimes();
		startAtScanCheckBox.setChecked(preferences.getBoolean("startAtScan", false));
	}

	private void setClickListeners(){
		scanButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						CaptureActivity.class);
				// Camera scanning is started without a request code, so no result returns here.
				getActivity().startActivity(intent);
			}
		});

		editUrlLayout
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(getActivity(),
								InputUrlActivity.class);
						// Marks this launch as coming from this fragment for InputUrlActivity.
						intent.putExtra("fromWelcomeFragment", true);
						startActivity(intent);
					}
				});
		rootView.findViewById(R.id.fragment_main_welcome_load_image)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Without the permission, the picker opens from onRequestPermissionsResult
						// under request code AppConstants.REQUEST_CODE_READ_STORAGE instead of here.
						if (ContextCompat.checkSelfPermission(getActivity(),
								Manifest.permission.READ_EXTERNAL_STORAGE)
								!= PackageManager.PERMISSION_GRANTED) {
							ActivityCompat.requestPermissions(getActivity(),
									new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
									AppConstants.REQUEST_CODE_READ_STORAGE);
						} else {
							Intent intent = new Intent(Intent.ACTION_PICK,
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							// Request code 32 must match the check in onActivityResult and the
							// relaunch in onRequestPermissionsResult.
							getActivity().startActivityForResult(intent,32);
						}
					}
				});
		rootView.findViewById(R.id.setting_start_page_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleStartAtScan();
			}
		});
	}

	@Override
	public void onResume() {
		// Re-reading here shows the count incremented by handleResult when the user comes back
		// from ResultActivity.
		updateScanTimes();
		super.onResume();
	}


	/**
	 * A count of zero hides the whole text layout. Otherwise the literal "%d" in the string is
	 * replaced, so 5 scans puts "5" in its place.
	 */
	private void updateScanTimes(){
		scanTimes = preferences.getInt("scan_times", 0);
		if(scanTimes == 0){
			rootView.findViewById(R.id.text_layout).setVisibility(View.GONE);
		}else{
			rootView.findViewById(R.id.text_layout).setVisibility(View.VISIBLE);
			totalTimesText.setVisibility(View.VISIBLE);
			totalTimesText.setText(getResources().getString(
					R.string.hint_total_scan_times_cn).replace("%d", scanTimes + ""));
		}

	}

	private void toggleStartAtScan(){
		// Toggles the stored value, not the checkbox state, so the preference stays the source of
		// truth. Stored false writes true and checks the box.
		boolean doStartAtScan = preferences.getBoolean("startAtScan", false);
		preferences.putBoolean("startAtScan", !doStartAtScan);
		startAtScanCheckBox.setChecked(!doStartAtScan);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Created on every call but only shown in the picked-image branch; both branches dismiss
		// it.
		LoadingDialogManager mDialog = new LoadingDialogManager(getActivity());
		// Only a picture picked in the image picker is handled. Any other request, or a picker
		// left without a choice, just dismisses the dialog created above.
		if (requestCode == 32 && resultCode == Activity.RESULT_OK) {
			mDialog.show();
			Bitmap bitmap = null;
			Cursor cursor = null;
			try {
				// The content URI is mapped to a file path through the DATA column. A null cursor
				// or missing column throws into the general catch, which shows the permission
				// toast.
				Uri originalUri = data.getData();
				String[] proj = { MediaStore.Images.Media.DATA };
				String path = null;

				// 好像是android多媒体数据库的封装接口，具体的看Android文档
				cursor = getContext().getContentResolver().query(
						originalUri, proj, null, null, null);

				// 按我个人理解 这个是获得用户选择的图片的索引值
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

				// 将光标移至开头 ，这个很重要，不小心很容易引起越界
				cursor.moveToFirst();

				// 最后根据索引值获取图片路径
				path = cursor.getString(column_index);

				BitmapFactory.Options opts = new BitmapFactory.Options();
				// This bounds-only pass fills outWidth and outHeight without allocating pixels,
				// and the returned bitmap is null.
				opts.inJustDecodeBounds = true;
				bitmap = BitmapFactory.decodeFile(path, opts);

				// Downscale so that the decoded height is about 400 pixels
				opts.inSampleSize = (int) (opts.outHeight / (float) 400);
				// The cast truncates: 1600 px high gives 4, and 1000 gives 2. Under 400 gives 0,
				// which is clamped to 1 (full size). The decoder rounds non-powers of two down, so
				// 1200 gives 3 and decodes as 2.
				if (opts.inSampleSize <= 0)
					opts.inSampleSize = 1;
				opts.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeFile(path, opts);
				// Packed ARGB ints, one per pixel, which RGBLuminanceSource turns into luminance.
				int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
				bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0,
						bitmap.getWidth(), bitmap.getHeight());
				RGBLuminanceSource source = new RGBLuminanceSource(
						bitmap.getWidth(), bitmap.getHeight(), pixels);
				BinaryBitmap mpBitmap = new BinaryBitmap(new HybridBinarizer(
						source));// 转换成二进制图bitmap
				Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(
						DecodeHintType.class);

				// The union of these format sets limits which decoders the reader tries.
				Collection<BarcodeFormat> decodeFormats = EnumSet
						.noneOf(BarcodeFormat.class);

				decodeFormats.addAll(BarcodeFormats.ONE_D_FORMATS);
				decodeFormats.addAll(BarcodeFormats.PRODUCT_FORMATS);
				decodeFormats.addAll(BarcodeFormats.INDUSTRIAL_FORMATS);
				decodeFormats.addAll(BarcodeFormats.QR_CODE_FORMATS);
				hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);

				MultiFormatReader mFR = new MultiFormatReader();
				mFR.setHints(hints);

				Result result;
				try {
					// decodeWithState keeps the hints set above. It throws NotFoundException when
					// no code is found.
					result = mFR.decodeWithState(mpBitmap);
				} finally {
					if (cursor != null)
						cursor.close();

					mFR.reset();
				}

				handleResult(result);
			} catch (NotFoundException e) {
				// No code was found in the picture.
				e.printStackTrace();
				Toast.makeText(getActivity(),getString(R.string.cannot_find_qr_code), Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				// Any other failure, including a failed path lookup or decode, lands here.
				e.printStackTrace();
				Toast.makeText(getActivity(),getString(R.string.failed_need_permission), Toast.LENGTH_SHORT).show();
			} finally {
				// The pixels were already copied into the array, so the bitmap can be freed on
				// both success and failure.
				if(bitmap != null && (!bitmap.isRecycled())){
					bitmap.recycle();
				}
				if (cursor != null)
					cursor.close();
			}
			mDialog.dismiss();
		}else{
			mDialog.dismiss();
		}
	}
	private void handleResult(Result rawResult){
		if(rawResult != null){
			String resultString = rawResult.getText();
			BarcodeFormat barcodeFormat = rawResult.getBarcodeFormat();
			int urlState;
			// urlState is 3 for trimmed text matching Patterns.WEB_URL and 6 otherwise. The same
			// value goes to history and to ResultActivity.
			if(Patterns.WEB_URL.matcher(resultString.trim()).matches()){
				urlState = 3;
			}else{
				urlState = 6;
			}
			CodeSettings result = new CodeSettings(null,
					resultString,
					rawResult.getTimestamp(),
					urlState,
					barcodeFormat
			);
			new HistoryDao(getActivity()).saveSimpleHistory(result);
			// The count is incremented before ResultActivity starts, so onResume shows the new
			// total on return.
			PreferencesHelper preferences = new PreferencesHelper(getActivity());
			int current = preferences.getInt("scan_times", 0);
			preferences.putInt("scan_times", current + 1);
			Intent intent = new Intent(getActivity(), ResultActivity.class);
			intent.putExtra("content", resultString);
			intent.putExtra("timestamp", rawResult.getTimestamp());
			intent.putExtra("format", rawResult.getBarcodeFormat().toString());
			intent.putExtra("urlstate", urlState);
			intent.putExtra("isnewscan", true);
			startActivity(intent);

		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			// A grant repeats the picker launch with code 32, so the flow continues as if the
			// permission had been there.
			case AppConstants.REQUEST_CODE_READ_STORAGE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.i("welcome activity", "read storage permission");

					Intent intent = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					getActivity().startActivityForResult(intent, 32);
				} else {
					Toast.makeText(getContext(), "permissionError", Toast.LENGTH_SHORT).show();
				}
				// Returns so no later case runs; other request codes are ignored.
				return;
			}
		}
	}

}
