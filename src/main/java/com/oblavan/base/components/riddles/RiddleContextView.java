/*
 * Shows a solved riddle's answer page inside a WebView, with a button to move on to the next
 * riddle. The constructor builds the page from the riddle's answer HTML after tag replacement,
 * then wraps it with a title and a "next" div. The page runs with JavaScript enabled and a bridge
 * object named JeuDePiste, so the div can call next() back on this view. onPrepareOptionsMenu and
 * onOptionsItemSelected take a Menu the caller passes in and map its items to the riddle
 * controller's skip, next and tip actions.
 */
package com.oblavan.base.components.riddles;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.LinearLayout;

import com.oblavan.base.AppManager;
import com.oblavan.base.RiddlesActivity;
import com.oblavan.base.Settings;
import com.oblavan.base.data.CircuitRiddle;

import common.utils.M;
import common.utils.MeasureUtils;
import common.utils.Misc;

import java.io.File;
import java.util.ArrayList;

public class RiddleContextView extends LinearLayout {
	
	public static final boolean NATIVE_BUTTONS = false;
    
    WebView webView;
    CircuitRiddle riddle;
    RiddlesActivity activity;
    ArrayList<Integer> buttonStates;
	
    /**
     * Adds a native "next riddle" button on top of the page; the ID argument is not read. WebView
     * is an AbsoluteLayout, which is why AbsoluteLayout params are used. The button is
     * horizontally centred: if M.d(162) gave 243 and the WebView were 480 wide, x would be
     * (480-243)/2 = 118.
     */
    public void showButton(final int ID, int top) {
    	Button b = new Button(getContext());
    	AbsoluteLayout.LayoutParams p = new AbsoluteLayout.LayoutParams(M.d(162), M.d(42), (webView.getWidth()-M.d(162))/2,M.d(top));
    	b.setLayoutParams(p);
		Typeface tf = Typeface.defaultFromStyle(Typeface.BOLD);
		b.setTypeface(tf, Typeface.BOLD);
		b.setText(Settings.getString("jdp_NextRiddle"));
        b.setTextColor(Color.WHITE);
    	Drawable d = Settings.getInstance().getButtonNormalImage(riddle.circuit);
    	b.setBackgroundDrawable(d);
    	b.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				next();
			}});
    	// Swaps the background between the pressed image (on DOWN) and the normal image (on UP or
    	// CANCEL), and leaves it unchanged on MOVE. Returning false leaves the event unconsumed,
    	// so the button's own handling still fires the click listener on release.
    	b.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Button b = (Button)v;
				Drawable d = null;
				switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					break;
				case MotionEvent.ACTION_UP:
					d = Settings.getInstance().getButtonNormalImage(riddle.circuit);
					b.setBackgroundDrawable(d);
					break;
				case MotionEvent.ACTION_CANCEL:
					d = Settings.getInstance().getButtonNormalImage(riddle.circuit);
					b.setBackgroundDrawable(d);
					break;
				case MotionEvent.ACTION_DOWN:
					d = Settings.getInstance().getButtonPressedImage(riddle.circuit);
					b.setBackgroundDrawable(d);
					break;
				}
				return false;
			}});
    	webView.addView(b);
    }
    
	/**
	 * Every looked-up item must exist in the menu, because findItem returns null and the next call
	 * would fail. Skip shows only while the riddle is unsolved and compulsory is 0. Next shows
	 * once it is solved, Context is always hidden, and Buy shows only while unsolved with at least
	 * one opened tip.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem skip = menu.findItem(Settings.getResourceId("jdp_skip"));
        skip.setVisible(riddle.controller.solved==0&&riddle.compulsory==0);
        MenuItem next = menu.findItem(Settings.getResourceId("jdp_next"));
        next.setVisible(riddle.controller.solved!=0);
        MenuItem context = menu.findItem(Settings.getResourceId("jdp_context"));
        context.setVisible(false);
        MenuItem buy = menu.findItem(Settings.getResourceId("jdp_buy"));
        buy.setVisible(riddle.controller.solved==0&&riddle.controller.getOpenedTips().size()>0);
		return true;
	}	
	
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == Settings.getResourceId("jdp_skip")) {
			riddle.controller.skipDialog();
		} else if (item.getItemId() == Settings.getResourceId("jdp_next")) {
			riddle.controller.nextRiddle();
		} else if (item.getItemId() == Settings.getResourceId("jdp_buy")) {
			riddle.controller.tipDialog();
		} else return false;
		return true;
	}
	
	public void next(){
		riddle.controller.nextRiddle();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	public RiddleContextView(Context context, CircuitRiddle c) {
		super(context);
		// Uses an exact class match, not instanceof, so a subclass of RiddlesActivity leaves
		// activity null.
		if (context.getClass().equals(RiddlesActivity.class)) activity = (RiddlesActivity) context;
		riddle = c;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(Settings.getLayoutId("jdp_riddlecontext"), this);
        webView = (WebView)findViewById(Settings.getResourceId("jdp_contextwebview"));
        WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(false);
		webView.addJavascriptInterface(new RiddleContextJavascriptInterface(this), "JeuDePiste");
		File filesDirectory = Settings.getInstance().getFilesDirectory(riddle.circuit);
		String html = riddle.htmlAnswer;
		// Gold tags are replaced first, then sound tags, then the remaining generic tags.
		html = riddle.circuit.controller.replaceGoldTags(html);
		html = riddle.circuit.controller.replaceSoundTags(html);
		html = riddle.circuit.controller.replaceTags(html);
		// The call to run is stored in the lang attribute; the touch handlers named here are not
		// defined in this string.
		String nextButton = "<div align='center' id=\"buttonnext\" class=\"activebutton\" lang=\"JeuDePiste.next();\" ontouchstart=\"javascript:pressed(this); return true;\" ontouchend=\"javascript:released(this); return false;\" ontouchcancel=\"javascript:cancel(this); return true;\" ontouchmove=\"javascript:cancel(this); return true;\">"+Settings.getString("jdp_NextRiddle")+"</div>";
		// Hidden images for the pressed and disabled button states, so they load with the page
		// before the button needs them.
		html += "<img src=\""+Settings.getInstance().getButtonPressedImageProviderUrl(riddle.circuit)+"\" style=\"display:none\"/>";
		html += "<img src=\""+Settings.getInstance().getButtonDisabledImageProviderUrl(riddle.circuit)+"\" style=\"display:none\"/>";
		// The body is 6 px narrower than the converted device minimum size; if pixelToDip returned
		// 360, the body would be 354 px wide.
		html = "<body style=\"width:"+(MeasureUtils.pixelToDip(MeasureUtils.getDeviceMinSize())-6)+"px;align:center;margin:auto;background-color:transparent;\">"
			+ "<script type=\"text/javascript\">var elem;</script>"
			+ "<div align='right'></div><br /><center><b>"+riddle.title+"</b></center>"
			+ "<br /><div style=\"margin:5px;align:center\">"+html+"</div><br /><br /><center>"+nextButton+"</center><br /><br /><br /></body>";
		html = Settings.getInstance().getHtmlHead(riddle.circuit)+html;
		Log.d("HTML CTXRIDDLE HTML",html);
		webView.setWebViewClient(new RiddleWebViewClient());
		webView.loadDataWithBaseURL("content://"+AppManager.PACKAGE_BASE+filesDirectory.getPath()+"/",html,"text/html", "utf-8", "");
		// The background is made fully transparent before the circuit's background drawable is
		// set, so the drawable shows behind the page.
		webView.setBackgroundColor(0x00000000);
		webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		Drawable d = Settings.getInstance().getBackgroundScreen0(riddle.circuit);
    	webView.setBackgroundDrawable(d);
		// Called only after the page has been set up and loaded.
		riddle.controller.readStarts();
	}
	private class RiddleWebViewClient extends WebViewClient {  
		public boolean shouldOverrideUrlLoading(WebView view, String url) {  
			// Link handling goes to Misc with the activity held in Settings, not with this view's
			// activity field.
			return Misc.shouldOverrideUrlLoading(Settings.getInstance().riddlesActivity,view,url);
		}  
		public void onPageFinished(WebView view, String url) {
		}  
	}
}
