package com.sollezo.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.scan.CustomZXingScannerView;
import com.sollezo.scan.ScansManager;
import com.sollezo.scan.database.Scan;
import com.sollezo.scan.database.ScansQueries;
import com.sollezo.scan.list.ScanCategory;

import java.util.Collections;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * The camera screen started by ScanUtils.startScanner (request code 123). The ZXing extra
 * SCAN_MODE "QR_CODE_MODE" limits it to QR codes.
 *
 * A badge the app accepts (ScansManager.isScanAccepted) is stored as a new scan without uuid, which
 * the scans list then has resolved by the server; a web address (a favorites XML to import) is
 * only handed back. Both finish with RESULT_OK and the scanned text under "scanner_result_key".
 * Any other code is refused with a message and the camera keeps scanning.
 */
public class ScannerActivity extends BaseActivity implements ZXingScannerView.ResultHandler {

	public static final String SCANNER_RESULT_KEY = "scanner_result_key";
	private static final String SCAN_MODE_EXTRA = "com.google.zxing.client.android.SCAN.SCAN_MODE";

	private CustomZXingScannerView scannerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_scanner);

		scannerView = (CustomZXingScannerView) findViewById(R.id.scanner_view);
		if ("QR_CODE_MODE".equals(getIntent().getStringExtra(SCAN_MODE_EXTRA))) {
			scannerView.setFormats(Collections.singletonList(BarcodeFormat.QR_CODE));
		}

		TextView hint = (TextView) findViewById(R.id.scanner_hint);
		hint.setText(LocalizationManager.getString("scanner_hint"));
	}

	@Override
	protected void onResume() {
		super.onResume();

		scannerView.setResultHandler(this);
		scannerView.startCamera();
	}

	@Override
	protected void onPause() {
		scannerView.stopCamera();

		super.onPause();
	}

	@Override
	public void handleResult(Result result) {
		String code = result != null ? result.getText() : null;
		if (code != null) {
			code = code.trim();
		}

		if (ScansManager.getInstance(this).isScanAccepted(code)) {
			storeScan(code);
			finishWithResult(code);
		} else if (!TextUtils.isEmpty(code) && Patterns.WEB_URL.matcher(code).matches()) {
			finishWithResult(code);
		} else {
			Toast.makeText(this, LocalizationManager.getString("scan_not_accepted"), Toast.LENGTH_LONG).show();
			// The scanner view stops after each result until it is handed a handler again.
			scannerView.resumeCameraPreview(this);
		}
	}

	/**
	 * A badge scanned before keeps its row; one deleted since comes back, newer than the deletion.
	 */
	private void storeScan(String code) {
		ScansQueries scansQueries = ScansQueries.getInstance(this);
		long now = System.currentTimeMillis();

		Scan scan = scansQueries.getScanFromID(code);
		if (scan == null) {
			scan = new Scan();
			scan.setScanID(code);
			scan.setScanTimestamp(now);
			scan.setCategory(ScanCategory.CategoryType.new_contact.name());
		} else if (scan.isDeleted()) {
			scan.setDeleted(false);
			scan.setSyncDeletionTimestamp(now);
			ScansManager.getInstance(this).setScansDeletionModified(true);
		} else {
			return;
		}

		scansQueries.insertOrUpdateScan(scan);
	}

	private void finishWithResult(String code) {
		Intent data = new Intent();
		data.putExtra(SCANNER_RESULT_KEY, code);
		setResult(RESULT_OK, data);
		finish();
	}
}
