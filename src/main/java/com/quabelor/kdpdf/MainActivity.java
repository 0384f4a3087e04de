package com.quabelor.kdpdf;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.activity.EdgeToEdge;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public final class MainActivity extends TauriActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		EdgeToEdge.enable(this);

		// The bar setup above runs on the window before the superclass onCreate, so keep it ahead
		// of this call.
		super.onCreate(savedInstanceState);

		int color = Color.parseColor("#09090b");
		getWindow().getDecorView().setBackgroundColor(color);

		WindowInsetsControllerCompat statusBarsController = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
		statusBarsController.setAppearanceLightStatusBars(false);

		// A second controller is built the same way, and setAppearanceLightNavigationBars(false)
		// goes through it rather than the one used for the status bars.
		WindowInsetsControllerCompat navigationBarsController = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
		navigationBarsController.setAppearanceLightNavigationBars(false);

		View contentView = findViewById(android.R.id.content);
		// Pads the content by the bars, the display cutout and the keyboard, and consumes them.
		ViewCompat.setOnApplyWindowInsetsListener(contentView, (view, windowInsets) -> {
			Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()
					| WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime());
			view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
			return WindowInsetsCompat.CONSUMED;
		});
	}

	@Override
	public void onWebViewCreate(RustWebView webView) {
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setDisplayZoomControls(false);
		// Exposed to page scripts as "KdpTheme"
		webView.addJavascriptInterface(new Object() {
			private final MainActivity activity = MainActivity.this;

			@JavascriptInterface
			public void setLight(boolean light) {
				// Page scripts call this on a WebView background thread, so the change is posted
				// to the UI thread.
				activity.runOnUiThread(new LightThemeApplier(activity, light));
			}
		}, "KdpTheme");
	}

}
