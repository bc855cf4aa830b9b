// Marker interface of the audio cache service (AudioCacheService implements it).
package com.bradator.soylunanewsongs;

/**
 * Has no methods; implementing it only marks the type.
 */
public interface CacheStatusListener
{
}
