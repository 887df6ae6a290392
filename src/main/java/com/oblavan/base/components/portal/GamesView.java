/*
 * Shows a list of circuits and, when built with search on, a search bar whose queries run on a
 * background thread through SearchDownloader and come back through setSearchResult. A result that
 * is not empty replaces the list adapter, so the circuits field and the adapter always change
 * together. Tapping a row either follows a special link circuit or pushes a game detail view onto
 * the FlipperActivity. Following a link saves the current query on keyStack, and back() pops it to
 * rerun the earlier search. The constructor must inflate the layout before looking up any child
 * view; searchField, progressBar and searchDownloader are assigned only when search is true.
 */
package com.oblavan.base.components.portal;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.oblavan.base.AppManager;
import com.oblavan.base.FlipperActivity;
import com.oblavan.base.Settings;
import com.oblavan.base.data.CircuitShort;
import com.oblavan.base.network.CircuitDownloader;
import com.oblavan.base.network.CircuitSearchable;
import com.oblavan.base.network.SearchDownloader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class GamesView extends LinearLayout implements AdapterView.OnItemClickListener, CircuitSearchable {

	private ListView listView;
	/**
	 * The list backing the current adapter; onItemClick indexes it by the tapped row's position,
	 * so it must match what the adapter shows.
	 */
	private ArrayList<CircuitShort> circuits;
	/**
	 * Stays null when the constructing context is not a FlipperActivity.
	 */
	private FlipperActivity activity;
	
    private EditText searchField;
    private Button searchButton;
    private ProgressBar progressBar;
    private LinearLayout searchBar;

    /**
     * Queries saved when a special link row is followed, most recent last. Example: the field
     * shows "a" and a row with key "push:b" is tapped, so the stack becomes ["a"] and "b" is
     * searched; back() then searches "a" and empties the stack.
     */
    protected ArrayList<String> keyStack;
    private SearchDownloader searchDownloader;
    /**
     * Handed to each game view pushed from this list; the circuit whose ID equals this value is
     * opened with a true flag.
     */
    protected int fromCircuitLinkId;
    protected int fromPlayerId;
    
    
    /**
     * Returns true when it used the back action to restore a saved query, and false when nothing
     * is saved so the caller can handle back itself. The last entry is read before it is removed.
     */
    public boolean back() {
    	boolean ret=false;
    	if (keyStack.size()>0) {
    		searchLaunch(keyStack.get(keyStack.size()-1));
    		keyStack.remove(keyStack.size()-1);
    		ret=true;
    	}
    	return ret;
    }
    
    public void searchLaunch(String query) {
    	searchLaunch(query,true);
    }	
    
    /**
     * Shows the spinner, starts the background search with this view as the callback, and hides
     * the soft keyboard. With visibleKeyWord false the field keeps showing the user's own text,
     * which is what a later link tap saves on keyStack.
     */
    public void searchLaunch(String query,boolean visibleKeyWord) {
    	if (progressBar!=null) progressBar.setVisibility(View.VISIBLE);
    	if (visibleKeyWord) {
    		searchField.setText(query);
    		Editable etext = searchField.getText();
    		int position = etext.length();
   			// Puts the cursor after the inserted query so further typing appends to it.
   			Selection.setSelection(etext, position);
    	}
     	searchDownloader.searchOnThread(query, this);
    	//cacher le clavier virtuel
    	InputMethodManager imm = (InputMethodManager)Settings.getInstance().portalActivity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);			
    }	
    
    /**
     * A null result is treated as "server unreachable" and shows a toast. An empty result leaves
     * the current list in place and shows "no results" only while the search bar is shown. Any
     * other result replaces the list. The spinner is hidden in all three cases.
     */
    public void setSearchResult(final ArrayList<CircuitShort> searchResult) {
    	if (progressBar!=null) progressBar.setVisibility(View.GONE);
    	if (searchResult==null) {
    		// alert, can not joint server
			Toast toast = Toast.makeText(activity, Settings.getString("jdp_CantReachServer"),Toast.LENGTH_SHORT);
			toast.show();    
    	} else {
    		if (searchResult.size()==0) {
    			if (searchBar.getVisibility()!=View.GONE) {
    				Toast toast = Toast.makeText(activity, Settings.getString("jdp_NoResults"),Toast.LENGTH_SHORT);
    				toast.show();
    			}
    		} else {
    	    	updateGames(searchResult);
    		}
    	}
    }
    
    /**
     * Builds a new adapter over the given list instead of changing the old adapter's data, so
     * circuits and the displayed rows stay in step.
     */
    public void updateGames(ArrayList<CircuitShort> list) {
    	circuits=list;
        GamesAdapter adapter = new GamesAdapter(activity, Settings.getLayoutId("jdp_gamesrow"), circuits);
        listView.setAdapter(adapter);    	
    }
    
    /**
     * Redraws the existing rows in place without replacing the list; does nothing before an
     * adapter has been set.
     */
    public void updateUI() {
    	if (listView!=null) {
    		if (listView.getAdapter()!=null) {
    			((ArrayAdapter<?>)listView.getAdapter()).notifyDataSetChanged();
    		}
    	}
    }
    
    /**
     * No starting keyword, the keyword shown, and -1 for both ids, so a game view gets a true flag
     * only for a circuit whose ID is -1.
     */
    public GamesView(Context context, ArrayList<CircuitShort> circuitList,boolean search) {
    	this(context,circuitList,search,"",true,-1,-1);
    }
    
    public GamesView(Context context, ArrayList<CircuitShort> circuitList,boolean search,String initKeyWord,boolean visibleKeyWord,int circuitLinkId,int playerId) {
         super(context);
         
         fromCircuitLinkId=circuitLinkId;
         fromPlayerId=playerId;
         
         if (FlipperActivity.class.isAssignableFrom(context.getClass())) {
        	 activity=(FlipperActivity)context;
         }
         
         keyStack=new ArrayList<String>();
         
     	 LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
     	 // Inflates straight into this layout; every findViewById below depends on it.
     	 layoutInflater.inflate(Settings.getLayoutId("jdp_games"), this);
     	 
     	 // On verazane, button to connexion
     	 Button connect=(Button)findViewById(Settings.getResourceId("jdp_button_connect"));
     	 // The connect button is tinted and opens the login screen only when isAppVerazane()
     	 // holds; otherwise it is hidden.
     	 if (AppManager.getInstance().isAppVerazane()) {
     		 // LightingColorFilter multiplies the background's colours by the first value and adds
     		 // the second.
     		 connect.getBackground().setColorFilter(new LightingColorFilter(0xffaa3388, 0xffa03080 ));
     		 connect.setOnClickListener(new View.OnClickListener() {
     			 @Override
     				public void onClick(View v) {
     					GenericConnexionActivity.launchFrom(Settings.getInstance().portalActivity);
     				}	     	 
     		 });
     	 } else {
     		 connect.setVisibility(View.GONE);
     	 }
     	 
     	 
         searchBar=(LinearLayout)findViewById(Settings.getResourceId("jdp_search_bar"));
         
         // Without search the bar is hidden and none of the search widgets or the downloader are
         // looked up.
         if (!search) {
             searchBar.setVisibility(View.GONE);
         } else {
	         searchDownloader = new SearchDownloader();
	        
	         progressBar=(ProgressBar)findViewById(Settings.getResourceId("jdp_wait"));
	         progressBar.setVisibility(View.GONE);
	         
	         searchButton=(Button)findViewById(Settings.getResourceId("jdp_button_go"));
	         
	         searchButton.setOnClickListener(new View.OnClickListener() {
	        	    @Override
	        		public void onClick(View v) {
	        	    	searchLaunch(searchField.getText().toString());
	        	    }
	        	});
	         
			 // Gives the button the initial focus rather than the text field.
			 searchButton.requestFocus();
	
	         searchField=(EditText)findViewById(Settings.getResourceId("jdp_input_search_query"));
	         searchField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	         searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
	         // The keyboard's search key goes through the button's click, so both paths run the
	         // same search. Returning true consumes every editor action, including ones that are
	         // not a search.
	         searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        	    @Override
	        		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	        	    	if (actionId==EditorInfo.IME_ACTION_SEARCH) {
	        	    		searchButton.performClick();
	        	    	}
	        			return true;
	        		}
	        	}); 
	         
	         // Runs a search at once, with "" when the short constructor was used; searchField
	         // must already be assigned here.
	         searchLaunch(initKeyWord,visibleKeyWord);
         }
                  
         listView = (ListView)findViewById(Settings.getResourceId("jdp_gameslistview"));
         listView.setOnItemClickListener(this);

         // Goes through setSearchResult, so an empty initial list keeps the "no results" rule.
         if (circuitList != null) {
        	setSearchResult(circuitList);
         }
    }

    /**
     * Keeps its own reference to the list so getView can read items by position.
     */
    private class GamesAdapter extends ArrayAdapter<CircuitShort> {

        private ArrayList<CircuitShort> items;

        public GamesAdapter(Context context, int textViewResourceId, ArrayList<CircuitShort> items) {
                super(context, textViewResourceId, items);
                this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    if (AppManager.getInstance().isFuret2()) {
                        v = vi.inflate(Settings.getLayoutId("jdp_f2_gamesrow"), null);
                    } else {
                        v = vi.inflate(Settings.getLayoutId("jdp_gamesrow"), null);
                    }
                } else {
                    ImageView img = (ImageView)v.findViewById(Settings.getResourceId("jdp_icon"));
                    img.setImageDrawable(getResources().getDrawable(Settings.getDrawableId("jdp_nullimage")));

                }
               // Reset on every call, because a reused row may carry another background.
               v.setBackgroundDrawable(getResources().getDrawable(Settings.getDrawableId("jdp_defaultbackgroundrow")));
                 
               CircuitShort c = items.get(position);
                if (c != null) {
                	ImageView img = (ImageView)v.findViewById(Settings.getResourceId("jdp_icon"));
                	if (AppManager.getInstance().isFuret2()) {
                        img.setImageResource(Settings.getDrawableId(c.getf2GenreImage()));
                    } else {
                        // With an empty icon name the row keeps its placeholder. Otherwise a
                        // locally owned and downloaded circuit uses its stored drawable. If that
                        // drawable is missing, or the circuit is not local, the icon is fetched
                        // from the server base URL plus "/" plus the icon name.
                        if (!c.icon.equals("")) {
                            //download dans un thread
                            if (Settings.getInstance().isCircuitOwnedAndDownloaded(c.ID)) {
                                Drawable d=Settings.getInstance().getDPIDrawable(c, c.icon);
                                if (d!=null) {
                                    img.setImageDrawable(d);
                                } else {
                                    Settings.getInstance().drawableManager.fetchDrawableOnThread(CircuitDownloader.serverBaseUrlString +"/" + c.icon, img);
                                }
                            } else {
                                Settings.getInstance().drawableManager.fetchDrawableOnThread(CircuitDownloader.serverBaseUrlString +"/" + c.icon, img);
                            }
                        }
                    }

                    // Only the Furet2 branch below uses it, as a difficulty colour swatch.
                    final ImageView status=(ImageView)v.findViewById(Settings.getResourceId("jdp_status"));
                     
                    TextView tt = (TextView) v.findViewById(Settings.getResourceId("jdp_toptext"));
                    TextView bt = (TextView) v.findViewById(Settings.getResourceId("jdp_bottomtext"));
                     if (tt != null) {
                            // String concatenation turns any title into text, giving "null" for a
                            // null title.
                            tt.setText(""+c.title);
                    }
                     
                    RatingBar bar=((RatingBar)v.findViewById(Settings.getResourceId("jdp_ratingbar")));
                     if (bar!=null) {
                    	 bar.setRating(c.getQualityRating());
                     }

                    if (AppManager.getInstance().isFuret2()) {
                        TextView st = ((TextView)v.findViewById(Settings.getResourceId("jdp_subtext")));
                        if (st!=null) {
                            st.setText(c.f2_user_name);
                        }
                        if (bt != null) {
                            bt.setText(c.getf2DifficultyText());
                        }
                        status.setBackgroundColor(c.getf2DifficultyColor());

                        TextView datet = ((TextView)v.findViewById(Settings.getResourceId("jdp_datetext")));
                        if (datet!=null)  {
                            // f2_date is in seconds and Date needs milliseconds: 86400 becomes
                            // 86,400,000 ms, one day after the epoch. It is then formatted in the
                            // default time zone.
                            Date date=new Date((long)(c.f2_date*1000));
                            SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd");
                            String stringDate=dateFormat.format(date);
                            datet.setText(stringDate);
                        }
                    } else {
                        if (bt != null) {
                            // Cleared explicitly rather than skipped, so a reused row does not
                            // keep an earlier subtitle.
                            if (AppManager.getInstance().isPluginAbuDabi()) {
                                bt.setText("");
                            } else {
                                bt.setText(c.subtitle());
                            }
                        }
                    }
                }
                return v;
        }
}


	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CircuitShort c=circuits.get(position);
		if (isClickable()) {
			if (c.isSpecialLinkCircuit()) {
				String key=c.authorURL;
				if (key.startsWith("push:")) key=key.substring(5);
				keyStack.add(searchField.getText().toString());
				searchLaunch(key,false);
			} else {
				if (AppManager.getInstance().isFuret2()) {
					activity.push(new GameViewF2(activity, c,(c.ID==fromCircuitLinkId),fromPlayerId), true);
				} else {
					activity.push(new GameView(activity, c,(c.ID==fromCircuitLinkId),fromPlayerId), true);
				}
			}
		}
	}	
	
}
