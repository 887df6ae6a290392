/*
 * Builds one riddle screen: the question HTML gets answer buttons spliced in as divs and is shown
 * in a WebView that can call back into Java through the object registered as JeuDePiste. Extimg
 * tags in the question become overlay images, and their heights set the page margins, so
 * setupImages must run before the body HTML is wrapped. A bottom nav bar shows previous, scroll
 * and next arrows; when the riddle has a single answer and an extimg image, a native answer button
 * takes the scroll arrow's place instead. While the riddle is unsolved, a countdown loop refreshes
 * the chrono every 100 ms and can play a looping tic-tac sound. refresh() recomputes each answer
 * state and pushes only the changed states to the page as JavaScript.
 */
package com.oblavan.base.components.riddles;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblavan.base.AppManager;
import com.oblavan.base.RiddlesActivity;
import com.oblavan.base.Settings;
import com.oblavan.base.data.CircuitRiddle;
import com.oblavan.base.data.RiddleAnswer;

import common.utils.M;
import common.utils.MeasureUtils;
import common.utils.Misc;
import common.utils.Strings;
import common.utils.animations.AnimationHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;

public class RiddleView extends LinearLayout {
	public static final boolean NATIVE_BUTTONS = false;
	CircuitRiddle riddle;
	RiddlesActivity activity;
	protected FrameLayout rootView;
	// Barre du chrono
	View riddleBar;
	View riddleBarLeft;
	View riddleBarRight;
	ImageView coin;
	ImageView actualCoinImage;
	TextView coinCount;
	TextView actualCoinLabel;
	TextView countdown;
	TextView actualChronoLabel;
	ImageView clock;
	ImageView actualChronoImage;
	View riddleNavBar;
	ImageButton riddleLeft;		// fleche previous
	ImageButton riddleDown;		// fleche scroll
	ImageButton riddleRight;	// fleche next
	/**
	 * Created lazily by updateNavBar, and only when answerInRiddleNavBar is set;
	 * riddleAnswerButtonState holds the state it last got (0 disabled, 1 answer, 2 next riddle).
	 */
	Button riddleAnswerButton = null;
	int riddleAnswerButtonState = 1;
	// Bouton a afficher par dessus le html
	ArrayList<Button> pendingButtons;
	/**
	 * Indexed like buttonStates: one slot per answer whose type is not 10, in answer order, filled
	 * by successive showButton calls.
	 */
	ArrayList<Button> buttons;			// liste des boutons
	// Code html
	WebView webView;
	ViewGroup webViewCont;
	// Overlays
	boolean overlay;
	boolean topOverlay;
	float topOverlayHeight = 0;
	float bottomOverlayHeight = 0;
	boolean topRightOverlay;
	boolean topCornerOverlay;
	// Etats des boutons de reponse
	ArrayList<Integer> buttonStates;
	/**
	 * Non-null only when the single answer is shown as a native button in the nav bar instead of
	 * as an HTML div.
	 */
	RiddleAnswer answerInRiddleNavBar = null;
	Timer navBarTimer = null;
	
	/**
	 * Starts true, so the first showNavBar call does not fade in a bar that is already visible.
	 */
	protected boolean navBarShown = true;
	/**
	 * Null means not looked up yet; an empty string means the question has no tic-tac tag or the
	 * sound could not be opened, so later ticks skip it.
	 */
	String ticTacSoundPath = null;
	MediaPlayer mpTicTac = null;
	/**
	 * Keeps the chrono loop going until the riddle is solved: updateCountDown posts this again
	 * every 100 ms, and while the view is hidden the loop polls without updating the display.
	 */
	private Runnable countdownRunnable = new Runnable() {
		public void run() {
    		// Si la bonne reponse n'a pas ete trouvee et que la riddle view est toujours presente
    		if (riddle.controller.solved == 0) {
    			if (isShown()) {
    				updateCountDown();
    			}
    			else {
    				// Si la riddle view n'est plus presente, on regarde le chrono 100ms plus tard
    				postDelayed(countdownRunnable, 100);
    			}
    		}
        }
    };
	
	// ===========================================================
	
	public RiddleView(Context context, CircuitRiddle r) {
		super(context);
		// The exact class is compared, so a subclass of RiddlesActivity leaves activity null.
		if (context.getClass().equals(RiddlesActivity.class)) {
			this.activity = (RiddlesActivity)context;
		}
		this.riddle = r;
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated into this LinearLayout, and every findViewById below looks up
		// names resolved through Settings.
		layoutInflater.inflate(Settings.getLayoutId("jdp_riddle"), this);
		rootView = (FrameLayout)findViewById(Settings.getResourceId("jdp_riddleroot"));
		riddleBar = findViewById(Settings.getResourceId("jdp_riddlebar"));
		riddleBarLeft = findViewById(Settings.getResourceId("jdp_riddlebarleft"));
		riddleBarRight = findViewById(Settings.getResourceId("jdp_riddlebarright"));
		// The actual* aliases start on their natural widgets; updateChronoCoinSide may later swap
		// them so the chrono shows in the coin widgets and the other way round.
		actualCoinImage = coin = (ImageView)findViewById(Settings.getResourceId("jdp_riddlecoinicon"));
		actualCoinLabel = coinCount = (TextView)findViewById(Settings.getResourceId("jdp_riddlecoincount"));
		actualChronoLabel = countdown = (TextView)findViewById(Settings.getResourceId("jdp_riddlecountdown"));
		actualChronoImage = clock = (ImageView)findViewById(Settings.getResourceId("jdp_riddleclock"));
		// Both bar halves start transparent; updateChronoCoinSide may tint one of them when a
		// corner image is present.
		riddleBarLeft.setBackgroundColor(0x00000000);
		riddleBarRight.setBackgroundColor(0x00000000);
		
		riddleNavBar = findViewById(Settings.getResourceId("jdp_riddlenavbar"));
		riddleLeft = (ImageButton)findViewById(Settings.getResourceId("jdp_riddleleft"));
		riddleDown = (ImageButton)findViewById(Settings.getResourceId("jdp_riddledown"));
		riddleRight = (ImageButton)findViewById(Settings.getResourceId("jdp_riddleright"));
		riddleLeft.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				riddle.circuit.controller.jumpHistoryPrevious(riddle);
				showNavBar();
			}
		});
		// Goes forward in history when possible; otherwise only a non-compulsory riddle opens the
		// skip dialog, and a compulsory one just re-shows the bar.
		riddleRight.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (riddle.circuit.controller.hasHistoryNext(riddle)) {
					riddle.circuit.controller.jumpHistoryNext(riddle);
				}
				else
				if (riddle.compulsory == 0) {
					riddle.controller.skipDialog();
				}
				showNavBar();
			}
		});
		// After paging down, updateNavBar is polled every 100 ms for 1000 ms, ten times in all, so
		// the down arrow disappears once the scroll reaches the bottom.
		riddleDown.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				scrollDown();
				showNavBar();
				updateNavBarDurationDelay(1000, 100);
			}
		});
		pendingButtons = new ArrayList<Button>();
		buttons = new ArrayList<Button>();
		webView = (WebView)findViewById(Settings.getResourceId("jdp_riddlewebview"));
		webViewCont = (ViewGroup)findViewById(Settings.getResourceId("jdp_webviewcont"));
		webView.setOnTouchListener(new View.OnTouchListener() {
			// Returning false lets the WebView still handle the touch for scrolling and taps.
			public boolean onTouch(View arg0, MotionEvent arg1) {
				showNavBar();
				updateNavBarDurationDelay(1000, 100);
				return false;
			}
		});
		
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setLightTouchEnabled(false);
		// The name JeuDePiste must match the calls written into the lang attributes of the
		// generated button divs.
		webView.addJavascriptInterface(new RiddleJavascriptInterface(this), "JeuDePiste");
		File circuitFilesDirectory = Settings.getInstance().getFilesDirectory(riddle.circuit);
		
		String html = riddle.htmlQuestion;
		// Determine if we have an answer action in the bottom navbar
		int nb = riddle.answers.size();
		int nbButtons = 0;
		for(int i = 0; i < nb; i++) {
			RiddleAnswer answer = riddle.answers.get(i);
			if (answer.type != 10) {
				answerInRiddleNavBar = answer;
				nbButtons += 1;
			}
		}
		
		// The nav-bar button is kept only with exactly one answer button, no %@ placeholder in the
		// question, and at least one extimg tag.
		if (nbButtons != 1) {
			// not 1 button exactly
			answerInRiddleNavBar = null;
		}
		
		if (html.indexOf("%@") >= 0) {
			// the answer placeholder is present in body
			answerInRiddleNavBar = null;
		}

		if (nbButtons != 1) {
			// not 1 button exactly
			answerInRiddleNavBar = null;
		}
		
		if (html.indexOf("%@") >= 0) {
			// the answer placeholder is present in body
			answerInRiddleNavBar = null;
		}

		// no external image in the question
		if (html.indexOf("<extimg") < 0) {
			// Example: answers of types 10 and 3 in a question that has an extimg tag and no %@
			// keep the type 3 answer in the nav bar, and no HTML button is generated.
			answerInRiddleNavBar = null;
		}

		buttonStates = new ArrayList<Integer>();
		if (answerInRiddleNavBar == null) {
			// Each answer whose type is not 10 adds exactly one buttonStates entry and one div, so
			// the list stays parallel to the compacted answer order that refresh and updateButton
			// rebuild.
			for(int i = 0; i < nb; i++) {
				RiddleAnswer answer = riddle.answers.get(i);
				if(answer.type != 10) {
					// Each button replaces the first %@ still left, so placeholders are filled in
					// answer order; e.g. "A %@ B" with two buttons puts the first in place of %@
					// and appends the second after a line break.
					int searchIndex = html.indexOf("%@");
					String buttonCode = null;
					boolean generateCode = false;
					// Types 12 and 15 always get an active answer div, even when the riddle is
					// solved.
					if (answer.type == 12 || answer.type == 15) {
						buttonStates.add(1);
						if (!generateCode) {
							// The div id uses the answer index i, which counts type 10 answers
							// too; refresh finds elements by that same id.
							buttonCode = "<center><br /><div id=\"button" + i + "\" class=\"activebutton\" lang=\"JeuDePiste.answer(" + i + ");\" ontouchstart=\"javascript:pressed(this); return true;\" ontouchend=\"javascript:released(this); return false;\" ontouchcancel=\"javascript:cancel(this); return true;\" ontouchmove=\"javascript:cancel(this); return true;\">" + answer.title + "</div><br /></center>";
						}
					}
					else
					if (riddle.controller.solved != 0 && riddle.possibleRetry == 0) {
						// L'enigme est gagnee et ne peut plus etre rejouee
						buttonStates.add(2);
						if (!generateCode) {
							// A solved riddle without retry shows a Next Riddle div that calls
							// JeuDePiste.next() instead of answering.
							buttonCode = "<center><br /><div id=\"button" + i + "\" class=\"activebutton\" lang=\"JeuDePiste.next();\" ontouchstart=\"javascript:pressed(this); return true;\" ontouchend=\"javascript:released(this); return false;\" ontouchcancel=\"javascript:cancel(this); return true;\" ontouchmove=\"javascript:cancel(this); return true;\">" + Settings.getString("jdp_NextRiddle") + "</div><br /></center>";
						}
					}
					else
					if (!answer.controller.isOpened()) {
						buttonStates.add(0);
						if (!generateCode) {
							// A closed answer gets the unactivebutton class and no touch handlers,
							// so it cannot be pressed until refresh changes it.
							buttonCode = "<center><br /><div id=\"button" + i + "\" class=\"unactivebutton\">" + answer.title + "</div><br /></center>";
						}
					}
					else
					{
						buttonStates.add(1);
						if (!generateCode) {
							buttonCode = "<center><br /><div id=\"button" + i + "\" class=\"activebutton\" lang=\"JeuDePiste.answer(" + i + ");\" ontouchstart=\"javascript:pressed(this); return true;\" ontouchend=\"javascript:released(this); return false;\" ontouchcancel=\"javascript:cancel(this); return true;\" ontouchmove=\"javascript:cancel(this); return true;\">" + answer.title + "</div><br /></center>";
						}
					}
				
					if (searchIndex >= 0) {
						// The +2 skips the two characters of the %@ placeholder.
						html = html.substring(0, searchIndex) + buttonCode + html.substring(searchIndex+2);
					} else {
						html += "<br />" + buttonCode;
					}
				}
			}
		}
		// Tag replacement runs on the assembled HTML, so it also applies to answer titles inserted
		// above.
		html = riddle.circuit.controller.replaceGoldTags(html);
		html = riddle.circuit.controller.replaceSoundTags(html);
		html = riddle.circuit.controller.replaceTags(html);
		// Mise a jour du nombre de pieces, et de l'image de piece eventuellement
		if (riddle.circuit.controller.gold != null) {
			// Image du de pieces
			if (riddle.circuit.coinImage.length() > 0) {
				// The coin icon is replaced only when the circuit names a coin image; its file is
				// read from the circuit files directory.
				coin.setImageDrawable(Drawable.createFromPath(Settings.getInstance().getFilesDirectory(riddle.circuit, riddle.circuit.coinImage).getPath()));
			}
			// Nombre de pieces
			actualCoinLabel.setText("" + riddle.circuit.controller.gold.value);
		}
		// Une seule fois à l'ouverture, les images d'etats de boutons
		html += "<img src=\"" + Settings.getInstance().getButtonPressedImageProviderUrl(riddle.circuit) + "\" style=\"display:none\"/>";
		// Both state images are placed once in the page as hidden images, so they are loaded
		// before any button changes class.
		html += "<img src=\"" + Settings.getInstance().getButtonDisabledImageProviderUrl(riddle.circuit) + "\" style=\"display:none\"/>";

		riddle.controller.readStarts();
		// The original question is parsed, not the built HTML; this must run before the margins
		// below because it sets overlay and the overlay heights.
		setupImages(riddle.htmlQuestion);
		
		String preTitle = "<br><center><b>" + riddle.title + "</b></center><br>";
		String preHtml = "";
		// With a front overlay image, the bold title is replaced by a blank line so it does not
		// sit under the image.
		if (overlay) {
			preTitle = "<br>";
			preHtml = "";
		}
		else {
			preHtml = "<div><br><br></div>";
		}
		// Margins are at least 5 and grow to the pixelToDip value of the tallest top or bottom
		// overlay; a top value of 40 gives a top margin of 40, while 3 leaves it at 5.
		int topMargin = 5;
		int bottomMargin = 5;
		if (MeasureUtils.pixelToDip(bottomOverlayHeight) > bottomMargin) {
			bottomMargin = MeasureUtils.pixelToDip(bottomOverlayHeight);
		}
		if (MeasureUtils.pixelToDip(topOverlayHeight) > topMargin) {
			topMargin = MeasureUtils.pixelToDip(topOverlayHeight);
		}
		// The body width is pixelToDip of the device's smaller dimension minus 6, centered, with a
		// transparent background so the root and WebView backgrounds show through.
		html = "<body style=\"width:"+(MeasureUtils.pixelToDip(MeasureUtils.getDeviceMinSize())-6)+"px;align:center;margin:auto;background-color:transparent;\"><script type=\"text/javascript\">var elem;</script>"+preHtml+preTitle+"<div style=\"margin:"+topMargin+"px 5px "+bottomMargin+"px 5px;align:center\">"+html+"</div><br><br></body>";
		html = Settings.getInstance().getHtmlHead(riddle.circuit)+html;
		webView.setWebViewClient(new RiddleWebViewClient());
		webView.setFocusableInTouchMode(false);
		// The base URL points at the circuit's files directory, so relative image and sound
		// sources in the HTML resolve there.
		webView.loadDataWithBaseURL("content://"+AppManager.PACKAGE_BASE+circuitFilesDirectory.getPath()+"/",html,"text/html", "utf-8", "");
		// The chrono starts blank and hidden; updateCountDown shows it only when a countdown is
		// running.
		actualChronoLabel.setText("");
		actualChronoImage.setVisibility(View.GONE);
		if (riddle.controller.solved == 0) {
			updateCountDown();
		}
		if (answerInRiddleNavBar != null) {
			// Builds the native answer button now, since refresh later assumes it exists in this
			// mode.
			updateNavBar();
		}
		
		showNavBar();
		updateNavBarDurationDelay(1000, 100);
		
		webView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		rootView.setBackgroundDrawable(Settings.getInstance().getBackgroundScreen0(riddle.circuit));
	}
	
	// ===========================================================
	
	public void showNavBar() {
		// A pending hide timer is cancelled; the fade-in runs only when the bar was hidden, so
		// repeated calls do not restart the animation.
		if (navBarTimer != null) {
			navBarTimer.cancel();
			navBarTimer.purge();
		}
		if (!navBarShown) {
			navBarShown = true;
			AnimationHelper.fadeIn(this.riddleNavBar);
		}
	}

	/**
	 * The fade is posted to the UI thread through the riddles activity; when that activity is null
	 * the flag still becomes false but no fade runs.
	 */
	public void hideNavBar() {
		if (navBarTimer != null) {
			navBarTimer.cancel();
			navBarTimer.purge();
			navBarTimer = null;
		}
		if (navBarShown) {
			navBarShown = false;
			if (Settings.getInstance().riddlesActivity != null) {
				Settings.getInstance().riddlesActivity.runOnUiThread(new Runnable() {
					public void run() {
						AnimationHelper.fadeOut(riddleNavBar);
					}
				});
			}
		}
	}
	
	/**
	 * Maps the answer index to its compact slot by skipping type 10 answers; for answer types [10,
	 * 3, 12], index 2 maps to slot 1.
	 */
	private void updateButton(final int index) {
		// buttons and buttonStates have no entry for the answers of type 10
		int j = 0;
		for (int i = 0; i < index; i++) {
			if (riddle.answers.get(i).type != 10) {
				j += 1;
			}
		}
		// buttons must already hold slot j, so showButton has to be called for the answers in
		// order.
		Button button = buttons.get(j);
		int state = buttonStates.get(j);
		final RiddleAnswer answer = riddle.answers.get(index);
		button.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), Typeface.BOLD);
		// State 0 greys the text, shows the disabled image and removes the click handler.
		if (state == 0) {
			button.setText(answer.title);
			button.setTextColor(0xff999999);
			button.setBackgroundDrawable(Settings.getInstance().getButtonDisabledImage(riddle.circuit));
			button.setOnClickListener(null);
		} else if (state == 1) {
			button.setText(answer.title);
			button.setTextColor(0xffffffff);
			button.setBackgroundDrawable(Settings.getInstance().getButtonNormalImage(riddle.circuit));
			button.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					answer(index);
				}
			});
			// The touch listener only swaps the background for press feedback; returning false
			// lets the click listener still fire.
			button.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					Button b = (Button) v;
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							b.setBackgroundDrawable(Settings.getInstance().getButtonPressedImage(riddle.circuit));
							break;
						case MotionEvent.ACTION_UP:
							b.setBackgroundDrawable(Settings.getInstance().getButtonNormalImage(riddle.circuit));
							break;
						case MotionEvent.ACTION_CANCEL:
							b.setBackgroundDrawable(Settings.getInstance().getButtonNormalImage(riddle.circuit));
							break;
					}
					return false;
				}
			});
		} else if (state == 2) {
			button.setText(Settings.getString("jdp_NextRiddle"));
			button.setTextColor(0xffffffff);
			button.setBackgroundDrawable(Settings.getInstance().getButtonNormalImage(riddle.circuit));
			button.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					next();
				}
			});
			button.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					Button b = (Button) v;
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							b.setBackgroundDrawable(Settings.getInstance().getButtonPressedImage(riddle.circuit));
							break;
						case MotionEvent.ACTION_UP:
							b.setBackgroundDrawable(Settings.getInstance().getButtonNormalImage(riddle.circuit));
							break;
						case MotionEvent.ACTION_CANCEL:
							b.setBackgroundDrawable(Settings.getInstance().getButtonNormalImage(riddle.circuit));
							break;
					}
					return false;
				}
			});
		}
	}

    /**
     * The button is M.d(162) wide and M.d(42) tall, centered horizontally in the WebView with x =
     * (width - M.d(162)) / 2, and placed M.d(offset) from the top.
     */
    public void showButton(final int index, int offset) {
        Button button = new Button(this.getContext());
        AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(
                M.d(162), M.d(42), (webView.getWidth() - M.d(162)) / 2, M.d(offset) );
        button.setLayoutParams(layoutParams);
        buttons.add(button);
        updateButton(index);
        pendingButtons.add(button);
        addPendingButtons();

    }

	
	public void next() {
		riddle.controller.nextRiddle();
	}

	/**
	 * Non-negative values answer that riddle answer; -1 opens the skip dialog, -2 moves on, -3
	 * opens a choice menu, and any other negative value does nothing.
	 */
	public void answer(final int index) {
		if (index >= 0) {
			final RiddleAnswer answer = riddle.answers.get(index);
			answer.controller.answerButtonClicked();
		} else if (index == -1) {
			riddle.controller.skipDialog();
		} else if (index == -2) {
			next();
		} 
		else if (index == -3) {
			final int skipIndex;
			final int tipIndex;
			final int nextIndex;
			int nb = 0;
			// Menu positions are given in a fixed order, skip, tip, next; an absent entry gets -1,
			// which no item position can match.
			if (riddle.controller.solved == 0 && riddle.compulsory == 0) {
				skipIndex = nb;
				nb += 1;
			}
			else {
				skipIndex = -1;
			}
			// Example: unsolved, not compulsory, with opened tips gives skip 0, tip 1, next -1, nb
			// 2 and the items Skip, Buy, Cancel; a solved riddle gives only Next and Cancel.
			if (riddle.controller.solved == 0 && riddle.controller.getOpenedTips().size() > 0) {
				tipIndex = nb;
				nb += 1;
			}
			else {
				tipIndex = -1;
			}
			if (riddle.controller.solved != 0) {
				nextIndex = nb;
				nb += 1;
			}
			else {
				nextIndex = -1;
			}
			int itemIndex = 0;
			// One slot beyond nb is kept for Cancel, which is always last.
			CharSequence[] items = new CharSequence[nb+1];
			final int nbFinal = nb;
			if (skipIndex >= 0) {
				items[itemIndex] = Settings.getString("jdp_Skip");
				itemIndex += 1;
			}
			if (tipIndex >= 0) {
				items[itemIndex] = Settings.getString("jdp_BuyIndice");
				itemIndex += 1;
			}
			if (nextIndex >= 0) {
				items[itemIndex] = Settings.getString("jdp_NextRiddle");
				itemIndex += 1;
			}
			items[itemIndex] = Settings.getString("jdp_Cancel");
			itemIndex += 1;
			AlertDialog.Builder alert = new AlertDialog.Builder(Settings.getInstance().riddlesActivity);
			alert.setTitle(Settings.getString("jdp_MakeChoice"));
			alert.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					dialog.cancel();
					// Positions at or beyond nbFinal are Cancel, which only closes the dialog.
					if (item < nbFinal) {
						if (item == skipIndex) {
							riddle.controller.skipDialog();
						}
						if (item == tipIndex) {
							riddle.controller.tipDialog();
						}
						if (item == nextIndex) {
							riddle.controller.nextRiddle();
						}
					}
				}
			});
			alert.show();
		}
	}

	/**
	 * Uses the same conditions as the -3 dialog, plus a context item shown only once solved and
	 * when htmlAnswer is not blank; the menu must hold all four items, since findItem gives null
	 * for an absent one.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mi;
		
		mi = menu.findItem(Settings.getResourceId("jdp_skip"));
		mi.setVisible(riddle.controller.solved == 0 && riddle.compulsory == 0);
		mi = menu.findItem(Settings.getResourceId("jdp_next"));
		mi.setVisible(riddle.controller.solved != 0);
		mi = menu.findItem(Settings.getResourceId("jdp_context"));
		mi.setVisible(riddle.htmlAnswer.trim().length() > 0 && riddle.controller.solved != 0);
		mi = menu.findItem(Settings.getResourceId("jdp_buy"));
		mi.setVisible(riddle.controller.solved == 0 && riddle.controller.getOpenedTips().size() > 0);
		
		return true;
	}
	
	/**
	 * Returns false for items not handled here, so other handlers can act on them.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		if (item.getItemId() == Settings.getResourceId("jdp_skip")) {
			handled = true; riddle.controller.skipDialog();
		} 
		else
		if (item.getItemId() == Settings.getResourceId("jdp_next")) {
			handled = true; riddle.controller.nextRiddle();
		}
		else
		if (item.getItemId() == Settings.getResourceId("jdp_buy")) {
			handled = true; riddle.controller.tipDialog();
		}
		else
		if (item.getItemId() == Settings.getResourceId("jdp_context")) {
			handled = true; Settings.getInstance().riddlesActivity.pushRiddleContext(riddle);
		}
		return handled;
	}
	
	public void addPendingButtons() {
		int nb = pendingButtons.size();
		for (int i = 0; i < nb; i++) {
			Button button = pendingButtons.get(i);
			webView.addView(button);
		}
		pendingButtons.clear();
	}
	
	/**
	 * Called when the view becomes visible, so reward items are shown against the riddles activity
	 * at that time.
	 */
	public void gotVisible() {
		// Affichage des parties concernees par la validation de tous les controles d'acces
		riddle.controller.showCurrentlyActiveRewardItems(Settings.getInstance().riddlesActivity);
	}
	
	// Arret du son tic tac
	public void byeBye() { 
		// Nulling the player lets a later updateCountDown create a new one while the countdown
		// still runs.
		if (mpTicTac != null) {
			mpTicTac.stop();
			mpTicTac.release();
			mpTicTac = null;
		}
	}
	
	public void refresh() {
		refresh(false);
	}

	/**
	 * Only changes from the stored state produce script; transitions to 0 and to 2 update the
	 * matching div in the page.
	 */
	public void refresh(final boolean force) {
		if (answerInRiddleNavBar == null) {
			int j = 0;
			String javascript = "";
			int nb = riddle.answers.size();
			for(int i = 0; i < nb; i++) {
				RiddleAnswer answer = riddle.answers.get(i);
				if (answer.type != 10) {
					int buttonState = buttonStates.get(j);
					int newState;
					// The states are computed by the same rules the constructor used to build the
					// divs.
					if (answer.type == 12 || answer.type == 15) {
						newState = 1;
					} 
					else
					if (riddle.controller.solved != 0 && riddle.possibleRetry == 0) {
						if (buttonState == 2) {
							newState = 2;
						}
						else
						if (force) {
							newState = 2;
						}
						else {
							// the next button does not appear immediately
							newState = 0;
							// On solving, an unforced refresh first disables the button and calls
							// refresh(true) 2000 ms later, which then sets state 2; e.g. state 1
							// goes to 0 now and to Next Riddle after two seconds.
							postDelayed(new Runnable() {
								public void run() {
									refresh(true);
								}
							}, 2000);
						}
					} 
					else
					if (!answer.controller.isOpened()) {
						newState = 0;
					} 
					else
					{
						newState = 1;
					}
					if (buttonState != newState) {
						// j is the compact slot, while i in the element id is the full answer
						// index.
						buttonStates.set(j, newState);
						if (newState == 0) {
							// The if (elem) check skips answers whose div is not in the page.
							javascript += "elem=(document.getElementById(\"button" + i + "\")); if (elem) { elem.ontouchstart=function(){}; elem.className='unactivebutton'; } ";
						}
						else
						if (newState == 2) {
							// The Next Riddle string is inserted inside single quotes in the
							// script.
							javascript += "elem=(document.getElementById(\"button" + i + "\")); if (elem) { elem.innerHTML='"+Settings.getString("jdp_NextRiddle")+"'; elem.lang='JeuDePiste.next();'; elem.ontouchstart=function(){pressed(this); return true;}; elem.className='activebutton'; } ";
						}
					}
					j += 1;
				}
			}
			
			// Mise a jour du nombre de pieces d'or
			if (riddle.circuit.controller.gold != null) {
				actualCoinLabel.setText("" + riddle.circuit.controller.gold.value);
			}
			
			if (javascript.length() > 0) {
				// A javascript: URL runs the collected statements inside the loaded page as one
				// function call.
				webView.loadUrl("javascript:(function() {" + javascript + "})()");
			}
		}
		else {
			refreshAnswerButtonInRiddleNavBar(force);
		}
	}
	
	/**
	 * Applies the same state rules to the single native button; riddleAnswerButton must exist,
	 * which updateNavBar ensures from the constructor on.
	 */
	protected void refreshAnswerButtonInRiddleNavBar(boolean force) {
		int newState;
		if (answerInRiddleNavBar.type == 12 || answerInRiddleNavBar.type == 15) {
			newState = 1;
		} 
		else
		if (riddle.controller.solved != 0 && riddle.possibleRetry == 0) {
			if (riddleAnswerButtonState == 2) {
				newState = 2;
			}
			else
			if (force) {
				newState = 2;
			}
			else {
				// the next button does not appear immediately
				newState = 0;
				// The delayed refresh(true) comes back here through refresh with force set, so the
				// Next Riddle state is then applied.
				postDelayed(new Runnable() {
					public void run() {
						refresh(true);
					}
				}, 2000);
			}
		} 
		else
		if (!answerInRiddleNavBar.controller.isOpened()) {
			newState = 0;
		} 
		else
		{
			newState = 1;
		}

		if (newState == 0) {
			riddleAnswerButton.setEnabled(false);
			riddleAnswerButton.setOnClickListener(null);
		}
		else
		{
			riddleAnswerButton.setEnabled(true);
			if (newState == 2) {
				riddleAnswerButton.setText(Settings.getString("jdp_NextRiddle"));
				riddleAnswerButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						next();
					}
				});

			}
			else
			{
				riddleAnswerButton.setText(answerInRiddleNavBar.title);
				riddleAnswerButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						answerInRiddleNavBar.controller.answerButtonClicked();
					}
				});
			}
		}
		// Keeping the state lets a later call see that Next Riddle was already reached and not
		// disable the button again.
		riddleAnswerButtonState = newState;
	}
	
	/**
	 * Scans every extimg tag; the text between the tag start plus 8 and the following </extimg> is
	 * read as parameters, so each extimg must have a closing tag.
	 */
	protected void setupImages(String html) {
		int idx = 0;
		int idx2;
		overlay = false;
		topOverlay = false;
		topOverlayHeight = 0;
			
		while (true) {
			String paramString;
			String src;
			String order;
			String align;
			
			idx2 = html.indexOf("<extimg", idx);
			if (idx2 >= 0) {
				// Plus 8 skips "<extimg" and the character after it, and the next search starts
				// there, so each tag is handled once.
				idx = idx2 + 8;
				idx2 = html.indexOf("</extimg>",idx);
				paramString = html.substring(idx, idx2);
				src = Strings.extractParamFromString(paramString, "src");
				if (src != null && src.length() > 0) {
					Drawable draw = Settings.getInstance().getDPIDrawable(riddle.circuit, src);
					float deviceMinSize = MeasureUtils.getDeviceMinSize();
					if (draw != null) {
						float width = draw.getIntrinsicWidth();
						float height = draw.getIntrinsicHeight();
				        order = Strings.extractParamFromString(paramString, "order");
				        // "back" sets the image as the WebView background; "front" adds a scaled
				        // ImageView above it in the root frame.
				        if (order.equals("back")) {
				        	webView.setBackgroundDrawable(draw);
				        }
				        else
				        if (order.equals("front")) {
				        	overlay = true;
				    		ImageView image = new ImageView(getContext());
				    		image.setImageDrawable(draw);
				    		image.setScaleType(ImageView.ScaleType.FIT_XY);
					        FrameLayout.LayoutParams params = null;
					        align = Strings.extractParamFromString(paramString, "align");
					        if (align.equals("topleft")) {
					        	// Corner images are 0.3 of the device's smaller dimension wide
					        	// with height kept to the aspect ratio; a 200x100 image on a 720
					        	// wide device becomes 216 by 108.
					        	float overlayNewWidth = deviceMinSize * 0.3f;
					        	float newHeight = height*overlayNewWidth/width;
					        	params = new FrameLayout.LayoutParams((int)overlayNewWidth,(int)newHeight, Gravity.TOP | Gravity.LEFT);
					        	topOverlay = true;
					        	topCornerOverlay = true;
					        	topRightOverlay = false;
					        	// Only the tallest top image counts, since it sets the top margin
					        	// of the HTML.
					        	if (newHeight > topOverlayHeight) {
						        	topOverlayHeight = newHeight;
					        	}
					        }
					        else
					        if (align.equals("topright")) {
					        	float overlayNewWidth = deviceMinSize * 0.3f;
					        	float newHeight = height*overlayNewWidth/width;
					        	params = new FrameLayout.LayoutParams((int)overlayNewWidth,(int)newHeight, Gravity.TOP | Gravity.RIGHT);
					        	topOverlay = true;
					        	topCornerOverlay = true;
					        	topRightOverlay = true;
					        	if (newHeight > topOverlayHeight) {
						        	topOverlayHeight = newHeight;
					        	}
					        }
					        else
					        if (align.equals("bottomright")) {
					        	float overlayNewWidth = deviceMinSize * 0.3f;
					        	float newHeight = height*overlayNewWidth/width;
					        	params = new FrameLayout.LayoutParams((int)overlayNewWidth,(int)newHeight, Gravity.BOTTOM | Gravity.RIGHT);
					        	
					        }
					        else
					        if (align.equals("bottomleft")) {
					        	float overlayNewWidth = deviceMinSize * 0.3f;
					        	float newHeight = height*overlayNewWidth/width;
					        	params = new FrameLayout.LayoutParams((int)overlayNewWidth,(int)newHeight, Gravity.BOTTOM | Gravity.LEFT);
					        	
					        }
					        else
					        if (align.equals("top")) {
					        	// Full-width images scale to the device's smaller dimension; a
					        	// 400x100 image at 720 becomes 180 high.
					        	float newHeight = height*deviceMinSize/width;
					        	params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, (int)newHeight, Gravity.TOP);
					        	topOverlay = true;
					        	if (newHeight > topOverlayHeight) {
						        	topOverlayHeight = newHeight;
					        	}
					        }
					        else
					        if (align.equals("bottom")) {
					        	float newHeight = height*deviceMinSize/width;
					        	params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, (int)(height*deviceMinSize/width), Gravity.BOTTOM);
					        	if (newHeight > bottomOverlayHeight) {
						        	bottomOverlayHeight = newHeight;
					        	}
					        	
					        }
					    	// Any other align value leaves params null, so the image is not added.
					    	if (params != null) {
					    		image.setLayoutParams(params);
					    		rootView.addView(image);
					    	}
				        }
					}
				}
			}
			else
			{
				break;
			}
		}
		
        // Brought to front after the overlays are added, so they never cover the nav bar.
        this.riddleNavBar.bringToFront();
		
        // Il faut placer correctement le chrono et les pieces, et mettre un fond e la barre *APRES* l'eventuel affichage des autres objets
        updateChronoCoinSide();
        
		// A corner image would otherwise cover the chrono bar, so the bar is raised above it and
		// its background cleared.
		if (topCornerOverlay) {
	        // Side de la barre
			this.riddleBar.bringToFront();
	        // Fond barre
			this.riddleBar.setBackgroundColor(0x00000000);
		}
	}
	
	// True if the countdown is currently used
	protected boolean mustShowChrono() {
		// Any negative remaining time means no chrono is shown; updateCountDown handles -1 as
		// expiry.
		long now = new Date().getTime();
		long remaining = riddle.controller.getCountDownRemainingTime(now);
		return (remaining >= 0);
	}
	
	// Met e jour coté gauche ou droite utilise par le chrono et les pieces, en fonction de l'image et du position du fond de barre
	protected void updateChronoCoinSide() {
		boolean chronoSideLeft;
		// With a corner image, only one widget pair stays visible, and it shows the chrono when
		// one is running and the coins otherwise; chronoSideLeft decides which pair the actual*
		// aliases point to.
		boolean showChrono = mustShowChrono();
		
		chronoSideLeft = true;
		if (topCornerOverlay) {
			// Si on doit utiliser le coté droit on a besoin d'une image en haut e droite
			if (topRightOverlay) {
				countdown.setVisibility(View.INVISIBLE);
				clock.setVisibility(View.INVISIBLE);
				coinCount.setVisibility(View.VISIBLE);
				coin.setVisibility(View.VISIBLE);
				riddleBarLeft.setBackgroundColor(0x88ffffff);
				riddleBarRight.setBackgroundColor(0x00000000);
				chronoSideLeft = !showChrono;
			}
			else {
				countdown.setVisibility(View.VISIBLE);
				clock.setVisibility(View.VISIBLE);
				coinCount.setVisibility(View.INVISIBLE);
				coin.setVisibility(View.INVISIBLE);
				riddleBarLeft.setBackgroundColor(0x00000000);
				riddleBarRight.setBackgroundColor(0x88ffffff);
				chronoSideLeft = showChrono;
			}
		}
		
		if (chronoSideLeft) {
			// Aliases change only when the side changes, and reverseChronoCoinPos then moves the
			// shown texts and images so they follow the new aliases.
			if (actualChronoImage != clock) {
				actualChronoImage = clock;
				actualChronoLabel = countdown;
				actualCoinImage = coin;
				actualCoinLabel = coinCount;
				reverseChronoCoinPos();
			}
		} else {
			if (actualChronoImage != coin) {
				actualChronoImage = coin;
				actualChronoLabel = coinCount;
				actualCoinImage = clock;
				actualCoinLabel = countdown;
				reverseChronoCoinPos();
			}
		}
		
		// Without gold, whichever pair now holds the coin is hidden and its bar half made
		// transparent.
		if (riddle.circuit.controller.gold == null) {
			actualCoinImage.setVisibility(View.INVISIBLE);
			actualCoinLabel.setText("");
			if (chronoSideLeft) {
				riddleBarLeft.setBackgroundColor(0x00000000);
			} else {
				riddleBarRight.setBackgroundColor(0x00000000);
			}
		}
	}
	
	/**
	 * Must run right after the aliases are reassigned: it swaps the text and drawable between the
	 * chrono pair and the coin pair.
	 */
	protected void reverseChronoCoinPos() {
		CharSequence tmpStr = actualChronoLabel.getText();
		actualChronoLabel.setText(actualCoinLabel.getText());
		Drawable tmpDrawable = actualChronoImage.getDrawable();
		actualChronoImage.setImageDrawable(actualCoinImage.getDrawable());
		actualCoinLabel.setText(tmpStr);
		actualCoinImage.setImageDrawable(tmpDrawable);
	}

    @Override
	protected void onDetachedFromWindow() {
		// Stops and releases the tic-tac player when the view leaves the window.
		super.onDetachedFromWindow();
		byeBye();
	}
	
	public void scrollEnd() {
		// In nav-bar answer mode updateNavBar is not run here, since the answer button replaces
		// the scroll arrow.
		if (answerInRiddleNavBar == null) {
			updateNavBar();
		}
	}

	/**
	 * Runs updateNavBar every delay ms until duration is used up; 1000 and 100 give runs at 100,
	 * 200 and so on up to 1000 ms, ten in all, and none in nav-bar answer mode.
	 */
	protected void updateNavBarDurationDelay(final long duration, long delay) {
		if (answerInRiddleNavBar == null) {
			webView.postDelayed(new Runnable() {
				public void run() {
					updateNavBar();
					long newDuration = duration-delay;
					if (newDuration > 0) {
						updateNavBarDurationDelay(newDuration,delay);
					}
				}
			}, delay);
		}
	}
	
	protected void updateNavBarDelayed(final long delay) {
		webView.postDelayed(new Runnable() {
			public void run() {
				updateNavBar();
			}
		}, delay);
	}
	
	public boolean canScrollDown() {
		boolean ret = true;
		// Before layout the height is 0, so the method returns true and the down arrow stays
		// visible until it can be measured.
		if (webView.getHeight() != 0) {
			int sy = webView.getScrollY();
			float scale = webView.getScale();
			float rawHeight = webView.getContentHeight();
			float height = rawHeight*scale;
			// Content height times scale gives the content size in pixels, and sh is the largest
			// scroll offset; 1000 times 1.5 in an 800 high view gives 700, so a scrollY of 699 or
			// more counts as the bottom.
			int sh = (int)(height - (float)webView.getHeight());
			if (sh <= 0) {
				ret = false;
			}
			else
			if (sy >= sh-1) {
				ret = false;
			}
		}
		return ret;
	}
	
	public void updateNavBar() {
		// Filters are reset to white on each call so the red tint on the right arrow shows only
		// while its condition holds.
		riddleLeft.setColorFilter(Color.argb(255, 255, 255, 255));
		riddleRight.setColorFilter(Color.argb(255, 255, 255, 255));
		riddleDown.setColorFilter(Color.argb(255, 255, 255, 255));
		if (answerInRiddleNavBar != null) {
			if (riddleAnswerButton == null) {
				riddleAnswerButton = new Button(getContext());
				// On first use the answer button takes the down arrow's layout params with
				// wrap-content width and replaces the arrow in the nav bar.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)riddleDown.getLayoutParams();
				params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
				riddleAnswerButton.setLayoutParams(params);
				((RelativeLayout)riddleNavBar).removeView(riddleDown);
				((RelativeLayout)riddleNavBar).addView(riddleAnswerButton);
			}
			refreshAnswerButtonInRiddleNavBar(true);
		}
		else
		if (canScrollDown()) {
			riddleDown.setVisibility(View.VISIBLE);
		} else {
			riddleDown.setVisibility(View.INVISIBLE);
		}
		if (riddle.circuit.controller.hasHistoryPrevious(riddle)) {
			riddleLeft.setVisibility(View.VISIBLE);
		} else {
			riddleLeft.setVisibility(View.INVISIBLE);
		}
		if (riddle.circuit.controller.hasHistoryNext(riddle)) {
			riddleRight.setVisibility(View.VISIBLE);
		} else if (riddle.compulsory == 0 && !riddle.controller.isConcluded()) {
			riddleRight.setVisibility(View.VISIBLE);
			riddleRight.setColorFilter(Color.argb(255, 255, 0, 0));
		} else {
			riddleRight.setVisibility(View.INVISIBLE);
		}
	}

	public void scrollDown() {
		// False scrolls one page rather than to the bottom.
		webView.pageDown(false);
	}
	
	// =========================================================================

	private void dismissAnswersUI() {
		riddle.controller.closePopups();
	}

	private void updateCountDown() {
		long now = new Date().getTime();
		long remains = riddle.controller.getCountDownRemainingTime(now);
    	if (remains >= 0) {
    		// The remaining milliseconds are rounded up to whole seconds: 1200 shows 2, 1000 shows
    		// 1, 0 shows 0.
    		actualChronoLabel.setText(""+(int)Math.ceil(((double)remains)/1000));
    		riddleBar.setVisibility(View.VISIBLE);
    		actualChronoImage.setVisibility(View.VISIBLE);
    		// Pour e peu pres 10 fois par secondes
    		postDelayed(countdownRunnable, 100);
    		if (ticTacSoundPath == null) {
    			// Looked up once per view; an empty string records that no tic-tac sound is found.
    			ticTacSoundPath = Strings.findTagSrcAttributeInHtml(riddle.htmlQuestion, "chronotictac");
    			if (ticTacSoundPath == null) {
    				ticTacSoundPath = "";
    			}
    		}
			// Son tic tac avec le debut
			if (ticTacSoundPath.length() > 0 && mpTicTac == null) {
				mpTicTac = MediaPlayer.create(getContext(), Uri.parse("content://"+AppManager.PACKAGE_BASE+Settings.getInstance().getFilesDirectory(ticTacSoundPath)));
				// MediaPlayer.create returns null when it cannot open the sound, and clearing the
				// path stops further attempts.
				if (mpTicTac == null) {
					// Son absent ou illisible : pas de tic tac
					ticTacSoundPath = "";
				} else {
					mpTicTac.setLooping(true);
					mpTicTac.start();
				}
			}
    	}
    	else
    	if (remains == -1) {
    		actualChronoLabel.setText("0");
    		riddleBar.setVisibility(View.VISIBLE);
    		actualChronoImage.setVisibility(View.VISIBLE);
    		// Answer popups are closed before timerOver runs, so no answer can be given after the
    		// time is up.
    		dismissAnswersUI();
			riddle.controller.timerOver(getContext(),now);
			// Arret du son
			if (mpTicTac != null) {
				mpTicTac.stop();
				mpTicTac.release();
				mpTicTac = null;
			}
			// Son gong
			String soundPath = Strings.findTagSrcAttributeInHtml(riddle.htmlQuestion, "chronogong");
			if (soundPath != null && soundPath.length() > 0) {
				Misc.playSound(getContext(), soundPath,false);
			}

    	}
	}

	// ===========================================================
	// INNER CLASSES
	// ===========================================================

	private class RiddleWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Link handling is delegated, and the view's context must be an Activity for this
			// cast.
			return Misc.shouldOverrideUrlLoading((Activity)RiddleView.this.getContext(), view, url);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
		}
	}

}
