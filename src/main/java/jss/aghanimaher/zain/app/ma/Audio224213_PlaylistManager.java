/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. onHandleIntent dispatches on the action. LOAD reads a
 * Playlist.Store from a private file and rejects it when older than a max age. EXPAND builds a new
 * playlist from the current one plus four string-array resources, and SAVE writes the current
 * playlist to a file. The static currentPlaylist carries the result between requests, and each
 * status change is also written to SharedPreferences for the static status checks. CANCEL is
 * caught in onStartCommand, which marks the active store or expander cancelled for the worker to
 * notice.
 */
package jss.aghanimaher.zain.app.ma;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

	/**
	 * An {@link IntentService} subclass for handling asynchronous task requests in
	 * a service on a separate handler thread.
	 */
	public class Audio224213_PlaylistManager extends IntentService 
	{		
		/**
		 * Static, so it outlives each service instance; successful LOAD and EXPAND replace it,
		 * SAVE reads it, and setCurrentPlaylist lets other code set it directly.
		 */
		private static Playlist 	    currentPlaylist;
		/**
		 * Volatile because onStartCommand and onDestroy read and change these on the main thread
		 * while onHandleIntent runs on the worker; each load or save makes a new store and each
		 * expansion a new expander.
		 */
		private volatile Playlist.Store playlistStore 		= null;
		private volatile Playlist.Expander playlistExpander 	= null;
		
		/**
		 * In-memory copy of the latest status; setStatus also persists it, and error and
		 * not-loaded broadcasts send its name in the STATUS extra.
		 */
		private volatile PlaylistManagerStatus status 	= PlaylistManagerStatus.UNKNOWN;
		
		/**
		 * Set only by a CANCEL intent and never cleared, so once set, every later LOAD and EXPAND
		 * handled by this instance ends as cancelled.
		 */
		private volatile boolean cancelled;
		
		/**
		 * A constructor is required, and must call the super
		 * <code>IntentService(String)</code> constructor with a name for the worker
		 * thread.
		 */
		public Audio224213_PlaylistManager() 
		{
			super("Audio224213_PlaylistManager");
		}
		
	    static Playlist getCurrentPlaylist()
		{
			return currentPlaylist;
		}
		
		/**
		 * Returns a Playlist only when the store loaded without cancellation or failure and its
		 * timestamp is within playlistMaxAge. Otherwise it returns null with status STALE,
		 * NOT_FOUND or ERROR_LOADING. After a cancelled or failed load that throws nothing, status
		 * stays as the caller set it, which is LOADING from onHandleIntent.
		 */
		private Playlist loadPlaylist(final String  filename, 
	    							  final long    playlistMaxAge)
		{
			Playlist result = null;
		    
		    playlistStore = new Playlist.Store();
		    
		    if(playlistStore != null)
		    {
		    	try
		    	{
		    		// Age is measured against the time before the load began, so load time is not
		    		// counted.
		    		final long now = System.currentTimeMillis();
		    		    		
		    		playlistStore.load(this, filename);
		    		
		    		/*
		    		 *  Check only if loading was neither
		    		 *  cancelled nor failed.
		    		 */
		    		if( !playlistStore.isCancelled() 	&&
		    			playlistStore.state  != Playlist.Store.State.FAILED )
		    		{
		    			long age = now - playlistStore.timestamp;
		    			
		    			// A max age of 0 or less turns the check off, and a negative age, meaning
		    			// a timestamp in the future, also counts as stale. Example: with one day
		    			// (86,400,000 ms) and a store written 25 hours earlier, age is 90,000,000,
		    			// which exceeds the limit, so null is returned.
		    			if((playlistMaxAge > 0)				&&
		    					(age < 0 || age > playlistMaxAge))
		    			{
		    				/*
		    				 * Remaining result is null
		    				 * and will trigger a reload
		    				 */
		    				setStatus(PlaylistManagerStatus.STALE);

		    				return null;
		    			}
		    			else
		    			{
		    				result = new Playlist(playlistStore, this);
		    			}
		    			
		    			setStatus(PlaylistManagerStatus.FRESH);
		    		}
		    	}
		    	catch(FileNotFoundException e)
		    	{
		    		/* First run or file was deleted */
		    		setStatus(PlaylistManagerStatus.NOT_FOUND);
		    	}
		    	catch(IOException e)
		    	{
		    		setStatus(PlaylistManagerStatus.ERROR_LOADING);
		    		e.printStackTrace();
		    	}
		    }
		    
		    return result;
		}
	    
	    /**
	     * Reads the status that setStatus persisted, so it needs no running service; it returns
	     * UNKNOWN when nothing is stored, and valueOf throws IllegalArgumentException for a stored
	     * string that is no enum name.
	     */
	    static PlaylistManagerStatus loadStatus(final ContextWrapper context)
	    {
	    	PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	    	
	    	SharedPreferences prefs =
	    	context.getSharedPreferences("jss.aghanimaher.zain.app.ma.Audio224213.PlaylistManager", 
	    								 Context.MODE_PRIVATE);
	    	
	    	if(prefs != null && prefs.contains("STATUS"))
	    	{
	    		status =
	    		PlaylistManagerStatus.valueOf(prefs.getString("STATUS", 
	    													  PlaylistManagerStatus.UNKNOWN.name()));
	    	}
	    	
	    	return status;
	    }
	    
	    /**
	     * Carries the current status, so each caller sets its error or cancelled status before
	     * calling this.
	     */
	    private void broadcastError(final String filename,
	    							final String playlistId)
	    {
	    	final Intent i = new Intent();
	    	
			i.setAction("jss.aghanimaher.zain.app.ma.Audio224213.PlaylistManager.broadcast.ERROR");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			
			i.putExtra("jss.aghanimaher.zain.app.ma.PlaylistManager.extra.STATUS", status.name());
			
			/*
			 * The filename and the playlist id are
			 * only added when they are given.
			 */
			if(filename != null)
			{
				i.putExtra("jss.aghanimaher.zain.app.ma.PlaylistManager.extra.FILENAME", filename);
			}
			
			if(playlistId != null)
			{
				i.putExtra("jss.aghanimaher.zain.app.ma.PlaylistManager.extra.PLAYLIST_ID", playlistId);
			}
			
			sendBroadcast(i);
	    }
	    
	    static void setCurrentPlaylist(Playlist p)
	    {
	    	currentPlaylist = p;
	    }
	    
	    /**
	     * Writes p to filename as a new Playlist.Store and moves status from SAVING to SAVED, then
	     * sends PLAYLIST_SAVED. A null p, a null or empty filename, or an IOException from
	     * opening, writing, flushing or closing ends in ERROR_SAVING plus an error broadcast. Only
	     * the early return on success keeps the closing error lines from running.
	     */
	    private void savePlaylist(final Playlist p,
	    						  final String   filename)
	    {
	    	if(p != null		&&
	    	   filename != null && !"".equals(filename))
	    	{
	    		setStatus(PlaylistManagerStatus.SAVING);
	    		
	    		playlistStore = new Playlist.Store(p);
	    		
	    		if(playlistStore != null)
	    		{
	    			DataOutputStream out = null;
	    			
	    			try
					{
	    				/* Mark the store as saving. */
	    				playlistStore.state = Playlist.Store.State.SAVING;
	    				try
	    				{
		    				out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
		    				// If the write throws, the store is marked FAILED and the exception is
		    				// rethrown so the outer catch reports the failure.
		    				playlistStore.write(out);
		    				/* OK */
		    				playlistStore.state = Playlist.Store.State.COMPLETED;
	    				}
	    				catch(IOException e)
	    				{
	    					/* Failed */
	    					playlistStore.state = Playlist.Store.State.FAILED;
	    					throw e;
	    				}
	    				finally
	    				{
	    					// Flush and close run even after a failed write, and close runs even
	    					// after a failed flush. A flush or close failure reaches the outer catch
	    					// and ends in ERROR_SAVING.
	    					if(out != null)
	    					{
								try
								{
									out.flush();
								}
								finally
								{
									out.close();
								}
	    					}
	    				}
	    			
	    				setStatus(PlaylistManagerStatus.SAVED);
	    				
	    				/*
	    				 * Save operation successful.
	    				 */
	    				final Intent i = new Intent();
	    				
	    				i.setAction("jss.aghanimaher.zain.app.ma.Audio224213.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    				i.addCategory(Intent.CATEGORY_DEFAULT);
	    				
	    				i.putExtra("jss.aghanimaher.zain.app.ma.PlaylistManager.extra.FILENAME", filename);
	    				
	    				sendBroadcast(i);
	    				
	    				return;
					}
					catch(IOException e)
					{
						e.printStackTrace();
					}
	    		}
	    	}

	    	setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
	    }
	    
	    /**
	     * Updates the field and then commits to SharedPreferences; commit writes synchronously, so
	     * a loadStatus call made after this returns sees the new value.
	     */
	    private void setStatus(PlaylistManagerStatus s)
	    {
	    	status = s;
	    	
	    	SharedPreferences prefs =
	    	getSharedPreferences(
	    			"jss.aghanimaher.zain.app.ma.Audio224213.PlaylistManager", 
	    			Context.MODE_PRIVATE
	    		);
	    	
	    	if(prefs != null)
	    	{
	    		SharedPreferences.Editor editor = prefs.edit();
	    		
	    		if(editor != null)
	    		{
	    			editor.putString("STATUS", s.name());
	    			editor.commit();
	    		}
	    	}
	    }
	    
	    /**
	     * These helpers read the persisted status, not the field, so they work from any context
	     * without a service instance.
	     */
	    static boolean isExpanding(final ContextWrapper context)
	    {
	    	return loadStatus(context) == PlaylistManagerStatus.EXPANDING;
	    }
	    
	    static boolean isLoadingOrExpanding(final ContextWrapper context)
	    {
	    	PlaylistManagerStatus status = loadStatus(context);
	    	
	    	return (status == PlaylistManagerStatus.LOADING		||
	    			status == PlaylistManagerStatus.EXPANDING );
	    }
	    
	    static boolean isSavingOrExpanding(final ContextWrapper context)
	    {
	    	PlaylistManagerStatus status = loadStatus(context);
	    	
	    	return (status == PlaylistManagerStatus.SAVING  ||
	    			status == PlaylistManagerStatus.EXPANDING );
	    }
	    
	    @Override
	    public void onCreate()
	    {
	    	super.onCreate();
	    }
	    
	    @Override
	    public void onDestroy()
	    {
	    	/* Cancel unfinished work unless a save is in progress. */
	    	if(status != PlaylistManagerStatus.SAVING && playlistStore != null)
	    	{
	    		// Only in-flight store work is marked CANCELLED; a store already COMPLETED or
	    		// FAILED keeps its state.
	    		if(playlistStore.state == Playlist.Store.State.LOADING ||
	    		   playlistStore.state == Playlist.Store.State.SAVING)
	    		{
	    			playlistStore.state = Playlist.Store.State.CANCELLED;
	    		}
	    	}
	    	
	    	if(playlistExpander != null)
	    	{
	        	// Only a pending or running expander is cancelled; a finished one is left as it
	        	// is.
	        	if(playlistExpander.state == Playlist.Expander.State.PENDING ||
    	 	       playlistExpander.state == Playlist.Expander.State.RUNNING )
    	    	{
    	    		playlistExpander.cancel();
    	    	}
	    	}
	    	
	    	super.onDestroy();
	    }
	    
		/**
		 * Runs on the worker thread and ignores a null intent. Each action sets its in-progress
		 * status first and ends by broadcasting the outcome; an EXPAND with saving turned on also
		 * goes on to the save broadcast.
		 */
		@Override
	    protected void onHandleIntent(final Intent intent) 
		{
			if(intent != null)
			{
				final String action = intent.getAction();
				
				if("jss.aghanimaher.zain.app.ma.Audio224213.PlaylistManager.action.LOAD".equals(action))
				{
					setStatus(PlaylistManagerStatus.LOADING);
					
					final String filename = intent.getStringExtra("jss.aghanimaher.zain.app.ma.PlaylistManager.extra.FILENAME");
					
					// The default max age is one day.
					final long playlistMaxAge = intent.getLongExtra("jss.aghanimaher.zain.app.ma.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
					
					if(filename != null && !"".equals(filename))
					{
						Playlist result = loadPlaylist(filename, playlistMaxAge);
						
						// Cancellation is checked after the load returns, so a CANCEL that arrives
						// during the load wins over any playlist that was read.
						if((cancelled) 			  											||
						   (playlistStore != null  && playlistStore.isCancelled())		||
						   (playlistExpander != null  && playlistExpander.isCancelled()) )
						{
							setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
							
							broadcastError(filename, null);
							
							return;
						}
						
						// On a null result, the STATUS extra tells receivers why: STALE, NOT_FOUND
						// or ERROR_LOADING, or LOADING when the store failed without an exception.
						if(result != null)
						{
							final Intent i = new Intent();
							
							i.setAction("jss.aghanimaher.zain.app.ma.Audio224213.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Set before the broadcast so that receivers of PLAYLIST_LOADED can
							// read it through getCurrentPlaylist.
							currentPlaylist = result;
							
							i.putExtra("jss.aghanimaher.zain.app.ma.PlaylistManager.extra.FILENAME", filename);
							
							sendBroadcast(i);
						}
						else
						{
			    			final Intent i = new Intent();
			    			
			    			i.setAction("jss.aghanimaher.zain.app.ma.Audio224213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			    			i.addCategory(Intent.CATEGORY_DEFAULT);
			    			
			    			i.putExtra("jss.aghanimaher.zain.app.ma.PlaylistManager.extra.STATUS", status.name());
			    			i.putExtra("jss.aghanimaher.zain.app.ma.PlaylistManager.extra.FILENAME", filename);
			    			
			    			sendBroadcast(i);
						}
					}
					else
					{
						setStatus(PlaylistManagerStatus.ERROR_LOADING);
						broadcastError(filename, null);
					}
				}
				else if("jss.aghanimaher.zain.app.ma.Audio224213.PlaylistManager.action.EXPAND".equals(action))
				{
					setStatus(PlaylistManagerStatus.EXPANDING);

        			// Local copy of the shared static, so a concurrent setCurrentPlaylist cannot
        			// swap the input during expansion.
        			final Playlist inputPlaylist = currentPlaylist;
        			
					if(inputPlaylist != null)
					{
	        			String   filename 	 = null;
	        			String   inputPlaylistId = inputPlaylist.id;
	        			Playlist result 	 = null;
	        			
	        			// A missing extra gives id 0, for which getStringArray throws
	        			// Resources.NotFoundException, so all four extras are needed.
	        			final int filesResId 		  = intent.getIntExtra("jss.aghanimaher.zain.app.ma.PlaylistManager.extra.FILES_RES_ID", 0);
	        			final int titlesResId 		  = intent.getIntExtra("jss.aghanimaher.zain.app.ma.PlaylistManager.extra.TITLES_RES_ID", 0);
	        			final int descriptionsResId   = intent.getIntExtra("jss.aghanimaher.zain.app.ma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	        			final int trackTypesResId = intent.getIntExtra("jss.aghanimaher.zain.app.ma.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	        			
	        			filename = intent.getStringExtra("jss.aghanimaher.zain.app.ma.PlaylistManager.extra.FILENAME");
	        			
	        			// A null filename passes the first test, so saving depends only on the
	        			// boolean extra, and savePlaylist then rejects the null name with
	        			// ERROR_SAVING.
	        			final boolean saveAfterExpanding =
	        			( !"".equals(filename) 															&& 
	        			  intent.getBooleanExtra("jss.aghanimaher.zain.app.ma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
	        			);
	        				        			
	        			if(cancelled)
	        			{
							setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
							
							broadcastError(null, inputPlaylist.id);
							
							return;
	        			}
	        			else if(inputPlaylist != null)
	        			{
		        			Resources r = getResources();
		        			
		        			if(r != null)
		        			{
		        				playlistExpander = new Playlist.Expander(inputPlaylist.id, inputPlaylist.name);
		        				
		        				if(playlistExpander != null)
				        		{	    				
		    	    				final String[] files   		 	  = r.getStringArray(filesResId);
		    	    				final String[] titles 		 	  = r.getStringArray(titlesResId);
		    	    				final String[] descriptions = r.getStringArray(descriptionsResId);
		    	    				final String[] trackTypes   = r.getStringArray(trackTypesResId);
		    	    				
		        					/*
		        					 * Preserve the following parameters 
		        					 * by modifying expander directly.
		        					 */
		    	    				playlistExpander.version = inputPlaylist.version;
		    	    				playlistExpander.defaultType = inputPlaylist.defaultType;
		    	    				playlistExpander.basePath = inputPlaylist.basePath;
		    	    				playlistExpander.options = inputPlaylist.options;
		    	    				
		    	    				result = 
		    	    				playlistExpander
		    	    				.expand(
		    	    					files,
		    	    					titles,
		    	    					descriptions,
		    	    					trackTypes
		    	    				)
		    	    				.getPlaylist();
				        		}
		        			}
	        			}
        				
        				// A CANCEL during expansion wins over any result, and currentPlaylist is
        				// left unchanged.
        				if(playlistExpander != null && playlistExpander.isCancelled())
        				{
	    					setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
	    	    			
	    	    			broadcastError(null, inputPlaylistId);
	    	    			
	    					return;
        				}
        				else if(result != null)
        				{
    						setStatus(PlaylistManagerStatus.EXPANDED);
		    				
	    					final Intent i = new Intent();
	    					
	    					i.setAction("jss.aghanimaher.zain.app.ma.Audio224213.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    					i.addCategory(Intent.CATEGORY_DEFAULT);
	    					
	    					// Replaced before the broadcast so that receivers see the expanded
	    					// playlist, and the optional save writes this same object.
	    					currentPlaylist = result;
	    		    		
	    		    		i.putExtra("jss.aghanimaher.zain.app.ma.PlaylistManager.extra.PLAYLIST_ID", result.id);
	    		    		
	    		    		sendBroadcast(i);
		    				
	    					// Status then moves on to SAVING and SAVED or ERROR_SAVING, so the
	    					// persisted status ends on the save outcome, not EXPANDED.
	    					if(saveAfterExpanding)
							{
								savePlaylist(result, filename);
							}
		    			}
        				else
        				{
							setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						
							broadcastError(null, inputPlaylistId);
        				}
					}
					else
					{
						setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						
						broadcastError(null, null);
					}
				}
				else if("jss.aghanimaher.zain.app.ma.Audio224213.PlaylistManager.action.SAVE".equals(action))
				{
					// Always writes whatever currentPlaylist holds at this point; a null playlist
					// ends in ERROR_SAVING.
					setStatus(PlaylistManagerStatus.SAVING);
					
					savePlaylist(currentPlaylist, intent.getStringExtra("jss.aghanimaher.zain.app.ma.PlaylistManager.extra.FILENAME"));
				}
				else if("jss.aghanimaher.zain.app.ma.Audio224213.PlaylistManager.action.CANCEL".equals(action))
				{
					/* Handled in onStartCommand. */
				}
			}
		}
		
		/**
		 * Runs on the main thread when the request arrives, before it is queued, which is how a
		 * CANCEL reaches a worker still busy with an earlier request.
		 */
		@Override
		public int onStartCommand(final Intent intent,
								  final int 	 flags	,
								  final int 	 startId)
		{
			if(intent != null             && 
			   "jss.aghanimaher.zain.app.ma.Audio224213.PlaylistManager.action.CANCEL".equals(
					   intent
					   .getAction()   
				   )   
			)
			{
				/* Break out of the service. */
				
				cancelled = true;
				
				if(playlistStore != null)
				{
					playlistStore.state = Playlist.Store.State.CANCELLED;
				}

	        	if(playlistExpander != null)
	        	{
					playlistExpander.cancel();
	        	}
				
				// stopSelf() without a start id stops the service even while other requests are
				// queued, and onDestroy then runs its own cancellation checks.
				stopSelf();
			}
			
			return super.onStartCommand(intent, flags, startId);
		}
	}
