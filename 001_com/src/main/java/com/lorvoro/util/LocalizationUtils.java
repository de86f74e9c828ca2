package com.lorvoro.util;

import java.util.Locale;

public class LocalizationUtils {

	/**
	 * Maps the device locale to a supported locale: es-ES, fr-FR, it-IT, de-DE or en-GB,
	 * falling back to en-US for everything else.
	 */
	public static Locale getDefaultLocale() {
		// The language is compared case-insensitively. The country matters only for English, so
		// en-AU and pt-BR both map to en-US.
		Locale locale = Locale.getDefault(); 
		String language = "en";
		String country = "US";
		if (locale.getLanguage().equalsIgnoreCase("es")){
			language = "es";
			country = "ES";
		}else if (locale.getLanguage().equalsIgnoreCase("fr")){
			language = "fr";
			country = "FR";
		}else if (locale.getLanguage().equalsIgnoreCase("it")){
			language = "it";
			country = "IT";
		}else if (locale.getLanguage().equalsIgnoreCase("de")){
			language = "de";
			country = "DE";
		}else if (locale.getLanguage().equalsIgnoreCase("en")){
			language = "en";
			if (locale.getCountry().equalsIgnoreCase("GB")){
				country = "GB";
			} else {
				country = "US";
			}
		}
		return new Locale(language, country);
	}
	
	/**
	 * Always returns true, whatever the locale.
	 */
	public static boolean isCorUS(){
		return true;
	}
	
	/**
	 * Text is inserted unchanged, so any markup it contains stays in the result. A null text gives
	 * "<b>null</b>".
	 */
	public static String htmlBoldify(String text) {
    	return "<b>" + text + "</b>";
	}
}
