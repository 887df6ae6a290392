/*
 * Shows one bag object either as HTML in a JavaScript-enabled WebView or as a fallback background
 * image, and adds a save button and a consume flow. The constructor inflates the layout, finds the
 * views, exposes HtmlObjectJavascriptInterface to page script as "JeuDePiste" and then calls
 * refresh, which needs those views. Page script can reach consumeDialog through that interface.
 * Confirming the dialog calls consumeConfirm, which pops the screen from the activity. Only when
 * that pop succeeds does it consume the object and broadcast an OBJECT_CHANGED event.
 */
package com.oblavan.base.components.objects;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.oblavan.base.ActivityReceiver;
import com.oblavan.base.AppManager;
import com.oblavan.base.FlipperActivity;
import com.oblavan.base.Settings;
import com.oblavan.base.data.BagObject;

import common.utils.MeasureUtils;
import common.utils.Misc;

import java.io.File;
import java.util.ArrayList;

public class HtmlObjectView extends LinearLayout {
	BagObject object;
	FlipperActivity activity;
	ImageView backImage;
	Button savePicture;
	WebView webView;
	ArrayList<Button> buttons;

	public void consumeConfirm() {
		// The object is consumed and the event fired only if pop(true) returns true.
		if (this.activity.pop(true)) {
			this.object.circuit.controller.consumeBagObject(this.object);
			ActivityReceiver
					.fireEvent("com.oblavan.base.OBJECT_CHANGED");
		}
	}

	public void consumeDialog() {
		// The dialog is built on the engine activity from Settings, not on this view's context.
		AlertDialog.Builder alert = new AlertDialog.Builder(Settings
				.getInstance().engineActivity);

		alert.setTitle(Settings.getString("jdp_Warning"));
		alert.setMessage(Settings.getString("jdp_ConfirmConsume"));

		alert.setNegativeButton(Settings.getString("jdp_Cancel"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
		alert.setPositiveButton(Settings.getString("jdp_OK"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Closes the dialog first, then runs the consume step.
						dialog.cancel();
						consumeConfirm();
					}
				});
		alert.show();
	}

	/**
	 * Loads the object's HTML into the web view, or shows its background
	 * image when there is no HTML.
	 */
	public void refresh() {
		File directory = Settings.getInstance().getFilesDirectory(
				this.object.circuit);

		String html = this.object.html;

		// The HTML path needs non-empty html with no "no_html" marker anywhere in it; any other
		// html falls back to the background image.
		if (html.length() > 0 && html.indexOf("no_html") < 0) {
			// On importe ici le html
			this.backImage.setVisibility(View.GONE);
			this.webView.setVisibility(View.VISIBLE);

			// Each replacement pass works on the output of the one before: gold, sound, consume,
			// then the general tags.
			html = this.object.circuit.controller.replaceGoldTags(html);
			html = this.object.circuit.controller.replaceSoundTags(html);
			html = this.object.circuit.controller.replaceConsumeTags(html);
			html = this.object.circuit.controller.replaceTags(html);

			// to preload (hopefully) _down and _disable button states
			html += "<img src=\"" + Settings.getInstance().getButtonPressedImageProviderUrl(this.object.circuit) + "\" style=\"display:none\"/>";
			html += "<img src=\"" + Settings.getInstance().getButtonDisabledImageProviderUrl(this.object.circuit) + "\" style=\"display:none\"/>";
			
			// The body width is the device's smaller side in dp minus 6, so a 360 dp side gives a
			// 354px body.
			int deviceSize = MeasureUtils
					.pixelToDip(MeasureUtils.getDeviceMinSize());
			
			html = "<body style=\"width:" + (deviceSize - 6)
					+ "px;align:center;margin:auto;background-color:transparent;\">"
					+ "<br /><div style=\"margin:5px;align:center\">" + html
					+ "</div>" + "</body>";
			// The circuit's head markup is prepended in front of the body wrapper.
			html = Settings.getInstance().getHtmlHead(this.object.circuit)
					+ html;

			this.webView.setWebViewClient(new HtmlObjectWebViewClient());

			// The base URL ends with the circuit's files directory, so relative sources in the
			// HTML resolve against that directory.
			this.webView.loadDataWithBaseURL("content://"
					+ AppManager.PACKAGE_BASE + directory.getPath() + "/",
					html, "text/html", "utf-8", "");

			// The page is transparent and rendered in software, and the circuit's screen
			// background drawable sits behind it.
			this.webView.setBackgroundColor(Color.TRANSPARENT);
			this.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			this.webView.setBackgroundDrawable(Settings.getInstance()
					.getBackgroundScreen0(this.object.circuit));
		} else {
			this.backImage.setVisibility(View.VISIBLE);
			this.webView.setVisibility(View.GONE);

			// Load default objectBackground
			this.backImage.setImageDrawable(this.object.controller
					.getObjectBackground());
		}

		// In the HTML path this tests the fully built page; in the image path it tests the raw
		// object html. Either way, "can_be_saved" shows the save button.
		if (html.indexOf("can_be_saved") >= 0) {
			this.savePicture.setVisibility(View.VISIBLE);
		} else {
			this.savePicture.setVisibility(View.GONE);
		}
	}

	private void savePictureToLibrary() {
		// Saves the object's background bitmap, not the web page, so getObjectBackground must
		// return a BitmapDrawable here.
		Misc.savePictureToLibrary(this.getContext(),
				((BitmapDrawable) this.object.controller.getObjectBackground())
						.getBitmap(), this.object.asset, true);
	}

	public HtmlObjectView(Context context, BagObject object) {
		super(context);
		if (context instanceof FlipperActivity)
			this.activity = (FlipperActivity) context;

		this.object = object;
		LayoutInflater engineInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		engineInflater.inflate(Settings.getLayoutId("jdp_bagobjecthtml"), this);

		this.buttons = new ArrayList<Button>();

		this.backImage = (ImageView) this.findViewById(Settings
				.getResourceId("jdp_backimage"));

		this.savePicture = (Button) this.findViewById(Settings
				.getResourceId("jdp_savepicturebutton"));
		this.savePicture.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				HtmlObjectView.this.savePictureToLibrary();
			}
		});

		this.webView = (WebView) this.findViewById(Settings
				.getResourceId("jdp_objectwebview"));
		// Starts black; refresh makes it transparent when HTML is shown.
		this.webView.setBackgroundColor(Color.BLACK);

		WebSettings webSettings = this.webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(false);
		// Page script reaches the interface's methods through the global name JeuDePiste.
		this.webView.addJavascriptInterface(new HtmlObjectJavascriptInterface(
				this), "JeuDePiste");

		// Refresh runs last because it uses every view found above.
		this.refresh();
	}

	private class HtmlObjectWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// When the context was not a FlipperActivity, URL handling falls back to the engine
			// activity from Settings.
			if (activity != null)
				return Misc.shouldOverrideUrlLoading(activity,
						view, url);
			else
				return Misc.shouldOverrideUrlLoading(Settings.getInstance().engineActivity,
						view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
		}
	}
}
