/*
 * Shows a circuit card with extra details: quality rating, difficulty text and color, creation
 * date, genre icon and a comments button. It overrides Inflate to use its own layout and to wire
 * the author, main and comments buttons, and overrides updateUI to fill the added widgets. Both
 * overrides run from GameView's constructor, before this class's constructor body.
 */
package com.oblavan.base.components.portal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.oblavan.base.Settings;
import com.oblavan.base.components.WebViewActivity;
import com.oblavan.base.data.CircuitShort;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GameViewF2 extends GameView 
{
	/**
	 * These fields have no initializers, so the values Inflate assigns during the superclass
	 * constructor are kept once that constructor returns.
	 */
	RatingBar bar;
	TextView bottomText;
	TextView dateText;
	
	Button commentsButton;
	
	ImageView status;
	
	public void updateUI()
	{
		title.setText(circuit.title);
		description.setText(circuit.description);
		// The subtitle shows the creator rather than GameView's subtitle text; tapping it opens
		// that user's games.
		subtitle.setText(circuit.getf2CreatedBy());		
		button.setText(circuit.buttonText());
		
		bar.setRating(circuit.getQualityRating());		
		
		bottomText.setText(circuit.getf2DifficultyText());
		
		status.setBackgroundColor(circuit.getf2DifficultyColor());
		
		// f2_date is in seconds and Date takes milliseconds, so 2.5 becomes 2500; the result is
		// formatted as year-month-day in the default time zone.
		Date date = new Date((long)(circuit.f2_date*1000.0));
		String strDate = new SimpleDateFormat("yyyy-MM-dd").format(date);
		dateText.setText(strDate);
		
		commentsButton.setText(Settings.getString("jdp_Comments"));
				
		// The icon is always a local drawable chosen by genre, never fetched from the server as
		// GameView does.
		icon.setImageResource(Settings.getDrawableId(circuit.getf2GenreImage()));
	}
	
	public void Inflate()
	{
		LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(Settings.getLayoutId("jdp_f2_game"), this);
		
		description = (TextView)findViewById(Settings.getResourceId("jdp_description"));
		title = (TextView)findViewById(Settings.getResourceId("jdp_title"));
		subtitle = (TextView)findViewById(Settings.getResourceId("jdp_subtitle"));
		button = (Button)findViewById(Settings.getResourceId("jdp_button"));
		icon = (ImageView)findViewById(Settings.getResourceId("jdp_icon"));	
		bar = (RatingBar)findViewById(Settings.getResourceId("jdp_ratingbar"));	
		status = (ImageView)findViewById(Settings.getResourceId("jdp_status"));	
		bottomText  = (TextView)findViewById(Settings.getResourceId("jdp_bottomtext"));	
		dateText  = (TextView)findViewById(Settings.getResourceId("jdp_datetext"));	
		
		commentsButton  = (Button)findViewById(Settings.getResourceId("jdp_comments"));
		
		subtitle.setOnClickListener(new View.OnClickListener() 
	    {
	        public void onClick(View v) 
	        {
	        	// The user's games view is pushed onto whichever flipper host exists; on a card
	        	// shown alone this tap does nothing.
	        	UserGamesViewF2 ugvf2 = new UserGamesViewF2(getContext(), circuit.f2_user_id,circuit.f2_user_name);
	        	if (activity != null)
	        	{
	        		activity.push(ugvf2,false);
	        	}
	        	else if (mapActivity != null)
	        	{
	        		mapActivity.push(ugvf2,false);
	        	}        
	        }
	    });
		
		// Same branching as GameView's button handler, set again because this override replaces
		// GameView's Inflate entirely.
		button.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
            	 if (Settings.getInstance().isCircuitOwnedAndDownloaded(circuit.ID))
                 { 
                 	//possibilite de jouer le scenario et de l'updater
            		 clickOwnedAndDownloadedcircuit();
                 }
                 else
                 { 
                 	//possiblite d'acheter ou de l'telecharger
                 	preDownload();
                 }  
            }
        });		
		
		commentsButton.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
            	// Comments open on the web, keyed by f2_id, without the sign-in check
            	// GameRateActivity applies.
            	WebViewActivity.showUrl("http://m.studio.example/Portal.aspx?module=comment&id="+circuit.f2_id);
            }
        });			
	}

	/**
	 * All setup happens in the superclass constructor through the overridden Inflate and updateUI.
	 */
	public GameViewF2(Context context,CircuitShort c, boolean playOrUpdate, int fromPlayerId)
	{
        super(context,c, playOrUpdate, fromPlayerId);

    }

}
