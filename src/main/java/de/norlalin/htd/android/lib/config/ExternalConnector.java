/*
 * Serializable data carrier passed between a calling app and the library in an intent extra: plain
 * fields with getters and setters and no logic of its own. The caller fills in the start function
 * and its inputs. The library fills in result and output fields, such as the purchase answer or
 * the favourites, before handing it back.
 */
package de.norlalin.htd.android.lib.config;

import java.io.Serializable;

/**
 * The order of a calling app (intent extra "EXTERNAL_CONNECTOR"): which start function to run with
 * which data; the library writes the result back into it.
 */
public class ExternalConnector implements Serializable {

	/**
	 * Fixed, so that Java serialization accepts a stream written by a compatible version of the
	 * class.
	 */
	private static final long serialVersionUID = 1L;

	/** result: done */
	public static final int RESULT_OK = 1;
	/** result: failed */
	public static final int RESULT_FAILED = 2;

	/**
	 * Selects the action; its numbers (1, 11, 40, 60) appear only in the getter comments and are
	 * not checked here.
	 */
	private int startFunction;
	/**
	 * Defaults to -1, unlike the other int fields, which start at 0.
	 */
	private int initialKvp = -1;
	private boolean backButtonDefault;
	/** main colour (ARGB), 0 = the library's own */
	private int color;
	private String auskunftRequest;
	private String auskunftRequestID;
	private String webViewTitle;
	private String webViewUrl;
	private int favorit;
	private int topseller;
	private String ticketkaufResponse;
	private boolean confirmTicket;
	private String msisdn;
	private String pin;
	/**
	 * Starts at 0, which getResult documents as not done, until RESULT_OK or RESULT_FAILED is set.
	 */
	private int result;
	private String favoriten;

	/**
	 * Leaves every field at its Java default except initialKvp.
	 */
	public ExternalConnector() {
	}

	public int getStartFunction() {
		return startFunction;
	}

	public void setStartFunction(int startFunction) {
		this.startFunction = startFunction;
	}

	public int getInitialKvp() {
		return initialKvp;
	}

	public void setInitialKvp(int initialKvp) {
		this.initialKvp = initialKvp;
	}

	public boolean isBackButtonDefault() {
		return backButtonDefault;
	}

	public void setBackButtonDefault(boolean backButtonDefault) {
		this.backButtonDefault = backButtonDefault;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	/** @return the information request (XML) of start function 1 */
	public String getAuskunftRequest() {
		return auskunftRequest;
	}

	public void setAuskunftRequest(String auskunftRequest) {
		this.auskunftRequest = auskunftRequest;
	}

	/** @return the reference of an information result (start function 40) */
	public String getAuskunftRequestID() {
		return auskunftRequestID;
	}

	public void setAuskunftRequestID(String auskunftRequestID) {
		this.auskunftRequestID = auskunftRequestID;
	}

	public String getWebViewTitle() {
		return webViewTitle;
	}

	public void setWebViewTitle(String webViewTitle) {
		this.webViewTitle = webViewTitle;
	}

	public String getWebViewUrl() {
		return webViewUrl;
	}

	public void setWebViewUrl(String webViewUrl) {
		this.webViewUrl = webViewUrl;
	}

	public int getFavorit() {
		return favorit;
	}

	public void setFavorit(int favorit) {
		this.favorit = favorit;
	}

	/** @return the topseller number (1-based) */
	public int getTopseller() {
		return topseller;
	}

	public void setTopseller(int topseller) {
		this.topseller = topseller;
	}

	/** @return the bought tickets (Base64 of the purchase answer XML, start function 11) */
	public String getTicketkaufResponse() {
		return ticketkaufResponse;
	}

	/**
	 * Stored as given; decoding the Base64 is left to whoever reads it.
	 */
	public void setTicketkaufResponse(String ticketkaufResponse) {
		this.ticketkaufResponse = ticketkaufResponse;
	}

	public boolean isConfirmTicket() {
		return confirmTicket;
	}

	public void setConfirmTicket(boolean confirmTicket) {
		this.confirmTicket = confirmTicket;
	}

	public String getMsisdn() {
		return msisdn;
	}

	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	/** @return RESULT_OK, RESULT_FAILED, or 0 while not done */
	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	/** @return the favourites after a synchronisation (start function 60) */
	public String getFavoriten() {
		return favoriten;
	}

	public void setFavoriten(String favoriten) {
		this.favoriten = favoriten;
	}
}
