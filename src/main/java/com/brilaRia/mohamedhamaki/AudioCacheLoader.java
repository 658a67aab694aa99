package com.brilaRia.mohamedhamaki;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file FILENAME into a new AudioCacheMap, registers it with AudioCacheService under
 * that name and answers LOADED; a missing file answers FILE_NOT_FOUND, another read error ERROR.
 * The request's extras (MERGE_AND_DELETE among them) are echoed back.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.brilaRia.mohamedhamaki.extra.FILENAME");
        String result = "LOADED";
        try {
            // A map is registered only when the read succeeds; on a failed read nothing is
            // registered under filename.
            AudioCacheService.registerMap(filename, AudioCacheMap.read(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // The reply goes out on every outcome and echoes the request's extras, so the receiver can
        // tell which file and MERGE_AND_DELETE it answers.
        AudioCacheSaver.reply(this, "com.brilaRia.mohamedhamaki.AudioCacheLoader.broadcast." + result, intent);
    }
}
