package com.brilaRia.mohamedhamaki;

/** The audio cache as a component: AudioCacheService implements it. */
public interface CacheController {
}
