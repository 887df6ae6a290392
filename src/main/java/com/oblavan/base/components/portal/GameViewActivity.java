/*
 * Opens a single circuit from a link: the id comes from the URI's "id" query parameter, a search
 * for it runs on a thread, and the first result is shown as a game card. While the search runs, a
 * wait layout with a progress bar is shown. setSearchResult hides the bar and replaces the content
 * with the card, or shows a toast for a server error (null) or for no match (empty list). The card
 * is a GameViewF2 when AppManager reports Furet2, otherwise a plain GameView.
 */
package com.oblavan.base.components.portal;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.oblavan.base.AppManager;
import com.oblavan.base.Settings;
import com.oblavan.base.data.CircuitShort;
import com.oblavan.base.network.CircuitSearchable;
import com.oblavan.base.network.SearchDownloader;

import common.utils.MeasureUtils;

import java.util.ArrayList;

public class GameViewActivity extends Activity implements CircuitSearchable
{
	ProgressBar wait;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // a link may open this screen with no portal to set the measures the icon's download needs
        MeasureUtils.init(this);
        
        // A missing URI, a missing id or a non-number shows the no-results message.
        int circuitid;
        try {
        	circuitid = Integer.parseInt(getIntent().getData().getQueryParameter("id"));
        }
        catch (Exception e) {
        	setSearchResult(new ArrayList<CircuitShort>());
        	return;
        }
            
        SearchDownloader sd = new SearchDownloader();
        // The query is the id prefixed with "@ID", so id 42 searches "@ID42"; results come back
        // through setSearchResult.
        sd.searchOnThread("@ID" + circuitid, this);
        
		setContentView(Settings.getLayoutId("jdp_wait"));
		wait = (ProgressBar)findViewById(Settings.getResourceId("jdp_waitbar"));

    }
    
	@Override
	public void setSearchResult(ArrayList<CircuitShort> res)
	{
		// wait is null when the id could not be parsed, since onCreate returned before setting the
		// wait layout.
		if (wait != null)
			wait.setVisibility(View.GONE);
		
		if (res == null)
        {
        	Toast errorToast = Toast.makeText(this, Settings.getString("jdp_CantReachServer"), Toast.LENGTH_SHORT);
			errorToast.show();
        }
        else if (res.size() == 0)
        {
        	Toast errorToast = Toast.makeText(this, Settings.getString("jdp_NoResults"), Toast.LENGTH_SHORT);
			errorToast.show();
        }
        else 
        {
        	// Only the first match is shown; any further results are ignored.
        	CircuitShort circuit = res.get(0);
        	
        	GameView gv;
        	
        	if (AppManager.getInstance().isFuret2())
			{ 
				// false and -1 mean no Play/Update prompt and no originating player for downloads.
				gv= new GameViewF2(this, circuit,false,-1);
			}
			else
			{
				gv= new GameView(this, circuit,false,-1);
			}  
        	setContentView(gv);
        }
	}	
}
