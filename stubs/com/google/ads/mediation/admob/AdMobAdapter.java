/*
 * Stand-in for Google Mobile Ads (an ad service that is not rebuilt): the key of AdMob's network
 * extras.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter
{
}
