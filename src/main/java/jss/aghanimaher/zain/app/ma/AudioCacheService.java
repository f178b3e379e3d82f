/*
 * Runs as an Android service that holds an audio cache map, answers cache queries by delegating to
 * it, and starts three worker services: FileDownloader for downloads, and AudioCacheSaver and
 * AudioCacheLoader to persist the map. The workers report back by broadcast to three inner
 * receivers. These receivers update item state in the map, then re-broadcast the outcome under
 * AudioCache action names. Shared state includes the cache itself, the loading and saving flags
 * with the file names they wait on, and a pending load name. onCreate must register the receivers
 * before any results arrive. onDestroy unregisters them, saves the map to the last loaded file
 * name and drops the cache, after which every delegating method returns its neutral default.
 */
package jss.aghanimaher.zain.app.ma;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {
	private final Handler handler = new Handler();
	
    /**
     * Caller-supplied listener, kept here rather than in the map; the forwarding listener
     * installed on each map calls it after broadcasting STATUS_CHANGE.
     */
    private AudioCacheStore.Listener listener;
    
    /**
     * Set only when a LOADED result is accepted, so it stays empty until a load finishes, and
     * onDestroy then saves nothing.
     */
    String cacheFileName = "";
    
    /**
     * Name of a load to start once the current save ends; the saver receiver starts it on SAVED,
     * CANCELLED or ERROR and clears it, and loadCache clears it when it starts that same file.
     */
    String pendingLoadFileName = "";
    /**
     * Replaced wholesale by the loaded map in AudioCacheLoaderReceiver and set to null in
     * onDestroy, which is why the delegating methods below check for null.
     */
    AudioCacheStore cache = new AudioCacheMap();

    /**
     * Each flag is set when a request starts and cleared when the matching result arrives, or when
     * its receiver is unregistered or registered.
     */
    private boolean loading = false, saving = false;
    /**
     * Compared with the FILENAME extra of result broadcasts, so only the result for the latest
     * request is acted on; they also keep a second request for the same file from being started.
     */
    private String loadingFileName, savingFileName;
    
    /**
     * A null receiver means it is not registered; onCreate registers only null ones and onDestroy
     * nulls them after unregistering.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    
    /* AudioCacheStore delegation */
    
    @Override
    public final String getCacheDirectory() {
    	// Each delegating method follows this pattern: with no cache, getters return "",
    	// CacheItem.empty(), Status.NONE or false, and setters do nothing.
    	return cache != null ? cache.getCacheDirectory() : "";
    }
    
    @Override
    public final CacheItem getItem(String fromUri) {
    	return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }
    	    
    @Override
    public final void setSize(String fromUri, int size) {
    	if (cache != null) cache.setSize(fromUri, size);
    }
    
    @Override
    public final void setItem(String fromUri, int size, CacheItem.Status status) {
    	if (cache != null) cache.setItem(fromUri, size, status);
    }
    
    @Override
    public final void setFilePath(String fromUri, String filePath) {
    	if (cache != null) cache.setFilePath(fromUri, filePath);
    }
    
    @Override
    public final void setStatus(String fromUri, CacheItem.Status status) {
    	if (cache != null) cache.setStatus(fromUri, status);
    }
	
	@Override
	public final void setDownloaded(String fromUri, boolean downloaded) {
		if (cache != null) cache.setDownloaded(fromUri, downloaded);
	}
    
    @Override
    public final void setListener(AudioCacheStore.Listener listener) {
    	// Stored here only; the map keeps its own forwarding listener set in onCreate or after a
    	// load.
    	this.listener = listener;
    }
	
    /* util - public methods */
	
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
        // Returns true when the file is already cached and present, or when a download was handed
        // to FileDownloader; returns false for a missing cache, a null or empty URI, or no
        // network. For example, if isCached is true but the file was removed, the code falls
        // through and downloads again to a new path.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
	        /* Check if file already exist in the cache, dispatch broadcast if true */
	        if (!overwrite && cache.isCached(fromUri)) {
	        	// Overwrite skips this whole block, so a cached entry is always re-downloaded when
	        	// overwrite is true.
	        	String filePath = cache.getFilePath(fromUri);
	        	if (new File(filePath).exists()) {
	                // Existing file: the item is marked READY and no download starts; listeners
	                // learn the path from the ALREADY_IN_CACHE extras.
	                cache.setStatus(fromUri, CacheItem.Status.READY);
                    
                    /* Broadcast an ALREADY_IN_CACHE intent */
                    Intent intent = new Intent();
                    intent.setAction("jss.aghanimaher.zain.app.ma.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("jss.aghanimaher.zain.app.ma.extra.FROM_URI", fromUri);
                    intent.putExtra("jss.aghanimaher.zain.app.ma.extra.TO_PATH", filePath);
                    intent.putExtra("jss.aghanimaher.zain.app.ma.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    
	                return true;
            	}
	        }
	        
	        /* Download the file from server to user phone */
	        if (NetworkChecker.isNetworkAvailable()) {
		        // QUEUED is set before the path exists, so observers may see QUEUED for an item
		        // whose path is still the old one.
		        cache.setStatus(fromUri, CacheItem.Status.QUEUED);
		        
		        // Creates any missing parent directories for the downloader to write into; the
		        // boolean result is not checked.
		        new File(cache.getCacheDirectory()).mkdirs();
		        // The new path is stored in the item first, and the TO_PATH extra reads it back,
		        // so the item and the downloader agree on where the file goes.
		        String filePath = cache.generatePath(fromUri);
		        cache.setFilePath(fromUri, filePath);
		        
	            /* Calls FileDownloader service to download the file in background */
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("jss.aghanimaher.zain.app.ma.extra.FROM_URI", fromUri);
				intent.putExtra("jss.aghanimaher.zain.app.ma.extra.TO_PATH", cache.getFilePath(fromUri));
				// Request header parameters
				intent.putExtra("jss.aghanimaher.zain.app.ma.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("jss.aghanimaher.zain.app.ma.extra.AUTOPLAY", autoplay);
				intent.putExtra("jss.aghanimaher.zain.app.ma.extra.OVERWRITE", false);
				// The request asks for audio via the Accept header and lists text/html as
				// unacceptable, for FileDownloader to apply to the response type.
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("jss.aghanimaher.zain.app.ma.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);				
				
				// Returning true only means the download was started; progress, success, cancel
				// and error come back through FileDownloaderReceiver.
				this.startService(intent);
				return true;
	        }
        }

        return false;
    }
    
    /**
     * Carries an empty FILE and no ERROR_MESSAGE, so receivers cannot tell which item failed.
     */
    final void broadcastError() {
		/* Broadcast ERROR intent with missing from parameter */
        Intent broadcast = new Intent();
        broadcast.setAction("jss.aghanimaher.zain.app.ma.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("jss.aghanimaher.zain.app.ma.extra.FILE", "");
        sendBroadcast(broadcast);
    }
    
    /**
     * Sends the enum's name string so receivers can read it with getStringExtra; a null status
     * would throw on name().
     */
    final void broadcastStatusChange(String fromUri, CacheItem.Status status) {
    	/* Broadcast STATUS_CHANGE intent */
        Intent broadcast = new Intent();
        broadcast.setAction("jss.aghanimaher.zain.app.ma.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("jss.aghanimaher.zain.app.ma.extra.STATUS", status.name());
        broadcast.putExtra("jss.aghanimaher.zain.app.ma.extra.FILE", fromUri);
        sendBroadcast(broadcast);
    }
    
    @Override
    public final boolean contains(String fromUri) {
    	return cache != null ? cache.contains(fromUri) : false;
    }
    
    @Override
    public final boolean isCached(String fromUri) {
    	return cache != null ? cache.isCached(fromUri) : false;
    }
    
    @Override
    public final CacheItem.Status getStatus(String fromUri) {
		return cache != null ? cache.getStatus(fromUri) : CacheItem.Status.NONE;
	}

	@Override
	public final String getFilePath(String fromUri) {
		return cache != null ? cache.getFilePath(fromUri) : "";
	}
	
	@Override
	public final String getFileName(String filePath) {
		return cache != null ? cache.getFileName(filePath) : "";
	}
	
	@Override
	public final String generatePath(String fromUri) {
		return cache != null ? cache.generatePath(fromUri) : "";
	}
	
	/**
	 * Does nothing for a null or empty name, or when the same name is already being saved. A
	 * different name starts another save and replaces savingFileName, so only the newest save's
	 * result is matched later. The cache must be an AudioCacheMap for the cast.
	 */
	final void saveCache(String fileName) {
		if (fileName != null && fileName.length() > 0 && cache != null) {
		    if (!fileName.equals(savingFileName)) {
			    Intent saveCache = new Intent(AudioCacheService.this, AudioCacheSaver.class);
				saveCache.putExtra("jss.aghanimaher.zain.app.ma.extra.AUDIO_CACHE", (AudioCacheMap) cache);
				saveCache.putExtra("jss.aghanimaher.zain.app.ma.extra.FILENAME", fileName);
                saving = true;
                savingFileName = fileName;
			    startService(saveCache);
			    /* Result will be received via AudioCacheSaverReceiver */
		    }
		}
    }
	
    /**
     * Same guard scheme as saveCache, keyed on loadingFileName; the loaded map replaces this cache
     * only when the LOADED name matches the newest request.
     */
    final void loadCache(String fileName) {
		if (fileName != null && fileName.length() > 0 && cache != null) {
		    if (!fileName.equals(loadingFileName)) {
				Intent loadCache = new Intent(AudioCacheService.this, AudioCacheLoader.class);
				loadCache.putExtra("jss.aghanimaher.zain.app.ma.extra.FILENAME", fileName);
                loading = true;
                loadingFileName = fileName;
				startService(loadCache);
	            /* Result will be received via AudioCacheLoaderReceiver */
	            
	            if (fileName.equals(pendingLoadFileName)) pendingLoadFileName = "";
	        }
        }
    }
    
    /**
     * Returns true whenever the item is cached, even if its path is empty or the file is already
     * gone, and before any asynchronous deletion finishes. Returns false for a missing cache, a
     * null or empty URI, or an uncached item. With an empty path nothing is changed or broadcast.
     */
    public final boolean delete(final String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
	        /* Delete the cached file from user phone */
	        if (cache.isCached(fromUri)) {
		        /* Get the save file path to delete */
				final String filePath = cache.getFilePath(fromUri);
				
				/* Delete the physical file if any */						
				if (filePath != null && filePath.length() > 0) {
					if (new File(filePath).exists()) {
						
				        // FileDeleter receives the path through execute and reports success or
				        // failure through onResult.
				        new FileDeleter(new FileDeleter.DeleteCallback() {
				            /* A postExecute handler for dispatch broadcast messages */
					        @Override
					        public final void onResult(boolean result) {
					        	// Broadcasts are sent through the service as context, since this
					        	// anonymous callback is not a Context itself.
					        	Context context = AudioCacheService.this;
					        	
								if (result) {
									// The entry stays in the cache, marked not downloaded and
									// READY, unless onDestroy has dropped the cache meanwhile.
									if (cache != null) {
										cache.setDownloaded(fromUri, false);
										cache.setStatus(fromUri, CacheItem.Status.READY);
									}
									
									/* Broadcast a DELETED intent */
									Intent broadcast = new Intent();
									broadcast.setAction("jss.aghanimaher.zain.app.ma.AudioCache.broadcast.DELETED");
									broadcast.addCategory(Intent.CATEGORY_DEFAULT);
									broadcast.putExtra("jss.aghanimaher.zain.app.ma.extra.FROM_URI", fromUri);
									broadcast.putExtra("jss.aghanimaher.zain.app.ma.extra.TO_PATH", filePath);
									context.sendBroadcast(broadcast);
									
								} else {
									/* Broadcast an ERROR intent */
					                Intent broadcast = new Intent();
					                // The message is a localized format string filled with the
					                // path that failed to delete.
					                String message = getString(R.string.unable_to_delete_file, filePath);
					                broadcast.setAction("jss.aghanimaher.zain.app.ma.AudioCache.broadcast.ERROR");
					                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					                broadcast.putExtra("jss.aghanimaher.zain.app.ma.extra.ERROR_MESSAGE", message);
					                broadcast.putExtra("jss.aghanimaher.zain.app.ma.extra.FILE", fromUri);
					                context.sendBroadcast(broadcast);
								}
							}
				        }).execute(filePath);
				        // Returns as soon as deletion starts; the DELETED or ERROR broadcast
				        // follows later.
				        return true;
					}
					// File already missing: the item is reset right away the same way a successful
					// delete resets it, but no DELETED broadcast is sent.
					cache.setDownloaded(fromUri, false);
					cache.setStatus(fromUri, CacheItem.Status.READY);	        					
				}
				
				return true;
	        }
	    }

	    return false;
    }
    
    /**
     * The value goes into the FILENAME extra; the shown callers pass cache file names from the
     * saver and loader results.
     */
    final void broadcastCancelled(String fromUri) {
    	/* Broadcast CANCELLED intent */
		Intent broadcast = new Intent();
        broadcast.setAction("jss.aghanimaher.zain.app.ma.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("jss.aghanimaher.zain.app.ma.extra.FILENAME", fromUri);
    	sendBroadcast(broadcast);
    }
    
    /* Life Cycles */

    @Override
    public IBinder onBind(Intent intent) {
    	// Each bind gets a new LocalBinder wrapping this service, for callers in the same process.
    	return new LocalBinder<AudioCacheService>(this);
    }
    
    @Override
    public void onCreate() {
        // Replaces a null cache or the shared EMPTY instance with a fresh map, so the listener
        // below is never attached to EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
        	cache = new AudioCacheMap();
        }
        /* setup the listener */
        cache.setListener(new AudioCacheStore.Listener() {
			@Override
			public final void onStatusChanged(String fromUri, CacheItem.Status status) {
				broadcastStatusChange(fromUri, status);
				/* call user defined listener */
				if (listener != null) listener.onStatusChanged(fromUri, status);
			}
        });

        // Each receiver is registered only if not yet present. The saver and loader branches also
        // reset their in-progress state, so nothing is treated as running right after
        // registration.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("jss.aghanimaher.zain.app.ma.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("jss.aghanimaher.zain.app.ma.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("jss.aghanimaher.zain.app.ma.FileDownloader.broadcast.CANCELLED");
            filter.addAction("jss.aghanimaher.zain.app.ma.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();                
            registerAppReceiver(downloaderReceiver, filter);
        }
        
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("jss.aghanimaher.zain.app.ma.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("jss.aghanimaher.zain.app.ma.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("jss.aghanimaher.zain.app.ma.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();                
            registerAppReceiver(saverReceiver, filter);
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("jss.aghanimaher.zain.app.ma.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("jss.aghanimaher.zain.app.ma.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("jss.aghanimaher.zain.app.ma.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            loaderReceiver = new AudioCacheLoaderReceiver();                
            registerAppReceiver(loaderReceiver, filter);
            loading = false;
            loadingFileName = "";
        }
    }

    /**
     * From API 33 on, the receiver is registered as not exported, so broadcasts from other apps do
     * not reach it.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects a non-null intent with an action. Unknown actions, START and SET_ITEM fall
        // through with no effect.
        String action = intent.getAction();
        
    	if (action.equals("jss.aghanimaher.zain.app.ma.AudioCache.action.START")) {
    		/* nothing to do */
    	} else if (action.equals("jss.aghanimaher.zain.app.ma.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("jss.aghanimaher.zain.app.ma.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
            	// An empty or missing name falls back to a fixed file name; the LOAD_CACHE branch
            	// uses the same default, so a default save and a default load use one file.
            	fileName = "jss.aghanimaher.zain.app.ma_cache.dat"; /* Default filename for cache save */
            }
            saveCache(fileName);
            
    	} else if (action.equals("jss.aghanimaher.zain.app.ma.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("jss.aghanimaher.zain.app.ma.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
            	fileName = "jss.aghanimaher.zain.app.ma_cache.dat"; /* Default filename for cache load */
            }
            loadCache(fileName);
                
        } else if (action.equals("jss.aghanimaher.zain.app.ma.AudioCache.action.SET_ITEM")) {
            /* nothing to do */
        } else if (action.equals("jss.aghanimaher.zain.app.ma.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("jss.aghanimaher.zain.app.ma.extra.FROM_URI");
            // Missing OVERWRITE or AUTOPLAY extras default to false, so a plain DOWNLOAD reuses an
            // existing cached file.
            boolean overwrite = intent.getBooleanExtra("jss.aghanimaher.zain.app.ma.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("jss.aghanimaher.zain.app.ma.extra.AUTOPLAY", false);
            download(fromUri, overwrite, autoplay);
            
        } else if (action.equals("jss.aghanimaher.zain.app.ma.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("jss.aghanimaher.zain.app.ma.extra.FROM_URI");
            delete(fromUri);
        }

        // The system is not asked to restart the service or redeliver intents after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Acts only on results whose FILENAME equals savingFileName. Each of SAVED, CANCELLED and
     * ERROR ends the save, re-broadcasts under an AudioCache action, then starts any pending load.
     * For example, with savingFileName "a" and pending "b", a SAVED for "a" broadcasts SAVED,
     * clears saving, then loads "b".
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
    	@Override
		public final void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
		   	if ("jss.aghanimaher.zain.app.ma.AudioCacheSaver.broadcast.SAVED".equals(action)) {
	        	String fileName = intent.getStringExtra("jss.aghanimaher.zain.app.ma.extra.FILENAME");
	        	if (fileName != null && fileName.equals(savingFileName)) {
	                /* Broadcasts SAVED for AudioCache */
	        		Intent broadcast = new Intent();
					broadcast.setAction("jss.aghanimaher.zain.app.ma.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("jss.aghanimaher.zain.app.ma.extra.FILENAME", fileName);
					sendBroadcast(broadcast);
					
                    saving = false;
                    savingFileName = "";
                    	                        
                    /* handle pending load request */
		            if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
		               // loadCache already clears the pending name when it matches. The extra
		               // reset also covers the case where loadCache skipped because that file is
		               // already loading.
		               loadCache(pendingLoadFileName);
		               pendingLoadFileName = "";
		            }
                }
	    	} else if ("jss.aghanimaher.zain.app.ma.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
	        	String fileName = intent.getStringExtra("jss.aghanimaher.zain.app.ma.extra.FILENAME");
	        	if (fileName != null && fileName.equals(savingFileName)) {
	                /* Broadcasts CANCELLED for AudioCache */
	        		broadcastCancelled(fileName);
	        		
                    saving = false;
                    savingFileName = "";

                    /* handle pending load request */
		            if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
		            	loadCache(pendingLoadFileName);
		            	pendingLoadFileName = "";
		            }
                }
	    	} else if ("jss.aghanimaher.zain.app.ma.AudioCacheSaver.broadcast.ERROR".equals(action)) {
	    		String fileName = intent.getStringExtra("jss.aghanimaher.zain.app.ma.extra.FILENAME");
	        	if (fileName != null && fileName.equals(savingFileName)) {
		    		/* Broadcasts ERROR for AudioCache */
		    		broadcastError();
		    		
                    saving = false;
                    savingFileName = "";

                    /* handle pending load request */
		            if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
		               loadCache(pendingLoadFileName);
		               pendingLoadFileName = "";
		            }
                }
	    	} 
		}
    }
    
    /**
     * Acts only on results whose FILENAME equals loadingFileName, so results for stale loads are
     * ignored. LOADED swaps in the map carried by the intent, and CANCELLED or ERROR only end the
     * load and re-broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    	@Override
		public final void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
		   	if ("jss.aghanimaher.zain.app.ma.AudioCacheLoader.broadcast.LOADED".equals(action)) {
	        	String fileName = intent.getStringExtra("jss.aghanimaher.zain.app.ma.extra.FILENAME");
	        	if (fileName != null && fileName.equals(loadingFileName)) {
	        		// Recording the loaded name makes onDestroy save back to the same file.
	        		cacheFileName = fileName;
	        		// The current map is replaced outright by the loaded one; items it held that
	        		// the loaded map lacks are no longer reachable.
	        		cache = (AudioCacheMap) intent.getParcelableExtra("jss.aghanimaher.zain.app.ma.extra.AUDIO_CACHE");
		           	if (fileName.equals(pendingLoadFileName)) pendingLoadFileName = "";
		           	
		            // The listener set in onCreate belongs to the replaced map, so the new one
		            // gets the same forwarding listener, or its status changes would not be
		            // broadcast.
		            cache.setListener(new AudioCacheStore.Listener() {
						@Override
						public final void onStatusChanged(String fromUri, CacheItem.Status status) {
							broadcastStatusChange(fromUri, status);
							/* call user defined listener */
							if (listener != null) listener.onStatusChanged(fromUri, status);
						}
		            });
		           /* Broadcasts LOADED for AudioCache */
	        		Intent broadcast = new Intent();
					broadcast.setAction("jss.aghanimaher.zain.app.ma.AudioCache.broadcast.LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("jss.aghanimaher.zain.app.ma.extra.FILENAME", fileName);
					sendBroadcast(broadcast);
	                
					// Cleared only after LOADED is sent, so a second load of this file requested
					// from a LOADED receiver would still be skipped.
					loading = false;
                    loadingFileName = "";
	            }
	    	} else if ("jss.aghanimaher.zain.app.ma.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
	        	String fileName = intent.getStringExtra("jss.aghanimaher.zain.app.ma.extra.FILENAME");
	        	if (fileName != null && fileName.equals(loadingFileName)) {
	                /* Broadcasts CANCELLED for AudioCache */
	        		broadcastCancelled(fileName);
	        		
	                loading = false;
                    loadingFileName = "";
	            }
	    	} else if ("jss.aghanimaher.zain.app.ma.AudioCacheLoader.broadcast.ERROR".equals(action)) {
	    		String fileName = intent.getStringExtra("jss.aghanimaher.zain.app.ma.extra.FILENAME");
	        	if (fileName != null && fileName.equals(loadingFileName)) {
		    		/* Broadcasts ERROR for AudioCache */
		    		broadcastError();
		    		
		            loading = false;
                    loadingFileName = "";
                }
	    	} 
		}
    }
    
    /**
     * Handles downloader results only for URIs with an entry in the cache; others are ignored.
     * DOWNLOADING uses its own if, separate from the chain below, but any one action matches only
     * one branch.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
    	
    	@Override
    	public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
    	   	if ("jss.aghanimaher.zain.app.ma.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri, toPath;
                fromUri = intent.getStringExtra("jss.aghanimaher.zain.app.ma.extra.FROM_URI");
 	        	if (fromUri != null && fromUri.length() > 0) {
 	        		// Only URIs that download() registered or a loaded map holds are tracked.
 	        		if (cache.contains(fromUri)) {
 	        			toPath = intent.getStringExtra("jss.aghanimaher.zain.app.ma.extra.TO_PATH");
 	                    // Work on cache, set status as DOWNLOADING
 	        			cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

 	                    // Raise broadcast DOWNLOADING
 	                    Intent broadcast = new Intent();
 	                    broadcast.setAction("jss.aghanimaher.zain.app.ma.AudioCache.broadcast.DOWNLOADING");
 	                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
 	                    broadcast.putExtra("jss.aghanimaher.zain.app.ma.extra.FROM_URI", fromUri);
 	                    broadcast.putExtra("jss.aghanimaher.zain.app.ma.extra.TO_PATH", toPath);
 	                    sendBroadcast(broadcast);
 	        		}
                }
    	   	}		
            if ("jss.aghanimaher.zain.app.ma.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri, toPath;
                fromUri = intent.getStringExtra("jss.aghanimaher.zain.app.ma.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.contains(fromUri)) {
       	            	toPath = intent.getStringExtra("jss.aghanimaher.zain.app.ma.extra.TO_PATH");
                        
                        // Work on cache
	                    cache.setDownloaded(fromUri, true);
	                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED); /* set the status as DOWNLOADED */
	                    
                        // Raise broadcast DOWNLOADED
                        boolean autoplay = intent.getBooleanExtra("jss.aghanimaher.zain.app.ma.extra.AUTOPLAY", false);
                        Intent broadcast = new Intent();
                        broadcast.setAction("jss.aghanimaher.zain.app.ma.AudioCache.broadcast.DOWNLOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("jss.aghanimaher.zain.app.ma.extra.FROM_URI", fromUri);
                        broadcast.putExtra("jss.aghanimaher.zain.app.ma.extra.TO_PATH", toPath);
                        broadcast.putExtra("jss.aghanimaher.zain.app.ma.extra.AUTOPLAY", autoplay);
                        sendBroadcast(broadcast);
                    }
                }
            } else if ("jss.aghanimaher.zain.app.ma.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("jss.aghanimaher.zain.app.ma.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.contains(fromUri)) {
                        // Cancellation only updates the status; unlike the other outcomes, no
                        // AudioCache broadcast is built here.
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED); /* set the status as CANCELLED */
                    }
                }
            } else if ("jss.aghanimaher.zain.app.ma.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("jss.aghanimaher.zain.app.ma.extra.FROM_URI");
                
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.contains(fromUri)) {
                        // Errors for unknown or empty URIs return early, so no AudioCache ERROR is
                        // sent for them.
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    } else {
                    	// don't handle this
                        return;
                    }
                } else {
                	// don't handle this
                    return;
                }
                
                // When the downloader supplies a message, it goes out in ERROR_MESSAGE with the URI
                // in FILE; otherwise broadcastError sends an empty FILE.
                String message = intent.getStringExtra("jss.aghanimaher.zain.app.ma.extra.ERROR_MESSAGE");
                // With a message, the ERROR broadcast names the URI in FILE. Without one,
                // broadcastError sends an empty FILE.
                if (message != null && message.length() > 0) {
                    // Broadcast an ERROR intent with error caused
                    Intent broadcast = new Intent();
                    broadcast.setAction("jss.aghanimaher.zain.app.ma.AudioCache.broadcast.ERROR");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("jss.aghanimaher.zain.app.ma.extra.ERROR_MESSAGE", message);
                    broadcast.putExtra("jss.aghanimaher.zain.app.ma.extra.FILE", fromUri);
                    sendBroadcast(broadcast);
                    
                } else {
                    // Broadcast an ERROR intent with missing from parameter
                	broadcastError();
                }
            }
        }
    }

    /**
     * The order matters: receivers are unregistered and saving is cleared, so the saveCache guard
     * cannot skip. The cache is then saved while still present, and only afterwards detached and
     * nulled. The final save's result arrives after the saver receiver is gone, so it is not
     * handled here.
     */
    @Override
    public void onDestroy() {
    	/* unregister/stop receivers */
        if (downloaderReceiver != null) {
        	this.unregisterReceiver(downloaderReceiver);
        	downloaderReceiver = null;
        }
        
        if (saverReceiver != null) {
        	this.unregisterReceiver(saverReceiver);
        	saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        
        if (loaderReceiver != null) {
        	this.unregisterReceiver(loaderReceiver);
        	loaderReceiver = null;
        	loading = false;
        	loadingFileName = "";
        }
        
        /* Save cache before exit */
        this.saveCache(cacheFileName);
        
        /* Detach the listener from the cache */
        if (cache != null) {
        	// Detaching stops further status changes in the map from reaching this service once it
        	// is destroyed.
        	cache.setListener(null);
        }
        
        // From here on every delegating method returns its default, and download and delete return
        // false.
        cache = null;
    }
}
