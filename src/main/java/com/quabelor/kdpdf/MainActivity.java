package com.quabelor.kdpdf;

import N.A0_2;
import N.y0_2;
import N.z0_2;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;

import b.E_2;
import b.F_2;
import b.o_2;
import b.p_2;
import b.q_2;
import b.r_2;
import b.s_2;
import b.t_2;

import u0.V_2;

public final class MainActivity extends TauriActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		F_2 lightScrim = new F_2(0, 0, E_2.j);
		F_2 darkScrim = new F_2(o_2.a, o_2.b, E_2.j);

		View decorView = getWindow().getDecorView();
		Resources resources = decorView.getResources();
		boolean detectDarkMode = ((Boolean) E_2.j.d(resources)).booleanValue();
		Resources resources2 = decorView.getResources();
		boolean detectDarkMode2 = ((Boolean) E_2.j
				.d(resources2)).booleanValue();
		// One SDK level picks both the bar setup and the insets controllers below, with splits at
		// 30, 29, 28 and 26.
		int i = Build.VERSION.SDK_INT;

		// Pick the system bar setup matching the running API level
		S1.a_2 systemBarsSetup = i >= 30 ? new t_2()
				: i >= 29 ? new s_2()
						: i >= 28 ? new r_2()
								: i >= 26 ? new q_2() : new p_2();
		Window window = getWindow();

		systemBarsSetup.y(lightScrim, darkScrim, window, decorView, detectDarkMode,
				detectDarkMode2);

		Window window2 = getWindow();
		systemBarsSetup.c(window2);

		// The bar setup above runs on the window before the superclass onCreate, so keep it ahead
		// of this call.
		super.onCreate(savedInstanceState);

		int color = Color.parseColor("#09090b");
		getWindow().getDecorView().setBackgroundColor(color);
		Window window3 = getWindow();
		q1.f_2 decorViewHelper = new q1.f_2(getWindow().getDecorView());

		V_2 insetsController;
		// getInsetsController exists only from API 30. Older levels use a window-based controller,
		// split again at 26.
		if (i >= 30) {
			A0_2 api30Controller = new A0_2(window3.getInsetsController(), decorViewHelper);
			insetsController = api30Controller;
			api30Controller.b = window3;
		} else {
			insetsController = i >= 26 ? new z0_2(window3, decorViewHelper)
					: new y0_2(window3, decorViewHelper);
		}
		insetsController.B(false);
		Window window4 = getWindow();
		q1.f_2 decorViewHelper2 = new q1.f_2(getWindow().getDecorView());

		// A second controller is built the same way, and A(false) goes through it rather than the
		// one used for B(false).
		V_2 insetsController2;
		if (i >= 30) {
			A0_2 api30Controller2 = new A0_2(window4.getInsetsController(), decorViewHelper2);
			insetsController2 = api30Controller2;
			api30Controller2.b = window4;
		} else {
			insetsController2 = i >= 26 ? new z0_2(window4, decorViewHelper2)
					: new y0_2(window4, decorViewHelper2);
		}
		insetsController2.A(false);

		View contentView = findViewById(android.R.id.content);
		N.F_2.u(contentView, new N.h_2(5));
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
