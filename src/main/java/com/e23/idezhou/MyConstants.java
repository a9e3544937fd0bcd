/*
 * Keeps the portal server's base address as one shared constant.
 */
package com.e23.idezhou;

public class MyConstants {
	public static class Config {
		/** 门户服务器地址，以 "/" 结尾 */
		public static final String appc = "http://app.portal.example/";
	}
}
