/*
 * Shows a screen where the player rates a circuit's quality and difficulty, and sends those
 * ratings when the screen is destroyed. rateGame starts it from the engine activity with the
 * circuit id in the extras. onCreate reads the id, looks up the matching CircuitShort and wires
 * the close, comments and invite buttons. onDestroy first renews the login, then in that callback
 * posts each rating that was set and copies the server's returned totals back into the shared
 * CircuitShort. If the rated circuit is the one being played, its controller's inviteRating is
 * called.
 */
package com.oblavan.base.components.portal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.oblavan.base.Settings;
import com.oblavan.base.components.DifficultyRatingView;
import com.oblavan.base.components.WebViewActivity;
import com.oblavan.base.data.CircuitShort;
import com.oblavan.base.network.WebSerivceManager;
import com.oblavan.base.network.WebServiceHandler;
import com.oblavan.factory.Furet2Manager;

import java.util.HashMap;

public class GameRateActivity extends Activity
{
	protected int _circuitId;
	protected CircuitShort _circuitShort;
	protected DifficultyRatingView _difficultyRatingBar;
	protected RatingBar _ratingBar;

    /**
     * Launches this activity from Settings' engine activity, so that activity must be set before
     * the call; the id travels as the "circuitId" int extra that onCreate reads.
     */
    public static void rateGame(int circuitId)
    {
    	Intent intent = new Intent();
		intent.setClass(Settings.getInstance().engineActivity, GameRateActivity.class);
    	Bundle bundle = new Bundle();
    	bundle.putInt("circuitId",circuitId);
    	intent.putExtras(bundle);
		Settings.getInstance().engineActivity.startActivity(intent);    	
    }    
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
    	// -1 stays the id when no extras arrive; getInt yields 0 instead if extras exist without
    	// the key.
    	_circuitId= -1;
    	if (getIntent().getExtras() != null)
        {
        	_circuitId = getIntent().getExtras().getInt("circuitId");
        }
    	
    	// The looked-up CircuitShort is kept so the comments and invite buttons and the rating
    	// callbacks in onDestroy all act on the same object.
    	_circuitShort = Settings.getInstance().GetCircuitShort(_circuitId);
    	
		setContentView(Settings.getLayoutId("jdp_gamerate"));
		
		//Title
		TextView titleText=((TextView)findViewById(Settings.getResourceId("jdp_title")));
		titleText.setText( Settings.getString("jdp_RateTitle"));

		//Quality text
		TextView qualityTitleText=((TextView)findViewById(Settings.getResourceId("jdp_qualitytitle")));
		qualityTitleText.setText( Settings.getString("jdp_RateQualityTitle"));

		//Difficulty text
		TextView difficultyTitleText=((TextView)findViewById(Settings.getResourceId("jdp_difficultytitle")));
		difficultyTitleText.setText( Settings.getString("jdp_RateDifficultyTitle"));
		
		//Close
		Button close=((Button)findViewById(Settings.getResourceId("jdp_close_button")));
		close.setText( Settings.getString("jdp_Close") );
		close.setOnClickListener(new View.OnClickListener() 
		{
		    public void onClick(View v) 
		    {
		    	finish();
		    }
		});
		
		//Comments
		Button comments=((Button)findViewById(Settings.getResourceId("jdp_comments")));
		comments.setText( Settings.getString("jdp_Comments"));
		comments.setOnClickListener(new View.OnClickListener() 
		{
		    public void onClick(View v) 
		    {
		    	// goSignInIfNeeded returning true means the sign-in flow took over, so the
		    	// comments page opens only when it returns false; the page is keyed by the
		    	// circuit's f2_id.
		    	if (!Furet2Manager.getInstance().goSignInIfNeeded(GameRateActivity.this))
		    	{
		    		WebViewActivity.showUrl("http://factory.studio.example/game/viewmobile?gameid=" + _circuitShort.f2_id);		    		
		    	}	
		    }
		});	
		
		//Invite
		Button invite=((Button)findViewById(Settings.getResourceId("jdp_invite_button")));
		invite.setText( Settings.getString("jdp_Invitation"));
		invite.setOnClickListener(new View.OnClickListener() 
		{
		    public void onClick(View v) 
		    {
		    	_circuitShort.SendInvite(GameRateActivity.this);
		    }
		});
		
	    _ratingBar = (RatingBar)findViewById(Settings.getResourceId("jdp_ratingbar"));
	    _difficultyRatingBar 	= (DifficultyRatingView)findViewById(Settings.getResourceId("jdp_difficultyratingbar"));
	}	
	
    public void onDestroy()
    {
    	// Ratings are sent in onDestroy, so leaving the screen by any route submits them; both
    	// requests run inside loginRenew's callback whatever error value it receives.
    	WebSerivceManager.getInstance().loginRenew(new WebServiceHandler()
		{
			public void result(Object res, String error)
			{		
				if (_ratingBar.getRating() > 0)
				{						
					// Quality is posted only if at least some stars are set, scaled from the
					// five-star bar to 0–100: 3.5 stars gives 3.5*100/5 = 70.
					WebSerivceManager.getInstance().rateQuality(_ratingBar.getRating()*100/5,_circuitId,new WebServiceHandler()
					{
						public void result(Object res, String error)
						{	
							if (error == null)
							{
								HashMap<String, Object> map = (HashMap<String,Object>)res;								
								// The response map's "rating" and "ratingsCount" overwrite the
								// cached values, so anything reading this CircuitShort afterwards
								// sees the new totals.
								_circuitShort.rating = (Integer)map.get("rating");
								_circuitShort.ratings_count = (Integer)map.get("ratingsCount");
							}
						}
					});					
				}
				
				// Difficulty is sent for any rating of zero or more; only a negative value skips
				// the request.
				if (_difficultyRatingBar .getRating() >= 0)
				{
					WebSerivceManager.getInstance().rateDifficulty(_difficultyRatingBar.getRating(),_circuitId,new WebServiceHandler()
					{
						public void result(Object res, String error)
						{	
							if (error == null)
							{
								HashMap<String, Object> map = (HashMap<String,Object>)res;								
								_circuitShort.difficulty_rating = (Integer)map.get("rating");
								_circuitShort.difficulty_ratings_count = (Integer)map.get("ratingsCount");
							}
						}
					});					
				}						
			}
		});
    	
    	// The id is compared against Settings' playedCircuit, so that field must be set when this
    	// screen closes.
    	if (Settings.getInstance().playedCircuit.ID == _circuitId)
    	{
    		Settings.getInstance().playedCircuit.controller.inviteRating();
    	}
    	super.onDestroy();
    }
}
