package com.taldalin.hybrid.android.peripheral;

/**
 * 二维码扫描界面。The zxing-android-embedded scanner, declared in the app's manifest so that CapturesActivity can
 * start it through IntentIntegrator.setCaptureActivity. The base class scans and finishes with RESULT_OK and the
 * text in extra "SCAN_RESULT".
 */
public class CaptureActivity extends com.journeyapps.barcodescanner.CaptureActivity {
}
