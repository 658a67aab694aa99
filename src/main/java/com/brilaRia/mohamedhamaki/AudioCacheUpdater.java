package com.brilaRia.mohamedhamaki;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache other than the active one: SET_DOWNLOADED marks KEY
 * as downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the one in its
 * app file, else a new one), writes that map back to its file and answers SAVED with the request's
 * extras (KEY, PATH and the autoplay extras among them), or ERROR. Started with
 * startForegroundService, so it is in the foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Id 3, unlike the saver's 2, keeps the two services' notifications apart.
        startForeground(3, AudioCacheSaver.notification(this));
        String filename = intent.getStringExtra("com.brilaRia.mohamedhamaki.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.brilaRia.mohamedhamaki.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.findMap(filename);
            if (map == null) {
                try {
                    // Only a missing file starts a new map. Any other read error goes to ERROR
                    // before the write, so a file that can't be parsed is left as it is.
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // These are three separately locked calls, so another thread may see the new path
            // before the flag and the state.
            map.setFilePath(key, intent.getStringExtra("com.brilaRia.mohamedhamaki.extra.PATH"));
            map.setItemFlag(key, true);
            // Reaches a statusListener only on a registered map; a map read here or newly made has
            // none.
            map.setItemState(key, CacheItem.CacheState.DOWNLOADED);
            // The map is written even when it is the registered one; SAVED means the write
            // succeeded.
            map.write(this, filename);
        } catch (IOException e) {
            result = "ERROR";
        }
        AudioCacheSaver.reply(this, "com.brilaRia.mohamedhamaki.AudioCacheUpdater.broadcast." + result, intent);
        stopForeground(true);
    }
}
