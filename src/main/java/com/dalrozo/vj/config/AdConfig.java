/*
 * Static values shared across the wall; nothing shown here resets appId once init sets it.
 */
package com.dalrozo.vj.config;

/**
 * The media id the app was started with (IVJAPI.init) and the ad place of the offer wall.
 */
public class AdConfig {
	public static String appId = "";
	public static String adPlaceId = "vj_offer_wall";
}
